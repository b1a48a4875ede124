/*
 * Exercises the profile endpoints as seen by a project member created through the admin API, and
 * compares some answers with what the admin sees. One test builds a project with three resources,
 * a role holding two of their codes, and a member with that role. It then signs the member in, and
 * every later profile call uses that member's token. The checks run in order: permissions, menus,
 * plugins, the profile update, then the password change. The password change comes last because
 * the final sign-in uses the new password.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProfileTest extends MainTestSupport {

    @Test
    void aMemberSeesTheMenusAndPermissionsOfItsRoles() throws Exception {
        int project = newProject();
        // Each pair is a resource code and its category. The later assertions treat category 1
        // codes as menus and category 9 as a plain resource code. The category 1 code other is
        // left out of the role, so only the admin's menu list shows it.
        for (Object[] r : new Object[][] {{"menu", 1}, {"api", 9}, {"other", 1}}) {
            okAdmin(post("/api/main/project/resource"), Map.of("projectId", project, "parentId", 0, "code", r[0],
                "name", r[0], "path", "/" + r[0], "category", r[1], "clientType", 2));
        }
        int role = okAdmin(post("/api/main/project/role"), Map.of("projectId", project, "name", "读者" + uid,
            "clientType", 2, "codeList", List.of("menu", "api"))).asInt();
        okAdmin(post("/api/main/project/user/add"), Map.of("projectId", project, "userName", "f" + uid,
            "realName", "成员", "password", "Pass@123", "roleIds", "" + role));
        var account = ok(login("f" + uid, "Pass@123"));
        String userId = account.get("id").asText();
        String token = account.get("token").asText();

        assertThat(ok(call(as(token, get("/api/main/profile/permissions").param("projectId", "" + project))))
            .findValuesAsText("code")).containsExactlyInAnyOrder("menu", "api");
        var menus = ok(call(as(token, get("/api/main/profile/project/menus").param("projectId", "" + project))));
        // menu is the only category 1 code in the role, so it is the member's sole menu, while api
        // is listed under resources instead.
        assertThat(menus.get("menus").findValuesAsText("id")).containsExactly("menu");
        assertThat(menus.get("resources").toString()).isEqualTo("[\"api\"]");
        assertThat(menus.get("roleNames").toString()).contains("读者" + uid);
        var all = okAdmin(get("/api/main/profile/project/menus").param("projectId", "" + project));
        assertThat(all.get("menus").findValuesAsText("id")).containsExactlyInAnyOrder("menu", "other");

        var info = ok(call(as(token, get("/api/main/profile/info"))));
        assertThat(info.get("projectList").findValuesAsText("id")).containsExactly("" + project);
        assertThat(info.get("sysPlugins")).isEmpty();
        // The member gets no project plugins, while the admin gets the notice plugin and its add
        // action, so the plugin list depends on the account.
        assertThat(ok(call(as(token, get("/api/main/profile/projectPlugins").param("projectId", "" + project))))).isEmpty();
        assertThat(okAdmin(get("/api/main/profile/projectPlugins").param("projectId", "" + project))
            .findValuesAsText("id")).contains("main_notice", "main_notice_add");

        assertThat(ok(call(withBody(as(token, put("/api/main/profile/updateUser")), Map.of("id", userId, "realName", "新名"))))
            .get("realName").asText()).isEqualTo("新名");
        assertThat(ok(call(as(token, get("/api/main/profile/info")))).at("/userInfo/realName").asText()).isEqualTo("新名");
        // An id matching no user is refused rather than ignored.
        assertThat(refused(call(withBody(as(token, put("/api/main/profile/updateUser")), Map.of("id", "no-such-user")))))
            .isEqualTo("个人信息修改失败");

        assertThat(refused(call(withBody(as(token, post("/api/main/profile/modifyPass")),
            Map.of("passwordOld", "wrong", "password", "New@123"))))).isEqualTo("原密码错误");
        ok(call(withBody(as(token, post("/api/main/profile/modifyPass")), Map.of("passwordOld", "Pass@123", "password", "New@123"))));
        // A sign-in with the new password must yield a 32-character token; the old password was
        // rejected just before.
        assertThat(token("f" + uid, "New@123")).hasSize(32);
    }
}
