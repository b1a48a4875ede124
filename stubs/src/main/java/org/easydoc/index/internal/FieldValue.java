// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * Formats document values of one data type. A collection is written as its formatted elements
 * joined by ";".
 */
public interface FieldValue {

    Optional<String> valueAsString(Object value);

    Optional<Double> valueAsDouble(Object value);

    /**
     * Hands a number to numberAction or a text to textAction; nothing for a missing value.
     */
    void value(Object value, DoubleConsumer numberAction, Consumer<String> textAction);
}
