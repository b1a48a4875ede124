/*
 * Exercises a user's chart list as the admin user: adding charts that point at chart config ids,
 * refusing duplicates, partial updates, reordering, soft delete and the checks on required fields.
 * The all helper lists every chart of a project and reads positions from that list.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChartUserConfigControllerTest extends ResearchTestSupport {
    private static final String PATH = "/api/research/chart/user";

    private JsonNode all(int project) throws Exception {
        return okAdmin(post(PATH + "/all").param("projectId", "" + project));
    }

    @Test
    void usersChartsAreAddedOnceReorderedAndRemoved() throws Exception {
        int p = newProject();
        // Config ids are derived from the project id so they differ per run: project 37 gives 3701
        // and 3702.
        int configA = p * 100 + 1;
        int configB = p * 100 + 2;
        // A create returns the new chart's id. Chart a is sent without a position and gets 1,
        // while b keeps its explicit 5.
        int a = okAdmin(post(PATH), m("projectId", p, "configId", configA, "name", "甲", "searchType", "recentMonths")).asInt();
        int b = okAdmin(post(PATH), m("projectId", p, "configId", configB, "name", "乙", "position", 5)).asInt();
        // Adding the same configId again in the same project is refused, even under another name.
        assertThat(refusedAdmin(post(PATH), m("projectId", p, "configId", configA, "name", "又甲")))
            .isEqualTo("相同图表已存在，请勿重复添加");
        var charts = all(p);
        assertThat(charts.findValuesAsText("position")).containsExactly("1", "5");
        // Choosing the recentMonths search type without any month count yields 12 months.
        assertThat(charts.at("/0/searchMonths").asInt()).isEqualTo(12);

        // a blank name keeps the stored one, and the chart config stays
        okAdmin(put(PATH), m("id", a, "name", "", "searchMonths", 3, "configId", 99));
        var changed = okAdmin(get(PATH + "/" + a));
        assertThat(changed.get("name").asText()).isEqualTo("甲");
        assertThat(changed.get("configId").asInt()).isEqualTo(configA);
        assertThat(changed.get("searchMonths").asInt()).isEqualTo(3);

        // The id list sets positions from 1 in list order, so b becomes 1 and a becomes 2.
        okAdmin(put(PATH + "/positions"), List.of(b, a));
        assertThat(all(p).findValuesAsText("position")).containsExactly("2", "1");
        // one unknown id rolls the whole reordering back
        assertThat(refusedAdmin(put(PATH + "/positions"), List.of(a, NO_SUCH_ID))).isEqualTo("更新排序失败");
        // After the rollback, a keeps position 2 from the last successful reorder.
        assertThat(okAdmin(get(PATH + "/" + a)).get("position").asInt()).isEqualTo(2);

        okAdmin(delete(PATH).param("id", "" + b));
        // Deleting is soft: the chart can still be read, with status 0.
        assertThat(okAdmin(get(PATH + "/" + b)).get("status").asInt()).isZero();
        // A create with no configId is refused first; one with a new configId but no name is
        // refused for the name.
        assertThat(refusedAdmin(post(PATH), m("projectId", p, "name", "丙"))).isEqualTo("未设置图表配置ID");
        assertThat(refusedAdmin(post(PATH), m("projectId", p, "configId", p * 100 + 3))).isEqualTo("配置名称不能为空");
    }
}
