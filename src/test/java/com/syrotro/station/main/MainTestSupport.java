package com.syrotro.station.main;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.syrotro.station.StationTestBase;

import java.util.Map;

/**
 * Calls of the main part as a signed-in account; names get a unique suffix, since the database
 * is kept between runs.
 */
abstract class MainTestSupport extends StationTestBase {
    protected final String uid = Long.toString(System.nanoTime(), 36);

    protected int newProject() throws Exception {
        return okAdmin(post("/api/main/project/add"), Map.of("title", "项目" + uid, "parentId", 0)).get("id").asInt();
    }

    protected int newHospital(String title) throws Exception {
        return okAdmin(post("/api/main/hospital/add"), Map.of("title", title, "stype", 2, "provName", "北京市",
            "provCode", "110000", "cityName", "北京市", "cityCode", "110100", "areaName", "东城区", "areaCode", "110101"))
            .get("id").asInt();
    }

}
