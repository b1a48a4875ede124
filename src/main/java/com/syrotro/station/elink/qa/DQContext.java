/*
 * Runs a fixed set of rules, grouped by table name, against event documents and gathers their
 * results. check fetches the event's records for each table once and hands that same list to every
 * rule of the group. checkResults then reads each rule's accumulated totals, so it covers all
 * events checked up to that point.
 */
package com.syrotro.station.elink.qa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;

public class DQContext {
    private final Map<String, List<DQCheckRule>> rules;

    public DQContext(Map<String, List<DQCheckRule>> rules) {
        this.rules = rules;
    }

    public List<String> tableNames() {
        return new ArrayList<>(rules.keySet());
    }

    public void check(EventDoc edoc) {
        JoinDoc base = edoc.getBaseDoc();
        // The sourceId of the base document and its base id are read once and passed to every
        // rule.
        String emr = base.valueAsString("sourceId");
        String hisId = base.getBaseId();
        rules.forEach((tn, rs) -> {
            List<JoinDoc> docs = edoc.domainDocs(tn);
            rs.forEach(r -> r.check(docs, edoc, emr, hisId));
        });
    }

    public List<DQCheckResult> checkResults() {
        return rules.values()
                .stream()
                .flatMap(rs -> rs.stream().map(DQCheckRule::result))
                .collect(Collectors.toList());
    }
}
