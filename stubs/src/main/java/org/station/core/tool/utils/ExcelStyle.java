// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.utils;

import lombok.Getter;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The cell styles and row heights of the program's Excel sheets.
 */
@Getter
public class ExcelStyle {
    private final float headHeight = 24f;
    private final float dataHeight = 18f;
    private final CellStyle titleCellStyle;
    private final CellStyle headCellStyle;
    private final CellStyle textLeftStyle;
    private final CellStyle textCenterStyle;
    private final CellStyle textCenterGrayStyle;
    private final CellStyle colorTextCenterStyle;

    public ExcelStyle(Workbook workbook) {
        Font bold = workbook.createFont();
        bold.setBold(true);
        Font colored = workbook.createFont();
        colored.setColor(IndexedColors.BLUE.getIndex());

        titleCellStyle = style(workbook, HorizontalAlignment.CENTER);
        titleCellStyle.setFont(bold);
        headCellStyle = style(workbook, HorizontalAlignment.CENTER);
        headCellStyle.setFont(bold);
        fill(headCellStyle, IndexedColors.GREY_25_PERCENT);
        textLeftStyle = style(workbook, HorizontalAlignment.LEFT);
        textCenterStyle = style(workbook, HorizontalAlignment.CENTER);
        textCenterGrayStyle = style(workbook, HorizontalAlignment.CENTER);
        fill(textCenterGrayStyle, IndexedColors.GREY_25_PERCENT);
        colorTextCenterStyle = style(workbook, HorizontalAlignment.CENTER);
        colorTextCenterStyle.setFont(colored);
    }

    private static CellStyle style(Workbook workbook, HorizontalAlignment alignment) {
        CellStyle style = workbook.createCellStyle();
        style.setAlignment(alignment);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setWrapText(true);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }

    private static void fill(CellStyle style, IndexedColors color) {
        style.setFillForegroundColor(color.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    }
}
