/*
 * Manages database instance records through the inherited integer-id service. Creating and
 * updating a record stamps the current user and the time, listing returns pages of active rows,
 * and deleting is logical. initInstanceDb connects to an instance and lists its databases. It then
 * reconciles that list with the stored per-instance database records, reviving, adding or marking
 * records deleted so the stored set matches the server.
 */
package com.syrotro.station.esource.common;

import com.syrotro.station.esource.common.model.EsourceEmrDb;
import com.syrotro.station.esource.common.model.EsourceInstance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.easyloader.mysql.dds.DbConnInfo;
import org.easyloader.mysql.dds.DbIdentifier;
import org.easyloader.mysql.load.mapper.EmrDataSourceMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Component
public class EsourceInstanceService extends IntIdService<EsourceInstance> {
    @Autowired
    EsourceEmrDbService emrDbService;
    @Autowired
    EmrDataSourceMapper emrSourceMapper;

    /**
     * Stamps the creation time and NORMAL status; the user fields stay unset when no account is
     * logged in.
     */
    public void add(EsourceInstance ent) {
        ent.setCreateTime(new Date());
        ent.setStatus(IBaseDto.NORMAL);
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            ent.setCreateUser(admin.getId());
            ent.setModifyUser(admin.getId());
        }
        insertOne(ent);
    }

    /**
     * Returns the result of the inherited update; only the modify user and modify time are set
     * here, and every other field is written as the caller supplied it.
     */
    public Integer save(EsourceInstance ent) {
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            ent.setModifyUser(admin.getId());
        }
        ent.setModifyTime(new Date());
        return update(ent);
    }

    private Condition buildQuery(EsourceInstance query) {
        Condition condition = new Condition(EsourceInstance.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (StringUtils.isNotEmpty(query.getDbHost())) {
            criteria.andLike("dbHost", "%" + query.getDbHost() + "%");
        }
        return condition;
    }

    public PageResult<EsourceInstance> pageList(EsourceInstance query, int pageIndex, int pageSize) {
        Condition condition = buildQuery(query);
        condition.setOrderByClause(" create_time desc ");
        List<EsourceInstance> list = selectPage(condition, pageIndex, pageSize);
        // Counts with the same condition as the page, so the total reflects the filter and not the
        // whole table.
        long total = selectCount(condition);
        return new PageResult<>(pageIndex, pageSize, total, list);
    }

    public Integer delete(Integer id) {
        String userId = null;
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            userId = admin.getId();
        }
        // userId is null when no account is logged in.
        return logicDelete(id, userId);
    }

    /**
     * Returns 0 for an unknown id, otherwise the number of databases found on the server.
     */
    public Integer initInstanceDb(Integer id) {
        EsourceInstance esourceInstance = get(id);
        if (esourceInstance == null) {
            return 0;
        }
        DbConnInfo conn = new DbConnInfo(esourceInstance.getDbHost(), esourceInstance.getDbPort(),
                "INFORMATION_SCHEMA", esourceInstance.getDbUser(),
                esourceInstance.getDbPassword());
        // Registers the instance's connection details, pointed at INFORMATION_SCHEMA, before the
        // mapper lists databases filtered by the instance rule.
        DbIdentifier.setIdentifierInfo(conn);
        List<String> dataBases = emrSourceMapper.selectAllDatabases(esourceInstance.getInstanceRule());
        List<EsourceEmrDb> existList = emrDbService.listByInstanceId(esourceInstance.getId());
        List<String> savedDbs = new ArrayList<>();

        for (String db : dataBases) {
            // If several stored records share a name, only one is revived; the others are left
            // untouched, because their name is in savedDbs and so they are not picked up for
            // deletion.
            Optional<EsourceEmrDb> optional = existList.stream()
                    .filter(s -> db.equals(s.getDbDatabase())).findAny();
            if (optional.isPresent()) {
                EsourceEmrDb item = optional.get();
                item.setStatus(IBaseDto.NORMAL);
                emrDbService.save(item);
            } else {
                EsourceEmrDb item = new EsourceEmrDb(esourceInstance.getId(), db, "");
                emrDbService.add(item);
            }
            savedDbs.add(db);
        }
        // 删除已经不存在的库
        List<EsourceEmrDb> delDbs = existList.stream()
                .filter(s -> !savedDbs.contains(s.getDbDatabase())).collect(Collectors.toList());
        // Example: the stored records are a and b, and the server returns a and c. Then a is
        // re-saved as NORMAL, c is added, b is marked DELETED, and 2 is returned.
        for (EsourceEmrDb db : delDbs) {
            db.setStatus(IBaseDto.DELETED);
            emrDbService.save(db);
        }
        return dataBases.size();
    }
}
