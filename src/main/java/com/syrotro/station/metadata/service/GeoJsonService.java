/*
 * Stores GeoJSON map data per code and reads it back either as the entity or as a parsed map.
 * findByCode serves both paths. geoJsonByCode parses the stored JSON text into a Map, or returns
 * null when no row has the code. upsertGeoJsonByCode inserts a row for an unknown code, and
 * replaces data and level of an existing row only when overwrite is TRUE.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.GeoJson;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.station.core.mysql.service.SimpleService;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.util.Assert;

@Service
public class GeoJsonService extends SimpleService<GeoJson, Integer> {

    public GeoJson findByCode(String code) {
        GeoJson query = new GeoJson();
        query.setCode(code);
        List<GeoJson> items = this.selectList(query);
        return items.isEmpty() ? null : items.get(0);
    }

    public Map<String, Object> geoJsonByCode(String code) {
        GeoJson geoJson = this.findByCode(code);
        if (geoJson != null) {
            String dataJson = geoJson.getDataJson();
            return JsonUtil.readValueToMap(dataJson);
        }
        return null;
    }

    /**
     * Returns a row count. Example: the code exists and overwrite is null or false, so 0 is
     * returned with nothing written. With overwrite TRUE it returns the update count. For a new
     * code it returns the insert count, which must be 1.
     */
    public int upsertGeoJsonByCode(GeoJson data, Boolean overwrite) {
        Assert.notBlank(data.getCode(), "编码为空");
        Assert.notBlank(data.getDataJson(), "地图数据为空");
        GeoJson geoJson = this.findByCode(data.getCode());
        if (geoJson != null) {
            if (Boolean.TRUE.equals(overwrite)) {
                geoJson.setDataJson(data.getDataJson());
                geoJson.setLevel(data.getLevel());
                int ret = this.update(geoJson);
                // An update that touches no rows still passes this check, unlike the insert branch
                // below.
                Assert.isTrue(ret >= 0, "操作失败");
                return ret;
            } else {
                return 0;
            }
        } else {
            int ret = this.insertOne(data);
            Assert.isTrue(ret == 1, "操作失败");
            return ret;
        }
    }
}
