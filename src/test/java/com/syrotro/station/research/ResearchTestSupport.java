package com.syrotro.station.research;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.StationTestBase;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Calls as the admin or as project members, and a research project released through the
 * metadata endpoints, for the tests of 005 (research).
 */
abstract class ResearchTestSupport extends StationTestBase {
    protected static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /** The CRF mapping script: a row without a name is refused, the others go to patient and visit. */
    protected static final String CRF_SCRIPT = """
        def transform(Map src) {
          if (!src['name']) return ['_errors': '姓名为空']
          return ['patient': ['name': src['name'], 'sex': src['sex']], 'visit': ['diag': src['diag'], 'age': src['age']]]
        }
        """;

    protected final String uid = Long.toString(System.nanoTime(), 36);

    /** A research project: its id and its released main event. */
    protected record ResearchProject(int id, int eventId) {
    }

    /** A JSON object from key-value pairs (nulls allowed, any length). */
    protected static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    protected int newProject(int parentId) throws Exception {
        int id = okAdmin(post("/api/main/project/add"), m("title", "研究" + uid, "parentId", parentId)).get("id").asInt();
        indexedProjects.add(id);
        return id;
    }

    protected int newProject() throws Exception {
        return newProject(0);
    }

    protected int newHospital(String title) throws Exception {
        return okAdmin(post("/api/main/hospital/add"), m("title", title, "stype", 2, "provName", "北京市",
            "provCode", "110000", "cityName", "北京市", "cityCode", "110100", "areaName", "东城区", "areaCode", "110101"))
            .get("id").asInt();
    }

    /**
     * A project with the patient domain patient (name, sex) and the event domain visit (diag, age),
     * released with its only (main) event, a CRF config of that event (columns name, sex, diag, age, an
     * example row, the mapping script CRF_SCRIPT), and the admin as a member.
     */
    protected ResearchProject newResearchProject() throws Exception {
        int p = newProject();
        okAdmin(post("/api/meta/project/domain"), m("projectId", p, "name", "patient", "label", "患者", "domainType", 1,
            "dataType", 1, "position", 1));
        okAdmin(post("/api/meta/project/domain"), m("projectId", p, "name", "visit", "label", "就诊", "domainType", 4,
            "dataType", 1, "position", 2));
        String[][] fields = {{"patient", "name", "KEYWORD"}, {"patient", "sex", "KEYWORD"}, {"visit", "diag", "TEXT"},
            {"visit", "age", "NUMBER"}};
        for (String[] f : fields) {
            okAdmin(post("/api/meta/project/field"), m("projectId", p, "domainName", f[0], "name", f[1], "label", f[1],
                "dataType", f[2]));
        }
        okAdmin(post("/api/meta/project/event"), m("projectId", p, "name", "住院" + uid, "diseaseType", "history",
            "main", true));
        int event = okAdmin(get("/api/meta/project/event/main").param("projectId", "" + p)).get("id").asInt();
        // the release of a project of one event releases that event with all domains
        okAdmin(post("/api/meta/project/release"), m("projectId", p));

        int script = okAdmin(post("/api/elink/scriptinfo"), m("language", "groovy", "content", CRF_SCRIPT)).asInt();
        okAdmin(post("/api/research/crfexcel/config"), m("projectId", p, "eventId", event, "name", "CRF" + uid,
            "scriptId", script, "config", m("headRows", 1, "exampled", true, "columns", List.of(
                m("mainKey", "name", "dataType", "KEYWORD", "label", "姓名", "width", 3000, "required", true, "value", "示例"),
                m("mainKey", "sex", "dataType", "KEYWORD", "label", "性别", "width", 2000, "options", List.of("男", "女")),
                m("mainKey", "diag", "dataType", "TEXT", "label", "诊断", "width", 6000),
                m("mainKey", "age", "dataType", "NUMBER", "label", "年龄", "width", 2000, "unit", "岁")))));
        int role = okAdmin(post("/api/main/project/role"), m("projectId", p, "name", "成员", "clientType", 2)).asInt();
        okAdmin(post("/api/main/project/user"), m("projectId", p, "userId", ADMIN, "roleIds", "" + role));
        return new ResearchProject(p, event);
    }

    /** Signs in a new member of the project (with one role granting nothing, linked to the hospital if given). */
    protected String newMember(int project, Integer hospitalId) throws Exception {
        int role = okAdmin(post("/api/main/project/role"), m("projectId", project, "name", "角色" + uid, "clientType", 2)).asInt();
        String name = "m" + Long.toString(System.nanoTime(), 36);
        okAdmin(post("/api/main/project/user/add"), m("projectId", project, "userName", name, "realName", "成员",
            "password", "Pass@123", "roleIds", "" + role, "hospitalId", hospitalId));
        return token(name, "Pass@123");
    }

    /** An xlsx of a header row and the given rows of name, sex, diag, age. */
    protected static byte[] crfSheet(String[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet();
            String[] header = {"姓名", "性别", "诊断", "年龄"};
            for (int r = 0; r <= rows.length; r++) {
                XSSFRow row = sheet.createRow(r);
                String[] cells = r == 0 ? header : rows[r - 1];
                for (int c = 0; c < cells.length; c++) {
                    if (cells[c] != null) {
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** Uploads a CRF sheet into the project's main event as the given hospital's. */
    protected JsonNode uploadCrf(ResearchProject rp, int hospital, byte[] sheet, String contentType) throws Exception {
        return call(admin(multipart("/api/research/crf/upload").file(new MockMultipartFile("file", "crf.xlsx", contentType, sheet))
            .param("projectId", "" + rp.id()).param("eventId", "" + rp.eventId()).param("hospitalId", "" + hospital)));
    }

    /** The answer of the event count (a permissioned search) of the project, as the token's user. */
    protected JsonNode eventCount(String token, int project, int hospitalHeader) throws Exception {
        return call(withBody(as(token, post("/api/research/history/event/count")).header("X-Project-Id", project)
            .header("X-Hospital-Id", hospitalHeader), m("base", m("projectId", project))));
    }

}
