/*
 * Spring MVC view that sends the history template as an .xls attachment, delegating the sheet
 * content to the given TransformHistoryReaderWriter.
 */
package com.syrotro.station.elink.vo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.web.servlet.view.document.AbstractXlsView;

/**
 * excel导出
 *
 */
public class TransformHistoryXls extends AbstractXlsView {

    public static final String EXCEL_TYPE = "application/vnd.ms-excel";
    /**
     * 导出文件名
     */
    private final String filename;

    private final TransformHistoryReaderWriter writer;

    public TransformHistoryXls(String filename, TransformHistoryReaderWriter writer) {
        this.filename = filename;
        this.writer = writer;
    }

    @Override
    protected void buildExcelDocument(Map<String, Object> model, Workbook workbook,
                                      HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Re-reads the UTF-8 bytes as ISO-8859-1 characters so a header written in Latin-1 carries
        // the UTF-8 bytes of a non-ASCII name unchanged.
        String fn = new String(filename.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);

        response.setHeader("Content-Disposition", "attachment;filename=\"" + fn + "\"");
        // Also sends the URL-encoded name in a custom fn header, giving clients a plain-ASCII copy
        // of the file name.
        response.setHeader("fn", URLEncoder.encode(filename, StandardCharsets.UTF_8.name()));
        writer.write(workbook);
    }

}
