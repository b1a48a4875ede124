/*
 * Covers the admin endpoints that link hospitals to a project, and the branch and dept records
 * kept under such a link. The first test adds two hospitals, shows that linking one twice is
 * refused, finds the link id through a filtered page, then edits and deletes that link. The second
 * test runs the same add, page, edit, delete and list sequence twice, once for branch and once for
 * dept. It can do so because both paths take the same fields under a name built from the kind.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ProjectHospitalTest extends MainTestSupport {

    @Test
    void hospitalsJoinAProjectOnce() throws Exception {
        int project = newProject();
        int a = newHospital("甲" + uid);
        int b = newHospital("乙" + uid);
        okAdmin(post("/api/main/project/hospital"), Map.of("projectId", project, "hospitalId", a));
        okAdmin(post("/api/main/project/hospital"), Map.of("projectId", project, "hospitalId", b));
        // The duplicate check is per hospital within the project; linking b in between does not
        // change it.
        assertThat(refusedAdmin(post("/api/main/project/hospital"), Map.of("projectId", project, "hospitalId", a)))
            .isEqualTo("医院已存在于当前项目");

        var page = okAdmin(post("/api/main/project/hospital/page"),
            Map.of("pageIndex", 1, "pageSize", 10, "query", Map.of("projectId", project, "hospitalName", "乙")));
        assertThat(page.get("total").asInt()).isEqualTo(1);
        // The link id is not the hospital id, so the edit and delete below use the id read from
        // the page.
        int linkB = page.at("/items/0/id").asInt();
        okAdmin(put("/api/main/project/hospital"), Map.of("id", linkB, "projectId", project, "hospitalId", b, "intro", "x"));

        okAdmin(delete("/api/main/project/hospital").param("id", "" + linkB));
        var all = okAdmin(post("/api/main/project/hospital/all").param("projectId", "" + project));
        assertThat(all.findValuesAsText("hospitalId")).containsExactly("" + a);
        // A delete that matches no row answers with a refusal instead of success.
        assertThat(refusedAdmin(delete("/api/main/project/hospital").param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
    }

    @Test
    void branchesAndDeptsOfAProjectHospital() throws Exception {
        int project = newProject();
        int hospital = newHospital("丙" + uid);
        for (String kind : new String[] {"branch", "dept"}) {
            String path = "/api/main/project/hospital/" + kind;
            // Field names are built from the kind, giving branchName and branchLabel on the first
            // pass and deptName and deptLabel on the second.
            String name = kind + "Name";
            String label = kind + "Label";
            okAdmin(post(path), Map.of("projectId", project, "hospitalId", hospital, name, "一", label, "1"));
            okAdmin(post(path), Map.of("projectId", project, "hospitalId", hospital, name, "二", label, "2"));
            // Without hospitalId the add is refused, so the page below still counts only the two
            // stored rows.
            assertThat(refusedAdmin(post(path), Map.of("projectId", project, name, "x", label, "x"))).isEqualTo("医院ID为空");

            var page = okAdmin(post(path + "/page"), Map.of("pageIndex", 1, "pageSize", 10,
                "query", Map.of("projectId", project, "hospitalId", hospital)));
            assertThat(page.get("total").asInt()).isEqualTo(2);
            // first and second follow page order. The edit targets second and the delete removes
            // first, which leaves only the renamed row for the all list.
            int first = page.at("/items/0/id").asInt();
            int second = page.at("/items/1/id").asInt();
            okAdmin(put(path), Map.of("id", second, "projectId", project, "hospitalId", hospital, name, "二改", label, "2"));
            okAdmin(delete(path).param("id", "" + first));
            // without a query a page lists the live rows only
            assertThat(okAdmin(post(path + "/page"), Map.of("pageIndex", 1, "pageSize", 10)).get("total").asLong())
                .isEqualTo(jdbc.queryForObject("select count(*) from sys_project_hospital_" + kind + " where status = 1", Long.class));

            var all = okAdmin(post(path + "/all").param("projectId", "" + project).param("hospitalId", "" + hospital));
            // The all list exposes each row's name as value, and the deleted row no longer appears
            // in it.
            assertThat(all.findValuesAsText("value")).containsExactly("二改");
            // An edit of an id with no row is refused, as is the delete on the next line.
            assertThat(refusedAdmin(put(path), Map.of("id", NO_SUCH_ID, "projectId", project, "hospitalId", hospital)))
                .isEqualTo("修改数据失败");
            assertThat(refusedAdmin(delete(path).param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");
        }
    }
}
