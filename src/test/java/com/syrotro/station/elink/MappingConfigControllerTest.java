/*
 * Tests the mapping config endpoints: configs that are unique per project, event and hospital,
 * paging with filters, filter records, and the Excel template for custom histories. The first test
 * creates, pages, updates, filters and deletes configs in that order, each step using the config
 * id a returned by mappingConfig. The second test downloads the blank template, fills it with
 * filled(), and uploads it through upload(). It then downloads the stored histories, checks their
 * cells, and finishes with the uploads that are refused. Downloads go through download(), which
 * sends the request as admin and checks the Excel content type.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class MappingConfigControllerTest extends ElinkTestSupport {

    /**
     * Posts the query map as the query of page 1 with page size 10.
     */
    private JsonNode page(Map<String, Object> query) throws Exception {
        return ok(post("/api/elink/mappingconfig/page"), Map.of("pageIndex", 1, "pageSize", 10, "query", query));
    }

    @Test
    void configsAreOnePerProjectEventAndHospitalWithTheirFilters() throws Exception {
        int projectId = project("ALL", 0);
        // mappingConfig returns the new config id; only a is used afterwards.
        int a = mappingConfig(projectId, 1, 11, "h6t");
        mappingConfig(projectId, 1, 12, "h6t");
        // A second config for the same project, event and hospital 11 is refused as a duplicate.
        assertThat(refused(post("/api/elink/mappingconfig"), Map.of("projectId", projectId, "eventId", 1,
            "hospitalId", 11))).isEqualTo("相同医院的配置已存在，请勿重复配置");
        // A create request without eventId is refused.
        assertThat(refused(post("/api/elink/mappingconfig"), Map.of("projectId", projectId, "hospitalId", 13)))
            .isEqualTo("事件ID为空");
        assertThat(page(Map.of("projectId", projectId)).get("total").asInt()).isEqualTo(2);
        // Filtering by hospitalName returns the config of hospital 12 first.
        assertThat(page(Map.of("projectId", projectId, "hospitalName", "医院12")).at("/items/0/hospitalId").asInt())
            .isEqualTo(12);

        // Changes a's diseaseType, which the page query then filters by.
        ok(put("/api/elink/mappingconfig"), Map.of("id", a, "projectId", projectId, "eventId", 1, "hospitalId", 11,
            "diseaseType", "h6t_other"));
        assertThat(page(Map.of("projectId", projectId, "diseaseType", "h6t_other")).at("/items/0/id").asInt()).isEqualTo(a);
        // An update that lacks hospitalId is refused.
        assertThat(refused(put("/api/elink/mappingconfig"), Map.of("id", a, "projectId", projectId, "eventId", 1)))
            .isEqualTo("医院ID为空");
        // Updating NO_SUCH_ID fails instead of creating a row.
        assertThat(refused(put("/api/elink/mappingconfig"), Map.of("id", NO_SUCH_ID, "projectId", projectId,
            "eventId", 1, "hospitalId", 11))).isEqualTo("修改数据失败");

        // the filter's SQL is kept in Base64 and given back plain; the config points at the newest filter
        String sql = "in_date >= '" + uid + "'";
        // Adds a filter for config a; the config's page entry then shows the filter's id as
        // filterId.
        ok(post("/api/elink/mappingconfig/filters"), Map.of("configId", a, "conSql", sql, "totalLimit", 100));
        int filterId = page(Map.of("projectId", projectId, "hospitalId", 11)).at("/items/0/filterId").asInt();
        // The stored con_sql is the Base64 of the SQL's UTF-8 bytes, read straight from the table.
        assertThat(jdbc.queryForObject("select con_sql from etl_mapping_filter where id = ?", String.class, filterId))
            .isEqualTo(Base64.getEncoder().encodeToString(sql.getBytes(StandardCharsets.UTF_8)));
        // The filter GET returns the decoded SQL and the limit.
        JsonNode filter = ok(get("/api/elink/mappingconfig/filters").param("id", "" + filterId));
        assertThat(filter.get("conSql").asText()).isEqualTo(sql);
        assertThat(filter.get("totalLimit").asInt()).isEqualTo(100);
        // an unknown config leaves no filter behind
        String lost = "lost = '" + uid + "'";
        assertThat(refused(post("/api/elink/mappingconfig/filters"), Map.of("configId", NO_SUCH_ID, "conSql", lost)))
            .isEqualTo("更新数据失败");
        // No row holds the Base64 of lost, so the refused call kept no filter.
        assertThat(jdbc.queryForObject("select count(*) from etl_mapping_filter where con_sql = ?", Integer.class,
            Base64.getEncoder().encodeToString(lost.getBytes(StandardCharsets.UTF_8)))).isZero();
        // A filter without configId is refused.
        assertThat(refused(post("/api/elink/mappingconfig/filters"), Map.of("conSql", sql))).isEqualTo("数据配置ID为NULL");

        // After a is deleted, one config remains; deleting an unknown id fails.
        ok(delete("/api/elink/mappingconfig").param("id", "" + a));
        assertThat(page(Map.of("projectId", projectId)).get("total").asInt()).isEqualTo(1);
        assertThat(refused(delete("/api/elink/mappingconfig").param("id", "" + NO_SUCH_ID))).isEqualTo("数据操作失败");
        // a deleted config no longer blocks its hospital
        mappingConfig(projectId, 1, 11, "h6t");
    }

    /**
     * Sends the request as admin and checks that the content type starts with the xls type before
     * returning the response.
     */
    private MockHttpServletResponse download(MockHttpServletRequestBuilder request) throws Exception {
        MockHttpServletResponse response = mvc.perform(admin(request)).andReturn().getResponse();
        assertThat(response.getContentType()).startsWith("application/vnd.ms-excel");
        return response;
    }

    /** The template with the database and hospital filled in and one row of ids per entry. */
    private static byte[] filled(byte[] template, String dbName, String hospitalId, String... rows) throws Exception {
        // Opens the xls bytes with POI and writes the database name in A5 and the hospital id in
        // B5 (row 4, cells 0 and 1, zero-based).
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(template))) {
            Sheet sheet = wb.getSheetAt(0);
            sheet.getRow(4).getCell(0).setCellValue(dbName);
            sheet.getRow(4).getCell(1).setCellValue(hospitalId);
            for (int i = 0; i < rows.length; i++) {
                // Limit -1 keeps trailing empty strings, so "1,ZY1," gives three cells "1", "ZY1",
                // "" and ",,T002" gives "", "", "T002".
                String[] ids = rows[i].split(",", -1);
                // Entry rows start at index 7, the eighth sheet row, one row per entry.
                Row row = sheet.createRow(7 + i);
                for (int c = 0; c < ids.length; c++) {
                    row.createCell(c).setCellValue(ids[c]);
                }
            }
            // Writes the workbook to memory; the try block closes it once the bytes are taken.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Multipart upload of content as part "file" with the given file name and content type, for
     * eventId 1; the refused cases below vary only name, type or content.
     */
    private MockHttpServletRequestBuilder upload(int projectId, String name, String type, byte[] content) {
        return multipart("/api/elink/mappingconfig/custom/upload").file(new MockMultipartFile("file", name, type, content))
            .param("projectId", "" + projectId).param("eventId", "1");
    }

    @Test
    void customHistoriesGoThroughTheExcelTemplate() throws Exception {
        int projectId = project("ALL", 0);
        // With no parameters the download is the blank template; the fn header holds the
        // URL-encoded file name.
        MockHttpServletResponse blank = download(get("/api/elink/mappingconfig/custom/download"));
        assertThat(URLDecoder.decode(blank.getHeader("fn"), StandardCharsets.UTF_8)).isEqualTo("自定义病史推送模版.xls");

        // Two entries for hospital 11: row 7 holds 1 and ZY1, and row 8 holds only T002, in its
        // third cell.
        byte[] xls = filled(blank.getContentAsByteArray(), EMR_DB, "11", "1,ZY1,", ",,T002");
        ok(upload(projectId, "h.xls", "application/vnd.ms-excel", xls));
        // The two entries become two history rows for this project.
        assertThat(jdbc.queryForObject("select count(*) from etl_transform_history where project_id = ?",
            Integer.class, projectId)).isEqualTo(2);
        // uploading again replaces the histories of the database and hospital
        assertThat(call(admin(upload(projectId, "h.xls", "application/octet-stream", xls))).get("msg").asText())
            .isEqualTo("文件上传成功，插入病史数目：2");
        // The count is still 2 after the second upload, and the octet-stream type was accepted for
        // a .xls name.
        assertThat(jdbc.queryForObject("select count(*) from etl_transform_history where project_id = ?",
            Integer.class, projectId)).isEqualTo(2);

        // With all four parameters the download holds this project's stored histories.
        MockHttpServletResponse mine = download(get("/api/elink/mappingconfig/custom/download")
            .param("projectId", "" + projectId).param("eventId", "1").param("emrDbName", EMR_DB)
            .param("hospitalId", "11"));
        // The file name starts with P, E, D and H parts built from the parameters, followed by
        // more text.
        assertThat(URLDecoder.decode(mine.getHeader("fn"), StandardCharsets.UTF_8))
            .startsWith("自定义病史-P" + projectId + "-E1-D" + EMR_DB + "-H11-");
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(mine.getContentAsByteArray()))) {
            Sheet sheet = wb.getSheetAt(0);
            // Cells come back as uploaded: the database in A5, ZY1 in row 7 column B, and T002 in
            // row 8 column C.
            assertThat(sheet.getRow(4).getCell(0).getStringCellValue()).isEqualTo(EMR_DB);
            assertThat(sheet.getRow(7).getCell(1).getStringCellValue()).isEqualTo("ZY1");
            assertThat(sheet.getRow(8).getCell(2).getStringCellValue()).isEqualTo("T002");
        }

        // A text/plain type is refused as not Excel, and a .xlsx name is refused even with an
        // accepted type.
        assertThat(refused(upload(projectId, "h.xls", "text/plain", xls))).isEqualTo("配置文件格式有误，必须为excel文件");
        assertThat(refused(upload(projectId, "h.xlsx", "application/octet-stream", xls))).isEqualTo("只支持xls的文件配置");
        // An empty hospital id in B5 gives the missing database-and-hospital refusal.
        assertThat(refused(upload(projectId, "h.xls", "application/vnd.ms-excel",
            filled(blank.getContentAsByteArray(), EMR_DB, "", "1,,")))).isEqualTo("自定义病史推送未设置EMR库名和医院ID参数");
    }
}
