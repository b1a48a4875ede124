/*
 * Builds and parses the single-sheet Excel template used to request pushes of specific case
 * histories. write lays out a title row and a remark row. It then adds an EMR database name and
 * hospital id pair at zero-based rows 3 and 4, and a history id, admission number and patient id
 * table with its header at row 6 and data from row 7, filled from historyList. read expects the
 * same layout in the first sheet and returns one TransformHistory per filled data row. The row
 * constants and CT column order serve both directions, so a layout change must suit both.
 */
package com.syrotro.station.elink.vo;

import com.syrotro.station.elink.model.TransformHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.station.core.tool.utils.ExcelStyle;
import org.station.core.tool.utils.ExportUtils;

/**
 * 读取/写入病案信息
 *
 */
public class TransformHistoryReaderWriter {

    private static final int firstTitleRowIndex = 0;
    private static final int firstTitleCellIndex = 0;

    private static final int remarkRowIndex = 1;
    private static final int remarkCellIndex = 0;

    /**
     * read takes the database name and hospital id from dataRowIndex and table rows from
     * secondDataRowIndex, so these must match what write produces.
     */
    private static final int headerRowIndex = 3;
    private static final int dataRowIndex = 4;

    private static final int secondHeaderRowIndex = 6;
    private static final int secondDataRowIndex = 7;

    /**
     * Columns of the history table; ordinal gives the column index (0, 1, 2) and title the header
     * text, so reordering constants moves columns in both write and read.
     */
    enum CT {
        HISTORY_ID("病史ID"),
        ADDMISSION_ID("住院号"),
        PATIENT_ID("患者ID");

        private final String title;

        CT(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Rows to export; may be null or empty, which writes the template with blank database,
     * hospital and table rows.
     */
    private List<TransformHistory> historyList;

    /**
     * Created per workbook in beforeWrite; every cell style comes from it, so it must be set
     * before any write helper runs.
     */
    private ExcelStyle excelStyle;

    private void beforeWrite(Workbook workbook) {
        this.excelStyle = new ExcelStyle(workbook);
    }

    /**
     * lastCell is inclusive; with three CT columns it is 2, so the title spans columns 0 to 2.
     */
    private void writeTitle(Sheet sheet, int lastCell, String title) {
        // 标题行合并到最后一列
        sheet.addMergedRegion(new CellRangeAddress(firstTitleRowIndex, firstTitleRowIndex, 0, lastCell));
        Row row = sheet.createRow(firstTitleRowIndex);
        row.setHeightInPoints(excelStyle.getHeadHeight());
        Cell cell = row.createCell(firstTitleCellIndex);
        cell.setCellValue(title);
        cell.setCellStyle(excelStyle.getTitleCellStyle());
    }

    /**
     * line is the number of text lines; the notice here has three (heading and two items), so the
     * row is three data rows tall.
     */
    private void writeRemark(Sheet sheet, int lastCell, int line, String title) {
        // 备注行合并到最后一列
        sheet.addMergedRegion(new CellRangeAddress(remarkRowIndex, remarkRowIndex, 0, lastCell));
        Row row = sheet.createRow(remarkRowIndex);
        row.setHeightInPoints(excelStyle.getDataHeight() * line);
        Cell cell = row.createCell(remarkCellIndex);
        cell.setCellValue(title);
        cell.setCellStyle(excelStyle.getColorTextCenterStyle());
    }

    /**
     * beforeWrite runs first so styles belong to this workbook; a second write on the same
     * workbook fails because POI rejects a duplicate sheet name.
     */
    public void write(Workbook workbook) {
        beforeWrite(workbook);
        Sheet sheet = workbook.createSheet("自定义推送");
        writeTransformHistories(sheet, historyList);
    }


    /**
     * Default style is left-aligned text.
     */
    private Cell createCell(Row row, int cellIndex) {
        return createCell(row, cellIndex, excelStyle.getTextLeftStyle());
    }

    private Cell createCell(Row row, int cellIndex, CellStyle style) {
        Cell cell = row.createCell(cellIndex);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Database name and hospital id come from the first history only; values on the other
     * histories are not written.
     */
    private void writeTransformHistories(Sheet sheet, List<TransformHistory> historyList) {
        String emrDbName = null;
        Integer hospitalId = null;
        if (CollectionUtils.isNotEmpty(historyList)) {
            TransformHistory first = historyList.get(0);
            emrDbName = first.getEmrDbName();
            hospitalId = first.getHospitalId();
        }
        // cellSize is 3, so the merged title and remark cover columns 0 to 2.
        int cellSize = CT.values().length;
        writeTitle(sheet, cellSize - 1, "指定【病史ID/住院号/患者ID】推送");
        writeRemark(sheet, cellSize - 1, 3,
                "注意事项: " +
                        "\r\n1、必须需要填写【EMR库名】和【医院ID】的值；" +
                        "\r\n2、支持以患者ID为检索条件，推送该患者下的所有病史（或门诊）数据；"
        );

        for (CT ct : CT.values()) {
            // Width is in 1/256ths of a character, so 12000 is about 47 characters per column.
            sheet.setColumnWidth(ct.ordinal(), 120 * 100);
        }
        Row row = sheet.createRow(headerRowIndex);
        row.setHeightInPoints(excelStyle.getHeadHeight());
        createCell(row, 0, excelStyle.getHeadCellStyle()).setCellValue("EMR库名");
        createCell(row, 1, excelStyle.getHeadCellStyle()).setCellValue("医院ID");

        row = sheet.createRow(dataRowIndex);
        row.setHeightInPoints(excelStyle.getDataHeight());
        // Missing values are written as empty strings.
        createCell(row, 0).setCellValue(emrDbName == null ? "" : emrDbName);
        createCell(row, 1).setCellValue(hospitalId == null ? "" : (hospitalId + ""));


        row = sheet.createRow(secondHeaderRowIndex);
        row.setHeightInPoints(excelStyle.getHeadHeight());
        for (CT ct : CT.values()) {
            createCell(row, ct.ordinal(), excelStyle.getHeadCellStyle())
                    .setCellValue(ct.getTitle());
        }

        if (CollectionUtils.isNotEmpty(historyList)) {
            for (int i = 0; i < historyList.size(); i++) {
                TransformHistory th = historyList.get(i);
                // History i lands at row 7 + i, e.g. the third history (i = 2) at row 9.
                row = sheet.createRow(secondDataRowIndex + i);
                row.setHeightInPoints(excelStyle.getDataHeight());
                createCell(row, CT.HISTORY_ID.ordinal()).setCellValue(th.getMedicalHistoryId());
                createCell(row, CT.ADDMISSION_ID.ordinal()).setCellValue(th.getAdmissionNumber());
                createCell(row, CT.PATIENT_ID.ordinal()).setCellValue(th.getPatientId());
            }
        }
    }

    /**
     * Returns null when the last row is below 7, meaning no table rows; an empty list comes back
     * when table rows exist but all are blank.
     */
    public List<TransformHistory> read(HSSFWorkbook workbook) {
        Sheet sheet = workbook.getSheetAt(0);
        if (sheet.getLastRowNum() >= secondDataRowIndex) {
            Row row = sheet.getRow(dataRowIndex);
            String dbName = ExportUtils.getValue(row.getCell(0));
            Integer hospitalId = null;
            try {
                // A non-numeric or empty hospital id leaves hospitalId null, which the next check
                // turns into IllegalArgumentException.
                hospitalId = Integer.valueOf(ExportUtils.getValue(row.getCell(1)));
            } catch (Exception e) {
                // 医院ID无法解析时按未设置处理
            }
            if (StringUtils.isBlank(dbName) || Objects.isNull(hospitalId)) {
                throw new IllegalArgumentException("自定义病史推送未设置EMR库名和医院ID参数");
            }
            // Capacity is the number of rows from 7 to the last row, e.g. last row 9 gives 3.
            List<TransformHistory> items = new ArrayList<>(sheet.getLastRowNum() - secondDataRowIndex + 1);
            for (int i = secondDataRowIndex; i <= sheet.getLastRowNum(); i++) {
                row = sheet.getRow(i);
                // Missing or blank rows are skipped; a row counts only if at least one of the
                // three ids is non-blank, and every item gets the shared database name and
                // hospital id.
                if (Objects.nonNull(row) && ExportUtils.isNotEmptyRow(row, row.getLastCellNum())) {
                    String historyId = ExportUtils.getString(row.getCell(CT.HISTORY_ID.ordinal()));
                    String adNumber = ExportUtils.getString(row.getCell(CT.ADDMISSION_ID.ordinal()));
                    String patientId = ExportUtils.getString(row.getCell(CT.PATIENT_ID.ordinal()));
                    if (StringUtils.isNotBlank(historyId)
                            || StringUtils.isNotBlank(adNumber)
                            || StringUtils.isNotBlank(patientId)) {
                        TransformHistory item = new TransformHistory();
                        item.setEmrDbName(dbName);
                        item.setHospitalId(hospitalId);
                        item.setMedicalHistoryId(historyId);
                        item.setAdmissionNumber(adNumber);
                        item.setPatientId(patientId);
                        items.add(item);
                    }
                }
            }
            return items;
        }
        return null;
    }

    public void setHistoryList(List<TransformHistory> historyList) {
        this.historyList = historyList;
    }

    public List<TransformHistory> getHistoryList() {
        return historyList;
    }
}
