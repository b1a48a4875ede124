// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.cache;

import org.apache.commons.lang3.StringUtils;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.tool.utils.SpringUtil;

/**
 * System parameters by code, read through IParamService and kept in the local cache
 * "station:param" (cleared when a parameter is written).
 */
public final class ParamCache {
    public static final String CACHE_NAME = "station:param";

    private ParamCache() {
    }

    public static String getValue(String code) {
        return CacheUtil.get(CACHE_NAME, "", code, () -> SpringUtil.getBean(IParamService.class).getValue(code));
    }

    /**
     * The value, or defaultValue when the parameter is missing or blank.
     */
    public static String getValue(String code, String defaultValue) {
        String value = getValue(code);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * The value as an integer; null when the parameter is missing or not a number.
     */
    public static Integer getValueAsInt(String code) {
        return getValueAsInt(code, null);
    }

    public static Integer getValueAsInt(String code, Integer defaultValue) {
        String value = getValue(code);
        return StringUtils.isNumeric(value) ? Integer.valueOf(value) : defaultValue;
    }
}
