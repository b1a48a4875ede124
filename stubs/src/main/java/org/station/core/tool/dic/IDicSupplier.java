// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

import java.util.List;

/**
 * A bean that serves dictionaries: which ones (supports / exists), all items of one, or the items
 * matching a label.
 */
public interface IDicSupplier {
    /** Suppliers are asked in ascending order of sort(). */
    default int sort() {
        return 0;
    }

    /** The dictionary of this code, or null when this supplier doesn't serve it. */
    DicInfo exists(String code);

    /** The dictionaries to load at start. */
    default List<DicInfo> supports() {
        return List.of();
    }

    /** All items of the dictionary (by default: those matching no label, without a limit). */
    default List<TreeDicItem> findAllByCode(String code) {
        return findByCodeAndLabel(code, null, null);
    }

    List<TreeDicItem> findByCodeAndLabel(String code, String label, Integer size);
}
