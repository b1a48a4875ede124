/*
 * Downloads the CRF Excel template for a new research project, fills it with Apache POI and
 * imports it. It then checks the indexed visit documents, the search count and the upload log. The
 * second test imports sheets with a bad row, with no rows, over a lowered row limit and of another
 * content type, and each one imports nothing. uploadCrf, crfSheet and eventCount come from
 * ResearchTestSupport, and uid keeps hospital and patient names apart.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class CRFTemplateControllerTest extends ResearchTestSupport {

    @Test
    void theTemplateIsDownloadedAndItsFilledCopyImportedSearchableAtOnce() throws Exception {
        ResearchProject rp = newResearchProject();
        int hospital = newHospital("CRF" + uid);
        // The body is a workbook rather than JSON, so the response is taken from mvc directly and
        // the file name is read from the "fn" header.
        MockHttpServletResponse template = mvc.perform(admin(get("/api/research/crf/template")
            .param("projectId", "" + rp.id()).param("eventId", "" + rp.eventId()))).andReturn().getResponse();
        assertThat(template.getHeader("fn")).isEqualTo("CRF" + uid + ".xlsx");
        byte[] filled;
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(template.getContentAsByteArray()));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.getSheetAt(0);
            DataFormatter text = new DataFormatter();
            // Row 0 holds the column labels: a required column starts with an asterisk, and a unit
            // sits on a second line after CR LF. Row 1 is a sample case, and its fifth cell
            // carries a note about deleting it before import.
            assertThat(text.formatCellValue(sheet.getRow(0).getCell(0))).isEqualTo("*姓名");
            assertThat(text.formatCellValue(sheet.getRow(0).getCell(3))).isEqualTo("年龄\r\n(岁)");
            assertThat(text.formatCellValue(sheet.getRow(1).getCell(0))).isEqualTo("示例");
            assertThat(text.formatCellValue(sheet.getRow(1).getCell(4))).isEqualTo("示例病例，导入时请删除");
            // Exactly one data validation rule is expected on the first sheet.
            assertThat(sheet.getDataValidations()).hasSize(1);
            String[][] rows = {{"张" + uid, "男", "肺炎", "45"}, {"李" + uid, "女", "糖尿病", "62.5"}};
            for (int r = 0; r < rows.length; r++) {
                // Creating row 1 replaces the sample row, so the upload holds only the two filled
                // rows at indexes 1 and 2.
                XSSFRow row = sheet.createRow(r + 1);
                for (int c = 0; c < 4; c++) {
                    // Every value, the age included, is written as a text cell.
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            filled = out.toByteArray();
        }

        // The upload answers with the number of imported rows: 2 for the two filled rows.
        assertThat(ok(uploadCrf(rp, hospital, filled, XLSX)).asInt()).isEqualTo(2);
        // Both rows become visit documents of this project and hospital. The age typed as the text
        // "62.5" is stored as the JSON number 62.5.
        assertThat(jdbc.queryForList("select content from easydoc_doc_index where project_id = ? and hospital_id = ?"
            + " and domain_name = 'visit'", String.class, rp.id(), hospital)).anyMatch(c -> c.contains("\"age\":62.5"))
            .hasSize(2);
        // the refresh after the import makes the documents searchable at once
        assertThat(ok(eventCount(adminToken(), rp.id(), hospital)).at("/0/total").asInt()).isEqualTo(2);
        // The log entry records the row count and the file name that uploadCrf sends.
        var uplog = okAdmin(post("/api/research/crf/uplog/page"), m("query", m("projectId", rp.id())));
        assertThat(uplog.findValuesAsText("upCount")).containsExactly("2");
        assertThat(uplog.findValuesAsText("fileName")).containsExactly("crf.xlsx");
    }

    @Test
    void sheetsWithRowErrorsNoRowsOrAnotherTypeImportNothing() throws Exception {
        ResearchProject rp = newResearchProject();
        int hospital = newHospital("CRF" + uid);
        // The second data row has no name. With the header as sheet row 1, the data rows are rows
        // 2 and 3, so the error names row 3.
        byte[] oneBad = crfSheet(new String[] {"张" + uid, "男", "肺炎", "45"}, new String[] {null, "女", "咳嗽", "30"});
        assertThat(ok(uploadCrf(rp, hospital, oneBad, XLSX)).toString()).isEqualTo("[\"第3行,姓名为空\"]");
        // A single bad row blocks the whole file: the valid first row is not indexed either.
        assertThat(jdbc.queryForObject("select count(*) from easydoc_doc_index where project_id = ?", Integer.class,
            rp.id())).isZero();
        var uplog = okAdmin(post("/api/research/crf/uplog/page"), m("query", m("projectId", rp.id())));
        // The failed import is still logged, with -1 as its count and the error list kept in
        // errorCsv.
        assertThat(uplog.findValuesAsText("upCount")).containsExactly("-1");
        assertThat(uplog.at("/items/0/errorCsv").asText()).isEqualTo("[\"第3行,姓名为空\"]");

        assertThat(refused(uploadCrf(rp, hospital, crfSheet(), XLSX))).isEqualTo("数据行为空");
        // Lowering uploadLimit to 1 in the stored config makes a two-row sheet too long, and the
        // limit follows the '#' in the message. The limit check runs before row validation, since
        // oneBad is refused for its length rather than for its empty name.
        jdbc.update("update research_crf_excel_config set config_json = json_set(config_json, '$.uploadLimit', 1)"
            + " where project_id = ?", rp.id());
        assertThat(refused(uploadCrf(rp, hospital, oneBad, XLSX))).isEqualTo("单个文件行数超过限制#1");
        // A text/csv upload is refused on its content type, even though the bytes are the same
        // xlsx.
        assertThat(refused(uploadCrf(rp, hospital, oneBad, "text/csv"))).isEqualTo("只支持xlsx的文件格式");
        // a member sees only the uploads of their own
        String member = newMember(rp.id(), hospital);
        // All uploads in this test were made by the admin, so the member's page total is zero.
        assertThat(ok(call(withBody(as(member, post("/api/research/crf/uplog/page")), m("query", m("projectId", rp.id())))))
            .get("total").asInt()).isZero();
    }
}
