// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.util;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;

/**
 * Value conversions of document fields. Dates are kept as epoch milliseconds in documents.
 */
public final class DataTypeUtil {

    public static final ZoneId DEFAULT_ZONE_ID = ZoneId.systemDefault();

    public static final DateTimeFormatter DEFAULT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final DateTimeFormatter SHORT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final List<DateTimeFormatter> DATE_TIME_FORMATS = List.of(
            DEFAULT_FORMATTER,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"),
            DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"),
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME);

    private static final List<DateTimeFormatter> DATE_FORMATS = List.of(
            SHORT_FORMATTER,
            DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.ofPattern("yyyyMMdd"));

    private DataTypeUtil() {
    }

    /**
     * Epoch milliseconds of a date value: numbers are taken as epoch milliseconds, dates and times
     * as they are, text in the usual date(-time) formats. Null gives null; anything else throws
     * IllegalArgumentException.
     */
    public static Long castToTimestamp(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.longValue();
        }
        if (value instanceof Date d) {
            return d.getTime();
        }
        if (value instanceof LocalDateTime ldt) {
            return ldt.atZone(DEFAULT_ZONE_ID).toInstant().toEpochMilli();
        }
        if (value instanceof LocalDate ld) {
            return ld.atTime(LocalTime.MIN).atZone(DEFAULT_ZONE_ID).toInstant().toEpochMilli();
        }
        if (value instanceof Instant i) {
            return i.toEpochMilli();
        }
        if (value instanceof ZonedDateTime z) {
            return z.toInstant().toEpochMilli();
        }
        if (value instanceof OffsetDateTime o) {
            return o.toInstant().toEpochMilli();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        for (DateTimeFormatter f : DATE_TIME_FORMATS) {
            try {
                return LocalDateTime.parse(text, f).atZone(DEFAULT_ZONE_ID).toInstant().toEpochMilli();
            } catch (DateTimeParseException ignore) {
                // next format
            }
        }
        for (DateTimeFormatter f : DATE_FORMATS) {
            try {
                return LocalDate.parse(text, f).atTime(LocalTime.MIN).atZone(DEFAULT_ZONE_ID).toInstant().toEpochMilli();
            } catch (DateTimeParseException ignore) {
                // next format
            }
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException ignore) {
            // not an offset date-time
        }
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        throw new IllegalArgumentException("无法转换为时间: " + text);
    }

    /**
     * Number of a value: numbers as they are, booleans as 1/0, text parsed. Null or blank text
     * gives null; other text throws NumberFormatException.
     */
    public static Double castToDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value instanceof Boolean b) {
            return b ? 1D : 0D;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return new BigDecimal(text).doubleValue();
    }
}
