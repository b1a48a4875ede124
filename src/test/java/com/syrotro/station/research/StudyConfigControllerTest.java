/*
 * Checks that study designs created in a project made by newProject(source) are listed by
 * /api/study/config/list when it is asked with the source project, and not with the study project
 * itself. /info reports the source project. A member created by newMember(source, null) is
 * answered with code 403.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.jupiter.api.Test;

class StudyConfigControllerTest extends ResearchTestSupport {

    @Test
    void studyDesignsAreListedByTheirSourceProjectForUsersWhoMayViewData() throws Exception {
        int source = newProject();
        int study = newProject(source);
        okAdmin(post("/api/elink/studydesign"), m("projectId", study, "scriptId", 1, "studyName", "甲" + uid, "studyDesc", "d"));
        okAdmin(post("/api/elink/studydesign"), m("projectId", study, "scriptId", 2, "studyName", "乙" + uid));
        var list = okAdmin(post("/api/study/config/list").param("projectId", "" + source));
        assertThat(list.findValuesAsText("studyName")).containsExactlyInAnyOrder("甲" + uid, "乙" + uid);
        // Every listed design carries the study project's id, not the source project's.
        assertThat(list.findValuesAsText("projectId")).containsOnly("" + study);
        var info = okAdmin(get("/api/study/config/info").param("configId", list.at("/0/id").asText()));
        assertThat(info.get("sourceProjectId").asInt()).isEqualTo(source);
        assertThat(okAdmin(post("/api/study/config/list").param("projectId", "" + study)).size()).isZero();

        String member = newMember(source, null);
        var refused = call(as(member, post("/api/study/config/list").param("projectId", "" + source)));
        assertThat(refused.at("/code").asInt()).isEqualTo(403);
    }
}
