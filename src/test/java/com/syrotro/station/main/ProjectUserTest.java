/*
 * Tests project members in several forms: accounts created into a project with roles, existing
 * accounts linked to a project, hospitals linked to a member, and a spreadsheet import of members.
 * The helper userSheet builds an in-memory xlsx, and the multiadd endpoint turns its rows into
 * members. The first test counts members through the list endpoint after each add, import and
 * removal. The second test links the admin account itself to a fresh project, so it relies on
 * ADMIN not yet being a member there.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class ProjectUserTest extends MainTestSupport {

    /**
     * Content type given to the uploaded sheet; the text upload below uses text/plain instead and
     * is refused.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Row 0 holds a single heading cell, and each following row lists the project id, a role name,
     * the user name and a real name. The first user gets the role name the test creates; every
     * later user gets a role name no role has. The import below still counts both rows, so that
     * name does not stop a row.
     */
    private byte[] userSheet(int project, String... userNames) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.createSheet().createRow(0).createCell(0).setCellValue("项目");
            for (int i = 0; i < userNames.length; i++) {
                XSSFRow row = wb.getSheetAt(0).createRow(i + 1);
                String[] cells = {"" + project, i == 0 ? "成员" : "无此角色", userNames[i], "导入" + i};
                for (int j = 0; j < cells.length; j++) {
                    row.createCell(j).setCellValue(cells[j]);
                }
            }
            // The workbook is written into the byte stream while both are still open; the try
            // block closes them afterwards.
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void projectUsersAreAddedOnceEditedImportedAndRemoved() throws Exception {
        int project = newProject();
        int hospital = newHospital("医院" + uid);
        int role = okAdmin(post("/api/main/project/role"), Map.of("projectId", project, "name", "成员", "clientType", 2)).asInt();
        int u1 = okAdmin(post("/api/main/project/user/add"), Map.of("projectId", project, "userName", "a" + uid,
            "realName", "甲", "password", "Pass@123", "roleIds", "" + role, "hospitalId", hospital)).asInt();
        // u2 is added without a password, while u1's password is checked by a sign-in further
        // down.
        int u2 = okAdmin(post("/api/main/project/user/add"), Map.of("projectId", project, "userName", "b" + uid,
            "realName", "乙", "roleIds", "" + role)).asInt();
        // A second add with an existing user name is refused even with a different real name.
        assertThat(refusedAdmin(post("/api/main/project/user/add"), Map.of("projectId", project, "userName", "a" + uid,
            "realName", "重复", "roleIds", "" + role))).isEqualTo("账号已存在");
        assertThat(token("a" + uid, "Pass@123")).hasSize(32);

        // modify changes the real name, and the page then finds the member by the partial name 乙.
        okAdmin(post("/api/main/project/user/modify"), Map.of("id", u2, "userName", "b" + uid, "realName", "乙改",
            "roleIds", "" + role));
        var page = okAdmin(post("/api/main/project/user/page"), Map.of("query", Map.of("projectId", project, "realName", "乙")));
        assertThat(page.findValuesAsText("realName")).containsExactly("乙改");
        // the name filter matches the login name too
        var byLogin = okAdmin(post("/api/main/project/user/page"), Map.of("query", Map.of("projectId", project, "realName", "b" + uid)));
        assertThat(byLogin.findValuesAsText("realName")).containsExactly("乙改");
        // The page requires a projectId inside its query.
        assertThat(refusedAdmin(post("/api/main/project/user/page"), Map.of("query", Map.of()))).isEqualTo("参数项目ID为空");
        // list gives the two members added so far.
        assertThat(okAdmin(post("/api/main/project/user/list").param("projectId", "" + project)).size()).isEqualTo(2);
        assertThat(okAdmin(post("/api/main/project/user/all").param("projectId", "" + project)).findValuesAsText("userName"))
            .containsExactlyInAnyOrder("a" + uid, "b" + uid);

        var sheet = new MockMultipartFile("file", "users.xlsx", XLSX, userSheet(project, "c" + uid, "d" + uid));
        assertThat(ok(call(admin(multipart("/api/main/project/user/multiadd").file(sheet)))).asInt()).isEqualTo(2);
        assertThat(okAdmin(post("/api/main/project/user/list").param("projectId", "" + project)).size()).isEqualTo(3);
        var text = new MockMultipartFile("file", "users.txt", "text/plain", "x".getBytes());
        // An upload that is not xlsx is refused with the format message.
        assertThat(refused(call(admin(multipart("/api/main/project/user/multiadd").file(text))))).isEqualTo("只支持xlsx的文件格式");

        // remove and delete both take the member id; after both calls the list holds one member.
        okAdmin(post("/api/main/project/user/remove").param("id", "" + u2));
        okAdmin(delete("/api/main/project/user").param("id", "" + u1));
        assertThat(okAdmin(post("/api/main/project/user/list").param("projectId", "" + project)).size()).isEqualTo(1);
        // A second delete of u1 finds no row and is refused.
        assertThat(refusedAdmin(delete("/api/main/project/user").param("id", "" + u1))).isEqualTo("数据不存在");
    }

    @Test
    void membersAndTheirHospitals() throws Exception {
        int project = newProject();
        int a = newHospital("甲" + uid);
        int b = newHospital("乙" + uid);
        // roleIds is a comma-separated string of role ids, here a single id. The answer is the new
        // link id that the edits below use.
        int member = okAdmin(post("/api/main/project/user"), Map.of("projectId", project, "userId", ADMIN, "roleIds", "1"))
            .asInt();
        // Linking the same user to the same project twice is refused.
        assertThat(refusedAdmin(post("/api/main/project/user"), Map.of("projectId", project, "userId", ADMIN)))
            .isEqualTo("用户已添加到项目");
        // The edit gives two role ids and makes hospital b the main hospital.
        okAdmin(put("/api/main/project/user"), Map.of("id", member, "projectId", project, "userId", ADMIN,
            "roleIds", "1,2", "mainHospitalId", b));
        assertThat(refusedAdmin(put("/api/main/project/user"), Map.of("id", NO_SUCH_ID, "projectId", project,
            "userId", ADMIN))).isEqualTo("修改数据失败");

        String path = "/api/main/project/user/hospital";
        // Hospital a gets a department name, and b is linked without one.
        okAdmin(post(path), Map.of("projectId", project, "userId", ADMIN, "hospitalId", a, "deptName", "心内科"));
        okAdmin(post(path), Map.of("projectId", project, "userId", ADMIN, "hospitalId", b));
        // A link without hospitalId is refused.
        assertThat(refusedAdmin(post(path), Map.of("projectId", project, "userId", ADMIN))).isEqualTo("医院ID为空");
        var mine = okAdmin(get(path + "/all").param("projectId", "" + project));
        // b comes first although a was linked first, and its entry carries the main hospital flag.
        assertThat(mine.findValuesAsText("hospitalId")).containsExactly("" + b, "" + a);
        assertThat(mine.at("/0/mainHospital").asBoolean()).isTrue();
        // hdws lists the member's department rows at one hospital, here the one stored with
        // hospital a.
        var hdws = okAdmin(post(path + "/hdws").param("userId", ADMIN).param("projectId", "" + project)
            .param("hospitalId", "" + a));
        assertThat(hdws.findValuesAsText("deptName")).containsExactly("心内科");

        var page = okAdmin(post(path + "/page"), Map.of("query", Map.of("userId", ADMIN, "projectId", project)));
        // The page gives parallel id and hospitalId lists, so the position of a's hospitalId picks
        // out a's link id.
        int linkA = page.findValues("id").get(page.findValuesAsText("hospitalId").indexOf("" + a)).asInt();
        // Posting with an id edits the existing link rather than adding one, since after the
        // delete only b remains.
        okAdmin(post(path), Map.of("id", linkA, "projectId", project, "userId", ADMIN, "hospitalId", a, "deptName", "骨科"));
        okAdmin(delete(path).param("id", "" + linkA));
        assertThat(okAdmin(get(path + "/all").param("projectId", "" + project)).findValuesAsText("hospitalId"))
            .containsExactly("" + b);
        // A delete that matches nothing is refused.
        assertThat(refusedAdmin(delete(path).param("id", "" + NO_SUCH_ID))).isEqualTo("数据删除失败");

        // a system account sees every region (kept in the hospital cache until a hospital refresh)
        assertThat(okAdmin(get("/api/main/project/user/regions").param("projectId", "" + project)).findValuesAsText("value"))
            .contains("110000");
        // The province, city and area codes narrow the hospital list, and both test hospitals
        // appear under these codes.
        var hospitals = okAdmin(get("/api/main/project/user/hospitals").param("projectId", "" + project)
            .param("provCode", "110000").param("cityCode", "110100").param("areaCode", "110101"));
        assertThat(hospitals.findValuesAsText("title")).contains("甲" + uid, "乙" + uid);
    }
}
