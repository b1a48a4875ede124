/*
 * Writes a study statistics spreadsheet through a streaming POI workbook. Calls must come in
 * order: prepare once to write two header rows, then writeRowData for each base document, then
 * complete to save to filepath, or close to discard. prepare writes ROOT_ID and BASE_ID merged
 * over both header rows, then one top cell per group spanning its fields, with the field headers
 * underneath. groupFields keeps each group's field list from prepare so that data cells line up
 * under their headers.
 */
package com.syrotro.station.research.output;

import com.syrotro.station.research.study.StudyField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.easydoc.index.internal.document.JoinDoc;

@Slf4j
public class StatExcelWriter {

    private final TemplateConfig config;
    private final String filepath;
    private final Map<String, List<StudyField>> groupFields;
    /**
     * When true, prepare drops the fields listed in deseFields, so it must be set before prepare.
     */
    private Boolean sensitive = false;
    private Map<String, Set<String>> deseFields;

    private final SXSSFWorkbook workbook;
    private final SXSSFSheet sheet;
    /**
     * Index of the next row to create, where header rows take 0 and 1.
     */
    private int rowIndex = 0;

    public StatExcelWriter(TemplateConfig config, String filepath) {
        this.config = config;
        this.filepath = filepath;
        // The streaming workbook keeps only 100 rows in memory and flushes older rows, so rows
        // must be written in order and cannot be revisited.
        this.workbook = new SXSSFWorkbook(100);
        this.sheet = workbook.createSheet("Sheet1");
        // Insertion order keeps data columns in the same group order as the header.
        this.groupFields = new LinkedHashMap<>(16);
    }

    public StatExcelWriter sensitive(boolean sensitive) {
        this.sensitive = sensitive;
        return this;
    }

    public StatExcelWriter deseFields(Map<String, Set<String>> deseFields) {
        this.deseFields = deseFields;
        return this;
    }

    public Map<String, Set<String>> getDeseFields() {
        return this.deseFields != null ? this.deseFields : Collections.emptyMap();
    }

    private SXSSFRow row() {
        return sheet.createRow(rowIndex++);
    }

    public void prepare() {
        SXSSFRow rowTop = this.row();
        SXSSFRow rowSub = this.row();

        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
        rowTop.createCell(0).setCellValue("ROOT_ID");
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 1, 1));
        rowTop.createCell(1).setCellValue("BASE_ID");
        // steps[0] is where the next group's merge starts and steps[1] is the next sub-header
        // column. Both start at 2 after the two ID columns and live in an array so the lambda can
        // change them.
        int[] steps = {2, 2};
        this.groupFields.clear();
        Map<String, Set<String>> deseFields = this.getDeseFields();
        this.config.doWithGroups(sg -> {
            List<StudyField> fields = sg.getFieldSets().stream()
                    .flatMap(o -> {
                        Stream<StudyField> stream = o.getFields().stream();
                        // Only field sets whose domain has an entry in deseFields are filtered.
                        if (sensitive && deseFields.containsKey(o.getDomainName())) {
                            Set<String> fns = deseFields.getOrDefault(o.getDomainName(), Collections.emptySet());
                            stream = stream.filter(i -> !fns.contains(i.getFieldName()));
                        }
                        return stream;
                    })
                    .collect(Collectors.toList());
            this.groupFields.put(sg.getName(), fields);
            // For example, a three-field group starting at column 2 merges top-row columns 2 to 4,
            // and the next group starts at 5. A one-field group needs no merge.
            int merge = fields.size();
            if (merge > 1) {
                sheet.addMergedRegion(new CellRangeAddress(0, 0,
                        steps[0], steps[0] + merge - 1)
                );
            }
            steps[0] += merge;
            // The group name goes in the group's first column, which is also where its merged
            // region starts.
            SXSSFCell cellTop = rowTop.createCell(steps[1]);
            cellTop.setCellValue(sg.getName());
            for (StudyField keyInfo : fields) {
                SXSSFCell cellSub = rowSub.createCell(steps[1]++);
                cellSub.setCellValue(keyInfo.cellHeader());
            }
        });
    }

    /**
     * Cells are written in this order: root id, base id, then each group's fields in prepare
     * order. A missing group or value reaches the formatter as null.
     */
    public void writeRowData(JoinDoc base, Map<String, Map<String, Object>> rowData) {
        SXSSFRow row = this.row();
        int cellIndex = 0;
        SXSSFCell cell = row.createCell(cellIndex++);
        cell.setCellValue(base.getRootId());
        row.createCell(cellIndex++).setCellValue(base.getBaseId());
        for (String sg : this.groupFields.keySet()) {
            Map<String, Object> sgData = rowData.getOrDefault(sg, Collections.emptyMap());
            for (StudyField keyInfo : this.groupFields.get(sg)) {
                cell = row.createCell(cellIndex++);
                Object val = sgData.get(keyInfo.getUniqueKey());
                // The field's data type decides how the value is written into the cell.
                keyInfo.getDataType().formatter().value(val,
                        cell::setCellValue, cell::setCellValue
                );
            }
        }
    }

    /**
     * dispose removes the workbook's temporary files before close. try-with-resources closes the
     * stream after that.
     */
    public void complete() throws IOException {
        try (FileOutputStream out = new FileOutputStream(filepath)) {
            this.workbook.write(out);
            this.workbook.dispose();
            this.workbook.close();
        }
    }

    /**
     * For abandoning the workbook without saving it. A close failure is logged and not thrown.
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
