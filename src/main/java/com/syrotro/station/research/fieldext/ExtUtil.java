/*
 * Runs a callback for each field extension whose JSON holds a masking rule with a non-blank code.
 * Entries with blank JSON, or with a rule whose code is blank, are skipped.
 */
package com.syrotro.station.research.fieldext;

import com.syrotro.station.research.model.FieldExtInfo;

import java.util.List;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.station.core.tool.utils.JsonUtil;

public class ExtUtil {
	/**
	 * 对文档字段扩展内容中的所有有效masking扩展执行处理
	 * @param extInfos 文档字段扩展集合
	 * @param action 有效扩展处理方法
	 */
	public static void doWithMask(List<FieldExtInfo> extInfos, BiConsumer<FieldExtInfo, Masking> action) {
		// A null or empty list does nothing, so the callback is never called.
		if(extInfos == null || extInfos.isEmpty()) {
			return;
		}
		for (FieldExtInfo extInfo : extInfos) {
			String extJson = extInfo.getExtJson();
			if (!StringUtils.isNotBlank(extJson)) {
				continue;
			}
			// Each extension's JSON is parsed on every call; nothing is cached.
			Masking masking = JsonUtil.parseObject(extJson, Masking.class);
			if (StringUtils.isNotBlank(masking.getCode())) {
				action.accept(extInfo, masking);
			}
		}
	}
}
