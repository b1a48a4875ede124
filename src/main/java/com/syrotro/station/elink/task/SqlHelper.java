package com.syrotro.station.elink.task;

import java.util.List;
import java.util.Map;

/**
 * Builds the SQL for one pass. SqlHelperHolder supplies the create and update variants.
 */
public interface SqlHelper {

    /**
     * count(*) 语句
     * @return sql
     */
    String countSql();

    /**
     * max sql 语句，返回 max 值
     * @return sql
     */
    String maxSql();

    /**
     * 分页sql
     * @return sql
     */
    String partitionSql();

    /**
     * 解析最后一个值
     */
    Long parseLastValue(List<Map<String, Object>> historys);

}
