/*
 * Contract for one data quality rule: check is called once per event to add to running counts, and
 * result reports the totals gathered so far.
 */
package com.syrotro.station.elink.qa;

import java.util.List;

import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.NonNull;

public interface DQCheckRule {

    /**
     * 执行质控检查
     *
     * @param docs   相关的实体数据
     */
    void check(@NonNull List<JoinDoc> docs, EventDoc smd, String emr, String hisId);

    String tableName();

    DQCheckResult result();
}
