// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal.field;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.stream.Collectors;

import org.easydoc.index.internal.FieldValue;
import org.easydoc.index.util.DataTypeUtil;

/**
 * Text values: written as text, booleans as 是/否.
 */
public class TextField implements FieldValue {

    public static final FieldValue TEXT_FORMATTER = new TextField();

    @Override
    public Optional<String> valueAsString(Object value) {
        if (value == null) {
            return Optional.empty();
        }
        if (value instanceof Collection<?> c) {
            String s = c.stream().filter(Objects::nonNull).map(this::text).collect(Collectors.joining(";"));
            return s.isEmpty() ? Optional.empty() : Optional.of(s);
        }
        return Optional.of(text(value));
    }

    private String text(Object value) {
        if (value instanceof Boolean b) {
            return b ? "是" : "否";
        }
        return value.toString();
    }

    @Override
    public Optional<Double> valueAsDouble(Object value) {
        try {
            return Optional.ofNullable(DataTypeUtil.castToDouble(value));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public void value(Object value, DoubleConsumer numberAction, Consumer<String> textAction) {
        valueAsString(value).ifPresent(textAction);
    }
}
