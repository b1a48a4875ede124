/*
 * Predicate that keeps or drops a JoinDoc by comparing one content field against a configured
 * value. test first lets every document through when the filter lacks a field name, operation or
 * data type, then handles a missing field value, then dispatches on the operation. Comparisons go
 * through compareByType, which picks text, numeric or timestamp ordering from the data type and
 * reports values it cannot compare as empty. LIKE splits the configured value on commas and
 * accepts a field containing any piece.
 */
package com.syrotro.station.research.study;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.util.DataTypeUtil;
import org.springframework.lang.NonNull;

/**
 * 字段值过滤
 */
@Getter
@Setter
public class FieldValueFilter implements Predicate<JoinDoc>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 字段名
     */
    private String fieldName;
    /**
     * 数据类型
     */
    private FieldDataType dataType;
    /**
     * 运算操作
     */
    private Operate operate;
    /**
     * 字段值
     */
    private Object val;

    /**
     * A filter without a field name or operation is treated as absent, so test accepts every
     * document.
     */
    public boolean testable() {
        return StringUtils.isNotBlank(fieldName) && Objects.nonNull(operate);
    }

    /**
     * Returns the sign of o1 relative to o2. Text types compare by toString, so "10" sorts before
     * "9". Numbers and dates compare only when both sides convert, and any other data type gives
     * empty.
     */
    private Optional<Integer> compareByType(@NonNull Object o1, @NonNull Object o2) {
        switch (dataType) {
            case TEXT:
            case TEXT_ARRAY:
            case TEXT_BOOLEAN:
            case KEYWORD:
            case KEYWORD_ARRAY:
                return Optional.of(o1.toString().compareTo(o2.toString()));
            case NUMBER:
            case NUMBER_INT: {
                Optional<Double> o1_d = dataType.formatter().valueAsDouble(o1);
                Optional<Double> o2_d = dataType.formatter().valueAsDouble(o2);
                // Empty when either side fails to convert, which test turns into a rejected
                // document.
                return o1_d.flatMap(aDouble -> o2_d.map(aDouble::compareTo));
            }
            case DATE:
            case DATE_TIME:
                try {
                    Long o1_ts = DataTypeUtil.castToTimestamp(o1);
                    Long o2_ts = DataTypeUtil.castToTimestamp(o2);
                    return Objects.nonNull(o1_ts) && Objects.nonNull(o2_ts)
                        ? Optional.of(o1_ts.compareTo(o2_ts))
                        : Optional.empty();
                } catch (Exception e) {
                    return Optional.empty();
                }
            default:
                return Optional.empty();
        }
    }

    @Override
    public boolean test(final JoinDoc doc) {
        if (!testable()) return true;
        // Without a data type no comparison could run, so the document is kept whatever the
        // operation.
        if (Objects.isNull(dataType)) return true;
        Object targetVal = doc.getContent().get(fieldName);
        // A missing field passes only IS_NULL; NOT_NULL, LIKE and every comparison reject it.
        if (targetVal == null) {
            return operate == Operate.IS_NULL;
        }
        switch (operate) {
            case LIKE:
                // LIKE with no configured value accepts any present field.
                return Objects.isNull(val) || likeVal(targetVal.toString());
            case GT:
            case GTE:
            case LT:
            case LTE:
            case EQ:
            case NOT_EQ:
                // A comparison with no configured value accepts the document.
                if (Objects.isNull(val)) return true;
                // Document value goes first, so GT with field 5 and value 3 gives a positive
                // result and passes.
                Optional<Integer> retOp = compareByType(targetVal, val);
                if (retOp.isPresent()) {
                    int ret = retOp.get();
                    return switch (operate) {
                        case GT -> ret > 0;
                        case GTE -> ret >= 0;
                        case LT -> ret < 0;
                        case LTE -> ret <= 0;
                        case EQ -> ret == 0;
                        case NOT_EQ -> ret != 0;
                        default -> false;
                    };
                } else {
                    // Values that cannot be compared, like "abc" against a number, fail every
                    // comparison.
                    return false;
                }
            case NOT_NULL:
                // The field is known to be present here, since the null case returned above.
                return true;
        }
        // Reached by IS_NULL when the field has a value, so such documents are rejected.
        return false;
    }

    private boolean likeVal(final String target) {
        // Splits on an ASCII or full-width comma; value "lung,liver" matches "liver cancer".
        // Trailing empty pieces are dropped by split, but an empty piece between two commas
        // matches any target.
        for (final String s : val.toString().split("[,，]")) {
            if (target.contains(s)) {
                return true;
            }
        }
        return false;
    }

    public enum Operate {
        GT,
        GTE,
        LT,
        LTE,
        EQ,
        NOT_EQ,
        /* 取字符串：使用','或'，'切割 */
        LIKE,
        NOT_NULL,
        IS_NULL,
    }
}
