// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.stream.Collectors;

import org.easydoc.index.internal.field.TextField;
import org.easydoc.index.util.DataTypeUtil;

/**
 * Data type of a field. In documents DATE and DATE_TIME values are epoch milliseconds, NUMBER a
 * double, NUMBER_INT a long, the array types lists of text, the others text.
 */
public enum FieldDataType {
    TEXT,
    KEYWORD,
    TEXT_BOOLEAN,
    TEXT_ARRAY,
    KEYWORD_ARRAY,
    NUMBER,
    NUMBER_INT,
    DATE,
    DATE_TIME;

    private static final DateTimeFormatter NO_SECOND_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Free text, whose values may be long.
     */
    public boolean isText() {
        return this == TEXT || this == TEXT_ARRAY;
    }

    public FieldValue formatter() {
        return formatter(null);
    }

    public FieldValue formatter(FieldRule rule) {
        return switch (this) {
            case NUMBER -> new NumberValue(false);
            case NUMBER_INT -> new NumberValue(true);
            case DATE -> new DateValue(DataTypeUtil.SHORT_FORMATTER);
            case DATE_TIME -> new DateValue(rule != null && rule.ignoreSecond()
                    ? NO_SECOND_FORMATTER : DataTypeUtil.DEFAULT_FORMATTER);
            default -> TextField.TEXT_FORMATTER;
        };
    }

    /**
     * The value as kept in documents of this type; empty for a missing or blank value or one
     * that cannot be read as this type.
     */
    public Optional<Object> verify(FieldRule rule, Object value) {
        if (value == null || (value instanceof String s && s.isBlank())) {
            return Optional.empty();
        }
        try {
            return switch (this) {
                case NUMBER -> Optional.<Object>ofNullable(DataTypeUtil.castToDouble(value));
                case NUMBER_INT -> Optional.ofNullable(DataTypeUtil.castToDouble(value)).map(d -> (Object) Math.round(d));
                case DATE, DATE_TIME -> Optional.<Object>ofNullable(DataTypeUtil.castToTimestamp(value));
                case TEXT_ARRAY, KEYWORD_ARRAY -> Optional.<Object>of(toList(value));
                default -> Optional.<Object>of(toText(value));
            };
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * The value converted to this type when possible, else the value unchanged.
     */
    public Object normalize(Object value) {
        if (value == null) {
            return null;
        }
        return verify(null, value).orElse(value);
    }

    private static String toText(Object value) {
        if (value instanceof Double d && d == Math.rint(d) && !d.isInfinite()) {
            return BigDecimal.valueOf(d).toBigInteger().toString();
        }
        if (value instanceof Collection<?> c) {
            return c.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(";"));
        }
        return value.toString().trim();
    }

    private static List<Object> toList(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection<?> c) {
            c.stream().filter(Objects::nonNull).map(FieldDataType::toText).forEach(items::add);
        } else if (value instanceof Object[] arr) {
            Arrays.stream(arr).filter(Objects::nonNull).map(FieldDataType::toText).forEach(items::add);
        } else {
            for (String s : value.toString().split("[;,；，]")) {
                if (!s.isBlank()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }

    private record NumberValue(boolean integral) implements FieldValue {

        @Override
        public Optional<Double> valueAsDouble(Object value) {
            try {
                return Optional.ofNullable(DataTypeUtil.castToDouble(value));
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        }

        @Override
        public Optional<String> valueAsString(Object value) {
            if (value instanceof Collection<?> c) {
                String s = c.stream().map(this::valueAsString).flatMap(Optional::stream)
                        .collect(Collectors.joining(";"));
                return s.isEmpty() ? Optional.empty() : Optional.of(s);
            }
            Optional<Double> d = valueAsDouble(value);
            if (d.isEmpty()) {
                return TextField.TEXT_FORMATTER.valueAsString(value);
            }
            if (integral) {
                return Optional.of(String.valueOf(Math.round(d.get())));
            }
            return Optional.of(BigDecimal.valueOf(d.get()).stripTrailingZeros().toPlainString());
        }

        @Override
        public void value(Object value, DoubleConsumer numberAction, Consumer<String> textAction) {
            if (!(value instanceof Collection<?>)) {
                Optional<Double> d = valueAsDouble(value);
                if (d.isPresent()) {
                    numberAction.accept(integral ? Math.round(d.get()) : d.get());
                    return;
                }
            }
            valueAsString(value).ifPresent(textAction);
        }
    }

    private record DateValue(DateTimeFormatter format) implements FieldValue {

        @Override
        public Optional<String> valueAsString(Object value) {
            if (value instanceof Collection<?> c) {
                String s = c.stream().map(this::valueAsString).flatMap(Optional::stream)
                        .collect(Collectors.joining(";"));
                return s.isEmpty() ? Optional.empty() : Optional.of(s);
            }
            Long ts;
            try {
                ts = DataTypeUtil.castToTimestamp(value);
            } catch (RuntimeException e) {
                return TextField.TEXT_FORMATTER.valueAsString(value);
            }
            if (ts == null) {
                return Optional.empty();
            }
            return Optional.of(format.format(Instant.ofEpochMilli(ts).atZone(DataTypeUtil.DEFAULT_ZONE_ID)));
        }

        @Override
        public Optional<Double> valueAsDouble(Object value) {
            try {
                return Optional.ofNullable(DataTypeUtil.castToTimestamp(value)).map(Long::doubleValue);
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        }

        @Override
        public void value(Object value, DoubleConsumer numberAction, Consumer<String> textAction) {
            valueAsString(value).ifPresent(textAction);
        }
    }
}
