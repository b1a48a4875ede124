/*
 * Checks that a freshly created account with no role is refused with HTTP 403 until a role lists
 * the action code of the call. The first test grants hospital add through a system role (roleType
 * 1) set on the user, and notice add through a project role (roleType 2) set on a project
 * membership. The second shows writes of several modules refused without grants, and that one EMR
 * action does not grant its neighbours. Admin calls set up users, roles and memberships, while
 * `status` sends the restricted account's calls and reads only the HTTP status.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** With station.basic.enable-action-access-control on, actions pass only when a role grants them. */
class AccessControlTest extends MainTestSupport {

    /**
     * Sends the request with the given bearer token and JSON body and returns the raw HTTP status
     * instead of the JSON answer, so a 403 can be asserted directly.
     */
    private int status(String token, MockHttpServletRequestBuilder request, Object body) throws Exception {
        return mvc.perform(withBody(as(token, request), body)).andReturn().getResponse().getStatus();
    }

    @Test
    void anActionPassesOnlyWhenASystemOrProjectRoleGrantsIt() throws Exception {
        // The account is created without a role, so each guarded call below is expected to start
        // at 403.
        String userId = okAdmin(post("/api/main/user/add"), Map.of("userName", "ac" + uid, "realName", "权限",
            "password", "Abc@1234")).get("id").asText();
        String token = token("ac" + uid, "Abc@1234");
        Map<String, Object> hospital = Map.of("title", "授权" + uid, "stype", 2, "provName", "p", "provCode", "1",
            "cityName", "c", "cityCode", "2", "areaName", "a", "areaCode", "3");
        // Before any grant, hospital add by the new account is refused.
        assertThat(status(token, post("/api/main/hospital/add"), hospital)).isEqualTo(403);

        // A system role (roleType 1) whose only action is main_hospital_add; its id is then set as
        // the user's roleId.
        String sysRole = okAdmin(post("/api/main/role/add"), Map.of("title", "医院" + uid, "roleType", 1,
            "actions", "main_hospital_add")).get("id").asText();
        okAdmin(put("/api/main/user/update"), Map.of("id", userId, "roleId", sysRole));
        assertThat(status(token, post("/api/main/hospital/add"), hospital)).isEqualTo(200);
        // The role lists only the add action, so hospital update is expected to stay at 403 while
        // add now passes.
        assertThat(status(token, put("/api/main/hospital/update"), Map.of("id", 1, "title", "x"))).isEqualTo(403);

        // in a project, the roles of the membership (sys_role of type 2) count
        int project = newProject();
        Map<String, Object> notice = Map.of("title", "通知", "content", "内容");
        // The membership starts with roleIds "0"; the answer's data is the membership id, which
        // the later update must send back.
        int member = okAdmin(post("/api/main/project/user"), Map.of("projectId", project, "userId", userId, "roleIds", "0"))
            .asInt();
        // The X-Project-Id header names the project whose membership roles are checked; with only
        // "0" the notice add is refused.
        assertThat(status(token, post("/api/main/notice").header("X-Project-Id", project), notice)).isEqualTo(403);
        String projectRole = okAdmin(post("/api/main/role/add"), Map.of("title", "通知" + uid, "roleType", 2,
            "actions", "main_notice_add")).get("id").asText();
        // roleIds is a comma-separated list, so "0," plus the new role keeps the first entry and
        // adds the project role.
        okAdmin(put("/api/main/project/user"), Map.of("id", member, "projectId", project, "userId", userId,
            "roleIds", "0," + projectRole));
        assertThat(status(token, post("/api/main/notice").header("X-Project-Id", project), notice)).isEqualTo(200);
    }

    @Test
    void writesOfEveryPartAreRefusedWithoutTheirAction() throws Exception {
        String userId = okAdmin(post("/api/main/user/add"), Map.of("userName", "aw" + uid, "realName", "无权",
            "password", "Abc@1234")).get("id").asText();
        String token = token("aw" + uid, "Abc@1234");
        // NO_SUCH_ID fills required ids, so a 403 comes from the missing grant and does not depend
        // on any existing row.
        assertThat(status(token, post("/api/elink/task/start").param("taskId", "" + NO_SUCH_ID), Map.of())).isEqualTo(403);
        assertThat(status(token, post("/api/elink/task/log/clear"), Map.of())).isEqualTo(403);
        assertThat(status(token, post("/api/main/project/role/scope"), Map.of())).isEqualTo(403);
        assertThat(status(token, put("/api/meta/project/domain/" + NO_SUCH_ID + "/parent").param("parentName", "x"), Map.of()))
            .isEqualTo(403);
        assertThat(status(token, post("/api/meta/project/event/fields"), Map.of())).isEqualTo(403);
        assertThat(status(token, post("/api/meta/project/imp").param("projectId", "" + NO_SUCH_ID), Map.of())).isEqualTo(403);
        assertThat(status(token, post("/api/research/statistic/chart/esstat"), Map.of())).isEqualTo(403);

        // the right to add EMR databases is not the right to change or delete them
        String role = okAdmin(post("/api/main/role/add"), Map.of("title", "EMR" + uid, "roleType", 1,
            "actions", "esource_emrDb_add")).get("id").asText();
        okAdmin(put("/api/main/user/update"), Map.of("id", userId, "roleId", role));
        // Update and delete of an EMR database are both expected at 403 even though add is
        // granted.
        assertThat(status(token, put("/api/esource/emrDb/update"), Map.of("id", NO_SUCH_ID))).isEqualTo(403);
        assertThat(status(token, delete("/api/esource/emrDb/delete").param("id", "" + NO_SUCH_ID), Map.of())).isEqualTo(403);
    }
}
