/*
 * Tests project resources, roles built from resource codes with the scope rows they get, and
 * project data scopes, all through admin calls on fresh projects. Two helpers shorten the calls:
 * scopes reads the resource codes granted to a role, and resource builds the body of a new
 * resource for client type 2. Roles refer to resources by code, so each test adds the resources
 * before creating the role that names them.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProjectRoleTest extends MainTestSupport {

    /**
     * Returns the resourceCode of every scope row of the role, in answer order; a role with no
     * scopes gives an empty list.
     */
    private List<String> scopes(int project, int role) throws Exception {
        return okAdmin(get("/api/main/project/role/scopes").param("projectId", "" + project).param("roleId", "" + role))
            .findValuesAsText("resourceCode");
    }

    /**
     * The code also serves as name and path, so one string names the whole resource. In these
     * tests, parent 0 is used for a top-level entry.
     */
    private Map<String, Object> resource(int project, int parent, String code, int category) {
        return Map.of("projectId", project, "parentId", parent, "code", code, "name", code, "path", "/" + code,
            "category", category, "clientType", 2);
    }

    @Test
    void resourcesAreAddedOncePerCodeCopiedAndDeleted() throws Exception {
        int project = newProject();
        int target = newProject();
        okAdmin(post("/api/main/project/resource"), resource(project, 0, "menu", 1));
        // The menu is the only resource of the fresh project, so the first entry of the all list
        // holds its id.
        int menu = okAdmin(get("/api/main/project/resource/all").param("projectId", "" + project)).at("/0/id").asInt();
        okAdmin(post("/api/main/project/resource"), resource(project, menu, "sub", 1));
        // Adding the same code to the same project a second time is refused.
        assertThat(refusedAdmin(post("/api/main/project/resource"), resource(project, 0, "menu", 1)))
            .isEqualTo("菜单资源已添加到项目");
        okAdmin(put("/api/main/project/resource"), Map.of("id", menu, "projectId", project, "code", "menu", "name", "菜单"));

        // The copy answers with the number of resources copied: menu and sub make 2.
        assertThat(okAdmin(post("/api/main/project/resource/copy").param("projectId", "" + target)
            .param("sourceId", "" + project)).asInt()).isEqualTo(2);
        var copied = okAdmin(get("/api/main/project/resource/all").param("projectId", "" + target));
        assertThat(copied.findValuesAsText("code")).containsExactly("menu", "sub");
        // The copied sub points at the copied menu rather than at the source menu, so parent links
        // are remapped inside the target.
        assertThat(copied.at("/1/parentId").asInt()).isEqualTo(copied.at("/0/id").asInt());

        okAdmin(delete("/api/main/project/resource").param("id", "" + menu));
        // Deleting only the menu leaves the list empty, so its child sub goes with it.
        assertThat(okAdmin(get("/api/main/project/resource/all").param("projectId", "" + project))).isEmpty();
    }

    @Test
    void rolesGetTheirScopesFromCodes() throws Exception {
        int project = newProject();
        okAdmin(post("/api/main/project/resource"), resource(project, 0, "menu", 1));
        okAdmin(post("/api/main/project/resource"), resource(project, 0, "api", 9));

        int role = okAdmin(post("/api/main/project/role"), Map.of("projectId", project, "name", "研究员",
            "clientType", 2, "codeList", List.of("menu", "api"))).asInt();
        // A role created with codeList gets one scope per listed code.
        assertThat(scopes(project, role)).containsExactlyInAnyOrder("menu", "api");
        assertThat(refusedAdmin(post("/api/main/project/role"), Map.of("projectId", project))).isEqualTo("名称为空");

        // flag false removes the named scope and flag true adds one, even for a code such as extra
        // that has no resource.
        okAdmin(post("/api/main/project/role/scope").param("flag", "false"), Map.of("roleId", role, "resourceCode", "api"));
        okAdmin(post("/api/main/project/role/scope").param("flag", "true"),
            Map.of("projectId", project, "roleId", role, "resourceCode", "extra", "resourceType", 1));
        assertThat(scopes(project, role)).containsExactlyInAnyOrder("menu", "extra");
        // The update replaces the role's codes with the given list, so reading the role back shows
        // api alone.
        okAdmin(put("/api/main/project/role"), Map.of("id", role, "projectId", project, "name", "研究员2",
            "codeList", List.of("api")));
        assertThat(okAdmin(get("/api/main/project/role").param("id", "" + role)).get("codeList").toString())
            .isEqualTo("[\"api\"]");

        // The child role is tied to role through parentId in the body, while client is sent as a
        // query parameter.
        int child = okAdmin(post("/api/main/project/role/add").param("client", "2"),
            Map.of("projectId", project, "name", "子", "parentId", role)).asInt();
        okAdmin(post("/api/main/project/role/modify"), Map.of("id", child, "projectId", project, "name", "子2"));
        var mine = okAdmin(post("/api/main/project/role/byuser"), Map.of("query", Map.of("projectId", project)));
        // byuser counts both the role and its child for the admin in this project.
        assertThat(mine.get("total").asInt()).isEqualTo(2);
        // A role that still has children cannot be deleted, so the child is removed first.
        assertThat(refusedAdmin(delete("/api/main/project/role").param("id", "" + role))).isEqualTo("请先删除所有子角色");

        okAdmin(post("/api/main/project/role/remove").param("id", "" + child));
        okAdmin(delete("/api/main/project/role").param("id", "" + role));
        assertThat(okAdmin(get("/api/main/project/role/all").param("projectId", "" + project))).isEmpty();
        // Once the role is deleted, no scope rows remain for its id.
        assertThat(scopes(project, role)).isEmpty();
    }

    @Test
    void scopesArePagedPerProject() throws Exception {
        int project = newProject();
        // The first scope carries province codes and a config object; its id is kept for the edit
        // and delete below.
        int scope = okAdmin(post("/api/main/project/scope"), Map.of("projectId", project, "name", "北京", "type", "prov",
            "provCodes", "110000", "config", Map.of("title", "北京域"))).asInt();
        okAdmin(post("/api/main/project/scope"), Map.of("projectId", project, "name", "上海", "type", "prov",
            "config", Map.of()));
        // A scope without a name is refused.
        assertThat(refusedAdmin(post("/api/main/project/scope"), Map.of("projectId", project))).isEqualTo("数据域名称为空");
        okAdmin(put("/api/main/project/scope"), Map.of("id", scope, "projectId", project, "name", "北京2",
            "config", Map.of("title", "北京域2")));
        assertThat(refusedAdmin(put("/api/main/project/scope"), Map.of("id", NO_SUCH_ID, "projectId", project, "name", "x")))
            .isEqualTo("操作失败");

        okAdmin(delete("/api/main/project/scope").param("id", "" + scope));
        // After the first scope is deleted, only the second one is left on the project's page.
        var page = okAdmin(post("/api/main/project/scope/page"), Map.of("query", Map.of("projectId", project)));
        assertThat(page.findValuesAsText("name")).containsExactly("上海");
        // The page requires a projectId inside its query.
        assertThat(refusedAdmin(post("/api/main/project/scope/page"), Map.of())).isEqualTo("项目ID为空");
    }
}
