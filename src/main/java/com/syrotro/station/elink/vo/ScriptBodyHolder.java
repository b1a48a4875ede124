/*
 * Shared by view objects that carry a script id and body; withScript runs an action only when the
 * id is positive and the body non-blank.
 */
package com.syrotro.station.elink.vo;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * 持有加工脚本ID及脚本源码
 *
 */
public interface ScriptBodyHolder {

    Integer getScriptId();

    String getScriptBody();

    /**
     * 如果存在加工脚本执行传入的代码段
     *
     */
    default void withScript(Consumer<String> action) {
        String sb = getScriptBody();
        if (getScriptId() > 0 && StringUtils.isNotBlank(sb)) {
            action.accept(sb);
        }
    }
}
