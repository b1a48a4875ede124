/*
 * Functional interface whose implementations pass each data-quality check rule to the given
 * consumer, with a shared default check for quality thresholds.
 */
package com.syrotro.station.elink.model;

import com.syrotro.station.elink.qa.DQCheckRule;

import java.util.function.Consumer;

@FunctionalInterface
public interface CheckRuleProducer {

    /**
     * 数据核查规则
     *
     * @param consumer 规则接收者
     */
    void rules(Consumer<DQCheckRule> consumer);

    /**
     * 校验实体数据质量阈值
     *
     * @param threshold 质量阈值
     */
    default boolean checkThreshold(Integer threshold) {
        // The range is inclusive and null fails: 0 and 100 pass, while -1 and 101 fail.
        return threshold != null && threshold >= 0 && threshold <= 100;
    }

}
