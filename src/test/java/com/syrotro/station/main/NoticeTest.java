/*
 * Follows notices of one project: the admin joins it, creates a project role and a reader account
 * holding that role, then adds two notices. The reader's unread count, read marks and detail calls
 * are traced, outsiders and a second project are refused, and updates and deletes are checked
 * against the X-Project-Id header. Each admin write carries the header of the project it belongs
 * to.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.Map;

import org.junit.jupiter.api.Test;

class NoticeTest extends MainTestSupport {

    @Test
    void noticesOfAProjectAreReadByItsMembers() throws Exception {
        int project = newProject();
        int other = newProject();
        // The admin joins only the first project, so a notice add for the other project is refused
        // below.
        okAdmin(post("/api/main/project/user"), Map.of("projectId", project, "userId", ADMIN, "roleIds", "0"));
        // The answer is the role id, handed to the reader through roleIds.
        int role = okAdmin(post("/api/main/project/role"), Map.of("projectId", project, "name", "成员")).asInt();
        okAdmin(post("/api/main/project/user/add"), Map.of("projectId", project, "userName", "n" + uid,
            "realName", "读者", "password", "Pass@123", "roleIds", "" + role));
        String reader = token("n" + uid, "Pass@123");

        int first = okAdmin(post("/api/main/notice").header("X-Project-Id", project),
            Map.of("title", "系统维护通知", "content", "今晚维护", "active", true)).asInt();
        int second = okAdmin(post("/api/main/notice").header("X-Project-Id", project),
            Map.of("title", "第二条", "content", "内容", "active", true)).asInt();
        // A notice without content is refused.
        assertThat(refusedAdmin(post("/api/main/notice").header("X-Project-Id", project), Map.of("title", "无内容")))
            .isEqualTo("内容为空");
        assertThat(refusedAdmin(post("/api/main/notice").header("X-Project-Id", other), Map.of("title", "t", "content", "c")))
            .isEqualTo("无项目权限");

        // The title filter matches only the first notice.
        var page = okAdmin(post("/api/main/notice/page").header("X-Project-Id", project), Map.of("query", Map.of("title", "维护")));
        assertThat(page.findValuesAsText("id")).containsExactly("" + first);

        // The reader starts with both notices unread.
        assertThat(ok(call(as(reader, post("/api/main/notice/unread").param("projectId", "" + project)))).asInt()).isEqualTo(2);
        // Marking the first read leaves one notice read and one unread on the reader's own page.
        ok(call(as(reader, post("/api/main/notice/read").param("id", "" + first))));
        var mine = ok(call(withBody(as(reader, post("/api/main/notice/user/page").header("X-Project-Id", project)), Map.of())));
        assertThat(mine.findValuesAsText("readState")).containsExactlyInAnyOrder("true", "false");
        assertThat(ok(call(as(reader, get("/api/main/notice/detail").param("id", "" + second)))).get("title").asText())
            .isEqualTo("第二条");
        okAdmin(post("/api/main/user/add"), Map.of("userName", "o" + uid, "realName", "外人", "password", "Pass@123"));
        assertThat(refused(call(as(token("o" + uid, "Pass@123"), get("/api/main/notice/detail").param("id", "" + first)))))
            .isEqualTo("无项目权限");
        // Count is 0 here: the first was marked read, and the second was opened through detail
        // above.
        assertThat(ok(call(as(reader, post("/api/main/notice/unread").param("projectId", "" + project)))).asInt()).isZero();

        okAdmin(put("/api/main/notice").header("X-Project-Id", project),
            Map.of("id", second, "projectId", project, "title", "第二条改", "content", "内容改"));
        // The body names the right project but the header does not, so the update is refused.
        assertThat(refusedAdmin(put("/api/main/notice").header("X-Project-Id", other),
            Map.of("id", second, "projectId", project, "title", "x", "content", "y"))).isEqualTo("项目数据异常！");
        // The update and delete messages differ in their exclamation mark, and isEqualTo compares
        // them exactly.
        assertThat(refusedAdmin(delete("/api/main/notice").header("X-Project-Id", other).param("id", "" + second)))
            .isEqualTo("项目数据异常!");
        okAdmin(delete("/api/main/notice").header("X-Project-Id", project).param("id", "" + second));
        // One notice is left after the delete.
        assertThat(okAdmin(post("/api/main/notice/page").header("X-Project-Id", project), Map.of()).get("total").asInt())
            .isEqualTo(1);
        assertThat(refusedAdmin(delete("/api/main/notice").header("X-Project-Id", project).param("id", "" + NO_SUCH_ID)))
            .isEqualTo("数据不存在!");
    }
}
