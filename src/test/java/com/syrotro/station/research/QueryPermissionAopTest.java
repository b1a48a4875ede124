/*
 * Checks which projects a user may search through the history event count, and which hospitals'
 * data the count then covers. Data is uploaded as CRF sheets per hospital. Counts are then taken
 * as the admin, as members tied to one hospital or to another project, and as a member whose
 * project scope lists regions.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import org.junit.jupiter.api.Test;

class QueryPermissionAopTest extends ResearchTestSupport {

    /**
     * Reads the count from the first element of the answer; a hospital header of 0 names no single
     * hospital.
     */
    private int total(String token, int project, int hospitalHeader) throws Exception {
        return ok(eventCount(token, project, hospitalHeader)).at("/0/total").asInt();
    }

    @Test
    void searchesAreLimitedToTheMembersHospitals() throws Exception {
        ResearchProject rp = newResearchProject();
        int a = newHospital("甲" + uid);
        int b = newHospital("乙" + uid);
        ok(uploadCrf(rp, a, crfSheet(new String[] {"张", "男", "肺炎", "45"}, new String[] {"李", "女", "咳嗽", "30"}), XLSX));
        ok(uploadCrf(rp, b, crfSheet(new String[] {"王", "男", "发热", "50"}), XLSX));
        String admin = adminToken();
        // There are three rows in all: two uploaded for hospital a and one for hospital b.
        assertThat(total(admin, rp.id(), 0)).isEqualTo(3);
        assertThat(total(admin, rp.id(), b)).isEqualTo(1);

        String member = newMember(rp.id(), a);
        // A member linked to hospital a sees only a's two rows, whether or not the header names a.
        assertThat(total(member, rp.id(), 0)).isEqualTo(2);
        assertThat(total(member, rp.id(), a)).isEqualTo(2);
        assertThat(refused(eventCount(member, rp.id(), b))).isEqualTo("无当前医院数据访问权限");
        // A member of a different project gets the project refusal before any hospital check is
        // reached.
        String outsider = newMember(newProject(), null);
        assertThat(refused(eventCount(outsider, rp.id(), 0))).isEqualTo("无项目权限");
        // the permissions checked are those of the project searched, not of the project in the header
        assertThat(refused(call(withBody(as(member, post("/api/research/history/event/count")).header("X-Project-Id", rp.id()),
            m("base", m("projectId", newProject())))))).isEqualTo("无项目权限");
    }

    @Test
    void aScopedMembersHospitalMustLieInTheMostSpecificRegionOfTheScope() throws Exception {
        ResearchProject rp = newResearchProject();
        int a = newHospital("甲" + uid);
        ok(uploadCrf(rp, a, crfSheet(new String[] {"张", "男", "肺炎", "45"}), XLSX));
        // the province holds the hospital, the area (more specific) does not
        int scope = okAdmin(post("/api/main/project/scope"), m("projectId", rp.id(), "name", "范围" + uid, "type", "area",
            "provCodes", "110000", "areaCodes", "110102", "config", m())).asInt();
        String name = "s" + uid;
        int role = okAdmin(post("/api/main/project/role"), m("projectId", rp.id(), "name", "范围", "clientType", 2)).asInt();
        int member = okAdmin(post("/api/main/project/user/add"), m("projectId", rp.id(), "userName", name,
            "realName", "范围", "password", "Pass@123", "roleIds", "" + role)).asInt();
        // The add call returns the project member id, so the sys_user id that the update needs is
        // read from the table by user name.
        String userId = jdbc.queryForObject("select id from sys_user where user_name = ?", String.class, name);
        okAdmin(put("/api/main/project/user"), m("id", member, "projectId", rp.id(), "userId", userId,
            "roleIds", "" + role, "scopeId", scope));
        String token = token(name, "Pass@123");
        // newHospital places every hospital in area 110101, so the scope's area 110102 excludes it
        // even though province 110000 holds it.
        assertThat(refused(eventCount(token, rp.id(), a))).isEqualTo("无当前医院数据访问权限");

        // Moving the scope's area to the hospital's 110101 lets the same token count its one row.
        okAdmin(put("/api/main/project/scope"), m("id", scope, "projectId", rp.id(), "name", "范围" + uid, "type", "area",
            "provCodes", "110000", "areaCodes", "110101", "config", m()));
        assertThat(total(token, rp.id(), a)).isEqualTo(1);
    }
}
