/*
 * Writes search results to one streamed XLSX sheet. For each result column, the constructor works
 * out the key to read from row data, a value formatter and an optional masking; prepare() then
 * writes the header row, and each writeRowData call appends one row. Call prepare() before any
 * writeRowData, since all rows take their index from one shared counter. Finish with complete() to
 * save the file or close() to discard it.
 */
package com.syrotro.station.research.output;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.easydoc.elasticsearch.search.ResultColumn;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.FieldValue;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.field.TextField;

/**
 * 按照搜索列定义的属性输出到EXCEL中，第一行是字段的LABEL标题，其后是数据行
 */
@Slf4j
public class ColumnsExcelWriter {

  private final String filepath;
  private final List<ResultColumn> columns;
  private final List<HeadColumn> headColumns;
  private final SXSSFWorkbook workbook;
  private final SXSSFSheet sheet;
  private int rowIndex = 0;

  public ColumnsExcelWriter(
      List<ResultColumn> columns, Map<String, Map<String, Masking>> masks, String filepath) {
    this.columns = columns;
    this.headColumns =
        columns.stream()
            .map(
                o -> {
                  // A domain missing from masks falls back to an empty map, which gives the column
                  // a null masking.
                  Masking masking = masks.getOrDefault(o.getDomainName(), Map.of()).get(o.getFieldName());
                  // Virtual columns are read by field name alone and others by domain and field
                  // joined with '#', e.g. domain "lab" and field "wbc" give "lab#wbc"; rowData
                  // keys must match this.
                  String key =
                      o.asVirtual()
                          ? o.getFieldName()
                          : o.getDomainName() + "#" + o.getFieldName();
                  FieldInfo field = o.getField();
                  // Columns without FieldInfo are formatted as plain text.
                  FieldValue fv =
                      field != null ? field.getDataType().formatter(field) : TextField.TEXT_FORMATTER;
                  return new HeadColumn(key, fv, masking);
                })
            .toList();

    this.filepath = filepath;
    this.workbook = new SXSSFWorkbook(100);
    this.sheet = workbook.createSheet("Sheet1");
  }

  private record HeadColumn(String key, FieldValue fieldValue, Masking masking) {}

  private SXSSFRow row() {
    return sheet.createRow(rowIndex++);
  }

  public ColumnsExcelWriter prepare() {
    // 首行输出标题行，包括：ID及各字段的标题
    int cellIndex = 0;
    SXSSFRow row = row();
    // The leading ID column shifts every field column one cell to the right, in the header and in
    // every data row.
    row.createCell(cellIndex++).setCellValue("ID");
    for (ResultColumn rc : columns) {
      row.createCell(cellIndex++).setCellValue(rc.getFieldLabel());
    }
    return this;
  }

  public void writeRowData(JoinDoc base, Map<String, Object> rowData) {
    SXSSFRow row = row();
    int cellIndex = 0;
    SXSSFCell cell = row.createCell(cellIndex++);
    cell.setCellValue(base.getBaseId());
    for (HeadColumn hc : headColumns) {
      cell = row.createCell(cellIndex++);
      Object val = rowData.get(hc.key);
      // Masking runs before formatting, and a missing or unformattable value is written as "--".
      if (hc.masking != null) {
        val = hc.masking.mask(val);
      }
      String value = hc.fieldValue.valueAsString(val).orElse("--");
      // A value over 10000 characters keeps its first 10000 followed by a truncation notice, and a
      // warning is logged.
      if (value.length() > 10000) {
        log.warn("文档baseId={}的字段{}超过长度限制10000", base.getBaseId(), hc.key);
        value = value.substring(0, 10000)
            + "...【超出单元格长度限制部分已截取】";
      }
      cell.setCellValue(value);
    }
  }

  public void complete() throws IOException {
    try (FileOutputStream out = new FileOutputStream(filepath)) {
      workbook.write(out);
    } finally {
      workbook.dispose();
      workbook.close();
    }
  }

  public void close() {
    workbook.dispose();
    try {
      workbook.close();
    } catch (IOException e) {
      log.error("EXCEL workboot close with error: ", e);
    }
  }
}
