package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.research.output.schedule.DocsOutputTaskSchedule;
import com.syrotro.station.research.output.task.DocsOutputHandlerFactory;
import com.syrotro.station.research.service.OutputTaskRecordService;
import com.xxl.job.core.biz.impl.ExecutorBizImpl;
import com.xxl.job.core.biz.model.TriggerParam;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.easydoc.index.IndexDefinitionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A released project with searchable documents, for the search, statistics and export tests: patient
 * (name, sex, phone), allergy (a list on the patient: allergen), visit (the event, keyed by visitNo, timed by
 * visitDate: diag TEXT, age NUMBER, status KEYWORD, level NUMBER_INT) and drug (a list on the event: drugName
 * TEXT, dose NUMBER), the admin a member. Documents are added through HistoryDocController: 张三 with V1
 * (2024-03-05, 肺炎, drugs 阿莫西林 0.5 and 布洛芬 0.2) and V2 (2025-01-10, 糖尿病, 二甲双胍 0.5), 李四 with V3
 * (2024-07-20, 肺炎), 王五 with V4 (2025-02-01, 高血压). The OpenSearch indexes of the projects made are deleted
 * after each test.
 */
abstract class ResearchDocsSupport extends ResearchTestSupport {
    @Autowired
    protected IndexDefinitionFactory definitionFactory;
    @Value("${xxl.job.executor.logpath}")
    private String logPath;
    @Autowired
    private DocsOutputHandlerFactory handlerFactory;
    @Autowired
    private OutputTaskRecordService recordService;

    /** The project, its event and hospital, the patients' root ids and the visits' base ids. */
    protected record Docs(int p, int event, int hospital, String zhang, String li, String wang,
                          String v1, String v2, String v3, String v4) {
    }

    /** A new released project (see the class comment) with its members; no documents yet. */
    protected int docsProject() throws Exception {
        int p = newProject();
        Object[][] domains = {{"patient", 1, 1, null, null}, {"allergy", 2, 2, null, null},
            {"visit", 4, 1, "visitNo", "visitDate"}, {"drug", 8, 2, null, null}};
        for (Object[] d : domains) {
            okAdmin(post("/api/meta/project/domain"), m("projectId", p, "name", d[0], "label", d[0] + "域", "domainType", d[1],
                "dataType", d[2], "position", d[1], "uniqueKeys", d[3], "timeSeriesKey", d[4]));
        }
        String[] fields = {"patient:name:KEYWORD:姓名", "patient:sex:KEYWORD:性别", "patient:phone:KEYWORD:电话",
            "allergy:allergen:KEYWORD:过敏原", "visit:visitNo:KEYWORD:就诊号", "visit:visitDate:DATE:就诊日期",
            "visit:diag:TEXT:诊断", "visit:age:NUMBER:年龄", "visit:status:KEYWORD:状态", "visit:level:NUMBER_INT:等级",
            "drug:drugName:TEXT:药名", "drug:dose:NUMBER:剂量"};
        for (String f : fields) {
            String[] dnt = f.split(":");
            okAdmin(post("/api/meta/project/field"), m("projectId", p, "domainName", dnt[0], "name", dnt[1],
                "dataType", dnt[2], "label", dnt[3]));
        }
        okAdmin(post("/api/meta/project/event"), m("projectId", p, "name", "住院" + uid, "diseaseType", "h9" + uid, "main", true));
        okAdmin(post("/api/meta/project/release"), m("projectId", p));
        int role = okAdmin(post("/api/main/project/role"), m("projectId", p, "name", "成员", "clientType", 2)).asInt();
        okAdmin(post("/api/main/project/user"), m("projectId", p, "userId", ADMIN, "roleIds", "" + role));
        return p;
    }

    /** The project of docsProject with the documents of the class comment. */
    protected Docs docs() throws Exception {
        int p = docsProject();
        int event = okAdmin(get("/api/meta/project/event/main").param("projectId", "" + p)).get("id").asInt();
        int hospital = newHospital("医院" + uid);
        JsonNode v1 = addVisit(p, event, hospital, null, m("patient", m("name", "张三", "sex", "男", "phone", "13812345678"),
            "visit", visit("V1", "2024-03-05", "社区获得性肺炎", 45, "已审核", 1),
            "drug", List.of(m("drugName", "阿莫西林胶囊", "dose", 0.5), m("drugName", "布洛芬", "dose", 0.2))));
        String zhang = v1.get("rootId").asText();
        JsonNode v2 = addVisit(p, event, hospital, zhang, m("visit", visit("V2", "2025-01-10", "2型糖尿病", 46, "待审核", 2),
            "drug", List.of(m("drugName", "二甲双胍", "dose", 0.5))));
        JsonNode v3 = addVisit(p, event, hospital, null, m("patient", m("name", "李四", "sex", "女", "phone", "13900001111"),
            "visit", visit("V3", "2024-07-20", "肺炎链球菌肺炎", 62.5, "已审核", 1)));
        JsonNode v4 = addVisit(p, event, hospital, null, m("patient", m("name", "王五", "sex", "男"),
            "visit", visit("V4", "2025-02-01", "高血压", 70, "已审核", 3)));
        refresh(p);
        return new Docs(p, event, hospital, zhang, v3.get("rootId").asText(), v4.get("rootId").asText(),
            v1.get("baseId").asText(), v2.get("baseId").asText(), v3.get("baseId").asText(), v4.get("baseId").asText());
    }

    /** Makes the documents written to the project's index searchable now (the node refreshes every second). */
    protected void refresh(int p) throws Exception {
        String index = definitionFactory.getByProject(p).indexName();
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(searchUrl + "/" + index + "/_refresh"))
            .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, Object> visit(String no, String date, String diag, Number age, String status, int level) {
        return m("visitNo", no, "visitDate", date, "diag", diag, "age", age, "status", status, "level", level);
    }

    protected JsonNode addVisit(int p, int event, int hospital, String rootId, Map<String, Object> docs) throws Exception {
        return okIn(p, post("/api/research/history/add"), m("projectId", p, "eventId", event, "hospitalId", hospital,
            "rootId", rootId, "docs", docs));
    }

    /** The request in the project (the X-Project-Id header), as the admin. */
    protected MockHttpServletRequestBuilder in(int p, MockHttpServletRequestBuilder request) throws Exception {
        return admin(request).header("X-Project-Id", p);
    }

    protected JsonNode callIn(int p, MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(body == null ? in(p, request) : withBody(in(p, request), body));
    }

    protected JsonNode okIn(int p, MockHttpServletRequestBuilder request, Object body) throws Exception {
        return ok(callIn(p, request, body));
    }

    protected String refusedIn(int p, MockHttpServletRequestBuilder request, Object body) throws Exception {
        return refused(callIn(p, request, body));
    }

    /** The common conditions of a search of the project. */
    protected static Map<String, Object> base(int p) {
        return m("base", m("projectId", p));
    }

    /** A search request: the base of the project plus the given pairs. */
    protected static Map<String, Object> search(int p, Object... kv) {
        Map<String, Object> body = new LinkedHashMap<>(base(p));
        body.putAll(m(kv));
        return body;
    }

    protected static Map<String, Object> item(String domain, String field, String kind, Object... values) {
        return m("domainName", domain, "fieldName", field, "kind", kind, "values", List.of(values));
    }

    protected static Map<String, Object> query(Object... items) {
        return m("items", List.of(items));
    }

    protected static List<Map<String, Object>> columns(String... domainFields) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String df : domainFields) {
            String[] parts = df.split("\\.");
            columns.add(m("domainName", parts[0], "fieldName", parts[1]));
        }
        return columns;
    }

    /** The values at the path of each item. */
    protected static List<String> texts(JsonNode items, String path) {
        List<String> values = new ArrayList<>();
        items.forEach(i -> values.add(i.at(path).isValueNode() ? i.at(path).asText() : i.at(path).toString()));
        return values;
    }

    /** Downloads an export through the controller of the path. */
    protected byte[] download(String controllerPath, String filepath) throws Exception {
        MockHttpServletResponse response = mvc.perform(admin(get(controllerPath + "/file").param("filepath", filepath)))
            .andReturn().getResponse();
        assertThat(response.getStatus()).as(response.getContentAsString()).isEqualTo(200);
        return response.getContentAsByteArray();
    }

    /** The text of every cell of every row of each sheet, by sheet name. */
    protected static Map<String, List<List<String>>> sheets(byte[] xlsx) throws Exception {
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        DataFormatter text = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            for (Sheet sheet : wb) {
                List<List<String>> rows = new ArrayList<>();
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        cells.add(text.formatCellValue(row.getCell(c)));
                    }
                    rows.add(cells);
                }
                sheets.put(sheet.getSheetName(), rows);
            }
        }
        return sheets;
    }

    /** The rows with the values of each cell joined by ";" sorted (documents of a list come in no fixed order). */
    protected static List<List<String>> sortedJoins(List<List<String>> rows) {
        return rows.stream().map(r -> r.stream().map(c -> String.join(";", new TreeSet<>(List.of(c.split(";"))))).toList()).toList();
    }

    /** The export record of the id, as the record page lists it. */
    protected JsonNode record(int p, int id) throws Exception {
        for (JsonNode r : okIn(p, post("/api/research/output/record/page"), m("query", m(), "pageSize", 100)).get("items")) {
            if (r.get("id").asInt() == id) {
                return r;
            }
        }
        throw new AssertionError("no record " + id);
    }

    /** The id of the newest export record of the project. */
    protected int newestRecord(int p) {
        return jdbc.queryForObject("select max(id) from research_output_task_record where project_id = ?", Integer.class, p);
    }

    /**
     * Triggers the xxl-job handler under the log id as the admin's trigger does once it reached the executor's
     * /run (which tests can't count on: concurrent test runs share its port): the executor queues it to the
     * handler's job thread. Returns the executor's answer code.
     */
    protected int trigger(String handler, String params, long logId) {
        TriggerParam trigger = new TriggerParam();
        // a job of its own per handler: the executor replaces a job's thread when its handler changes
        trigger.setJobId(900 + Math.floorMod(handler.hashCode(), 100));
        trigger.setExecutorHandler(handler);
        trigger.setExecutorParams(params);
        trigger.setExecutorBlockStrategy("SERIAL_EXECUTION");
        trigger.setLogId(logId);
        trigger.setLogDateTime(System.currentTimeMillis());
        trigger.setGlueType("BEAN");
        trigger.setBroadcastTotal(1);
        return new ExecutorBizImpl().run(trigger).getCode();
    }

    /** The log of the job run of the id, once the run has ended. */
    protected String jobLog(long logId) throws Exception {
        Path file = Path.of(logPath, LocalDate.now().toString(), logId + ".log");
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.readString(file).contains("job execute end")); i++) {
            Thread.sleep(200);
        }
        return Files.readString(file);
    }

    /** One run of the export queue as DocsOutputTaskSchedule's timer does it (the schedule is off in tests). */
    protected Object scheduleTick() {
        new DocsOutputTaskSchedule(handlerFactory, recordService).taskSchedule();
        return null;
    }

    /** Runs the step until the record is no longer queued or running (another instance may run it), up to 15 s. */
    protected JsonNode runUntilDone(int p, int id, Callable<?> step) throws Exception {
        for (int i = 0; i < 75; i++) {
            JsonNode r = record(p, id);
            if (!List.of("created", "process").contains(r.get("taskStatus").asText())) {
                return r;
            }
            step.call();
            Thread.sleep(200);
        }
        throw new AssertionError("record " + id + " not done: " + record(p, id));
    }
}
