/*
 * Holds what a baseline and a visit point share: event id, name, 1-based position, document order
 * and field groups. pickMhCoreIfMultiple keeps documents that pass the caller's predicate and the
 * event id check, sorts them by document time, and picks the one at the configured position,
 * falling back to the last. validate() checks every group and requires at least one group, with no
 * two groups sharing a name.
 */
package com.syrotro.station.research.study;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.index.internal.document.JoinDoc;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

/**
 * 基线与随访的共用信息
 *
 */
public abstract class StudyInfo implements Serializable {

	private static final long serialVersionUID = 647620990017836208L;

    private static final String DEF_ORDER = "asc";

    @Getter
    @Setter
	private Integer eventId;
    @Getter
    @Setter
	private String name;
    @Getter
    @Setter
	private Integer position = 1;
    @Setter
	private List<StudyFieldGroup> groups;
    @Getter
    @Setter
    private String order = DEF_ORDER;

    public List<StudyFieldGroup> getGroups() {
        return groups != null ? groups : Collections.emptyList();
    }

    /**文档在匹配集合中的位置*/
    public int index() {
        return (position != null && position > 0) ? position - 1 : 0;
    }
    
    public boolean compareToEventId(JoinDoc doc) {
         // A null or zero event id matches any document; otherwise only documents with an equal
         // event id match.
         return Objects.isNull(eventId) || eventId.equals(0) || eventId.equals(doc.getEventId());
    }
    
    public Long takeDate(JoinDoc doc) {
        Long docTime = doc.getDocTime();
        // The DISCHARGE_DATE timestamp wins over the document time whenever the document has one.
        Long dischargeDate = doc.valueAsTimestamp("DISCHARGE_DATE");
        return Objects.nonNull(dischargeDate) ? dischargeDate : docTime;
    }

    /**
     * maybe multiple,pick by index, order and predicate
     */
    @Nullable
    public JoinDoc pickMhCoreIfMultiple(List<JoinDoc> docs, Predicate<JoinDoc> predicate) {
        Stream<JoinDoc> docStream = docs.stream().filter(predicate).filter(this::compareToEventId);
        // Only the exact, case-sensitive string "asc" sorts oldest first; any other value, null
        // included, puts the newest first.
        boolean reversed = !Objects.equals(order, "asc");
        Comparator<JoinDoc> comp = Comparator.comparingDouble(JoinDoc::getDocTime);
        if (reversed) {
            comp = comp.reversed();
        }
        docStream = docStream.sorted(comp);

        List<JoinDoc> sortedDocs = docStream.collect(Collectors.toList());
        if (sortedDocs.isEmpty()) {
            // Null when no document passes both the predicate and the event id check.
            return null;
        }

        //位置超出范围时取最后一条
        int idx = index();
        int size = sortedDocs.size();
        // Position 5 with three documents gives index 4, which is out of range, so the document at
        // index 2 is returned.
        return idx < size ? sortedDocs.get(idx) : sortedDocs.get(size - 1);
    }

    public void validate() {
        List<String> gnameList = Lists.newArrayList();
        getGroups().forEach(sg -> {
            // Each group is validated before its name is recorded, so a group's own error shows
            // before the count and duplicate checks.
            sg.validate();
            gnameList.add(sg.getName());
        });
        Set<String> gnameSet = Sets.newHashSet(gnameList);
        Assert.isTrue(!gnameList.isEmpty(), "基线或访视点至少包含一个分组模块");
        // Duplicates show as a size gap: names [a, b, a] give 3 list entries but 2 set entries and
        // fail.
        Assert.isTrue(gnameList.size() == gnameSet.size(), getName() + ": 模块名存在重复");
    }

}
