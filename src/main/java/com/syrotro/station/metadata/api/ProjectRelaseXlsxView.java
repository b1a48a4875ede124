/*
 * Turns one project release into an xlsx download through Spring's document view.
 * buildExcelDocument first sets the download file name headers, then hands the workbook to
 * XlsxWriter. XlsxWriter writes a "domains" sheet with one row per domain, then one sheet per
 * domain with one row per field. Each header row sets column widths and, for columns with fixed
 * choices, a dropdown validation over the data rows. The choices come from the static label maps,
 * which the enums read when first used, after the static block has filled them.
 */
package com.syrotro.station.metadata.api;

import com.syrotro.station.metadata.model.DomainType;
import com.syrotro.station.metadata.model.ProjectDomain;
import com.syrotro.station.metadata.model.ProjectField;
import com.syrotro.station.metadata.release.ProjectDomainField;
import com.syrotro.station.metadata.release.ProjectEventRelease;
import com.syrotro.station.metadata.release.ProjectRelease;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.easydoc.index.internal.DomainDataType;
import org.springframework.lang.NonNull;
import org.springframework.web.servlet.view.document.AbstractXlsxView;
import org.station.core.tool.utils.ExcelStyle;

public class ProjectRelaseXlsxView extends AbstractXlsxView {

    /**
     * The single release this view renders; the file name and every sheet are read from it.
     */
    private final ProjectRelease release;

    public ProjectRelaseXlsxView(ProjectRelease release) {
        this.release = release;
    }

    @Override
    protected void buildExcelDocument(@NonNull Map<String, Object> model, @NonNull Workbook workbook, @NonNull HttpServletRequest request, @NonNull HttpServletResponse response) {
        // Event releases add event id and event version, others only the project version: project
        // "demo", id 7, version 3 gives "demo_7_3.xlsx".
        String middle;
        if (release instanceof ProjectEventRelease eventRelease) {
            middle = eventRelease.getEventId() + "_" + eventRelease.getEventVersion();
        } else {
            middle = "" + release.getProjectVersion();
        }
        String fileName = release.getProjectName() + "_" + release.getProjectId() + "_" + middle + ".xlsx";
        // Rebuilds the name from its UTF-8 bytes read as ISO-8859-1, one char per byte, so a
        // header written in ISO-8859-1 carries the UTF-8 bytes of non-ASCII names unchanged.
        String fn = new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        response.setHeader("Content-Disposition", "attachment;filename=\"" + fn + "\"");
        // The same name is also given URL-encoded in the custom "fn" header, which stays plain
        // ASCII.
        response.setHeader("fn", URLEncoder.encode(fileName, StandardCharsets.UTF_8));
        // AbstractXlsxView supplies an XSSFWorkbook by default, which the cast relies on.
        new XlsxWriter((XSSFWorkbook) workbook).write();
    }

    /**
     * Inner, non-static class, so it reads the outer release directly; the two styles are fetched
     * once and shared by all header and data cells.
     */
    private class XlsxWriter {
        private final XSSFWorkbook workbook;
        private final ExcelStyle excelStyle;
        private final CellStyle cTextCellGrayStyle;
        private final CellStyle cTextCellStyle;

        private XlsxWriter(XSSFWorkbook workbook) {
            this.workbook = workbook;
            this.excelStyle = new ExcelStyle(workbook);
            cTextCellGrayStyle = excelStyle.getTextCenterGrayStyle();
            cTextCellStyle = excelStyle.getTextLeftStyle();
        }

        void write() {
            // Row 0 holds the header, and rows 1 onward hold one domain each, in release order.
            XSSFSheet dSheet = workbook.createSheet("domains");
            int index = 0;
            this.writeGroupHeader(dSheet, index++);

            for (ProjectDomainField pdf : release.getDomains()) {
                writeGroupRow(dSheet, index++, pdf.getDomain());
            }

            // A second pass adds one sheet per domain, named after the domain; POI's createSheet
            // throws on a duplicate sheet name, so two domains with the same name stop the export.
            for (ProjectDomainField pdf : release.getDomains()) {
                XSSFSheet s = workbook.createSheet(pdf.getDomain().getName());
                int fi = 0;
                writeHeader(s, fi++);

                for (ProjectField field : pdf.getFields()) {
                    writeFieldRow(s, fi++, field);
                }
            }
        }

        private void writeGroupHeader(Sheet s, int rowIndex) {
            Row r = s.createRow(rowIndex);
            r.setHeightInPoints(excelStyle.getHeadHeight());

            for (GroupHeader bi : GroupHeader.values()) {
                Cell c = r.createCell(bi.ordinal());
                c.setCellValue(bi.title);
                c.setCellStyle(cTextCellGrayStyle);
                s.setColumnWidth(bi.ordinal(), bi.width);

                // The dropdown covers 0-based rows rowIndex+1 to 1000: with the header at row 0
                // that is rows 1 to 1000, and rows past 1000 get no validation.
                if (bi.options.length > 0) {
                    this.addDataValidation(s, rowIndex + 1, 1000, bi.ordinal(), "请从选项中选择", (helper) ->
                            helper.createExplicitListConstraint(bi.options));
                }
            }
        }

        private void writeGroupRow(Sheet s, int rowIndex, ProjectDomain domain) {
            Row r = s.createRow(rowIndex);
            r.setHeightInPoints(excelStyle.getDataHeight());

            createCell(r, GroupHeader.NAME.ordinal(), cTextCellStyle).setCellValue(domain.getName());
            createCell(r, GroupHeader.LABEL.ordinal(), cTextCellStyle).setCellValue(domain.getLabel());
            // Looks up the label by domain type code; a code missing from GROUP_TYPES yields null
            // instead of a label.
            createCell(r, GroupHeader.DTYPE.ordinal(), cTextCellStyle).setCellValue(GROUP_TYPES.get(domain.getDomainType()));
            createCell(r, GroupHeader.FEATURES.ordinal(), cTextCellStyle).setCellValue(domain.getFeatures());

            // "是" only when the domain's data type equals the LIST type code, otherwise "否",
            // matching the two IS_ARREY dropdown options.
            String isArray = DomainDataType.LIST.type.equals(domain.getDataType()) ? "是" : "否";
            createCell(r, GroupHeader.IS_ARREY.ordinal(), cTextCellStyle).setCellValue(isArray);
        }

        private void writeFieldRow(Sheet s, int rowIndex, ProjectField field) {
            Row r = s.createRow(rowIndex);
            r.setHeightInPoints(excelStyle.getDataHeight());

            createCell(r, Header.NAME.ordinal(), cTextCellStyle).setCellValue(field.getName());
            createCell(r, Header.LABEL.ordinal(), cTextCellStyle).setCellValue(field.getLabel());
            // The stored type key, such as "TEXT", is shown as its FDTS label, the same text
            // offered in the DTYPE dropdown; an unknown key yields null.
            createCell(r, Header.DTYPE.ordinal(), cTextCellStyle).setCellValue(FDTS.get(field.getDataType()));
            createCell(r, Header.FEATURES.ordinal(), cTextCellStyle).setCellValue(field.getFeatures());
            createCell(r, Header.REMARK.ordinal(), cTextCellStyle).setCellValue(field.getRemark());
        }

        private void writeHeader(Sheet s, int rowIndex) {
            Row r = s.createRow(rowIndex);
            r.setHeightInPoints(excelStyle.getHeadHeight());

            for (Header bi : Header.values()) {
                Cell c = r.createCell(bi.ordinal());
                c.setCellValue(bi.title);
                c.setCellStyle(cTextCellGrayStyle);
                s.setColumnWidth(bi.ordinal(), bi.width);

                if (bi.options.length > 0) {
                    this.addDataValidation(s, rowIndex + 1, 1000, bi.ordinal(), "请从选项中选择", (helper) ->
                            helper.createExplicitListConstraint(bi.options));
                }
            }
        }

        /**
         * Creates the cell at the given column and styles it, returning it so callers can chain
         * setCellValue.
         */
        private Cell createCell(Row r, int cellIndex, CellStyle style) {
            Cell c = r.createCell(cellIndex);
            c.setCellStyle(style);
            return c;
        }

        /**
         * 添加下拉框数据验证
         *
         * @param sheet    表单
         * @param startRow 开始行
         * @param endRow   结束行
         * @param cell     单元格
         * @param msg      提示信息
         * @param fun      下拉框构建回调
         */
        public void addDataValidation(Sheet sheet, int startRow, int endRow, int cell, String msg, Function<DataValidationHelper, DataValidationConstraint> fun) {
            DataValidationHelper help = sheet.getDataValidationHelper();
            DataValidation dataValidation = help.createValidation(fun.apply(help),
                    new CellRangeAddressList(startRow, endRow, cell, cell));
            dataValidation.setSuppressDropDownArrow(true);
            // The error box rejects typed values outside the list, and empty cells stay allowed so
            // unfilled rows remain valid.
            dataValidation.setShowErrorBox(true);
            dataValidation.setEmptyCellAllowed(true);
            dataValidation.setShowPromptBox(true);
            // msg becomes the text of the error box shown when a value is rejected.
            dataValidation.createErrorBox("错误提示", msg);
            sheet.addValidationData(dataValidation);
        }

    }

    /**
     * Maps each field data type key to its display label; insertion order is kept, so dropdowns
     * list labels in this order.
     */
    private static final Map<String, String> FDTS = new LinkedHashMap<>(16);
    /**
     * Maps each domain type code to its display label, also in insertion order.
     */
    private static final Map<Short, String> GROUP_TYPES;
    static {
        FDTS.put("TEXT", "文本(分词)");
        FDTS.put("KEYWORD", "文本短语(不分词)");
        FDTS.put("TEXT_BOOLEAN", "布尔值(是/否)");
        FDTS.put("DATE_TIME", "时间类型(含时分秒)");
        FDTS.put("DATE", "日期类型(不含时分秒)");
        FDTS.put("NUMBER", "数值类型(含小数点)");
        FDTS.put("NUMBER_INT", "整数值类型(不含小数点)");
        FDTS.put("TEXT_ARRAY", "文本(分词)数组");
        FDTS.put("KEYWORD_ARRAY", "文本短语(不分词)数组");

        GROUP_TYPES = new LinkedHashMap<>(16);
        GROUP_TYPES.put(DomainType.PATIENT.getCode(), "主体基本");
        GROUP_TYPES.put(DomainType.PATIENT_EXT.getCode(), "主体扩展");
        GROUP_TYPES.put(DomainType.MH.getCode(), "事件基本");
        GROUP_TYPES.put(DomainType.MH_EXT.getCode(), "事件扩展");
    }

    /**
     * Each constant's ordinal is its column index on a field sheet, so reordering constants moves
     * both header and data columns; width is in POI's units of 1/256 of a character.
     */
    private enum Header {
        NAME("字段名", 12000, new String[]{}),
        LABEL("字段中文名", 12000, new String[]{}),
        /**
         * The options are a copy of FDTS labels taken when the enum is first used; a non-empty
         * array turns on the dropdown for that column.
         */
        DTYPE("字段类型", 8000, FDTS.values().toArray(new String[]{})),
        FEATURES("特性标记", 8000, new String[]{}),
        REMARK("备注", 15000, new String[]{});

        private final String title;
        private final int width;
        private final String[] options;

        Header(String title, int width, String[] options) {
            this.title = title;
            this.width = width;
            this.options = options;
        }
    }

    /**
     * Columns of the "domains" sheet, laid out by ordinal in the same way as Header.
     */
    private enum GroupHeader {
        NAME("分组名", 12000, new String[]{}),
        LABEL("分组中文名", 12000, new String[]{}),
        DTYPE("分组类型", 4000, GROUP_TYPES.values().toArray(new String[]{})),
        FEATURES("特性标记", 8000, new String[]{}),
        /**
         * Offers only "是" and "否", the two values writeGroupRow writes.
         */
        IS_ARREY("是否数组", 4000, new String[]{"是", "否"});

        private final String title;
        private final int width;
        private final String[] options;

        GroupHeader(String title, int width, String[] options) {
            this.title = title;
            this.width = width;
            this.options = options;
        }
    }

}
