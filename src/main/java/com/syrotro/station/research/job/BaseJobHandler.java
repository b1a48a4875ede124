/*
 * Static helpers that read xxl-job parameter strings, either as key/value pairs or by position,
 * and convert values with hutool Convert. Subclasses use getParam to pull typed values from their
 * job parameter.
 */
package com.syrotro.station.research.job;

import cn.hutool.core.convert.Convert;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 基础任务
 *
 */
public abstract class BaseJobHandler {
	/**
	 * Splits on runs of ';' or '&', then splits each piece on runs of '=' or ':'. "projectId: 5;
	 * projectParams: abc" gives {projectId=5, projectParams=abc}. A piece like "a=b:c" splits into
	 * three parts and is dropped, and a repeated key keeps its last value.
	 */
	public static Map<String, String> stringSplitMap(String string) {
		if (Objects.isNull(string)) {
			// Null input gives an immutable empty map.
			return Map.of();
		}
		Map<String, String> map = new HashMap<>();
		String[] paramStr = string.split("[;&]+");
		for (String s : paramStr) {
			String[] split = s.split("[=:]+");
			if (split.length == 2) {
				map.put(split[0].trim(), split[1].trim());
			}
		}
		return map;
	}

	public static <T> T getParam(String string, String key, Class<T> cls) {
		return getParam(string, key, null, cls);
	}

	public static <T> T getParam(String string, String key, T defaultValue, Class<T> cls) {
		return getParam(string, key, null, cls, defaultValue);
	}

	public static <T> T getParam(String string, Integer index, Class<T> cls) {
		return getParam(string, index, null, cls);
	}

	public static <T> T getParam(String string, Integer index, T defaultValue, Class<T> cls) {
		return getParam(string, null, index, cls, defaultValue);
	}

	/**
	 * A key match wins over the index. The index counts tokens split on commas, semicolons, '&'
	 * and whitespace, so "5,abc" with index 0 gives 5. In "projectId: 5" the token at index 0 is
	 * "projectId:". The default is returned when neither the key nor an in-range index matches.
	 */
	public static <T> T getParam(String string, String key, Integer index, Class<T> cls, T defaultValue) {
		String[] paramSplit = string.split("[,;&\\s]+");
		Map<String, String> paramsMap = stringSplitMap(string);
		if (StringUtils.isNotBlank(key) && paramsMap.containsKey(key)) {
			return Convert.convert(cls, MapUtils.getObject(paramsMap, key));
		}
		if (Objects.nonNull(index) && index >= 0 && index < paramSplit.length) {
			return Convert.convert(cls, paramSplit[index]);
		}
		return defaultValue;
	}
}
