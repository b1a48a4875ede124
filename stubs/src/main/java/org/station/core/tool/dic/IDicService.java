// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.dic;

import java.util.List;

/**
 * The program's dictionary service: all items of a dictionary by its code.
 */
public interface IDicService {
    List<TreeDicItem> findAllByCode(String code);
}
