/*
 * Builds the SQL text that counts and pages rows of one table by a sort column and a modify
 * column, and filters each fetched page in memory. In add mode the window is sort column after the
 * cursor up to dateLimit; in update mode it is modify column after lastLeftDate up to dateLimit,
 * with the sort column from the cursor up to lastLeftDate. table() must be called before countSql
 * or partitionSql, and amountRemained can shrink the next page. After each page, filterItems drops
 * rows past dateLimit and rows already returned at the previous page's last sort value;
 * refreshCursorPoint then moves the cursor.
 */
package com.syrotro.station.elink.task;

import com.google.common.collect.Sets;
import com.syrotro.station.elink.model.TransformTask;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.easydoc.index.util.DataTypeUtil;
import org.easyloader.mysql.load.LoadConfig;
import org.station.core.tool.utils.DateUtil;

@Slf4j
@Deprecated
public class ConditionSqlHelper {

    /**
     * In update mode this is the lower bound of the modify window and the exclusive upper bound of
     * the sort column; add mode uses it as the start cursor when none is stored.
     */
    private final Date lastLeftDate;
    @Getter
    private final Date dateLimit;
    /**
     * The only mutable date: offset() returns it and refreshCursorPoint advances it, so every
     * later SQL starts from the new point.
     */
    private Date cursorDate;

    private String table;
    private final String mainColumn;
    @Getter
    private final String sortColumn;
    private final String sortColumnType;
    private final String modifyColumn;
    private final String modifyColumnType;
    private final String orderBySql;
    private boolean isAdd;
    private final String basicCond;
    private final int limit;
    /**
     * Main-column ids of the rows that shared the last sort value of the previous page; partition
     * SQL uses >= on the cursor, so those rows come back and are removed here.
     */
    private final Set<String> lastEndPointHistoryIds;

    /**
     * -1 means no remaining count was given, so partitionSql falls back to the plain limit.
     */
    private int amountRemained = -1;

    public ConditionSqlHelper(
            LoadConfig loadConfig,
            Date lastLeftDate,
            Date dateLimit,
            Date cursorDate,
            boolean isAdd,
            String basicCond,
            int limit
    ) {
        this.mainColumn = loadConfig.getMainColumn();
        this.sortColumn = loadConfig.getCreateColumn();
        this.sortColumnType = loadConfig.getCreateColumnType();
        this.modifyColumn = loadConfig.getModifyColumn();
        this.modifyColumnType = loadConfig.getModifyColumnType();
        this.lastLeftDate = lastLeftDate;
        this.dateLimit = dateLimit;
        this.isAdd = isAdd;
        // With no stored cursor, add mode starts from lastLeftDate and update mode starts from
        // the epoch.
        this.cursorDate = null == cursorDate ? (isAdd?lastLeftDate:new Date(0L)) : cursorDate;
        // Ascending order makes the last row of a page hold the largest sort value, which becomes
        // the next cursor.
        this.orderBySql = sortColumn+" asc ";
        this.basicCond = basicCond;
        // Page size is capped: a limit of 20000 becomes 10000, while 500 stays 500.
        this.limit = Math.min(10000, limit);
        this.lastEndPointHistoryIds = Sets.newHashSet();

    }

    public static ConditionSqlHelper of(
            LoadConfig loadConfig, TransformTask task, String basicCond, Date delayDate, int limit
    ) {
        return null;
    }

    public Date offset() {
        return cursorDate;
    }

    public boolean emptyRange() {
        return this.lastLeftDate.getTime() > this.dateLimit.getTime();
    }

    public void resetAddOrUpdate(String addOrUpdate) {
        // Any value other than "add", ignoring case and including null, switches to update mode.
        isAdd = ("add".equalsIgnoreCase(addOrUpdate));
    }

    /**
     * DATE values become yyyyMMddHHmmssSSS strings in the default time zone; TIMESTAMP values
     * become whole epoch seconds, so 1500 ms gives "1". Any other column type throws.
     */
    private String dateToSqlStr(String columnType, Date date) {
        if (Objects.equals("DATE", columnType)) {
            return DateFormatUtils.format(date, "yyyyMMddHHmmssSSS");
        } else if (Objects.equals("TIMESTAMP", columnType)) {
            return (date.getTime() / 1000) + "";
        } else {
            throw new IllegalArgumentException("不支持的字段类型");
        }
    }

    /**
     * For DATE, a Date is taken as is and a LocalDateTime is read in the system zone; any other
     * object leaves the cursor unchanged. For TIMESTAMP, the text is parsed as seconds, so "1700"
     * gives 1700000 ms, and non-numeric text throws NumberFormatException.
     */
    public void refreshCursorPoint(Object cursorDate) {
        if (Objects.equals("DATE", sortColumnType)) {
            if (cursorDate instanceof Date) {
                this.cursorDate = (Date) cursorDate;
            } else if (cursorDate instanceof LocalDateTime) {
                this.cursorDate = Date.from(((LocalDateTime) cursorDate).atZone(ZoneId.systemDefault()).toInstant());
            }
        } else if (Objects.equals("TIMESTAMP", sortColumnType)) {
            this.cursorDate = new Date(Long.parseLong(cursorDate.toString())*1000);
        } else {
            throw new IllegalArgumentException("不支持的字段类型");
        }
    }

    public ConditionSqlHelper table(String dbName, String mainTable) {
        this.table = dbName + "." + mainTable;
        return this;
    }

    public void amountRemained(int amountRemained) {
        this.amountRemained = amountRemained;
    }

    /**
     * Add mode counts sort values in (cursor, dateLimit]. Update mode counts modify values in
     * (lastLeftDate, dateLimit] and sort values in [cursor, lastLeftDate).
     */
    public String whereSqlForCount() {
        String sortSql;
        if (isAdd) {
            sortSql = String.format(" (%s > '%s' and %s <= '%s') ", sortColumn, dateToSqlStr(sortColumnType, cursorDate), sortColumn, dateToSqlStr(sortColumnType, dateLimit));
        } else {
            sortSql = String.format(" (%s > '%s' and %s <= '%s') ", modifyColumn, dateToSqlStr(modifyColumnType, lastLeftDate), modifyColumn, dateToSqlStr(modifyColumnType, dateLimit));
            sortSql += String.format(" and %s >= '%s' and %s < '%s' ", sortColumn, dateToSqlStr(sortColumnType, cursorDate), sortColumn, dateToSqlStr(sortColumnType, lastLeftDate));
        }

        // The basic filter condition, when present, is joined ahead of the date window with "and".
        if (StringUtils.isNotBlank(basicCond)) {
            return String.format("%s and %s", basicCond, sortSql);
        }
        return sortSql;
    }

    public String countSql() {
        String whereSql = whereSqlForCount();
        return String.format("select count(*) from %s where %s", table, whereSql);
    }

    /**
     * Only lower bounds are set here; the upper bound is applied after fetching, by isOutDateLimit
     * and the row limit.
     */
    public String whereSqlForPartition() {
        String sortSql;
        if (isAdd) {
            sortSql = String.format(" %s >= '%s' ", sortColumn, dateToSqlStr(sortColumnType, cursorDate));
        } else {
            sortSql = String.format(" %s > '%s' and %s >= '%s' ", modifyColumn, dateToSqlStr(modifyColumnType, lastLeftDate), sortColumn, dateToSqlStr(sortColumnType, cursorDate));
        }

        if (StringUtils.isNotBlank(basicCond)) {
            return String.format("%s and %s", basicCond, sortSql);
        }
        return sortSql;
    }

    public String partitionSql() {
        String whereSql = whereSqlForPartition();
        // With limit 1000, a remaining 250 gives 250, while a remaining 0 or -1 gives 1000.
        int _limit = amountRemained>0 && amountRemained<limit? amountRemained: limit;
        return String.format("select * from %s where %s order by %s limit %d", table, whereSql, orderBySql, _limit);
    }

    /**
     * Any conversion failure is logged and turned into null, which isOutDateLimit treats as a row
     * to keep.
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
     * 时间超限判断，返回true表示保留
     * 1. sortColumn时间不存在: 滤掉
     * 2. 新增: 按sortColumn判断，保留上端点、滤掉大于上端点
     * 3. 更新: 按modifyColumn判断，保留上端点、滤掉大于上端点
     * 4. 时间无法解析: 保留
     * @param ph 一条病史组装
     */
    public boolean isOutDateLimit(Map<String, Object> ph) {
        if (Objects.isNull(ph.get(sortColumn))) {
            return false;
        }
        long dl = dateLimit.getTime();
        if (isAdd) {
            Long scd = castToTimestamp(ph.get(sortColumn));
            return Objects.isNull(scd) || scd <= dl;
        } else {
            Long mcd = castToTimestamp(ph.get(modifyColumn));
            return Objects.isNull(mcd) || mcd <= dl;
        }
    }

    /**
     * 从多条病史对象列表中过滤重复端点
     * @param historys 多条病史列表
     * @param lastOneDate 最后一条的创建时间点或最后修改时间点(可能重复时间点)，用来筛选重复端点
     */
    public List<Map<String, Object>> filterItems(List<Map<String, Object>> historys, Object lastOneDate) {
        Stream<Map<String, Object>> historyStrem = historys.stream();
        // The date-limit filter runs only when the column compared in the current mode is of DATE
        // type.
        if ((isAdd && Objects.equals("DATE", sortColumnType)) || (!isAdd && Objects.equals("DATE", modifyColumnType))) {
            historyStrem = historyStrem.filter(this::isOutDateLimit);
        }

        if (!lastEndPointHistoryIds.isEmpty()) {
            // Ids are matched through toString of the main column, so every row needs a non-null
            // main value.
            historys = historyStrem.filter(ph -> !lastEndPointHistoryIds.contains(ph.get(mainColumn).toString())).collect(Collectors.toList());
        } else {
            historys = historyStrem.collect(Collectors.toList());
        }
        // The set is rebuilt from the page's tail: scanning backwards while the sort value equals
        // lastOneDate, the ids are kept. For tail values T1, T2, T2 with lastOneDate T2, two ids
        // are stored; scanned rows need a non-null sort value.
        lastEndPointHistoryIds.clear();
        for (int i=historys.size()-1; i>=0; i--) {
            Map<String, Object> ph = historys.get(i);
            Object scd = ph.get(sortColumn);
            if (!scd.equals(lastOneDate)) {
                break;
            }
            this.lastEndPointHistoryIds.add(ph.get(mainColumn).toString());
        }
        return historys;
    }

    public int lastEntPointCount() {
        return this.lastEndPointHistoryIds.size();
    }

    public String getLastLeftDateStr() {
        return DateUtil.formatDate(lastLeftDate, "yyyyMMddHHmmssSSS");
    }

    public String getDateLimitStr() {
        return DateUtil.formatDate(dateLimit, "yyyyMMddHHmmssSSS");
    }
}
