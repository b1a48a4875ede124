/*
 * Walks one project tree through the admin project endpoints. It starts with a root from
 * newProject and a child created under it, then covers paging, configuration, membership and
 * finally a delete of the root. Paging filters on uid in the title, so only this test's projects
 * are counted. The config and info calls choose the project by the X-Project-Id header rather than
 * by a parameter.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ProjectTest extends MainTestSupport {

    @Test
    void projectsWithChildrenArePagedConfiguredAndDeleted() throws Exception {
        int root = newProject();
        int child = okAdmin(post("/api/main/project/add"), Map.of("title", "子" + uid, "parentId", root)).get("id").asInt();

        JsonNode page = okAdmin(get("/api/main/project/pageList").param("title", uid)
            .param("pageIndex", "1").param("pageSize", "10"));
        // Only the root counts as a page item; the child comes nested in the root's children
        // array.
        assertThat(page.get("total").asInt()).isEqualTo(1);
        assertThat(page.at("/items/0/children/0/id").asInt()).isEqualTo(child);
        assertThat(okAdmin(get("/api/main/project/childs").param("projectId", "" + root)).size()).isEqualTo(1);

        okAdmin(put("/api/main/project/config").header("X-Project-Id", root), Map.of("title", "配置" + uid, "intro", "i"));
        assertThat(okAdmin(get("/api/main/project/info").header("X-Project-Id", root)).get("title").asText())
            .isEqualTo("配置" + uid);
        // An unknown project id in the header is refused.
        assertThat(refusedAdmin(get("/api/main/project/info").header("X-Project-Id", NO_SUCH_ID))).isEqualTo("项目信息不正确！");
        // update takes the project id in the body, unlike config, which reads it from the header.
        okAdmin(put("/api/main/project/update"), Map.of("id", child, "title", "子改" + uid));

        // myList holds the projects the account is a member of
        okAdmin(post("/api/main/project/user"), Map.of("projectId", root, "userId", ADMIN, "roleIds", "0"));
        JsonNode mine = okAdmin(get("/api/main/project/myList").param("title", uid).param("pageIndex", "1").param("pageSize", "10"));
        assertThat(mine.at("/items/0/id").asInt()).isEqualTo(root);

        // deleting a project deletes its children
        okAdmin(delete("/api/main/project/delete").param("id", "" + root));
        assertThat(okAdmin(get("/api/main/project/childs").param("projectId", "" + root)).size()).isZero();
        assertThat(okAdmin(get("/api/main/project/pageList").param("title", uid).param("pageIndex", "1")
            .param("pageSize", "10")).get("total").asInt()).isZero();
        // An id that matches no project is refused instead of counting as a delete.
        assertThat(refusedAdmin(delete("/api/main/project/delete").param("id", "" + NO_SUCH_ID))).isEqualTo("删除失败");
    }
}
