/*
 * Runs the xxl-job handler queryIndexProcessJobHandler on a project with four visit histories. A
 * groovy INDEX_TRANSFORM script is mapped to the main event, and a project parameter names that
 * script's target. The test then reads each history's core document back to check that the
 * transform's output was saved. Two more runs check the errors logged for an unknown parameter
 * code and for empty parameters.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.syrotro.station.elink.process.ProjectProcessScriptSupport;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class QueryIndexProcessJobHandlerTest extends ResearchDocsSupport {
    @Autowired
    private ProjectProcessScriptSupport scripts;

    @Test
    void theJobRunsTheProjectsTransformOnEverySearchedHistoryAndSavesItsResult() throws Exception {
        Docs d = docs();
        // The transform's flag joins the prefix from the parameter's config with the visit age cut
        // to an int, so age 62.5 gives F62.
        int script = okIn(d.p(), post("/api/elink/scriptinfo"), m("language", "groovy", "content", """
            static String target() { 'grade' }
            static List include() { [] }
            static Map transform(Map src) { ['visit': ['flag': src._conf.config.prefix + (src.age as int)]] }
            """)).asInt();
        okIn(d.p(), post("/api/elink/mapping/script"), m("projectId", d.p(), "eventId", d.event(), "hospitalId", -1,
            "scriptType", "INDEX_TRANSFORM", "scriptId", script, "processType", 1));
        // The mapping is read back asynchronously, so the job must not start before the script is
        // listed for the event.
        await(() -> scripts.scriptItemsByType("INDEX_TRANSFORM", d.p(), d.event(), null).size() == 1);
        // pages of three histories: the second page is run too
        okIn(d.p(), post("/api/meta/project/param"), m("projectId", d.p(), "code", "grade" + uid, "param", m("processTarget", "grade",
            "processDataSave", true, "processDocSleepSeconds", 0, "config", m("prefix", "F"),
            "docSearchParam", m("base", m("projectId", d.p()), "pageSize", 3))));
        // This nanoTime value is the log id; the later runs use run + 1 and run + 2 so that each
        // writes its own log file.
        long run = System.nanoTime();
        assertThat(trigger("queryIndexProcessJobHandler", "projectId: " + d.p() + "; projectParams: grade" + uid, run)).isEqualTo(200);
        assertThat(jobLog(run)).contains("end(finish)");
        // The expected flags follow the visit order V1 to V4, whose ages are 45, 46, 62.5 and 70.
        List<String> flags = List.of("F45", "F46", "F62", "F70");
        for (int i = 0; i < 4; i++) {
            String baseId = List.of(d.v1(), d.v2(), d.v3(), d.v4()).get(i);
            assertThat(okIn(d.p(), post("/api/research/history/coredoc"), m("base", m("projectId", d.p(), "hospitalId", d.hospital()),
                "baseId", baseId)).at("/content/flag").asText()).isEqualTo(flags.get(i));
        }

        long missing = run + 1;
        trigger("queryIndexProcessJobHandler", "projectId: " + d.p() + "; projectParams: 无" + uid, missing);
        assertThat(jobLog(missing)).contains("无" + uid + " 配置不存在", "end(error)");
        long none = run + 2;
        trigger("queryIndexProcessJobHandler", "", none);
        assertThat(jobLog(none)).contains("projectId: 项目 ID 为空");
    }
}
