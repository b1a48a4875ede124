/*
 * Stores column metadata for EMR tables, with audit stamping on add, save and logical delete.
 * pageList filters active fields through buildQuery and counts them with the same condition.
 * initFields takes columns read from a source database and inserts, in batches, only those not yet
 * stored. Every public method runs in a transaction from the class-level annotation, so initFields
 * joins the caller's transaction when one is open.
 */
package com.syrotro.station.esource.common;

import com.google.common.collect.Lists;
import com.syrotro.station.esource.common.mapper.EsourceEmrFieldMapper;
import com.syrotro.station.esource.common.model.EsourceEmrField;
import com.syrotro.station.esource.common.vo.EsourceEmrFieldVo;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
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
public class EsourceEmrFieldService extends IntIdService<EsourceEmrField> {
    /**
     * Used only for the emrSearchFields query; the inherited mapper serves the other reads.
     */
    @Autowired
    EsourceEmrFieldMapper emrFieldMapper;
    public List<EsourceEmrFieldVo> emrSearchFields(Integer projectId,String parentTableName) {
        return emrFieldMapper.emrSearchFields(projectId,parentTableName);
    }

    public void add(EsourceEmrField ent)
    {
        ent.setCreateTime(new Date());
        ent.setStatus(IBaseDto.NORMAL);
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin!=null)
        {
            ent.setCreateUser(admin.getId());
            ent.setModifyUser(admin.getId());
        }
        this.insertOne(ent);
    }
    public Integer save(EsourceEmrField ent)
    {
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin!=null)
        {
            ent.setModifyUser(admin.getId());
        }

        ent.setModifyTime(new Date());
        return this.update(ent);
    }

    /**
     * Status is always restricted to NORMAL. Table name must match exactly, while field name and
     * display name are contains-matches; for example, fieldName age becomes LIKE %age%.
     */
    private Condition buildQuery(EsourceEmrField query) {
        Condition condition = new Condition(EsourceEmrField.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (StringUtils.isNotEmpty(query.getTableName())) {
            criteria.andEqualTo("tableName", query.getTableName());
        }
        if (StringUtils.isNotEmpty(query.getFieldName())) {
            criteria.andLike("fieldName", "%" + query.getFieldName() + "%");
        }
        if (StringUtils.isNotEmpty(query.getFieldDisplayName())) {
            criteria.andLike("fieldDisplayName", "%" + query.getFieldDisplayName() + "%");
        }
        return condition;
    }
    public PageResult<EsourceEmrField> pageList(EsourceEmrField query, int pageIndex, int pageSize) {
        Condition condition = buildQuery(query);
        // Ordering by display_order then id keeps the order stable across pages. The count runs
        // separately on the same condition, so the total ignores paging.
        condition.setOrderByClause(" display_order asc,id asc ");
        List<EsourceEmrField> list = this.selectPage(condition, pageIndex, pageSize);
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
        return this.logicDelete(id, userId);
    }

    /**
     * 初始化表字段
     * @param fields 字段
     */
    public void initFields(List<EsourceEmrField> fields) {
        // 当前存在的字段
        List<EsourceEmrField> list = mapper.selectAll();
        // selectAll reads every stored field regardless of status, so a logically deleted field
        // still counts as present and is not inserted again.
        Set<String> tableFieldSet = list.stream().map(EsourceEmrField::uniqueName).collect(Collectors.toSet());

        // Incoming fields are compared by uniqueName against rows already stored. A blank display
        // name falls back to the field name before the NORMAL status is set.
        List<EsourceEmrField> emrColumns = fields.stream()
                .filter(f->!tableFieldSet.contains(f.uniqueName()))
                .peek(f->{
                    if (StringUtils.isBlank(f.getFieldDisplayName())) {
                        f.setFieldDisplayName(f.getFieldName());
                    }
                    f.setStatus(IBaseDto.NORMAL);
                }).collect(Collectors.toList());

        // Batches of 1000 keep each multi-row insert bounded; for example, 2500 new fields are
        // inserted as 1000, 1000 and 500. An empty list skips inserting altogether.
        if (emrColumns.size()>0) {
            int partition = 1000;
            if(emrColumns.size()>partition){
                // 分区插入
                for(List<EsourceEmrField> columns : Lists.partition(emrColumns, partition)){
                    insertList(columns);
                }
            }else{
                insertList(emrColumns);
            }
        }
    }
}
