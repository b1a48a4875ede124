// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.utils;

import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * Reading cells of imported Excel sheets.
 */
public final class ExportUtils {
    private static final DataFormatter FORMATTER = new DataFormatter();

    private ExportUtils() {
    }

    /** The file name's extension in lower case, without the dot ("xlsx"). */
    public static String getPostfix(String fileName) {
        return FilenameUtils.getExtension(fileName).toLowerCase();
    }

    /**
     * The cell's text as shown, trimmed; "" for a missing or empty cell (importers trim the text
     * of optional columns without a null check).
     */
    public static String getValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        return StringUtils.trimToEmpty(FORMATTER.formatCellValue(cell));
    }

    /** The cell's text as shown, trimmed; "" for a missing cell. */
    public static String getString(Cell cell) {
        return StringUtils.defaultString(getValue(cell));
    }

    /** Whether one of the row's first cells holds text. */
    public static boolean isNotEmptyRow(Row row, int cellCount) {
        for (int i = 0; i < cellCount; i++) {
            if (!getValue(row.getCell(i)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cell's value: a String, a Double, a java.util.Date or a Boolean; empty for a blank cell.
     */
    public static Optional<Object> readValue(Cell cell) {
        if (cell == null) {
            return Optional.empty();
        }
        switch (cell.getCellType()) {
            case NUMERIC:
                return Optional.of(DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : cell.getNumericCellValue());
            case BOOLEAN:
                return Optional.of(cell.getBooleanCellValue());
            default:
                return Optional.<Object>of(getValue(cell)).filter(s -> !"".equals(s));
        }
    }
}
