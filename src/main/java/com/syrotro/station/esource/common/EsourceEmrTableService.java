/*
 * Keeps the stored catalogue of warehouse tables: single-row add, save and logical delete, a
 * filtered page list, and a bulk sync from a list of scanned tables. initTables reads every stored
 * row first, then inserts names not yet stored, giving each a display name and display order.
 * Older rows whose name reappears in the scanned list are set back to NORMAL. Add and save stamp
 * times and fill user ids only when an account is logged in.
 */
package com.syrotro.station.esource.common;

import com.syrotro.station.esource.common.model.EsourceEmrTable;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Component
@Transactional
public class EsourceEmrTableService extends IntIdService<EsourceEmrTable> {

    public void add(EsourceEmrTable ent)
    {
        ent.setCreateTime(new Date());
        // New rows always start as NORMAL, whatever status the caller set.
        ent.setStatus(IBaseDto.NORMAL);
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin!=null)
        {
            ent.setCreateUser(admin.getId());
            ent.setModifyUser(admin.getId());
        }
        this.insertOne(ent);
    }
    public Integer save(EsourceEmrTable ent)
    {
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin!=null)
        {
            ent.setModifyUser(admin.getId());
        }

        // Modify time is refreshed even when no account is present.
        ent.setModifyTime(new Date());
        return this.update(ent);
    }

    /**
     * Both names match as substrings here. The field service matches table name exactly.
     */
    private Condition buildQuery(EsourceEmrTable query) {
        Condition condition = new Condition(EsourceEmrTable.class);
        Example.Criteria criteria = condition.createCriteria();
        // The NORMAL filter is fixed, so logically deleted tables never appear in pageList
        // whatever the query holds.
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (StringUtils.isNotEmpty(query.getTableName())) {
            criteria.andLike("tableName", "%" + query.getTableName() + "%");
        }

        if (StringUtils.isNotEmpty(query.getTableDisplayName())) {
            criteria.andLike("tableDisplayName", "%" + query.getTableDisplayName() + "%");
        }

        return condition;
    }
    public PageResult<EsourceEmrTable> pageList(EsourceEmrTable query, int pageIndex, int pageSize) {
        Condition condition = buildQuery(query);
        // Ties in display order, which initTables can produce, are broken by id.
        condition.setOrderByClause(" display_order asc,id asc ");
        List<EsourceEmrTable> list = this.selectPage(condition, pageIndex, pageSize);
        // The count runs the same condition without paging, so total covers all matching rows, not
        // just this page.
        long total = this.selectCount(condition);
        return new PageResult<>(pageIndex, pageSize, total, list);

    }
    public Integer delete(Integer id)
    {
        String userId = null;
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin!=null)
        {
            userId = admin.getId();
        }
        // The user id stays null when no one is logged in.
        return this.logicDelete(id, userId);
    }

    /**
     * 初始化表，将表批量插入到Mysql
     * @param tables 表
     */
    public void initTables(List<EsourceEmrTable> tables) {
        // 当前存在的表
        List<EsourceEmrTable> list = mapper.selectAll();

        // selectAll does not filter on status, so deleted names count as existing and are revived
        // below rather than inserted again.
        List<String> listNames = list.stream().map(EsourceEmrTable::getTableName).collect(Collectors.toList());
        List<EsourceEmrTable> insertList = tables.stream()
                //去除重复的表
                .filter(s->!listNames.contains(s.getTableName())).collect(Collectors.toList());
        int i =0;
        for (EsourceEmrTable item : insertList) {
            // A blank display name falls back to the table name, so a table named lab_result is
            // shown as lab_result.
            if (StringUtils.isBlank(item.getTableDisplayName())) {
                item.setTableDisplayName(item.getTableName());
            }
            item.setStatus(IBaseDto.NORMAL);
            // Display order runs 0..n-1 over this call's new tables only. It restarts at 0 on
            // every call, so it can repeat values already stored.
            item.setDisplayOrder(i);
            i++;
        }
        // An empty list skips the batch insert.
        if (insertList.size()>0) {
            insertList(insertList);
        }

        // 如果表重新载入，重置status
        List<String> newNames = tables.stream().map(EsourceEmrTable::getTableName).collect(Collectors.toList());
        // The list was read before the insert, so only older rows are considered here.
        List<EsourceEmrTable> updateList = list.stream().filter(s->newNames.contains(s.getTableName()) && !IBaseDto.NORMAL.equals(s.getStatus())
        ).collect(Collectors.toList());
        // Revived rows keep their old display order and display name.
        for (EsourceEmrTable item : updateList) {
            item.setStatus(IBaseDto.NORMAL);
            // Each restored row is updated one at a time.
            update(item);
        }
    }

}
