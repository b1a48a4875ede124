/*
 * Builds a streamed xlsx sheet with one row per patient, under a two-row header whose top row
 * groups each domain's columns under its label and whose second row names each field. Calls must
 * come in order: prepare builds the header and fills domainFields and domainInfos, writeRowData
 * reads both to put each patient's values in the same column order, and complete or close ends the
 * workbook. The SXSSF workbook holds only a window of rows in memory and spills older rows to
 * temporary files, which dispose deletes.
 */
package com.syrotro.station.research.studyng;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;

/**
 * excel writer for research project.
 */
@Slf4j
public class StudyDocExcelWriter {

  private final IndexDefinition definition;
  private final String filepath;

  /**
   * Desensitized fields are dropped only when this flag is true; otherwise deseFields is ignored.
   */
  private Boolean sensitive = false;
  /**
   * Domain name mapped to the names of fields to leave out of the sheet.
   */
  private Map<String, Set<String>> deseFields;
  private List<DomainInfo> domainInfos;
  /**
   * Domain name mapped to its visible fields in column order, filled by prepare and read by
   * writeRowData for layout.
   */
  private final Map<String, List<FieldInfo>> domainFields = new HashMap<>(16);

  private final SXSSFWorkbook workbook;
  private final SXSSFSheet sheet;
  /**
   * Next row number to create; the header takes rows 0 and 1, so patient rows start at 2.
   */
  private int rowIndex = 0;

  public StudyDocExcelWriter(IndexDefinition definition, String filepath) {
    this.definition = definition;
    this.filepath = filepath;

    // Keeps at most 100 rows in memory; earlier rows are flushed to disk and cannot be edited
    // afterwards.
    this.workbook = new SXSSFWorkbook(100);
    this.sheet = workbook.createSheet("Sheet1");
  }

  public StudyDocExcelWriter sensitive(boolean sensitive) {
    this.sensitive = sensitive;
    return this;
  }

  public StudyDocExcelWriter deseFields(Map<String, Set<String>> deseFields) {
    this.deseFields = deseFields;
    return this;
  }

  public Map<String, Set<String>> getDeseFields() {
    // Falls back to an empty map so prepare can look up any domain without a null check.
    return this.deseFields != null ? this.deseFields : Collections.emptyMap();
  }

  /**
   * Each call creates the next row and advances the counter, so rows are only ever appended.
   */
  private SXSSFRow row() {
    return sheet.createRow(rowIndex++);
  }

  public void prepare() {
    SXSSFRow rowTop = row();
    SXSSFRow rowSub = row();

    // Column 0 holds the patient ID and spans both header rows.
    sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));
    rowTop.createCell(0).setCellValue("\u60a3\u8005ID");

    List<FieldInfo> allFields = new ArrayList<>(32);
    List<DomainInfo> domains = new ArrayList<>(16);
    Consumer<DomainInfo> con = domain -> {
      // With sensitive set, the domain's desensitized fields are left out of header and rows.
      Set<String> dese = sensitive ? getDeseFields().getOrDefault(domain.getName(), Collections.emptySet()) : Collections.emptySet();
      List<FieldInfo> fields = domain.getFields().stream().filter(f -> !dese.contains(f.getName())).collect(Collectors.toList());
      domainFields.put(domain.getName(), fields);
      // Column 0 is the ID, so a domain starts one past all fields placed so far; with a root of 3
      // fields at columns 1 to 3, the next domain starts at 4.
      int start = allFields.size() + 1;
      int merge = fields.size();
      // A domain with one field needs no merge, and a merge would span a single cell.
      if (merge > 1) {
        sheet.addMergedRegion(new CellRangeAddress(0, 0, start, start + merge - 1));
      }

      rowTop.createCell(start).setCellValue(domain.getLabel());
      for (FieldInfo keyInfo : fields) {
        rowSub.createCell(start++).setCellValue(keyInfo.getLabel());
      }
      allFields.addAll(fields);
      domains.add(domain);
    };

    // The root domain comes first, then the extension domains in the order rootExtDomains supplies
    // them; domains keeps that order for writeRowData.
    con.accept(this.definition.rootDomain());
    this.definition.rootExtDomains(con);
    this.domainInfos = domains;
  }

  /**
   * Fills the next row: the ID in column 0, then each domain's columns in header order, with
   * rowData keyed by domain name.
   */
  public void writeRowData(String patientId, Map<String, List<JoinDoc>> rowData) {
    final SXSSFRow row = row();
    int cellIndex = 0;

    SXSSFCell cell = row.createCell(cellIndex++);
    cell.setCellValue(patientId);

    for (DomainInfo domain : domainInfos) {
      final List<JoinDoc> docs = rowData.getOrDefault(domain.getName(), Collections.emptyList());
      // A domain with no docs for this patient leaves its cells blank.
      if (docs.isEmpty()) {
        // keep the columns of the following domains under their headers
        cellIndex += domainFields.get(domain.getName()).size();
        continue;
      }

      for (FieldInfo field : domainFields.get(domain.getName())) {
        cell = row.createCell(cellIndex++);

        // A single doc passes its value through the field's formatter so the cell keeps the type
        // the formatter chooses.
        if (docs.size() == 1) {
          Object value = docs.get(0).getContent().get(field.getName());
          field.getDataType().formatter().value(value, cell::setCellValue, cell::setCellValue);
          continue;
        }

        // multi values
        List<String> vals = new ArrayList<>(docs.size());
        for (JoinDoc doc : docs) {
          Object value = doc.getContent().get(field.getName());
          // With several docs, every value the formatter emits becomes a string, for example two
          // docs with values 5 and 7 give the cell text 5;7.
          field.getDataType().formatter().value(value, item -> vals.add(String.valueOf(item)), vals::add);
        }

        // If the formatter emitted nothing for any doc, the cell is created but left empty.
        if (!vals.isEmpty()) {
          cell.setCellValue(String.join(";", vals));
        }
      }
    }
  }

  /**
   * Writes the file, then disposes and closes the workbook even if writing fails, so the writer
   * cannot be reused afterwards.
   */
  public void complete() throws IOException {
    try(FileOutputStream out = new FileOutputStream(this.filepath)) {

      this.workbook.write(out);
    } finally {
      // dispose removes the streaming temporary files, whether or not the save succeeded.
      this.workbook.dispose();
      this.workbook.close();
    }
  }

  /**
   * Discards the workbook without writing a file; close failures are logged instead of thrown so
   * callers can use it while an exception is already being handled.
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
