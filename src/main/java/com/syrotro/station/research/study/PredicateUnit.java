/*
 * Converts arbitrary field values into an optional double or string, so that null input or a
 * failed conversion gives an empty Optional instead of an exception.
 */
package com.syrotro.station.research.study;

import java.util.Objects;
import java.util.Optional;

import org.easydoc.index.util.DataTypeUtil;

public class PredicateUnit {

    public static Optional<Double> convertToDouble(Object val) {
        if (Objects.isNull(val)) {
            return Optional.empty();
        }
        try {
            // Any exception from the cast is swallowed, so an unparseable value gives empty rather
            // than failing callers such as StudyFieldSet.compare.
            Double f = DataTypeUtil.castToDouble(val);
            if (Objects.nonNull(f)) {
                return Optional.of(f);
            }
        } catch (Exception e) {
            //ingnore
        }
        return Optional.empty();
    }

    public static Optional<String> convertToString(Object val) {
        if (Objects.isNull(val)) {
            return Optional.empty();
        }
        return Optional.ofNullable(val.toString());
    }

}
