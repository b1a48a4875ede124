/*
 * Writes patient study data to an XLSX file through a streaming POI workbook. prepare must run
 * first: it writes two header rows, group labels merged over their columns above per-field
 * headers, with the patient id column merged down both rows, and records each group's field list.
 * writeRowData then adds one row per patient, looking values up by group label and field unique
 * key in that recorded order. When sensitive is on, fields named in deseFields for their domain
 * are left out of the columns. complete saves the file and releases the workbook; close releases
 * it without saving.
 */
package com.syrotro.station.research.study;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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

@Slf4j
public class PatientStudyExcelWriter {

    private final PatientStudyInfo studyInfo;
    private final String filepath;
    // label and fields of each group, in header order; groups may share a label
    private final List<Map.Entry<String, List<StudyField>>> groupFields;
    private Boolean sensitive = false; // 脱敏
    /**
     * Domain name to field names dropped from the export when sensitive is on.
     */
    private Map<String, Set<String>> deseFields;
    private final SXSSFWorkbook workbook;
    private final SXSSFSheet sheet;
    /**
     * Index of the next row to create; headers take rows 0 and 1, so patient data starts at row 2.
     */
    private int rowIndex = 0;

    public PatientStudyExcelWriter(final PatientStudyInfo studyInfo, final String filepath) {
        this.studyInfo = studyInfo;
        this.filepath = filepath;
        // Keeps at most 100 rows in memory and flushes older rows to temporary files, which
        // dispose later deletes.
        this.workbook = new SXSSFWorkbook(100);
        this.sheet = workbook.createSheet("Sheet1");
        this.groupFields = new ArrayList<>(16);
    }

    public PatientStudyExcelWriter sensitive(boolean sensitive) {
        this.sensitive = sensitive;
        return this;
    }

    public PatientStudyExcelWriter deseFields(Map<String, Set<String>> deseFields) {
        this.deseFields = deseFields;
        return this;
    }

    public Map<String, Set<String>> getDeseFields() {
        return deseFields != null ? deseFields : Collections.emptyMap();
    }

    private SXSSFRow row() {
        return sheet.createRow(rowIndex++);
    }

    public void prepare() {
        SXSSFRow rowTop = row();
        SXSSFRow rowSub = row();
        // Merges the first column across both header rows for the patient id label.
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
        rowTop.createCell(0).setCellValue("患者ID");
        // steps[0] is where the next group's label merge starts, steps[1] the next header column;
        // an array lets the lambda update them. A first group of three fields merges columns 1 to
        // 3, writes sub-headers there, and leaves both at 4.
        int[] steps = {1, 1};
        groupFields.clear();
        final Map<String, Set<String>> deseFields = getDeseFields();
        studyInfo.doWithGroups((n, sg) -> {
            List<StudyField> fields = sg.getFieldSets().stream()
                .flatMap(o1 -> {
                    Stream<StudyField> stream = o1.getFields().stream();
                    if (sensitive) {
                        // Filtering happens only when deseFields has an entry for the field set's
                        // domain.
                        if (deseFields.containsKey(o1.getDomainName())) {
                            final Set<String> fns = deseFields.getOrDefault(o1.getDomainName(), Collections.emptySet());
                            stream = stream.filter(i -> !fns.contains(i.getFieldName()));
                        }
                    }
                    return stream;
                })
                .collect(Collectors.toList());
            // The kept field list is what writeRowData follows, so data columns match these
            // headers.
            groupFields.add(Map.entry(sg.getLabel(), fields));
            int merge = fields.size();
            // A single-field group needs no merge, as a one-cell region is not merged.
            if (merge > 1) {
                sheet.addMergedRegion(new CellRangeAddress(0, 0, steps[0], steps[0] + merge - 1));
            }
            steps[0] += merge;
            SXSSFCell cellTop = rowTop.createCell(steps[1]);
            cellTop.setCellValue(sg.getLabel());
            for (final StudyField keyInfo : fields) {
                SXSSFCell cellSub = rowSub.createCell(steps[1]++);
                cellSub.setCellValue(keyInfo.cellHeader());
            }
        });
    }

    public void writeRowData(final String patientId, final Map<String, Map<String, Object>> rowData) {
        SXSSFRow row = row();
        int cellIndex = 0;
        SXSSFCell cell = row.createCell(cellIndex++);
        cell.setCellValue(patientId);
        for (Map.Entry<String, List<StudyField>> sg : groupFields) {
            // A group absent from rowData still gets its cells created, which keeps later columns
            // under their headers.
            Map<String, Object> sgData = rowData.getOrDefault(sg.getKey(), Collections.emptyMap());
            for (final StudyField keyInfo : sg.getValue()) {
                cell = row.createCell(cellIndex++);
                Object val = sgData.get(keyInfo.getUniqueKey());
                if (val instanceof String) {
                    cell.setCellValue((String) val);
                } else {
                    // Non-string values go through the field's data type formatter, which is
                    // handed the cell's setters.
                    keyInfo.getDataType().formatter().value(val, cell::setCellValue, cell::setCellValue);
                }
            }
        }
    }

    public void complete() throws IOException {
        // The stream is closed by try-with-resources; dispose runs after the write to delete the
        // temporary files.
        try (FileOutputStream out = new FileOutputStream(filepath)) {
            workbook.write(out);
            workbook.dispose();
            workbook.close();
        }
    }

    /**
     * Releases the workbook without saving; a close failure is only logged.
     */
    public void close() {
        workbook.dispose();
        try {
            workbook.close();
        } catch (IOException e) {
            log.error("EXCEL workboot close with error: ", e);
        }
    }
}
