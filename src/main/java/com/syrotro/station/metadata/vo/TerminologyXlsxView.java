package com.syrotro.station.metadata.vo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.view.document.AbstractXlsxView;

/**
 * Spring MVC view that renders the terminology fields as xlsx through the given
 * TerminologyXlsxReaderWriter.
 */
public class TerminologyXlsxView extends AbstractXlsxView {

    private final String fileName;
    private final TerminologyXlsxReaderWriter writer;

    public TerminologyXlsxView(String fileName, TerminologyXlsxReaderWriter writer) {
        this.fileName = fileName;
        this.writer = writer;
    }

    @Override
    protected void buildExcelDocument(@NonNull Map<String, Object> model, @NonNull Workbook workbook, @NonNull HttpServletRequest request, @NonNull HttpServletResponse response) {
        // The UTF-8 bytes are reread as ISO-8859-1 so the header carries the raw UTF-8 bytes of a
        // Chinese file name; "fn" gives clients a URL-encoded copy.
        String fn = new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        response.setHeader("Content-Disposition", "attachment;filename=\"" + fn + "\"");
        response.setHeader("fn", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        writer.write(workbook);
    }
}
