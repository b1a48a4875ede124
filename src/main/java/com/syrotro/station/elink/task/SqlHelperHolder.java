/*
 * Builds the MySQL statements that page through one table by its create column and by its modify
 * column, and converts column values to long bounds. A holder keeps the range bounds, a mutable
 * cursor, a remaining-row count and the ids seen at the last timestamp. CreateSqlHelper and
 * UpdateSqlHelper are inner classes that read this state whenever they form SQL, and create() and
 * update() cache one instance of each. DATE values travel as epoch milliseconds written as a
 * quoted yyyyMMddHHmmssSSS literal, while BIGINT and EPOCHSECOND values stay plain numbers.
 * Callers paging repeatedly call filterAndRefreshCursor and amountRemained between partitionSql
 * calls so the next page starts after what was read.
 */
package com.syrotro.station.elink.task;

import com.syrotro.station.elink.model.TransformTask;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.easydoc.index.util.DataTypeUtil;
import org.easyloader.mysql.load.LoadConfig;

@Slf4j
public class SqlHelperHolder {

    // 数据类型定义
    private static final String CTYPE_BIGINT = "BIGINT";

    private static final String CTYPE_DATE = "DATE";

    private static final String CTYPE_EPOCHSECOND = "EPOCHSECOND";

    /**
     * Qualified by database name, e.g. dbName emr and main table patient give emr.patient.
     */
    private final String table;

    // 主键字段
    private final String mainColumn;

    // 排序字段
    private final String sortColumn;

    // 排序字段类型
    private final String sortColumnType;

    // 更新字段
    private final String modifyColumn;

    // 更新字段类型
    private final String modifyColumnType;

    // 基础查询条件
    private final String basicCond;

    /**
     * Page size, at most 10000.
     */
    private final int limit;

    // 新增判定区间左值
    private final Long sortLeftValue;

    // 新增判定区间右值
    private final Long sortRightValue;

    // 更新判定区间左值
    private final Long modifyLeftValue;

    // 更新判定区间右值
    private final Long modifyRightValue;

    // 分页游标
    private Long cursorValue;

    // 剩余未处理的数据量
    private int remained = -1;

    // 上一次执行的最后一个终点值中的 ids
    private final Set<String> lastEndPointHistoryIds;

    private SqlHelper createHelper;

    private SqlHelper updateHelper;


    /**
     * No bound is checked here: the right create bound and both modify bounds may be null. The
     * cursor falls back to sortLeftValue, and limit is capped, e.g. 20000 becomes 10000 while 500
     * stays 500.
     */
    public SqlHelperHolder(LoadConfig loadConfig, String dbName, Long sortLeftValue, Long sortRightValue,
            Long cursorValue, Long modifyLeftValue, Long modifyRightValue, String basicCond, int limit) {
        this.table = dbName + "." + loadConfig.getMainTable();
        this.mainColumn = loadConfig.getMainColumn();
        this.sortColumn = loadConfig.getCreateColumn();
        this.sortColumnType = loadConfig.getCreateColumnType();
        this.modifyColumn = loadConfig.getModifyColumn();
        this.modifyColumnType = loadConfig.getModifyColumnType();
        this.sortLeftValue = sortLeftValue;
        this.sortRightValue = sortRightValue;
        this.cursorValue = (cursorValue != null) ? cursorValue : sortLeftValue;
        this.modifyLeftValue = modifyLeftValue;
        this.modifyRightValue = modifyRightValue;
        this.basicCond = basicCond;
        this.limit = Math.min(10000, limit);
        this.lastEndPointHistoryIds = new HashSet<>(16);
    }


    public static SqlHelperHolder of(LoadConfig loadConfig, TransformTask task, String basicCond, int limit) {
        return new SqlHelperHolder(loadConfig, task.getEmrDbName(), task.getCreateLeft(),
                task.getCreateRight(), task.getCursorValue(), task.getUpdateLeft(), task.getUpdateRight(), basicCond, limit);
    }


    /**
     * Leaves the right create bound and both modify bounds null, so the create count query has no
     * upper limit.
     */
    public static SqlHelperHolder of(LoadConfig loadConfig, String basicCond, String dbName, Long sortLeftValue, int limit) {
        return new SqlHelperHolder(loadConfig, dbName, sortLeftValue,
                null, null, null, null, basicCond, limit);
    }


    /**
     * Lazily created and then reused, so every caller of create() sees the same helper reading
     * this holder's current cursor.
     */
    public SqlHelper create() {
        if (Objects.isNull(createHelper)) {
            createHelper = new CreateSqlHelper();
        }
        return createHelper;
    }


    public SqlHelper update() {
        if (Objects.isNull(updateHelper)) {
            updateHelper = new UpdateSqlHelper();
        }
        return updateHelper;
    }


    public SqlHelper byType(String type) {
        // Any type other than "add", including null, selects the update helper.
        return "add".equals(type) ? create() : update();
    }


    /**
     * DATE yields the time 100 years from now in milliseconds. BIGINT and EPOCHSECOND both yield
     * Long.MAX_VALUE. Any other type, null included, throws IllegalArgumentException.
     */
    public Long valueLimt(String columnType) {
        if (CTYPE_DATE.equals(columnType)) {
            return ZonedDateTime.now().plusYears(100L).toInstant().toEpochMilli();
        } else if (CTYPE_BIGINT.equals(columnType) || CTYPE_EPOCHSECOND.equals(columnType)) {
            return Long.MAX_VALUE;
        } else {
            throw new IllegalArgumentException("不支持的字段类型");
        }
    }


    public Long maxSortValue() {
        return valueLimt(this.sortColumnType);
    }


    public Long maxModifyValue() {
        return valueLimt(this.modifyColumnType);
    }


    /**
     * DATE milliseconds are formatted in the JVM default time zone as a quoted 17-digit string;
     * BIGINT and EPOCHSECOND are appended unquoted.
     */
    private String valueToSqlStr(String columnType, Long value) {
        if (CTYPE_DATE.equals(columnType)) {
            return "'" + DateFormatUtils.format(new Date(value), "yyyyMMddHHmmssSSS") + "'";
        } else if (CTYPE_BIGINT.equals(columnType) || CTYPE_EPOCHSECOND.equals(columnType)) {
            return "" + value;
        } else {
            throw new IllegalArgumentException("不支持的字段类型");
        }
    }


    /**
     * For BIGINT and EPOCHSECOND the value's toString must parse as a long, otherwise
     * NumberFormatException is thrown.
     */
    private Long objToCursorLong(Object cursor, String columnType) {
        if (CTYPE_DATE.equals(columnType)) {
            return DataTypeUtil.castToTimestamp(cursor);
        } else if (CTYPE_BIGINT.equals(columnType) || CTYPE_EPOCHSECOND.equals(columnType)) {
            return Long.parseLong(cursor.toString());
        } else {
            throw new IllegalArgumentException("不支持的字段类型");
        }
    }


    public void refreshCursorPoint(Object cursor) {
        this.cursorValue = objToCursorLong(cursor, sortColumnType);
    }


    /**
     * Used only for BIGINT, so the next >= query starts past the last id read, e.g. 500 becomes
     * 501.
     */
    private void plusCursorPoint() {
        this.cursorValue += 1;
    }


    /**
     * Swallows conversion errors and returns null instead of throwing.
     */
    private Long castToTimestamp(Object obj) {
        try {
            return DataTypeUtil.castToTimestamp(obj);
        } catch (Exception e) {
            log.error("do castToDate with exception", e);
            return null;
        }
    }


    /**
     * A row with a null sort value is dropped. A value that cannot be converted is kept. Otherwise
     * the row is kept only when strictly below sortRightValue, and all column types go through the
     * timestamp conversion.
     */
    public boolean isInValueRange(Map<String, Object> ph) {
        if (Objects.isNull(ph.get(sortColumn))) {
            return false;
        }
        Long scd = castToTimestamp(ph.get(sortColumn));
        return Objects.isNull(scd) || scd < sortRightValue;
    }


    /**
     * Equal bounds count as a non-empty range. All four bounds are unboxed, so none may be null.
     */
    public boolean emptyRange() {
        return (sortLeftValue > sortRightValue) || (modifyLeftValue > modifyRightValue);
    }


    /**
     * Needs a non-empty page, since get(size() - 1) throws on an empty list. Moves the cursor to
     * the last row's sort value.
     */
    public List<Map<String, Object>> filterAndRefreshCursor(List<Map<String, Object>> historys) {
        Object lastSortValue = historys.get(historys.size() - 1).get(sortColumn);
        this.refreshCursorPoint(lastSortValue);

        // EPOCHSECOND is handled like DATE: rows on the last value are removed by id on the next
        // page.
        if (Objects.equals(CTYPE_BIGINT, this.sortColumnType)) {
            // BIGINT pages are returned unfiltered, since the incremented cursor already excludes
            // the last id.
            this.plusCursorPoint();
        } else if (Objects.equals(CTYPE_DATE, this.sortColumnType)
                || Objects.equals(CTYPE_EPOCHSECOND, this.sortColumnType)) {
            // 过滤判定值
            Stream<Map<String, Object>> historyStrem = historys.stream();
            // For DATE and EPOCHSECOND the cursor stays on the last timestamp, so the next page
            // re-reads rows that share it. Those rows are removed below by their main column id,
            // and rows at or past the right bound are dropped.
            if (Objects.nonNull(this.sortRightValue)) {
                historyStrem = historyStrem.filter(this::isInValueRange);
            }
            if (!this.lastEndPointHistoryIds.isEmpty()) {
                historys = historyStrem.filter(ph -> !this.lastEndPointHistoryIds.contains(ph.get(this.mainColumn).toString()))
                        .collect(Collectors.toList());
            } else {
                historys = historyStrem.collect(Collectors.toList());
            }
            // 记录满足 last end point 的数据点，并完成 cursor point 刷新
            this.lastEndPointHistoryIds.clear();
            // Walks back from the end while rows share lastSortValue. For example, sort values t1,
            // t2, t2 with ids a, b, c leave {b, c}; if every row shares the value, every id is
            // kept.
            for (int i = historys.size() - 1; i >= 0; i--) {
                Map<String, Object> ph = historys.get(i);
                Object scd = ph.get(sortColumn);
                if (!scd.equals(lastSortValue)) { // 不等于时则跳出遍历
                    return historys;
                } else {
                    this.lastEndPointHistoryIds.add(ph.get(this.mainColumn).toString());
                }
            }
        }
        return historys;
    }


    public void amountRemained(int remained) {
        // Adds back the held ids because the >= cursor query reads those rows again before they
        // are dropped, e.g. 30 left and 5 ids give 35.
        this.remained = remained + lastEndPointHistoryIds.size();
    }


    public Long cursor() {
        return this.cursorValue;
    }


    /**
     * Pages rows in ascending create-column order starting at the cursor.
     */
    public class CreateSqlHelper implements SqlHelper {

        /**
         * Only the count is bounded by sortRightValue; partition rows past it are removed later by
         * filterAndRefreshCursor for DATE and EPOCHSECOND.
         */
        private String whereSqlForCount() {
            String sortSql = String.format(" `%s` >= %s ", sortColumn,
                valueToSqlStr(sortColumnType, cursorValue));
            if (Objects.nonNull(sortRightValue)) {
                sortSql += String.format(" and `%s` < %s ", sortColumn,
                    valueToSqlStr(sortColumnType, sortRightValue));
            }
            return StringUtils.isNotBlank(basicCond) ?
                    String.format("%s and %s", basicCond, sortSql) : sortSql;
        }

        private String whereSqlForPartition() {
            String sortSql = String.format(" `%s` >= %s ", sortColumn,
                valueToSqlStr(sortColumnType, cursorValue));
            return StringUtils.isNotBlank(basicCond) ?
                    String.format("%s and %s", basicCond, sortSql) : sortSql;
        }

        @Override
        public String countSql() {
            String whereSql = whereSqlForCount();
            return String.format("select count(*) from %s where %s", table, whereSql);
        }

        @Override
        public String maxSql() {
            // The maximum covers the whole table under basicCond alone, ignoring the cursor and
            // bounds.
            String whereSql = StringUtils.isNotBlank(basicCond) ?
                    String.format("where %s", basicCond) : "";
            return String.format("select max(`%s`) from %s %s", sortColumn, table, whereSql);
        }

        @Override
        public String partitionSql() {
            String whereSql = whereSqlForPartition();
            // remained is used only between 1 and limit - 1; its initial -1 falls back to limit.
            // For example, a limit of 1000 with 35 remaining gives 35.
            int _limit = (remained > 0 && remained < limit) ? remained : limit;
            String orderBySql = sortColumn + " asc ";
            return String.format("select * from %s where %s order by %s limit %d",
                table, whereSql, orderBySql, _limit);
        }

        @Override
        public Long parseLastValue(List<Map<String, Object>> historys) {
            // Needs a non-empty list. DATE and EPOCHSECOND values are returned unchanged, since
            // the next >= query reads that value again.
            Object lastSortValue = historys.get(historys.size() - 1).get(sortColumn);
            Long lastValue = objToCursorLong(lastSortValue, sortColumnType);
            if (CTYPE_BIGINT.equals(sortColumnType)) {
                lastValue += 1L;
            }
            return lastValue;
        }

    }


    /**
     * Pages rows in ascending modify-column order over (modifyLeftValue, one second ago],
     * restricted to create values at or below the cursor.
     */
    public class UpdateSqlHelper implements SqlHelper {

        /**
         * Fixed when the helper is built and, because update() caches the helper, kept for the
         * holder's whole lifetime.
         */
        private final Long lastSecondValue;

        public UpdateSqlHelper() {
            this.lastSecondValue = initLastSecondValue(modifyColumnType);
        }

        public Long initLastSecondValue(String columnType) {
            // Truncated to whole seconds, so rows modified in the current second fall outside this
            // page.
            long seconds = ZonedDateTime.now().minusSeconds(1L).toEpochSecond();
            if (Objects.equals(CTYPE_DATE, columnType)) {
                return seconds * 1000L;
            } else if (Objects.equals(CTYPE_EPOCHSECOND, columnType)) {
                return seconds;
            } else {
                // A BIGINT modify column reaches this branch, so update() throws for it.
                throw new IllegalArgumentException("不支持的字段类型");
            }
        }

        public String whereSqlForCount() {
            // The count uses modifyRightValue as the upper bound, whereas the partition query uses
            // lastSecondValue.
            String sortSql = String.format(" `%s` > %s and `%s` <= %s ", modifyColumn,
                valueToSqlStr(modifyColumnType, modifyLeftValue), modifyColumn,
                valueToSqlStr(modifyColumnType, modifyRightValue));
            sortSql += String.format(" and `%s` <= %s ", sortColumn,
                valueToSqlStr(sortColumnType, cursorValue));
            return StringUtils.isNotBlank(basicCond) ?
                    String.format("%s and %s", basicCond, sortSql) : sortSql;
        }

        public String whereSqlForPartition() {
            String sortSql = String.format(" `%s` > %s and `%s` <= %s and `%s` <= %s ", modifyColumn,
                valueToSqlStr(modifyColumnType, modifyLeftValue), modifyColumn,
                valueToSqlStr(modifyColumnType, lastSecondValue), sortColumn,
                valueToSqlStr(sortColumnType, cursorValue));
            return StringUtils.isNotBlank(basicCond) ?
                    String.format("%s and %s", basicCond, sortSql) : sortSql;
        }

        @Override
        public String countSql() {
            String whereSql = whereSqlForCount();
            return String.format("select count(*) from %s where %s", table, whereSql);
        }

        @Override
        public String maxSql() {
            String whereSql = StringUtils.isNotBlank(basicCond) ?
                    String.format("where %s", basicCond) : "";
            return String.format("select max(`%s`) from %s %s", modifyColumn, table, whereSql);
        }

        @Override
        public String partitionSql() {
            String whereSql = whereSqlForPartition();
            // Same page-size rule as the create helper.
            int _limit = (remained > 0 && remained < limit) ? remained : limit;
            String orderBySql = modifyColumn + " asc ";
            return String.format("select * from %s where %s order by %s limit %d",
                table, whereSql, orderBySql, _limit);
        }

        @Override
        public Long parseLastValue(List<Map<String, Object>> historys) {
            Object lastSortValue = historys.get(historys.size() - 1).get(modifyColumn);
            // A page shorter than limit means every row up to lastSecondValue was read, so that
            // time becomes the next left bound.
            if (historys.size() < limit) {
                return lastSecondValue;
            }
            // On a full page, subtracting one lets the next strict > query include rows sharing
            // the last value, e.g. EPOCHSECOND 1000 gives 999; for DATE it steps back one
            // millisecond.
            return objToCursorLong(lastSortValue, modifyColumnType) - 1;
        }

    }
    
}
