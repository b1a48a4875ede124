/*
 * Hospital data access built on IntIdService. It covers create, update, logical delete and
 * filtered or paged lookups of hospitals, plus two side tables, hospital features and hospital id
 * codes, reached through their own mappers. Region rows from the mapper feed the province, city,
 * area and hospital tree in buildDics; that tree, the raw region list and the largest hospital id
 * are cached in HOSPITAL_CACHE. maxHospitalId and findHospitals(Integer) work together so callers
 * can ask for hospitals added after an id they already know. Class-level @Transactional runs each
 * public method in a transaction.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.cache.GeoInfoCache;
import com.syrotro.station.main.cache.ZyChina3;
import com.syrotro.station.main.common.mapper.SysHospitalFeatureMapper;
import com.syrotro.station.main.common.mapper.SysHospitalIdCodeMapper;
import com.syrotro.station.main.common.mapper.SysHospitalMapper;
import com.syrotro.station.main.common.model.HospitalFeature;
import com.syrotro.station.main.common.model.SysHospital;
import com.syrotro.station.main.common.model.SysHospitalFeature;
import com.syrotro.station.main.common.model.SysHospitalIdCode;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.LabelValue;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.util.Sqls;

@Component
@Transactional
@RequiredArgsConstructor
public class SysHospitalService extends IntIdService<SysHospital> {

    private final SysHospitalIdCodeMapper hospitalIdCodeMapper;
    private final SysHospitalFeatureMapper hospitalFeatureMapper;

    /**
     * Stamps the creation time and normal status. Creator and modifier are set only when a user is
     * logged in; otherwise they keep whatever the caller supplied.
     */
    public SysHospital add(SysHospital ent) {
        ent.setCreateTime(new Date());
        ent.setStatus(IBaseDto.NORMAL);
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            ent.setCreateUser(admin.getId());
            ent.setModifyUser(admin.getId());
        }
        insertOne(ent);
        return ent;
    }

    /**
     * Returns the row count from update and sets only the modify fields, leaving the creation
     * fields as given.
     */
    public Integer save(SysHospital ent) {
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            ent.setModifyUser(admin.getId());
        }
        ent.setModifyTime(new Date());
        return update(ent);
    }

    private Condition buildQuery(SysHospital query) {
        Condition condition = new Condition(SysHospital.class);
        Example.Criteria criteria = condition.createCriteria();
        // Every query built here is limited to rows with normal status, whatever filters the
        // caller supplies.
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (query.getId() != null) {
            criteria.andEqualTo("id", query.getId());
        }
        if (StringUtils.isNotEmpty(query.getTitle())) {
            // The title is a substring match, while the other filters are exact; empty strings
            // count as absent.
            criteria.andLike("title", "%" + query.getTitle() + "%");
        }
        if (StringUtils.isNotEmpty(query.getProvCode())) {
            criteria.andEqualTo("provCode", query.getProvCode());
        }
        if (StringUtils.isNotEmpty(query.getCityCode())) {
            criteria.andEqualTo("cityCode", query.getCityCode());
        }
        if (StringUtils.isNotEmpty(query.getAreaCode())) {
            criteria.andEqualTo("areaCode", query.getAreaCode());
        }
        return condition;
    }

    public PageResult<SysHospital> pageList(SysHospital query, int pageIndex, int pageSize) {
        Condition condition = buildQuery(query);
        // Counts with the filters alone, then adds ascending id order for the page query, so the
        // total and the page use the same criteria.
        long total = selectCount(condition);
        condition.setOrderByClause(" id asc ");
        List<SysHospital> list = selectPage(condition, pageIndex, pageSize);
        return new PageResult<>(pageIndex, pageSize, total, list);
    }

    public Integer delete(Integer id) {
        String userId = null;
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            userId = admin.getId();
        }
        // Logical delete through logicDelete, passing the current user id, or null when no one is
        // logged in.
        return logicDelete(id, userId);
    }

    public List<SysHospital> findByIds(List<Integer> ids) {
        // Null or empty ids return an empty list without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        Condition condition = new Condition(SysHospital.class);
        condition.createCriteria().andEqualTo("status", IBaseDto.NORMAL)
                .andIn("id", ids);
        return selectList(condition);
    }

    /**
     * Makes the stored rows for one feature match exactly the given hospital ids and returns
     * {created, removed}. Example: with rows stored for 1, 2 and 3 and given [2, 4], the rows for
     * 1 and 3 are deleted, 4 is inserted, and the result is {1, 2}.
     */
    public int[] refreshHospitalFeatures(HospitalFeature feature, List<Integer> hospitalIds) {
        var query = new SysHospitalFeature();
        query.setFeature(feature.code);
        List<SysHospitalFeature> items = hospitalFeatureMapper.select(query);
        Set<Integer> hidSet = new HashSet<>(hospitalIds);
        int removed = 0, created = 0;
        if (!items.isEmpty()) {
            for (SysHospitalFeature item : items) {
                Integer hid = item.getHospitalId();
                if (hidSet.contains(hid)) {
                    // Removing the id on its first match means a second stored row for the same
                    // hospital is deleted as a duplicate; duplicate input ids already collapsed in
                    // the set.
                    hidSet.remove(hid);
                } else {
                    hospitalFeatureMapper.deleteByPrimaryKey(item.getId());
                    removed++;
                }
            }
        }
        // Ids still in the set have no stored row yet and are inserted.
        if (!hidSet.isEmpty()) {
            for (Integer fhId : hidSet) {
                SysHospitalFeature record = new SysHospitalFeature();
                record.setFeature(feature.code);
                record.setHospitalId(fhId);
                hospitalFeatureMapper.insert(record);
                created++;
            }
        }
        return new int[]{created, removed};
    }

    public Map<Integer, Set<Integer>> getAllHospitalFeatures() {
        List<SysHospitalFeature> items = hospitalFeatureMapper.selectAll();
        // Maps each feature code to an unmodifiable set of hospital ids; features with no rows are
        // absent from the map.
        return items.stream()
                .collect(Collectors.groupingBy(SysHospitalFeature::getFeature,
                        Collectors.mapping(SysHospitalFeature::getHospitalId, Collectors.toUnmodifiableSet())));
    }

    /**
     * 根据医院ID，获取医院名称
     *
     * @param id
     * @return
     */
    @Deprecated
    public String getNameById(Integer id) {
        SysHospital ent = get(id);
        // Returns null when no hospital has this id.
        return ent == null ? null : ent.getTitle();
    }

    public void upsertHospitalIdCode(SysHospitalIdCode data) {
        Assert.notNull(data.getHospitalId(), "医院ID为空");
        Assert.notNull(data.getHospitalCode(), "医院编码为空");
        // 先删再添
        hospitalIdCodeMapper.removeByCode(data.getHospitalCode());
        hospitalIdCodeMapper.insert(data);
    }

    public List<SysHospital> findByIdsAndArea(List<Integer> ids, String provCode, String cityCode, String areaCode) {
        // Empty ids return an empty list; otherwise the id filter is combined with the province,
        // city and area filters.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        Condition condition = new Condition(SysHospital.class);
        condition.createCriteria().andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("provCode", provCode)
                .andEqualTo("cityCode", cityCode)
                .andEqualTo("areaCode", areaCode)
                .andIn("id", ids);
        return selectList(condition);
    }

    /**
     * 根据区域代码获取区域下的所有非测试医院.
     *
     * @param provCode
     * @param cityCode
     * @param areaCode
     * @return
     */
    public List<SysHospital> findByAreaCode(String provCode, String cityCode, String areaCode) {
        var query = new SysHospital();
        query.setProvCode(provCode);
        query.setCityCode(cityCode);
        query.setAreaCode(areaCode);
        query.setIsTest(Boolean.FALSE);
        return selectList(query);
    }

    /**
     * 查询指定区域中的全部医院
     *
     * @param provCodes
     * @param cityCodes
     * @param areaCodes
     * @return
     */
    public List<SysHospital> findHospitals(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes) {
        Sqls where = Sqls.custom().andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("isTest", false)
                .andEqualTo("stype", 2);
        // Only the narrowest non-empty level filters: areas win over cities and cities over
        // provinces. With all three empty, every normal non-test hospital of stype 2 is returned,
        // and only id and title are loaded.
        if (CollectionUtils.isNotEmpty(areaCodes)) {
            where.andIn("areaCode", areaCodes);
        } else if (CollectionUtils.isNotEmpty(cityCodes)) {
            where.andIn("cityCode", cityCodes);
        } else if (CollectionUtils.isNotEmpty(provCodes)) {
            where.andIn("provCode", provCodes);
        }
        return selectList(Example.builder(SysHospital.class)
                .select("id", "title")
                .where(where)
                .build());
    }

    /**
     * 查询指定区域中的全部医院
     *
     * @param provCodes
     * @param cityCodes
     * @param areaCodes
     * @return
     */
    public List<SysHospital> findHospitals(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes, Collection<Integer> hospitalIds) {
        Sqls where = Sqls.custom().andEqualTo("status", IBaseDto.NORMAL)
                .andEqualTo("isTest", false)
                .andEqualTo("stype", 2);
        // Explicit hospital ids override every region filter; after that the same area, city,
        // province precedence applies.
        if (CollectionUtils.isNotEmpty(hospitalIds)) {
            where.andIn("id", hospitalIds);
        } else if (CollectionUtils.isNotEmpty(areaCodes)) {
            where.andIn("areaCode", areaCodes);
        } else if (CollectionUtils.isNotEmpty(cityCodes)) {
            where.andIn("cityCode", cityCodes);
        } else if (CollectionUtils.isNotEmpty(provCodes)) {
            where.andIn("provCode", provCodes);
        }
        return selectList(Example.builder(SysHospital.class)
                .orderByAsc("provCode")
                .select("id", "title", "provCode", "provName", "cityCode", "cityName", "areaCode", "areaName")
                .where(where)
                .build());
    }

    /**
     * 获取全部医院的区域信息
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<SysHospital> findDistinct() {
        // This list and the tree in findRegionsTree both come from getAllRegions but are cached
        // under separate keys, hospitals and regions.
        return (List<SysHospital>) CacheUtil.get("HOSPITAL_CACHE", "hdic:", "hospitals", () ->
                ((SysHospitalMapper) this.mapper).getAllRegions()
        );
    }

    /**
     * 获取可用的区域列表，规格为树型
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<LabelValue> findRegionsTree() {
        return (List<LabelValue>) CacheUtil.get("HOSPITAL_CACHE", "hdic:", "regions", () ->
                buildDics(((SysHospitalMapper) this.mapper).getAllRegions())
        );
    }

    public List<LabelValue> buildDics(List<SysHospital> items) {
        // Empty input gives an immutable empty list.
        if (items.isEmpty()) {
            return List.of();
        }
        // A single row is built directly as one province, city, area and hospital chain.
        if (items.size() == 1) {
            SysHospital item = items.get(0);
            LabelValue pv = new LabelValue(item.getProvName(), item.getProvCode());
            LabelValue cv = new LabelValue(item.getCityName(), item.getCityCode());
            LabelValue av = new LabelValue(item.getAreaName(), item.getAreaCode());
            LabelValue hv = new LabelValue(item.getTitle(), item.getId().toString());
            av.setChildren(List.of(hv));
            cv.setChildren(List.of(av));
            pv.setChildren(List.of(cv));
            return List.of(pv);
        }
        // 按省份编码分组
        Map<String, List<SysHospital>> pitems = items.stream().collect(Collectors.groupingBy(SysHospital::getProvCode));
        return pitems.values().stream().map(this::buildProv).toList();
    }

    // 构建省
    private LabelValue buildProv(List<SysHospital> items) {
        SysHospital p = items.get(0);
        // Each level takes its label from the first hospital in its group, so rows sharing a code
        // are assumed to share a name.
        LabelValue pitem = new LabelValue(p.getProvName(), p.getProvCode());
        Map<String, List<SysHospital>> citems = items.stream().collect(Collectors.groupingBy(SysHospital::getCityCode));
        pitem.setChildren(citems.values().stream().map(this::buildCity).toList());
        return pitem;
    }

    // 构建市
    private LabelValue buildCity(List<SysHospital> items) {
        SysHospital c = items.get(0);
        LabelValue cityItem = new LabelValue(c.getCityName(), c.getCityCode());
        Map<String, List<SysHospital>> areaGroups = items.stream().collect(Collectors.groupingBy(SysHospital::getAreaCode));
        cityItem.setChildren(areaGroups.values().stream().map(this::buildArea).toList());
        return cityItem;
    }

    // 构建区
    private LabelValue buildArea(List<SysHospital> items) {
        SysHospital c = items.get(0);
        LabelValue areaItem = new LabelValue(c.getAreaName(), c.getAreaCode());
        // Each leaf carries a hospital title with its id as text; for example, id 42 becomes the
        // value "42".
        areaItem.setChildren(items.stream().map(o -> new LabelValue(o.getTitle(), o.getId().toString())).toList());
        return areaItem;
    }

    /**
     * 获取全部地理信息
     *
     * @return
     */
    public Map<String, GeoInfoCache.GeoInfo> allGeos() {
        List<GeoInfoCache.GeoInfo> items = ((SysHospitalMapper) this.mapper).getAllGeoInfos();
        if (!items.isEmpty()) {
            // Keyed by adcode; two rows with the same adcode make toMap throw
            // IllegalStateException.
            return items.stream().collect(Collectors.toMap(GeoInfoCache.GeoInfo::adcode, a -> a));
        } else {
            // An empty result gives a new, mutable map.
            return new HashMap<>();
        }
    }

    /**
     * 获取全部ZyChina3
     *
     * @return
     */
    public List<ZyChina3.C3Item> allChina3Item() {
        return ((SysHospitalMapper) this.mapper).getAllChina3Item();
    }

    /**
     * 获取最大的医院id
     *
     * @return
     */
    public Integer maxHospitalId() {
        // Cached under max_hospital_id; findHospitals(Integer) compares against this cached value.
        return (Integer) CacheUtil.get("HOSPITAL_CACHE", "hdic:", "max_hospital_id", () ->
                ((SysHospitalMapper) this.mapper).maxHospitalId()
        );
    }

    /**
     * 获取新增医院
     *
     * @param maxHospitalId
     * @return
     */
    public List<SysHospital> findHospitals(Integer maxHospitalId) {
        // Example: with a cached max of 120, passing 100 returns the normal stype 2 hospitals with
        // ids above 100. Passing 120 or more returns an empty list without querying.
        if (maxHospitalId < maxHospitalId()) {
            Sqls where = Sqls.custom().andEqualTo("status", IBaseDto.NORMAL)
                    .andEqualTo("stype", 2)
                    .andGreaterThan("id", maxHospitalId);
            return selectList(Example.builder(SysHospital.class)
                    .where(where)
                    .build());
        }
        return List.of();
    }
}
