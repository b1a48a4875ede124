// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.mysql.mapper.DocEditMapper;
import org.easydoc.mysql.mapper.DocIndexMapper;
import org.easydoc.mysql.model.DocEdit;
import org.easydoc.mysql.model.DocIndex;
import org.easydoc.mysql.vo.DateRange;
import org.easydoc.mysql.vo.PageResult;
import org.easydoc.mysql.vo.SearchQuery;
import org.springframework.stereotype.Service;

/**
 * Pages over the stored documents and edit logs of a project (in MariaDB).
 */
@Service
@RequiredArgsConstructor
public class IndexDocSearchService {

    private final DocIndexMapper docIndexMapper;

    private final DocEditMapper docEditMapper;

    /**
     * A page of the project's documents matching the query's non-null properties.
     */
    public PageResult<JoinDoc> searchDocInPage(IndexDefinition definition, SearchQuery<DocIndex> searchQuery) {
        DocIndex query = searchQuery.getQuery() == null ? new DocIndex() : searchQuery.getQuery();
        query.setProjectId(definition.getProjectId());
        DateRange range = searchQuery.getDocTime();
        Long start = range == null ? null : range.getStart();
        Long end = range == null ? null : range.getEnd();
        String orderBy = searchQuery.getLastDocId() != null ? "id" : searchQuery.getOrderBy();
        long total = docIndexMapper.searchCount(query, start, end);
        List<JoinDoc> items = new ArrayList<>();
        if (total > 0) {
            for (DocIndex row : docIndexMapper.searchPage(query, start, end, searchQuery.getLastDocId(), orderBy,
                    searchQuery.ascending(), searchQuery.limit(), searchQuery.offset())) {
                items.add(row.toJoinDoc());
            }
        }
        return new PageResult<>(searchQuery.getPageIndex(), searchQuery.limit(), total, items);
    }

    /**
     * A page of the project's edit logs matching the query's non-null properties, newest first
     * unless the order is "asc".
     */
    public PageResult<DocEdit> searchEditLogInPage(IndexDefinition definition, SearchQuery<DocEdit> searchQuery) {
        DocEdit query = searchQuery.getQuery() == null ? new DocEdit() : searchQuery.getQuery();
        query.setProjectId(definition.getProjectId());
        DateRange range = searchQuery.getDocTime();
        Long start = range == null ? null : range.getStart();
        Long end = range == null ? null : range.getEnd();
        long total = docEditMapper.searchCount(query, start, end);
        List<DocEdit> items = total > 0
                ? docEditMapper.searchPage(query, start, end, searchQuery.ascending(), searchQuery.limit(),
                        Math.max(0, searchQuery.getPageIndex() - 1) * searchQuery.limit())
                : new ArrayList<>();
        return new PageResult<>(searchQuery.getPageIndex(), searchQuery.limit(), total, items);
    }

    /**
     * Per hospital of the project: hospitalId, subjects (patients) and events.
     */
    public List<Map<String, Object>> hospitalStat(IndexDefinition definition) {
        Map<Object, Map<String, Object>> byHospital = new LinkedHashMap<>();
        for (Map<String, Object> row : docIndexMapper.hospitalStat(definition.getProjectId())) {
            Object hid = row.get("hospitalId");
            Map<String, Object> item = byHospital.computeIfAbsent(hid, k -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("hospitalId", k);
                m.put("subjects", 0L);
                m.put("events", 0L);
                return m;
            });
            long total = ((Number) row.get("total")).longValue();
            if (Objects.equals(String.valueOf(row.get("domainType")), "1")) {
                item.put("subjects", total);
            } else {
                item.put("events", total);
            }
        }
        return new ArrayList<>(byHospital.values());
    }
}
