/*
 * Exercises the study design endpoints end to end: a research project is built on a released
 * source project, a design holding a transform script is saved for it, then tested, run, edited
 * and deleted. Results are checked in three places: the HTTP answers, the easydoc_doc_index rows
 * read over JDBC, and the progress value a transformation leaves in a Redis bucket keyed by study
 * and source project. Within the first test the steps depend on their order, because every later
 * request uses the design id read back from detail.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;

class StudyDesignConfigControllerTest extends ElinkTestSupport {
    /**
     * Reads NAME and GENDER from a source patient's patient_info content and returns one
     * study_subject document whose SNAME and SGENDER keys match the two KEYWORD fields that
     * studyProject declares.
     */
    private static final String TRANSFORM = "def transform(Map source) { def p = source.patient_info.content; "
        + "[study_subject: [SNAME: p.NAME, SGENDER: p.GENDER]] }";

    @Autowired
    private RedissonClient redisson;

    /** A study project under the source project, its subject domain released. */
    private int studyProject(int sourceId) throws Exception {
        int projectId = project("RESEARCH", sourceId);
        domain(projectId, "study_subject", 1, 1, "SNAME:KEYWORD", "SGENDER:KEYWORD");
        release(projectId);
        return projectId;
    }

    private JsonNode detail(int projectId) throws Exception {
        return ok(post("/api/elink/studydesign/detail").param("projectId", "" + projectId));
    }

    /**
     * Only rows with status 1 are counted; a zero here after a test call shows that testing stores
     * nothing.
     */
    private int docCount(int projectId) {
        return jdbc.queryForObject("select count(*) from easydoc_doc_index where project_id = ? and status = 1",
            Integer.class, projectId);
    }

    @Test
    void aDesignTurnsTheSourcePatientsIntoStudySubjects() throws Exception {
        // Only the first element of the returned array, the source project id, is used.
        int sourceId = releasedProject("h6t")[0];
        for (String name : new String[] {"张三", "李四"}) {
            // Both patients get the uid suffix, so the later content checks can find them among
            // rows left by other runs.
            ok(post("/api/elink/index/doc/patient"), Map.of("projectId", sourceId, "hospitalId", 11,
                "docs", Map.of("patient_info", Map.of("NAME", name + uid, "GENDER", "男"))));
        }
        int studyId = studyProject(sourceId);
        ok(post("/api/elink/studydesign"), Map.of("projectId", studyId, "studyName", "研究" + uid, "scriptId",
            scriptInfo(TRANSFORM)));
        JsonNode design = detail(studyId);
        // detail is looked up by study project id, and its answer links the study back to its
        // source project.
        assertThat(design.get("sourceProjectId").asInt()).isEqualTo(sourceId);
        // This design id is what the test, trans, update and delete requests take.
        int id = design.get("id").asInt();

        // a test maps one source patient without storing it
        JsonNode tested = ok(post("/api/elink/studydesign/test").param("id", "" + id));
        assertThat(tested.at("/study_subject/SNAME").asText()).isIn("张三" + uid, "李四" + uid);
        assertThat(docCount(studyId)).isZero();

        ok(post("/api/elink/studydesign/trans").param("id", "" + id));
        // trans answers before the documents exist, so the count is awaited rather than asserted
        // at once.
        await(() -> docCount(studyId) == 2);
        // two patients (no multiple of 500) still end at 100
        await(() -> Integer.valueOf(100).equals(redisson.getBucket("STUDY:TRANS:" + studyId + ":" + sourceId).get()));
        // The stored content carries the mapped name, which shows the transform's output is what
        // gets written.
        assertThat(jdbc.queryForList("select content from easydoc_doc_index where project_id = ?", String.class, studyId))
            .anyMatch(c -> c.contains("李四" + uid));

        // The new script always throws, so the test call below must fail with the transform-call
        // message.
        ok(put("/api/elink/studydesign"), Map.of("id", id, "projectId", studyId, "studyName", "改" + uid,
            "scriptId", scriptInfo("def transform(Map source) { throw new IllegalStateException('" + uid + "') }")));
        assertThat(detail(studyId).get("studyName").asText()).isEqualTo("改" + uid);
        assertThat(refused(post("/api/elink/studydesign/test").param("id", "" + id))).isEqualTo("调用【transform】方法异常");
        // An update without scriptId is refused with its own message, and one whose id matches no
        // row gets a different one.
        assertThat(refused(put("/api/elink/studydesign"), Map.of("id", id, "projectId", studyId)))
            .isEqualTo("数据转换脚本ID为空");
        assertThat(refused(put("/api/elink/studydesign"), Map.of("id", NO_SUCH_ID, "projectId", studyId, "scriptId", 1)))
            .isEqualTo("修改数据失败");

        // one design per study project
        ok(post("/api/elink/studydesign"), Map.of("projectId", studyId, "scriptId", 1));
        // With two designs on one study project, detail by project id is refused rather than
        // answering either.
        assertThat(refused(post("/api/elink/studydesign/detail").param("projectId", "" + studyId)))
            .isEqualTo("研究设计配置错误");
        ok(delete("/api/elink/studydesign").param("id", "" + id));
        // After the first design is deleted, detail answers with the second one, so the project
        // still has a design.
        assertThat(detail(studyId).get("id").asInt()).isNotEqualTo(id);
        assertThat(refused(delete("/api/elink/studydesign").param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }

    @Test
    void aTransformationOfNoPatientsEndsAtOnceWithItsProgressInRedis() throws Exception {
        int sourceId = releasedProject("h6t")[0];
        // No patients are posted, so the source project holds none.
        int studyId = studyProject(sourceId);
        ok(post("/api/elink/studydesign"), Map.of("projectId", studyId, "scriptId", scriptInfo(TRANSFORM)));
        int id = detail(studyId).get("id").asInt();

        // On an empty source the test call answers JSON null rather than a refusal.
        assertThat(ok(post("/api/elink/studydesign/test").param("id", "" + id)).isNull()).isTrue();
        ok(post("/api/elink/studydesign/trans").param("id", "" + id));
        String key = "STUDY:TRANS:" + studyId + ":" + sourceId;
        // Progress still reaches 100 with nothing to transform.
        await(() -> Integer.valueOf(100).equals(redisson.getBucket(key).get()));
        // remainTimeToLive is in milliseconds and is negative when the key has no expiry or is
        // absent; a value between 1 and 30000 means the bucket expires within 30 seconds.
        assertThat(redisson.getBucket(key).remainTimeToLive()).isBetween(1L, 30_000L);
        // An unknown project id gives a null detail, not a refusal.
        assertThat(detail(NO_SUCH_ID).isNull()).isTrue();
    }
}
