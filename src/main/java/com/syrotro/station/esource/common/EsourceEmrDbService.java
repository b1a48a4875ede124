/*
 * Manages stored EMR database configurations and turns them into connection info and table and
 * column metadata. Records get audit fields from CurrentUser on add, save and logical delete, and
 * are read back as view objects through EsourcEmrDbMapper. initFields registers one
 * configuration's connection, reads that database's tables and columns through
 * EmrDataSourceMapper, hands them to the table and field services, and clears the
 * emr_table_column_all cache that getTableFieldByPrefix fills. As a DbConnInfoFactory it resolves
 * a database name, optionally with host and port, to exactly one stored configuration.
 */
package com.syrotro.station.esource.common;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.syrotro.station.esource.common.mapper.EsourcEmrDbMapper;
import com.syrotro.station.esource.common.model.EsourceEmrDb;
import com.syrotro.station.esource.common.model.EsourceEmrField;
import com.syrotro.station.esource.common.model.EsourceEmrTable;
import com.syrotro.station.esource.common.vo.EmrTableVo;
import com.syrotro.station.esource.common.vo.EsourceEmrDbVo;
import com.syrotro.station.main.common.SysHospitalService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.easyloader.mysql.dds.DbConnInfo;
import org.easyloader.mysql.dds.DbConnInfoFactory;
import org.easyloader.mysql.dds.DbIdentifier;
import org.easyloader.mysql.load.mapper.EmrDataSourceMapper;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageResult;

@Component
@RequiredArgsConstructor
public class EsourceEmrDbService extends IntIdService<EsourceEmrDb> implements DbConnInfoFactory {

    private final EsourcEmrDbMapper esourcEmrDbMapper;

    private final EmrDataSourceMapper emrSourceMapper;

    private final EsourceEmrTableService emrTableService;

    private final EsourceEmrFieldService emrFieldService;

    private final SysHospitalService hospitalService;

    /**
     * Sets creation time and NORMAL status, and sets creator and modifier only when a user is
     * signed in; otherwise those keep whatever the caller set. Modify time is not set here.
     */
    public void add(EsourceEmrDb ent)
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
    /**
     * Stamps the modifier only when a user is signed in, always stamps the modify time, then
     * returns the result of the inherited update.
     */
    public Integer save(EsourceEmrDb ent)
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
     * A null status is replaced with NORMAL on the caller's own query object, so by default only
     * active records are listed. PageHelper's startPage applies to the single mapper query run
     * inside doSelectPage, and the returned Page supplies page number, size and total.
     */
    public PageResult<EsourceEmrDbVo> pageList(EsourceEmrDbVo query, int pageIndex, int pageSize) {
        if(query.getStatus()==null){
            query.setStatus(IBaseDto.NORMAL);
        }
        Page<EsourceEmrDbVo> ret = PageHelper.startPage(pageIndex, pageSize).doSelectPage(
                ()->esourcEmrDbMapper.findEmrDbVoList(query)
        );
        return new PageResult<>(ret.getPageNum(),ret.getPageSize(),ret.getTotal(),ret.getResult());
    }

    public EsourceEmrDbVo getVo(Integer id) {
        EsourceEmrDbVo query = new EsourceEmrDbVo();
        query.setId(id);
        List<EsourceEmrDbVo> list=esourcEmrDbMapper.findEmrDbVoList(query);
        // Exactly one match is required: no row and two or more rows both give null.
        if(list.size()==1){
            return list.get(0);
        }else{
            return null;
        }
    }
    /**
     * The deleter passed to the logical delete is the current user's id, or null when nobody is
     * signed in.
     */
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
     * 获取同一实例下面的数据库
     */
    public List<EsourceEmrDb> listByInstanceId(Integer instanceId) {
        EsourceEmrDb query = new EsourceEmrDb();
        query.setInstanceId(instanceId);
        query.setStatus(null); // deleted ones too, so initInstanceDb can revive them
        return super.selectList(query);
    }

    /**
     * Evicting every entry is needed because the cached prefix lookups are built from the rows
     * this method inserts. rollbackFor Exception makes checked exceptions roll back the table and
     * field inserts as well.
     */
    @CacheEvict(value = "emr_table_column_all", allEntries = true)
    @Transactional(rollbackFor = Exception.class)
    public void initFields(Integer id) {
        EsourceEmrDbVo ent = this.getVo(id);

        DbConnInfo conn = new DbConnInfo(ent.getDbHost(),ent.getDbPort(),ent.getDbDatabase(),ent.getDbUser(),ent.getDbPassword());
        // The connection is registered before the two emrSourceMapper queries below, which read
        // the table and column lists for this database name.
        DbIdentifier.setIdentifierInfo(conn);

        // 初始化表
        List<EsourceEmrTable> tables = emrSourceMapper.tablesByDatabase(ent.getDbDatabase())
                .stream().map(o-> {
                    EsourceEmrTable table = new EsourceEmrTable();
                    BeanUtils.copyProperties(o, table);
                    return table;
                }).collect(Collectors.toList());
        this.emrTableService.initTables(tables);
        // 初始化字段
        List<EsourceEmrField> fields = emrSourceMapper.findAllFieldsInDatabase(ent.getDbDatabase())
                .stream().map(o->{
                    EsourceEmrField field = new EsourceEmrField();
                    BeanUtils.copyProperties(o,field);
                    return field;
                }).collect(Collectors.toList());
        this.emrFieldService.initFields(fields);
    }

    /**
     * Results are cached per prefix under PREFIX_ followed by the prefix; for example, prefix emr_
     * is stored as PREFIX_emr_ until initFields clears the cache.
     */
    @Cacheable(value = "emr_table_column_all", key = "'PREFIX_' + #prefix")
    public List<EmrTableVo> getTableFieldByPrefix(@NonNull String prefix){
        Assert.isTrue(StringUtils.isNotBlank(prefix), "表前缀为空");

        List<EsourceEmrTable> tables = emrTableService.selectList(new EsourceEmrTable());

        // 读取表列
        List<EsourceEmrField> fields = emrFieldService.selectList(new EsourceEmrField());
        Map<String, List<EsourceEmrField>> tableFieldMap = fields.stream().collect(Collectors.groupingBy(EsourceEmrField::getTableName));

        // Tables become view objects before filtering because the prefix test lives on EmrTableVo.
        // A table with no fields in the map still appears, with no columns added.
        return tables.stream().map(t->new EmrTableVo(t.getTableName(), t.getTableDisplayName()))
                .filter(t-> t.includeByPrefix(prefix))
                .peek(t->{
                    tableFieldMap.getOrDefault(t.getName(), new ArrayList<>())
                            .forEach(f->t.addColumn(f.getFieldName(), f.getFieldDisplayName()));
                }).collect(Collectors.toList());
    }

    /**
     * This method is not cached, unlike the prefix variant. Table names must match exactly, and
     * requested names with no stored table are simply missing from the result.
     */
    public List<EmrTableVo> getTableFieldByNames(@NonNull Set<String> names){
        Assert.isTrue(CollectionUtils.isNotEmpty(names), "表名为空");

        List<EsourceEmrTable> tables = emrTableService.selectList(new EsourceEmrTable());

        // 读取表列
        List<EsourceEmrField> fields = emrFieldService.selectList(new EsourceEmrField());
        Map<String, List<EsourceEmrField>> tableFieldMap = fields.stream().collect(Collectors.groupingBy(EsourceEmrField::getTableName));

        return tables.stream().filter(t-> names.contains(t.getTableName()))
                .map(t->new EmrTableVo(t.getTableName(), t.getTableDisplayName()))
                .peek(t->{
                    tableFieldMap.getOrDefault(t.getName(), new ArrayList<>())
                            .forEach(f->t.addColumn(f.getFieldName(), f.getFieldDisplayName()));
                }).collect(Collectors.toList());
    }

    /**
     *  构建数据库连接信息
     * @param query 过滤条件
     * @return {@link DbConnInfo}
     */
    private DbConnInfo firstByQuery(@NonNull EsourceEmrDbVo query){
        List<EsourceEmrDbVo> emrDbs = esourcEmrDbMapper.findEmrDbs(query);

        // Spring's Assert throws IllegalArgumentException with the given message, so both no match
        // and more than one match stop here. Only a single match becomes connection info.
        Assert.notEmpty(emrDbs, "数据仓库不存在，请检查仓库配置");
        Assert.isTrue(emrDbs.size() == 1, "同名数据库存在多个，请检查数据库仓库配置");
        EsourceEmrDbVo first = emrDbs.get(0);
        return DbConnInfo.builder()
                .host(first.getDbHost())
                .port(first.getDbPort())
                .database(first.getDbDatabase())
                .userName(first.getDbUser())
                .password(first.getDbPassword())
                .build();
    }

    /**
     * 按照host, port和database信息查询仓库配置
     * 不存在或有重复数据时抛出异常
     * @param host 服务器网址
     * @param port 服务器端口
     * @param database 数据库名称
     * @return {@link DbConnInfo}
     */
    @Override
    public DbConnInfo getDbConnInfo(@NonNull String host, @NonNull String port, @NonNull String database) {
        // Host, port and database together narrow the lookup, and firstByQuery still fails if they
        // match zero or several configurations.
        EsourceEmrDbVo query = new EsourceEmrDbVo();
        query.setDbDatabase(database);
        query.setDbHost(host);
        query.setDbPort(port);
        return firstByQuery(query);
    }

    /**
     * 按照数据库名称查询仓库配置, 不存在或有重复数据时抛出异常
     * @param database 数据库名称
     * @return {@link DbConnInfo}
     */
    @Override
    public DbConnInfo getDbConnInfo(@NonNull String database) {
        // Only the database name is set, so the same name configured on two servers makes this
        // lookup fail in firstByQuery.
        EsourceEmrDbVo query = new EsourceEmrDbVo();
        query.setDbDatabase(database);
        return firstByQuery(query);
    }
}
