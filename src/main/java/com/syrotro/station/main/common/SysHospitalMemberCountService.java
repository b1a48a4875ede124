/*
 * Keeps a per-region table of member, trauma and senior trauma counts in step with a remote count
 * endpoint. refreshWithHospitals reads the URL from the parameter cache and fetches the national
 * count first. Only when that stored row changed does it walk every hospital's province, city and
 * area, fetching each distinct region once through takeCountFromCtrta. Every fetched count is
 * stored through upsert, which matches rows by region key and writes only when a value differs.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.model.SysHospital;
import com.syrotro.station.main.common.model.SysHospitalMemberCount;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.cache.ParamCache;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.utils.HttpUtil;
import org.station.core.tool.utils.JsonUtil;

/**
 * 中心成员单位数量缓存
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SysHospitalMemberCountService extends IntIdService<SysHospitalMemberCount> {

    private static final String DEFAULT_URL = "https://www.ctrta.org.cn/index.php/Index/get_count";
    private final SysHospitalService sysHospitalService;

    /**
     * Returns true when a row was inserted or updated and false when the stored counts already
     * match. The region key must be non-null, and an insert or update that does not touch exactly
     * one row fails the assertion.
     */
    public boolean upsert(SysHospitalMemberCount data) {
        String regionKey = Objects.requireNonNull(data.getRegionKey());
        SysHospitalMemberCount query = new SysHospitalMemberCount();
        query.setRegionKey(regionKey);
        SysHospitalMemberCount origin = selectOne(query);
        if (origin != null) {
            boolean changed = false;
            if (!origin.getMemberCount().equals(data.getMemberCount())) {
                origin.setMemberCount(data.getMemberCount());
                changed = true;
            }
            if (!origin.getSeniorCount().equals(data.getSeniorCount())) {
                origin.setSeniorCount(data.getSeniorCount());
                changed = true;
            }
            if (!origin.getTraumaCount().equals(data.getTraumaCount())) {
                origin.setTraumaCount(data.getTraumaCount());
                changed = true;
            }
            if (changed) {
                var ret = update(origin);
                Assert.isTrue(ret == 1, "操作失败");
                return true;
            }
            return false;
        } else {
            var ret = insertOne(data);
            Assert.isTrue(ret == 1, "操作失败");
            return true;
        }
    }

    public boolean refreshWithHospitals() {
        List<SysHospital> hospitalList = sysHospitalService.selectList(new SysHospital());
        // Region keys already fetched in this run, so hospitals sharing a province, city or area
        // cause one request per region rather than one per hospital.
        Set<String> regions = new HashSet<>(hospitalList.size());
        String url = ParamCache.getValue("ctrta_hospital_count_url", DEFAULT_URL);
        // The national row passes an empty province, city and area, so its query carries only an
        // empty province parameter.
        var memberCount = takeCountFromCtrta(url, "中国", "", "", "");
        var changed = upsert(memberCount);
        // An unchanged national count ends the refresh: the per-hospital walk is skipped and false
        // is returned.
        if (!changed) {
            return false;
        }
        for (SysHospital hospital : hospitalList) {
            String prov = hospital.getProvName();
            String city = hospital.getCityName();
            String area = hospital.getAreaName();
            if (StringUtils.isNotBlank(prov)) {
                String region = prov;
                if (!regions.contains(region)) {
                    regions.add(region);
                    memberCount = takeCountFromCtrta(url, region, prov, "", "");
                    upsert(memberCount);
                }
                if (StringUtils.isNotBlank(city)) {
                    // Region keys nest by concatenation, so province A, city B and area C give A,
                    // then AB, then ABC. A blank city stops the descent, and the area is then
                    // ignored.
                    region = region + city;
                    if (!regions.contains(region)) {
                        regions.add(region);
                        memberCount = takeCountFromCtrta(url, region, prov, city, "");
                        upsert(memberCount);
                    }
                    if (StringUtils.isNotBlank(area)) {
                        region = region + area;
                        if (!regions.contains(region)) {
                            regions.add(region);
                            memberCount = takeCountFromCtrta(url, region, prov, city, area);
                            upsert(memberCount);
                        }
                    }
                }
            }
        }
        return true;
    }

    private SysHospitalMemberCount takeCountFromCtrta(String url, String regionKey, String prov, String city, String area) {
        // The city is sent only when it is not blank, and the area only when the city is also
        // present, matching the region keys built by the caller.
        url = url + "?province=" + prov;
        if (StringUtils.isNotBlank(city)) {
            url = url + "&city=" + city;
            if (StringUtils.isNotBlank(area)) {
                url = url + "&area=" + area;
            }
        }
        // A failed call fails the refresh, so stored counts are kept; a response without a body
        // gives counts of 0.
        int memberCount = 0;
        int traumaCount = 0;
        int seniorCount = 0;
        Request request = new Request.Builder().url(url).get().build();
        try (Response okHttpResponse = HttpUtil.client().newCall(request).execute()) {
            ResponseBody responseBody = okHttpResponse.body();
            if (Objects.nonNull(responseBody)) {
                String result = responseBody.string();
                if (log.isDebugEnabled()) {
                    log.debug("请求接口 = {}, 返回 = {}", url, result);
                }
                // Counts are read from the data map under count, trauma_count and
                // senior_trauma_count; the status field is parsed but not consulted.
                CountResponse response = JsonUtil.parseObject(result, CountResponse.class);
                memberCount = response.value("count");
                traumaCount = response.value("trauma_count");
                seniorCount = response.value("senior_trauma_count");
            }
        } catch (Exception e) {
            log.error("从联盟获取成员单位数量失败#{}", e.getMessage());
            throw new IllegalStateException("从联盟获取成员单位数量失败", e);
        }
        var item = new SysHospitalMemberCount();
        item.setRegionKey(regionKey);
        item.setMemberCount(memberCount);
        item.setTraumaCount(traumaCount);
        item.setSeniorCount(seniorCount);
        return item;
    }

    private record CountResponse(Integer status, Map<String, Object> data) {
        /**
         * Only string values are parsed: "15" gives 15. A missing data map, a missing key, a
         * non-string value or unparseable text such as "12a" all give 0.
         */
        public Integer value(String key) {
            if (Objects.nonNull(data) && data.get(key) instanceof String s) {
                try {
                    return Integer.valueOf(s);
                } catch (Exception ignore) {
                    return 0;
                }
            }
            return 0;
        }
    }
}
