/*
 * Serves aggregate views over a project's indexed documents from the docs() fixture of
 * ResearchDocsSupport: field value options, completeness per domain, and field completeness
 * grouped by province or by the chosen hospitals. The second test builds a project with an event
 * module and checks the search schema, the release scope with extended field properties, the
 * city-center check, data scope and hospital list for admin and member. Project params set through
 * /api/meta/project/param change what these views return.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.main.PreloadGeoCacheAfterRun;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.DefaultApplicationArguments;

class CommonDocControllerTest extends ResearchDocsSupport {
    private static final String PATH = "/api/research/common";
    @Autowired
    private PreloadGeoCacheAfterRun preload;

    @Test
    void fieldValuesAndCompletenessAreAggregatedPerDomainAndRegion() throws Exception {
        Docs d = docs();
        // Field options list the distinct values that match the keyword, with their document
        // counts. A size of 1 keeps only the leading value.
        assertThat(okIn(d.p(), post(PATH + "/field/options"), search(d.p(), "domainName", "visit", "fieldName", "diag",
            "keyword", "肺")).toString()).isEqualTo("[{\"label\":\"肺炎链球菌肺炎\",\"value\":1}]");
        assertThat(okIn(d.p(), post(PATH + "/field/options"), search(d.p(), "domainName", "visit", "fieldName", "status",
            "size", 1)).toString()).isEqualTo("[{\"label\":\"已审核\",\"value\":3}]");
        // An unknown domain is refused, with its name after the colon.
        assertThat(refusedIn(d.p(), post(PATH + "/field/options"), search(d.p(), "domainName", "无", "fieldName", "x")))
            .isEqualTo("数据域不存在: 无");

        // Index stat lists each domain with its document count, the fill rate of each field and a
        // rate for the domain.
        JsonNode index = okIn(d.p(), post(PATH + "/index/stat"), base(d.p()));
        assertThat(texts(index, "/name")).containsExactly("patient", "allergy", "visit", "drug");
        assertThat(index.at("/0/count").asInt()).isEqualTo(3);
        // Rates are percentages to three decimals: two filled fields out of three documents gives
        // 66.667.
        assertThat(index.at("/0/fields/2/rate").asDouble()).isEqualTo(66.667);
        // 88.889 equals 8 of 9 filled field slots, for example three fields over three documents.
        assertThat(index.at("/0/rate").asDouble()).isEqualTo(88.889);
        // The index_stat_ignores param removes the listed domains from index stat, leaving patient
        // and visit.
        okIn(d.p(), post("/api/meta/project/param"), m("projectId", d.p(), "code", "index_stat_ignores",
            "param", m("ignores", List.of("allergy", "drug"))));
        assertThat(texts(okIn(d.p(), post(PATH + "/index/stat"), base(d.p())), "/name")).containsExactly("patient", "visit");

        // grouped by province, then (hospitals picked) by hospital
        jdbc.update("insert into sys_adcode_geo (adcode, name, lng, lat) values ('110000', '北京市', '116.4', '39.9')"
            + " on duplicate key update name = values(name)");
        // Rerunning the preload reloads the geo cache, so province 110000 resolves to its name in
        // the stat below.
        preload.run(new DefaultApplicationArguments());
        // Grouped by province: 3 documents, 2 with a phone. 2/3 is 66.67%, and the rate comes back
        // as the whole number 66.
        assertThat(okIn(d.p(), post(PATH + "/field/stat"), search(d.p(), "domainName", "patient", "fieldName", "phone")).toString())
            .isEqualTo("[{\"code\":\"110000\",\"name\":\"北京市\",\"dcount\":3,\"fcount\":2,\"rate\":66}]");
        // Once hospitalIds are given, rows are grouped by hospital, and each code is a hospital
        // id. Here no fieldName is sent.
        JsonNode byHospital = okIn(d.p(), post(PATH + "/field/stat"), m("base", m("projectId", d.p(),
            "hospitalIds", List.of(d.hospital())), "domainName", "drug"));
        assertThat(byHospital.at("/0/code").asText()).isEqualTo("" + d.hospital());
        assertThat(byHospital.at("/0/rate").asInt()).isEqualTo(100);
    }

    @Test
    void theSchemaReleaseScopeAndHospitalsOfAProjectAreServed() throws Exception {
        int p = docsProject();
        int event = okIn(p, get("/api/meta/project/event/main").param("projectId", "" + p), null).get("id").asInt();
        // The unknown domain name in the module list is dropped from the schema, which shows only
        // patient and visit.
        okIn(p, post("/api/meta/project/event/module"), m("projectId", p, "eventId", event, "name", "基本", "domainNames",
            "patient,visit,无"));
        JsonNode schema = okIn(p, post(PATH + "/searchschema").param("projectId", "" + p), null);
        assertThat(schema.at("/kinds/nmatch").asText()).isEqualTo("不包含");
        assertThat(schema.at("/schema/events/0/id").asInt()).isEqualTo(event);
        assertThat(texts(schema.at("/schema/modules/0/domains"), "/domain/name")).containsExactly("patient", "visit");
        // Without an eventId parameter each domain carries its event id; with one it is left null.
        assertThat(schema.at("/schema/modules/0/domains/1/domain/eventId").asInt()).isEqualTo(event);
        assertThat(okIn(p, post(PATH + "/searchschema").param("projectId", "" + p).param("eventId", "" + event), null)
            .at("/schema/modules/0/domains/1/domain/eventId").isNull()).isTrue();

        // Marking phone sensitive with eventId 0 makes its extJson show up under the field's ext
        // in the release. The field exts query finds fields by that property and is refused when
        // no property is given.
        okIn(p, post("/api/research/field/extprop"), m("projectId", p, "eventId", 0, "domainName", "patient",
            "fieldName", "phone", "label", "电话", "extProp", "sensitive", "extJson", "{\"code\":\"phone\"}"));
        JsonNode release = okIn(p, post(PATH + "/project/release"), base(p));
        assertThat(texts(release.get("domains"), "/name")).containsExactly("patient", "allergy", "visit", "drug");
        assertThat(release.at("/domains/0/fields/2/ext/sensitive/code").asText()).isEqualTo("phone");
        JsonNode exts = okIn(p, post(PATH + "/field/exts"), search(p, "extProp", "sensitive"));
        assertThat(texts(exts, "/fieldName")).containsExactly("phone");
        assertThat(refusedIn(p, post(PATH + "/field/exts"), base(p))).isEqualTo("属性值为空");

        int hospital = newHospital("医院" + uid);
        okIn(p, post("/api/meta/project/param"), m("projectId", p, "code", "regions_config", "param", m("cities", List.of("110100"))));
        // With cities configured in regions_config, the city-center check for the new hospital
        // answers true.
        assertThat(okIn(p, get(PATH + "/citycenter").param("projectId", "" + p).param("hospitalId", "" + hospital), null)
            .asBoolean()).isTrue();
        // The admin's data scope has no hospital list, while the member's below is limited to
        // their own hospital.
        assertThat(okIn(p, get(PATH + "/datascope").param("projectId", "" + p), null).at("/scope/hospitalIds").isNull()).isTrue();
        assertThat(okIn(p, post(PATH + "/viewurl"), null).isNull()).isTrue();
        String member = newMember(p, hospital);
        JsonNode hospitals = ok(call(as(member, get(PATH + "/hospitals").param("projectId", "" + p))));
        assertThat(texts(hospitals, "/hospitalId")).containsExactly("" + hospital);
        assertThat(ok(call(as(member, get(PATH + "/datascope").param("projectId", "" + p)))).at("/scope/hospitalIds").toString())
            .isEqualTo("[" + hospital + "]");
        // Listing hospitals of a project without access is refused.
        assertThat(refusedIn(p, get(PATH + "/hospitals").param("projectId", "" + NO_SUCH_ID), null)).isEqualTo("无项目权限");
    }
}
