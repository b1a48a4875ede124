/*
 * Streams a spreadsheet built from a CRFExcel column layout into one XLSX file. The constructor
 * creates the workbook and writes the header rows at once, each writeRowData call appends one data
 * row, and complete saves the file while close discards it. Every row takes its index from one
 * shared rowIndex counter, so header rows sit at the top and data rows follow in call order. Each
 * row follows the order of crfExcel.outputColumns(), which keeps headers and values aligned.
 */
package com.syrotro.station.research.output;

import com.syrotro.station.research.vo.CRFExcel;
import com.syrotro.station.research.vo.CRFExcel.FColumn;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

@Slf4j
public class CRFExcelWriter {

  private final SXSSFWorkbook workbook;
  private final SXSSFSheet sheet;
  private final CRFExcel crfExcel;
  private final String filePath;
  private final XSSFFont headFont;
  /**
   * Index of the next row to create; row() hands it out and advances it, so rows are written
   * strictly top to bottom.
   */
  private int rowIndex = 0;

  public CRFExcelWriter(CRFExcel crfExcel, String filePath) {
    this.crfExcel = crfExcel;
    this.filePath = filePath;
    // Streaming workbook that keeps 100 rows in memory and flushes older rows to temporary files,
    // which is why dispose() must run at the end.
    this.workbook = new SXSSFWorkbook(100);
    this.sheet = workbook.createSheet("Sheet1");
    headFont = (XSSFFont) workbook.createFont();
    headFont.setFontName("宋体");
    headFont.setBold(true);
    headFont.setFontHeightInPoints((short) 12);

    write();
  }

  private SXSSFRow row() {
    return sheet.createRow(rowIndex++);
  }

  public void write() {
    // Row heights are in twentieths of a point, so 600 is 30 points; a column with a unit raises
    // its header row to 800, which is 40 points.
    short headHeight = 600;
    if (crfExcel.getCollFixed() != null && crfExcel.getCollFixed() > 0) {
      // Freezes the first collFixed columns and no rows, so those columns stay visible while
      // scrolling sideways.
      sheet.createFreezePane(crfExcel.getCollFixed(), 0, crfExcel.getCollFixed(), 0);
    }
    // A headRows value other than 1 or 2 writes no header at all, and data then starts at row 0.
    if (Objects.equals(crfExcel.getHeadRows(), 1)) {
      int sci = 0;
      Row rowTop = row();
      rowTop.setHeight(headHeight);
      for (FColumn c : crfExcel.outputColumns()) {
        handleColumn(rowTop, c, sci++);
      }
    } else if (Objects.equals(crfExcel.getHeadRows(), 2)) {
      int tci = 0;
      int sci = 0;
      Row rowTop = row();
      rowTop.setHeight(headHeight);
      Row rowSub = row();
      rowSub.setHeight(headHeight);
      for (FColumn c : crfExcel.outputColumns()) {
        // Only a column whose merge is above 1 opens a group: its labelTop goes into a merged cell
        // on row 0 that spans merge columns from its own index. For columns A(merge 3), B, C,
        // D(merge 2), E the regions are columns 0-2 and 3-4, and B, C and E get no top cell.
        if (c.getMerge() != null && c.getMerge() > 1) {
          CellRangeAddress region = new CellRangeAddress(0, 0, tci, tci + c.getMerge() - 1);
          sheet.addMergedRegion(region);
          RegionUtil.setBorderLeft(BorderStyle.THIN, region, sheet);
          RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet);
          RegionUtil.setBorderTop(BorderStyle.THIN, region, sheet);
          RegionUtil.setBorderBottom(BorderStyle.THIN, region, sheet);
          Cell topCell = rowTop.createCell(tci);
          topCell.setCellStyle(topCellStyle(workbook));
          topCell.setCellValue(c.getLabelTop());
        }
        // tci advances by one per column, not by merge, so the columns a merge covers must
        // directly follow the column that opens it.
        tci++;
        handleColumn(rowSub, c, sci++);
      }
    }
  }

  public void writeRowData(Map<String, Object> flatDoc) {
    SXSSFRow row = row();
    int cellIndex = 0;
    for (FColumn c : crfExcel.outputColumns()) {
      SXSSFCell cell = row.createCell(cellIndex++);
      Object val = flatDoc.get(c.getMainKey());
      // Masked string values skip the type formatter and are written masked, with the unit
      // appended.
      if (c.masked() && val instanceof String sval) {
        String cv = c.mask(sval);
        cell.setCellValue(c.getUnit() != null ? cv + c.getUnit() : cv);
        continue;
      }
      // When the formatter yields no string, the cell is still created but left empty.
      c.getDataType()
          .formatter(c)
          .valueAsString(val)
          .ifPresent(
              cv -> {
                if (c.getUnit() != null) {
                  cell.setCellValue(cv + c.getUnit());
                } else {
                  cell.setCellValue(cv);
                }
              });
    }
  }

  private void handleColumn(Row row, FColumn c, int cellIndex) {
    XSSFRichTextString rts = new XSSFRichTextString("");
    String label = c.getLabel();
    rts.append(label, headFont);
    if (StringUtils.isNotBlank(c.getLabelSub())) {
      rts.append(c.getLabelSub(), headFont);
    }
    if (StringUtils.isNotBlank(c.getLabelPost())) {
      rts.append(c.getLabelPost(), headFont);
    }
    if (StringUtils.isNotBlank(c.getUnit())) {
      // The unit goes on its own line in parentheses, e.g. label "Weight" with unit "kg" gives
      // "Weight" then "(kg)"; wrap text in the head style makes the break show.
      rts.append("\r\n(" + c.getUnit() + ")", headFont);
      row.setHeight((short) 800);
    }
    Cell cell = row.createCell(cellIndex);
    cell.setCellStyle(headCellStyle(workbook));
    // Only the plain text is stored, so the bold font comes from the cell style, not from the
    // rich-text runs.
    cell.setCellValue(rts.toString());
    // Widths are in 1/256 of a character width; 0 or less keeps the sheet default.
    if (c.getWidth() > 0) {
      sheet.setColumnWidth(cellIndex, c.getWidth());
    }
  }

  public CellStyle headCellStyle(Workbook workbook) {
    CellStyle cellStyle = workbook.createCellStyle();
    cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    cellStyle.setAlignment(HorizontalAlignment.LEFT);
    cellStyle.setBorderTop(BorderStyle.THIN);
    cellStyle.setBorderBottom(BorderStyle.THIN);
    cellStyle.setBorderRight(BorderStyle.THIN);
    cellStyle.setBorderLeft(BorderStyle.THIN);
    cellStyle.setFont(headFont);
    cellStyle.setWrapText(true);
    return cellStyle;
  }

  public CellStyle topCellStyle(Workbook workbook) {
    CellStyle cellStyle = workbook.createCellStyle();
    cellStyle.setFont(headFont);
    cellStyle.setAlignment(HorizontalAlignment.CENTER);
    cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
    return cellStyle;
  }

  public void complete() throws IOException {
    try (FileOutputStream out = new FileOutputStream(filePath)) {
      workbook.write(out);
    } finally {
      // dispose deletes the temporary row files whether or not the write succeeded.
      workbook.dispose();
      workbook.close();
    }
  }

  /**
   * Discards the workbook without writing the file; a failure while closing is only logged.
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
