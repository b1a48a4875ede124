/*
 * Writes one streamed Excel workbook for a custom export: field sets that stay on one row share
 * the first sheet, and each field set that expands into several rows gets a sheet of its own. The
 * constructor builds every sheet and writes its header row. Each write call then gives the event
 * document to every sheet's delegate, and each row map the delegate hands back is appended to that
 * sheet. A writer is used once, in this order: construct, call write any number of times, then
 * call either complete, which writes the file, or close, which drops it.
 */
package com.syrotro.station.research.output;

import com.syrotro.station.research.study.StudyField;
import com.syrotro.station.research.study.StudyFieldSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.index.internal.document.EventDoc;

/**
 * 自定义字段导出
 *
 */
@Slf4j
public class CustomOutputExcelWriter {
    private final OutputConf conf;
    private final String filepath;
    private final SXSSFWorkbook workbook;
    private final List<CustomOutputExcelSheet> sheets;

    /**
     * 构造函数
     *
     * @param outputInfo    自定义输出字段信息
     * @param conf          输出配置
     * @param filepath      输出文件路径
     */
    public CustomOutputExcelWriter(OutputConf conf, CustomOutputInfo outputInfo, String filepath) {
        this.conf = conf;
        this.filepath = filepath;
        // The streaming workbook keeps at most 100 rows per sheet in memory and flushes older ones
        // to temporary files, so rows can only be appended and never revisited.
        this.workbook = new SXSSFWorkbook(100);
        int sheetIndex = 0;
        this.sheets = new ArrayList<>();
        // Single-row sets keep their original order in one shared sheet; for sets [A single, B
        // multi, C single], Sheet1 holds A and C and Sheet2 holds B.
        List<StudyFieldSet> fieldSets = outputInfo.getFieldSets().stream().filter(o -> !o.toMultiRows()).toList();
        if (!fieldSets.isEmpty()) {
            // Pre-increment makes the first sheet's index 1, so sheets are named Sheet1, Sheet2
            // and so on.
            CustomOutputExcelSheet singleRowSheet = new CustomOutputExcelSheet(fieldSets, ++sheetIndex, true);
            sheets.add(singleRowSheet);
        }
        for (StudyFieldSet fieldSet : outputInfo.getFieldSets()) {
            if (!fieldSet.toMultiRows()) continue;
            sheets.add(new CustomOutputExcelSheet(List.of(fieldSet), ++sheetIndex, false));
        }
        // prepare all sheets
        for (CustomOutputExcelSheet sheet : sheets) {
            // The header must be row 0 before any write, so data rows start at row 1.
            sheet.prepare();
        }
    }

    public void write(String pk, String sk, String hitValue, EventDoc edoc, Map<String, Map<String, Masking>> masks) {
        for (CustomOutputExcelSheet sheet : sheets) {
            // Every row the delegate calls back with repeats the same pk, sk and hitValue in its
            // first three columns.
            sheet.delegate.execute(edoc, masks, (row) -> {
                sheet.writeRowData(pk, sk, hitValue, row);
            });
        }
    }

    /**
     * 当前所有的EXCEL表格
     */
    private class CustomOutputExcelSheet {
        private final CustomOutputDelegate delegate;
        private final List<StudyField> fields;
        private final SXSSFSheet sheet;
        /**
         * Index of the next row to create; it is shared by the header and the data rows.
         */
        private int rowIndex = 0;

        /**
         * 构造函数
         *
         * @param fieldSets     字段组定义
         * @param index         Sheet序号
         * @param singleRow     是否单行
         */
        public CustomOutputExcelSheet(List<StudyFieldSet> fieldSets, int index, boolean singleRow) {
            this.delegate = new CustomOutputDelegate(fieldSets, singleRow);
            if (singleRow) {
                // For the shared sheet, the fields of all single-row sets are flattened in order
                // into one column list.
                this.fields = fieldSets.stream().flatMap(o -> o.getFields().stream()).toList();
            } else {
                StudyFieldSet fieldSet = fieldSets.get(0);
                String groupFieldName = fieldSet.getGroupField().getFieldName();
                // 移除分组字段
                fieldSet.getFields().removeIf(o -> groupFieldName.equals(o.getFieldName()));
                this.fields = new ArrayList<>(fieldSet.getFields().size() + 1);
                // 分组字段作为第一列
                this.fields.add(fieldSet.getGroupField());
                this.fields.addAll(fieldSet.getFields());
            }
            this.sheet = CustomOutputExcelWriter.this.workbook.createSheet("Sheet" + index);
        }

        /**
         * 创建一行 并增加序号
         */
        private SXSSFRow row() {
            return sheet.createRow(rowIndex++);
        }

        /**
         * 行头部
         */
        public void prepare() {
            // Header columns are fixed as PK, SK and hit count, followed by the fields in list
            // order; writeRowData must fill cells in the same order. POI column widths are in
            // 1/256 of a character, so 5000 is about 19.5 characters.
            int columnIndex = 0;
            SXSSFRow rowHeader = row();
            // PK
            sheet.setColumnWidth(columnIndex, CustomOutputExcelWriter.this.conf.pkWidth);
            rowHeader.createCell(columnIndex++).setCellValue(CustomOutputExcelWriter.this.conf.pkLabel);
            // SK
            sheet.setColumnWidth(columnIndex, CustomOutputExcelWriter.this.conf.skWidth);
            rowHeader.createCell(columnIndex++).setCellValue(CustomOutputExcelWriter.this.conf.skLabel);
            // 命中数
            sheet.setColumnWidth(columnIndex, 5000);
            rowHeader.createCell(columnIndex++).setCellValue("命中数/就诊次数");
            // 自定义字段
            for (StudyField field : fields) {
                SXSSFCell cellSub = rowHeader.createCell(columnIndex++);
                cellSub.setCellValue(field.cellHeader());
            }
        }

        /**
         * 行数据
         */
        public void writeRowData(String pk, String sk, String hitValue, Map<String, Object> rowData) {
            SXSSFRow row = row();
            int colIndex = 0;
            SXSSFCell cell = row.createCell(colIndex++);
            cell.setCellValue(pk);
            cell = row.createCell(colIndex++);
            cell.setCellValue(sk);
            row.createCell(colIndex++).setCellValue(hitValue);
            for (StudyField field : fields) {
                cell = row.createCell(colIndex++);
                // Values are looked up by each field's unique key, as assigned by
                // CustomOutputInfo.prepareUniqKey.
                Object val = rowData.get(field.getUniqueKey());
                // Strings are written as they are; any other value goes through the field type's
                // formatter, and an empty result leaves the created cell blank.
                if (val instanceof String) {
                    cell.setCellValue((String)val);
                    continue;
                }
                field.getDataType().formatter()
                        .valueAsString(val)
                        .ifPresent(cell::setCellValue);
            }
        }
    }

    /**
     * 输出完成
     */
    public void complete() throws IOException {
        // Opening the stream replaces any existing file at filepath; the workbook is closed
        // afterwards, so complete can run only once.
        try (FileOutputStream out = new FileOutputStream(this.filepath)) {
            this.workbook.write(out);
        } finally {
            // Temporary files are removed whether or not the workbook could be written out.
            this.workbook.dispose();
            this.workbook.close();
        }
    }

    /**
     * Used when an export is abandoned: no file is written, and a close failure is only logged, so
     * calling this on an error path does not hide the original exception.
     */
    public void close() {
        this.workbook.dispose();
        try {
            this.workbook.close();
        } catch (IOException e) {
            log.error("EXCEL workboot close with error: ", e);
        }
    }
}
