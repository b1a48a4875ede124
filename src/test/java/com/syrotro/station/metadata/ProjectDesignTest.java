/*
 * Tests the design of a research project through the admin calls: its domains, fields copied from
 * or resynced with a domain template, its own fields, events and event modules, per-event labels
 * for domains and fields, and project parameters. Most tests start from newProject or
 * projectWithDomains of the support class, whose domain helper uses the domain type as position,
 * so patient (type 1), visit (4) and labtest (8) list in that order. Each test checks its refusals
 * and that failed reorderings leave the earlier order intact. The parameter test reads values
 * through ProjectParamUtil as well as the endpoints, and checks the ProjectParamChangeEvent
 * instances that each save publishes.
 */
package com.syrotro.station.metadata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.metadata.event.ProjectParamChangeEvent;
import com.syrotro.station.metadata.util.ProjectParamUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/** A research project's domains, fields, events, event modules, parameters and templates. */
@RecordApplicationEvents
class ProjectDesignTest extends MetadataTestSupport {

    /**
     * Filled by Spring because the class is marked for recording application events; it holds the
     * events published during the running test.
     */
    @Autowired
    private ApplicationEvents events;

    private JsonNode domains(int projectId) throws Exception {
        // Domains of a project, in their position order.
        return ok(get("/api/meta/project/domain/list").param("projectId", "" + projectId));
    }

    private JsonNode fields(int projectId, String domain) throws Exception {
        // Fields of one domain of a project, selected by the domain's name.
        return ok(get("/api/meta/project/field/list").param("projectId", "" + projectId).param("domainName", domain));
    }

    private int domainId(int projectId, String name) throws Exception {
        // Finds a project domain by name and returns its row id.
        return ok(get("/api/meta/project/domain").param("projectId", "" + projectId).param("name", name))
            .get("id").asInt();
    }

    @Test
    void domainsOfAProject() throws Exception {
        int projectId = projectWithDomains();
        Map<String, Object> patient2 = Map.of("projectId", projectId, "name", "patient2", "label", "患者2",
            "domainType", 1, "dataType", 1);
        // The project already has the patient domain of type 1, and only one domain of that type
        // is allowed.
        assertThat(refused(post("/api/meta/project/domain"), patient2)).isEqualTo("患者基础域有且只能有一个分组域定义");
        // Type 4 is limited to one domain as well, and visit already has it.
        assertThat(refused(post("/api/meta/project/domain"), Map.of("projectId", projectId, "name", "visit2",
            "label", "x", "domainType", 4, "dataType", 1))).isEqualTo("病史基础域有且只能有一个分组域定义");
        // Names are unique within a project whatever the type; this reuses visit with type 8.
        assertThat(refused(post("/api/meta/project/domain"), Map.of("projectId", projectId, "name", "visit",
            "label", "x", "domainType", 8, "dataType", 2))).isEqualTo("项目下同名域已存在");
        // No dataType in the body, so the create is refused.
        assertThat(refused(post("/api/meta/project/domain"), Map.of("projectId", projectId, "name", "extra",
            "label", "x", "domainType", 8))).isEqualTo("分组域数据类型为空");
        // Positions 1, 4 and 8 give this order.
        assertThat(domains(projectId).findValuesAsText("name")).containsExactly("patient", "visit", "labtest");

        int visit = domainId(projectId, "visit");
        // An update sends the whole row; uniqueKeys names visitTime, a field of visit.
        ok(put("/api/meta/project/domain"), Map.of("id", visit, "projectId", projectId, "name", "visit",
            "label", "就诊改", "domainType", 4, "dataType", 1, "uniqueKeys", "visitTime"));
        int labtest = domainId(projectId, "labtest");
        // Turning labtest into type 4 would make a second such domain, so the update is refused
        // like a create would be.
        assertThat(refused(put("/api/meta/project/domain"), Map.of("id", labtest, "projectId", projectId,
            "name", "labtest", "label", "x", "domainType", 4, "dataType", 1)))
            .isEqualTo("病史基础域有且只能有一个分组域定义");

        // The domain id goes in the path and the parent's name in a query parameter.
        ok(put("/api/meta/project/domain/" + labtest + "/parent").param("parentName", "visit"));
        // An id that matches no domain yields the database-failure message, not a not-found one.
        assertThat(refused(put("/api/meta/project/domain/" + NO_SUCH_ID + "/parent").param("parentName", "visit")))
            .isEqualTo("数据库操作失败");
        int patient = domainId(projectId, "patient");
        // The body lists domain ids in their new order, so labtest comes first and patient last.
        ok(put("/api/meta/project/domain/positions").param("projectId", "" + projectId), List.of(labtest, visit, patient));
        assertThat(domains(projectId).findValuesAsText("name")).containsExactly("labtest", "visit", "patient");
        // one missing id rolls back the whole order
        assertThat(refused(put("/api/meta/project/domain/positions").param("projectId", "" + projectId),
            List.of(patient, NO_SUCH_ID))).isEqualTo("更新排序失败");
        // The parent set earlier still shows in the listing after the failed reorder.
        assertThat(domains(projectId).get(0).get("parentName").asText()).isEqualTo("visit");
        // The order from the successful reorder is unchanged, so the failed one changed nothing.
        assertThat(domains(projectId).findValuesAsText("name")).containsExactly("labtest", "visit", "patient");

        // removing a domain removes its fields
        ok(delete("/api/meta/project/domain").param("id", "" + labtest));
        // The listing is empty after the domain is gone.
        assertThat(fields(projectId, "labtest")).isEmpty();
        assertThat(domains(projectId).findValuesAsText("name")).containsExactly("visit", "patient");
    }

    @Test
    void domainsFromATemplate() throws Exception {
        String template = "tpl_" + uid;
        // A domain template with numeric data type 2, to be copied into a project.
        ok(post("/api/meta/domain"), Map.of("name", template, "label", "模板" + uid, "dataType", 2));
        int templateId = ok(post("/api/meta/domain/findByName"), Map.of("name", template)).get("id").asInt();
        int position = 1;
        // Two field templates are created and linked into the template at positions 1 and 2.
        for (String f : List.of("ta" + uid, "tb" + uid)) {
            ok(post("/api/meta/field"), Map.of("name", f, "label", f, "dataType", "KEYWORD"));
            int fieldId = ok(post("/api/meta/field/findByName"), Map.of("name", f)).get("id").asInt();
            ok(post("/api/meta/domain/field"), Map.of("domainId", templateId, "fieldId", fieldId, "position", position++));
        }
        int projectId = newProject();
        // Passing metaDomainId makes the new project domain copy the template's fields.
        ok(post("/api/meta/project/domain").param("metaDomainId", "" + templateId), Map.of("projectId", projectId,
            "name", template, "label", "模板", "domainType", 8, "dataType", 2));
        JsonNode copied = fields(projectId, template);
        assertThat(copied.findValuesAsText("name")).containsExactly("ta" + uid, "tb" + uid);
        // Copied fields keep the template's positions; findValuesAsText turns them into the
        // strings "1" and "2".
        assertThat(copied.findValuesAsText("position")).containsExactly("1", "2");

        // resync appends only the template's fields the domain lacks, after the last position
        ok(delete("/api/meta/project/field").param("id", copied.get(0).get("id").asText()));
        // The raw response is read through adminCall because the count of added fields is in its
        // msg, not its data.
        assertThat(adminCall(put("/api/meta/project/domain/resync").param("projectId", "" + projectId)
            .param("domainName", template)).at("/msg").asText()).isEqualTo("成功添加1个字段到项目域");
        copied = fields(projectId, template);
        // Worked case: tb stays at position 2, and the re-added ta goes after it at 2 + 1 = 3.
        assertThat(copied.findValuesAsText("name")).containsExactly("tb" + uid, "ta" + uid);
        assertThat(copied.get(1).get("position").asInt()).isEqualTo(3);
        // Nothing is missing now, so a second resync adds zero fields.
        assertThat(adminCall(put("/api/meta/project/domain/resync").param("projectId", "" + projectId)
            .param("domainName", template)).at("/msg").asText()).isEqualTo("成功添加0个字段到项目域");
        // A domain name with no template of that name is refused.
        assertThat(refused(put("/api/meta/project/domain/resync").param("projectId", "" + projectId)
            .param("domainName", "none" + uid))).isEqualTo("元分组域模版不存在");
    }

    @Test
    void fieldsOfAProjectDomain() throws Exception {
        int projectId = projectWithDomains();
        // A duplicate field name within labtest is refused, and the message starts with
        // domain.field.
        assertThat(refused(post("/api/meta/project/field"), Map.of("projectId", projectId, "domainName", "labtest",
            "name", "result", "label", "x", "dataType", "NUMBER"))).isEqualTo("labtest.result: 同名字段在当前分组域中已存在");
        // A name starting with a digit breaks the naming rule; the domain.field prefix appears
        // here too.
        assertThat(refused(post("/api/meta/project/field"), Map.of("projectId", projectId, "domainName", "labtest",
            "name", "1x", "label", "x", "dataType", "NUMBER"))).isEqualTo("labtest.1x: 字段key命名不符合规则,请重新命名");
        // the same name in another domain is fine
        field(projectId, "visit", "result", "TEXT", 2);

        // In labtest, itemName is at index 0 (position 1) and result at index 1 (position 2).
        JsonNode lab = fields(projectId, "labtest");
        int item = lab.get(0).get("id").asInt();
        int result = lab.get(1).get("id").asInt();
        // The update sets unitProvided on result, which is checked after the reorder below.
        ok(put("/api/meta/project/field"), Map.of("id", result, "projectId", projectId, "domainName", "labtest",
            "name", "result", "label", "结果", "dataType", "NUMBER", "unitProvided", true));
        // Renaming result to itemName clashes with the other field in the same domain.
        assertThat(refused(put("/api/meta/project/field"), Map.of("id", result, "projectId", projectId,
            "domainName", "labtest", "name", "itemName", "label", "x", "dataType", "KEYWORD")))
            .isEqualTo("同名字段在当前分组域中已存在");
        // The body lists field ids in their new order, result before itemName.
        ok(put("/api/meta/project/field/positions").param("projectId", "" + projectId).param("domainName", "labtest"),
            List.of(result, item));
        assertThat(fields(projectId, "labtest").findValuesAsText("name")).containsExactly("result", "itemName");
        // result is now first, and the flag set by the earlier update has persisted.
        assertThat(fields(projectId, "labtest").get(0).get("unitProvided").asBoolean()).isTrue();
        // An unknown id makes the whole reorder fail.
        assertThat(refused(put("/api/meta/project/field/positions").param("projectId", "" + projectId)
            .param("domainName", "labtest"), List.of(item, NO_SUCH_ID))).isEqualTo("更新排序失败");
        // The failed reorder left the earlier order as it was.
        assertThat(fields(projectId, "labtest").findValuesAsText("name")).containsExactly("result", "itemName");

        // After the first delete succeeds, a second delete of the same field is refused.
        ok(delete("/api/meta/project/field").param("id", "" + item));
        assertThat(refused(delete("/api/meta/project/field").param("id", "" + item))).isEqualTo("数据删除失败");
        assertThat(fields(projectId, "labtest").findValuesAsText("name")).containsExactly("result");
    }

    @Test
    void eventsAndTheirModules() throws Exception {
        int projectId = newProject();
        // diseaseType is sent with every event; the update below is refused without it.
        ok(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", "住院", "diseaseType", "history",
            "position", 1));
        // A name of only a blank counts as empty.
        assertThat(refused(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", " ",
            "diseaseType", "history"))).isEqualTo("患者事件名称为空");
        // a single event is the main one whatever its flag
        JsonNode main = ok(get("/api/meta/project/event/main").param("projectId", "" + projectId));
        // The only event is returned as main, though it was created without the main flag.
        assertThat(main.get("name").asText()).isEqualTo("住院");
        // The second event is flagged main, which takes over from the first.
        ok(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", "门诊", "diseaseType", "history",
            "position", 2, "main", true));
        JsonNode all = ok(get("/api/meta/project/event/list").param("projectId", "" + projectId));
        // The listing follows position, 1 then 2.
        assertThat(all.findValuesAsText("name")).containsExactly("住院", "门诊");
        assertThat(ok(get("/api/meta/project/event/main").param("projectId", "" + projectId)).get("name").asText())
            .isEqualTo("门诊");
        // only released and enabled events are active
        assertThat(ok(get("/api/meta/project/event/list").param("projectId", "" + projectId).param("actived", "true")))
            .isEmpty();
        // Index 1 is the second event, the one now marked main.
        int eventId = all.get(1).get("id").asInt();
        // The update sets enabled to 0 and renames the event.
        ok(put("/api/meta/project/event"), Map.of("id", eventId, "projectId", projectId, "name", "门诊2",
            "diseaseType", "history", "enabled", 0));
        // This body has no diseaseType, so the update is refused.
        assertThat(refused(put("/api/meta/project/event"), Map.of("id", eventId, "projectId", projectId,
            "name", "门诊2"))).isEqualTo("数据源类型为空");

        // Domain names go in one comma-separated string; the map is reused below as an update body
        // that has no id.
        Map<String, Object> module = Map.of("projectId", projectId, "eventId", eventId, "name", "模块一",
            "domainNames", "visit,labtest", "hiddenDomains", "", "position", 2);
        ok(post("/api/meta/project/event/module"), module);
        // Created second but at position 1, so it lists first.
        ok(post("/api/meta/project/event/module"), Map.of("projectId", projectId, "eventId", eventId, "name", "模块二",
            "domainNames", "visit", "hiddenDomains", "", "position", 1));
        // A blank domainNames counts as empty.
        assertThat(refused(post("/api/meta/project/event/module"), Map.of("projectId", projectId, "eventId", eventId,
            "name", "x", "domainNames", " "))).isEqualTo("分组域列表为空");
        JsonNode modules = ok(post("/api/meta/project/event/module/list").param("projectId", "" + projectId)
            .param("eventId", "" + eventId));
        // Listed by position: the module at 1, then the one at 2.
        assertThat(modules.findValuesAsText("name")).containsExactly("模块二", "模块一");
        // Index 1 is the module at position 2, the first one created.
        int moduleId = modules.get(1).get("id").asInt();
        ok(put("/api/meta/project/event/module"), Map.of("id", moduleId, "projectId", projectId, "eventId", eventId,
            "name", "模块一改", "domainNames", "labtest"));
        // The reused create body has no id, so the update is refused.
        assertThat(refused(put("/api/meta/project/event/module"), module)).isEqualTo("记录ID为空");
        ok(delete("/api/meta/project/event/module").param("id", "" + moduleId));
        assertThat(refused(delete("/api/meta/project/event/module").param("id", "" + moduleId))).isEqualTo("数据删除失败");
        ok(delete("/api/meta/project/event").param("id", "" + eventId));
        // Deleting the second event leaves only the first.
        assertThat(ok(get("/api/meta/project/event/list").param("projectId", "" + projectId))).hasSize(1);
    }

    @Test
    void eventFieldConfiguration() throws Exception {
        int projectId = projectWithDomains();
        // No position and no main flag; as the only event it is still returned as main.
        ok(post("/api/meta/project/event"), Map.of("projectId", projectId, "name", "住院", "diseaseType", "history"));
        int eventId = ok(get("/api/meta/project/event/main").param("projectId", "" + projectId)).get("id").asInt();
        // Aliases for two domains and for one field of each, all for this event.
        Map<String, Object> config = Map.of("projectId", projectId, "eventId", eventId,
            "domains", List.of(Map.of("domainName", "visit", "labelAlias", "住院信息"),
                Map.of("domainName", "labtest", "labelAlias", "住院检验")),
            "fields", List.of(Map.of("domainName", "visit", "fieldName", "visitTime", "labelAlias", "入院时间"),
                Map.of("domainName", "labtest", "fieldName", "result", "labelAlias", "结果")));
        // The first save creates rows for both domains and both fields.
        ok(post("/api/meta/project/event/fields"), config);
        // saving again keeps the rows; names left out are removed
        ok(post("/api/meta/project/event/fields"), Map.of("projectId", projectId, "eventId", eventId,
            "domains", List.of(Map.of("domainName", "visit", "labelAlias", "别名不变")),
            "fields", List.of(Map.of("domainName", "visit", "fieldName", "visitTime", "labelAlias", "x"))));
        // The saved config splits into a domains list and a fields list.
        JsonNode saved = ok(get("/api/meta/project/event/config").param("projectId", "" + projectId)
            .param("eventId", "" + eventId));
        JsonNode live = saved.get("domains");
        // Only visit remains, and its alias is still the first one, not the alias of the second
        // save.
        assertThat(live.findValuesAsText("labelAlias")).containsExactly("住院信息");
        // Likewise the visitTime row keeps its first alias, and the labtest field row is gone.
        assertThat(saved.get("fields").findValuesAsText("labelAlias")).containsExactly("入院时间");
        // A save with no domains is refused.
        assertThat(refused(post("/api/meta/project/event/fields"), Map.of("projectId", projectId, "eventId", eventId,
            "domains", List.of(), "fields", List.of()))).isEqualTo("至少选定一个分组域");

        int domainRow = live.get(0).get("id").asInt();
        // A single domain row can be relabelled by its id.
        ok(put("/api/meta/project/event/domain"), Map.of("id", domainRow, "projectId", projectId, "eventId", eventId,
            "domainName", "visit", "labelAlias", "就诊别名"));
        // Without labelAlias the domain-row update is refused.
        assertThat(refused(put("/api/meta/project/event/domain"), Map.of("id", domainRow, "projectId", projectId,
            "eventId", eventId, "domainName", "visit"))).isEqualTo("字段中文名为空");
        // JSON pointer to the id of the first field row.
        int fieldRow = saved.at("/fields/0/id").asInt();
        ok(put("/api/meta/project/event/field"), Map.of("id", fieldRow, "projectId", projectId, "eventId", eventId,
            "domainName", "visit", "fieldName", "visitTime", "labelAlias", "入院日期"));
        // Without fieldName the field-row update is refused.
        assertThat(refused(put("/api/meta/project/event/field"), Map.of("id", fieldRow, "projectId", projectId,
            "eventId", eventId, "domainName", "visit", "labelAlias", "x"))).isEqualTo("字段名为空");
    }

    @Test
    void parametersPublishTheirChange() throws Exception {
        int projectId = newProject();
        String code = "cfg_" + uid;
        // Saving returns the row id as the data itself.
        int id = ok(post("/api/meta/project/param"), Map.of("projectId", projectId, "code", code,
            "param", Map.of("a", 1))).asInt();
        // The static lookup sees the stored map right after the first save.
        assertThat(ProjectParamUtil.paramAsMap(projectId, code)).contains(Map.of("a", 1));
        // an existing code is updated in place, and the cached value dropped
        assertThat(ok(post("/api/meta/project/param"), Map.of("projectId", projectId, "code", code,
            "param", Map.of("a", 2))).asInt()).isEqualTo(id);
        // The lookup now returns 2, so a value cached from the read above was not served.
        assertThat(ProjectParamUtil.paramAsMap(projectId, code)).contains(Map.of("a", 2));
        // Each save published one change event, in save order, carrying the saved map: 1, then 2.
        assertThat(events.stream(ProjectParamChangeEvent.class).map(e -> e.getParam().getParam().get("a")))
            .containsExactly(1, 2);
        // A save with no param is refused.
        assertThat(refused(post("/api/meta/project/param"), Map.of("projectId", projectId, "code", code)))
            .isEqualTo("配置参数为空");

        // The get endpoint returns the stored map itself as data.
        assertThat(ok(get("/api/meta/project/param").param("projectId", "" + projectId).param("code", code))
            .get("a").asInt()).isEqualTo(2);
        // An unknown code returns empty data, not a refusal.
        assertThat(ok(get("/api/meta/project/param").param("projectId", "" + projectId).param("code", "none"))).isEmpty();
        // The detail endpoint returns the whole row, whose id matches the one from the first save.
        assertThat(ok(get("/api/meta/project/param/detail").param("projectId", "" + projectId).param("code", code))
            .get("id").asInt()).isEqualTo(id);
        // The project is new and saves under one code only, so its page holds one row.
        assertThat(ok(post("/api/meta/project/param/page"), Map.of("query", Map.of("projectId", projectId)))
            .get("total").asInt()).isEqualTo(1);

        ok(delete("/api/meta/project/param").param("id", "" + id));
        // After the delete, the static lookup is empty too.
        assertThat(ProjectParamUtil.paramAsMap(projectId, code)).isEmpty();
        // The endpoint likewise returns empty data for the deleted code.
        assertThat(ok(get("/api/meta/project/param").param("projectId", "" + projectId).param("code", code))).isEmpty();
    }
}
