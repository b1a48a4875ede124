/*
 * Checks that a saved script is never changed. Saving identical content returns the same id, while
 * saving changed content creates a new row whose originId points at the script it came from, and
 * the old row keeps its content. contentMd5 holds the MD5 hex digest of the content.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ScriptInfoControllerTest extends ElinkTestSupport {

    @Test
    void scriptsAreNeverChangedButSavedAnewWhenTheirContentChanges() throws Exception {
        // The uid keeps the content distinct from scripts that other runs have saved.
        String content = "return '" + uid + "'";
        int first = scriptInfo(content);
        JsonNode saved = ok(get("/api/elink/scriptinfo").param("id", "" + first));
        assertThat(saved.get("contentMd5").asText()).isEqualTo(DigestUtils.md5Hex(content));
        // An originId of -1 marks a script that was not derived from another.
        assertThat(saved.get("originId").asInt()).isEqualTo(-1);

        // saving the same content again keeps the script
        assertThat(ok(post("/api/elink/scriptinfo"), Map.of("id", first, "content", content,
            "contentMd5", DigestUtils.md5Hex(content))).asInt()).isEqualTo(first);
        // a changed content is a new script pointing at the one it came from
        int second = ok(post("/api/elink/scriptinfo"), Map.of("id", first, "content", content + " + 1",
            "contentMd5", DigestUtils.md5Hex(content))).asInt();
        // The md5 sent along is still that of the old content, yet a new id is issued, so the
        // change is detected from the content sent.
        assertThat(second).isGreaterThan(first);
        saved = ok(get("/api/elink/scriptinfo").param("id", "" + second));
        assertThat(saved.get("originId").asInt()).isEqualTo(first);
        assertThat(saved.get("content").asText()).isEqualTo(content + " + 1");
        assertThat(ok(get("/api/elink/scriptinfo").param("id", "" + first)).get("content").asText()).isEqualTo(content);

        // Blank content is refused, while an unknown id returns null rather than an error.
        assertThat(refused(post("/api/elink/scriptinfo"), Map.of("content", " "))).isEqualTo("脚本内容为空");
        assertThat(ok(get("/api/elink/scriptinfo").param("id", "" + NO_SUCH_ID)).isNull()).isTrue();
    }
}
