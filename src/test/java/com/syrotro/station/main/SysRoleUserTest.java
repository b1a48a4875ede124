/*
 * Tests system roles, the plugin tree from which roles grant actions, and system users, all as the
 * admin. childrenOf finds a node in a returned plugin tree by id at any depth, so the assertions
 * do not depend on where a module sits. The user test checks that password and salt come back
 * empty from every read and from add.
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

class SysRoleUserTest extends MainTestSupport {

    /** The ids of the children of the node with this id, anywhere in the tree. */
    private static String childrenOf(JsonNode tree, String id) {
        // findParents collects every object that has an id field, nested ones included; the first
        // one whose id matches is used.
        for (JsonNode node : tree.findParents("id")) {
            if (id.equals(node.get("id").asText())) {
                // findValuesAsText gathers ids from every depth below the node's children array,
                // and the list is turned into a string for the contains checks.
                return node.get("children").findValuesAsText("id").toString();
            }
        }
        // null marks an id that is absent from the tree, which the check of main in the project
        // tree relies on.
        return null;
    }

    @Test
    void systemRolesAndThePluginTree() throws Exception {
        // actions is a comma-separated list of action ids, and findById returns them as
        // actionIdList.
        String role = okAdmin(post("/api/main/role/add"), Map.of("title", "角色" + uid, "roleType", 1,
            "actions", "main_hospital_add,main_hospital_edi")).get("id").asText();
        okAdmin(post("/api/main/role/add"), Map.of("title", "项目角色" + uid, "roleType", 2));
        // roleType 1 filters out the type 2 role added just before, so only the first role matches
        // uid.
        var page = okAdmin(get("/api/main/role/pageList").param("title", uid).param("roleType", "1")
            .param("pageIndex", "1").param("pageSize", "10"));
        assertThat(page.findValuesAsText("id")).containsExactly(role);
        assertThat(okAdmin(get("/api/main/role/findById").param("id", role)).get("actionIdList").toString())
            .contains("main_hospital_add", "main_hospital_edi");

        okAdmin(put("/api/main/role/update"), Map.of("id", role, "title", "角色改" + uid));
        assertThat(okAdmin(get("/api/main/role/findById").param("id", role)).get("title").asText()).isEqualTo("角色改" + uid);
        okAdmin(delete("/api/main/role/delete").param("id", role));
        // An unknown role id is refused.
        assertThat(refusedAdmin(delete("/api/main/role/delete").param("id", "no-such-role"))).isEqualTo("删除失败");

        // admin modules (type 1) with their actions; project modules (type 2) apart
        var admin = okAdmin(get("/api/main/role/allPlugins").param("moduleType", "1"));
        assertThat(childrenOf(admin, "main")).contains("main_project", "main_hospital", "main_param");
        assertThat(childrenOf(admin, "main_hospital")).contains("main_hospital_add", "main_hospital_edi", "main_hospital_del");
        var project = okAdmin(get("/api/main/role/allPlugins").param("moduleType", "2"));
        assertThat(childrenOf(project, "main_project")).contains("main_notice", "main_setting");
        assertThat(childrenOf(project, "main_notice")).contains("main_notice_add");
        // main appears in the admin tree but not in the type 2 tree.
        assertThat(childrenOf(project, "main")).isNull();
        // every module an action names is registered, so its actions can be granted
        assertThat(childrenOf(admin, "elink_scriptbox")).contains("elink_script_template");
        assertThat(childrenOf(admin, "metadata_terminology")).contains("metadata_project_terminology");
        assertThat(childrenOf(project, "elink_qa")).contains("elink_dqc_task");
        assertThat(childrenOf(project, "research_study")).contains("research_study_data");
    }

    @Test
    void systemUsersArePagedWithoutPasswords() throws Exception {
        String id = okAdmin(post("/api/main/user/add"), Map.of("userName", "s" + uid, "realName", "系统" + uid,
            "password", "Abc@1234")).get("id").asText();
        // The update also sets a new password and user type, and the sign-in with New@1234 shows
        // that the password changed.
        okAdmin(put("/api/main/user/update"), Map.of("id", id, "realName", "系统改" + uid, "password", "New@1234",
            "userType", 2));
        assertThat(token("s" + uid, "New@1234")).hasSize(32);

        var page = okAdmin(get("/api/main/user/pageList").param("realName", uid).param("pageIndex", "1").param("pageSize", "5"));
        assertThat(page.get("total").asInt()).isEqualTo(1);
        assertThat(page.at("/items/0/password").asText()).isEmpty();
        var list = okAdmin(get("/api/main/user/list").param("userName", "s" + uid));
        assertThat(list.findValuesAsText("realName")).containsExactly("系统改" + uid);
        assertThat(list.at("/0/salt").asText()).isEmpty();
        assertThat(list.at("/0/userType").asInt()).isEqualTo(2);
        var found = okAdmin(get("/api/main/user/findByName").param("userName", "s" + uid));
        assertThat(found.get("password").asText() + found.get("salt").asText()).isEmpty();
        // A second add with the same user name still succeeds, and its answer also has an empty
        // password and salt.
        var again = okAdmin(post("/api/main/user/add"), Map.of("userName", "s" + uid, "password", "x"));
        assertThat(again.get("password").asText() + again.get("salt").asText()).isEmpty();

        // The admin cannot delete its own account.
        assertThat(refusedAdmin(delete("/api/main/user/delete").param("id", ADMIN))).isEqualTo("无法删除当前账号！");
        okAdmin(delete("/api/main/user/delete").param("id", id));
        // After the delete, list finds no user with that name.
        assertThat(okAdmin(get("/api/main/user/list").param("userName", "s" + uid))).isEmpty();
        assertThat(refusedAdmin(delete("/api/main/user/delete").param("id", "no-such-user"))).isEqualTo("删除失败");
    }
}
