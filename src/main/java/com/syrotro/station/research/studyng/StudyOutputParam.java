/*
 * Export parameters that add a desensitize flag and a rootId cursor to the patient search. Sorting
 * on rootId ascending together with the strict range filter in query lets a caller fetch the next
 * page by setting lastRootId to the last id it received.
 */
package com.syrotro.station.research.studyng;

import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.json.JsonData;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class StudyOutputParam extends StudyDocSearchParam {
  private Integer parentId;
  private String configName;
  /** 是否脱敏 */
  private Boolean sensitive = false;
  // start offset of data
  private String lastRootId;

  /**
   * total hit tracking is disabled
   */
  public Boolean trackTotal() {
    return false;
  }

  public List<SortOptions> sorts() {
    // Ascending rootId order is what makes the greater-than cursor in query skip exactly the rows
    // already returned.
    return Collections.singletonList(SortOptions.of(s -> s.field(f -> f.field("rootId").order(SortOrder.Asc))));
  }

  @Override
  public Query query() {
    Query searchQuery = super.query();

    // Without a cursor the inherited query is used unchanged, as on the first page.
    if (StringUtils.isBlank(lastRootId)) {
      return searchQuery;
    }

    // The strict greater-than keeps the last seen id from appearing again, and both parts are
    // filter clauses, so they restrict matches without affecting scoring.
    Query patRange = Query.of(q -> q.range(r -> r.untyped(u -> u.field("rootId").gt(JsonData.of(lastRootId)))));
    return Query.of(q -> q.bool(b -> b.filter(patRange).filter(searchQuery)));
  }

}
