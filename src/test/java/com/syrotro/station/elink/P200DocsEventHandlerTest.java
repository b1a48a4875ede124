/*
 * Checks that histories of project 200 are completed from their standard EMR record when they are
 * created and when they are edited. project200 makes sure the project, its patient and history
 * domains, three fields and an event exist, and then releases the project. domainOfType and field
 * look these up through the meta API first, so a run reuses whatever an earlier run left behind.
 * The test then adds an updated_by_std_config parameter and a project-wide INDEX_TRANSFORM script,
 * and waits until that script is compiled. It pushes a patient and a history and polls the stored
 * documents, and the finally block removes the script and the parameter.
 */
package com.syrotro.station.elink;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.elink.process.ProjectProcessScriptSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The handler watches project 200 only: that project is made (with id 200) unless it exists; its
 * patient and history domains get the fields of this test.
 */
class P200DocsEventHandlerTest extends EtlTestSupport {
    /**
     * The project id is fixed rather than generated, because the handler under test reacts to
     * project 200 alone.
     */
    private static final int P = 200;

    @Autowired
    private ProjectProcessScriptSupport scriptSupport;

    /**
     * Returns the name of the first listed domain of project 200 that has the given type, or null
     * when no domain has it; the test uses type 1 for the patient domain and type 4 for the
     * history domain.
     */
    private String domainOfType(int type) throws Exception {
        for (JsonNode d : ok(get("/api/meta/project/domain/list").param("projectId", "" + P))) {
            if (d.get("domainType").asInt() == type) {
                return d.get("name").asText();
            }
        }
        return null;
    }

    /**
     * Adds a KEYWORD field only when the domain lists no field of that name yet, so calling it
     * again for a field that already exists sends nothing.
     */
    private void field(String domain, String name) throws Exception {
        JsonNode fields = ok(get("/api/meta/project/field/list").param("projectId", "" + P).param("domainName", domain));
        if (!fields.findValuesAsText("name").contains(name)) {
            ok(post("/api/meta/project/field"), Map.of("projectId", P, "domainName", domain, "name", name, "label", name,
                "dataType", "KEYWORD", "position", 9));
        }
    }

    /** Project 200 released with a patient domain (H7_GENDER) and a history domain (H7_MAIN, H7_DIAG); its event id. */
    private int project200() throws Exception {
        // The project may survive from an earlier run, so it is created with the explicit id only
        // when no sys_project row has that id.
        if (jdbc.queryForObject("select count(*) from sys_project where id = ?", Integer.class, P) == 0) {
            ok(post("/api/main/project/add"), Map.of("id", P, "title", "h7项目200", "type", "ALL", "parentId", 0));
        }
        // Each domain is made only when no domain of its type exists, so a rerun keeps the domain
        // names the script below refers to.
        if (domainOfType(1) == null) {
            keyedDomain(P, "patient_info", 1, "");
        }
        if (domainOfType(4) == null) {
            keyedDomain(P, "mh_info", 4, "");
        }
        field(domainOfType(1), "H7_GENDER");
        field(domainOfType(4), "H7_MAIN");
        field(domainOfType(4), "H7_DIAG");
        // The list is read again after the event is added, so that the id can be taken from its
        // first entry; when events already exist, the first one listed is used.
        JsonNode events = ok(get("/api/meta/project/event/list").param("projectId", "" + P));
        if (events.isEmpty()) {
            ok(post("/api/meta/project/event"), Map.of("projectId", P, "name", "住院", "diseaseType", "h7_200",
                "main", true, "enabled", 1, "position", 1));
            events = ok(get("/api/meta/project/event/list").param("projectId", "" + P));
        }
        // The release comes after every meta change, so the released project carries the new
        // fields and the event.
        release(P);
        return events.at("/0/id").asInt();
    }

    /**
     * Reads the stored documents of one patient, keyed by domain name, so the checks below can
     * address the patient and the history domains by their names.
     */
    private JsonNode patientDocs(String rootId, int hospitalId) throws Exception {
        return ok(get("/api/elink/dev/data/patdocs").param("projectId", "" + P).param("hospitalId", "" + hospitalId)
            .param("rootId", rootId));
    }

    @Test
    void historiesOfProject200AreCompletedFromTheirStdRecordWhenCreatedOrEdited() throws Exception {
        // Sets up the EMR data and an ETL; the ETL's disease type and hospital are used below for
        // the parameter and for every pushed document.
        emr(null);
        Etl etl = etl();
        int eventId = project200();
        String patient = domainOfType(1);
        String history = domainOfType(4);
        // The parameter names the database (EMR) and the disease type under which the standard
        // records are found.
        ok(post("/api/meta/project/param"), Map.of("projectId", P, "code", "updated_by_std_config",
            "param", Map.of("targetDb", EMR, "diseaseType", etl.type())));
        // Registered with eventId and hospitalId -1: mainIdFromDoc takes the history's H7_MAIN as
        // MAIN_ID, and transform copies the standard record's patient gender into H7_GENDER and
        // its visit diag into H7_DIAG.
        ok(post("/api/elink/mapping/script"), Map.of("projectId", P, "eventId", -1, "hospitalId", -1,
            "scriptType", "INDEX_TRANSFORM", "processType", 1, "scriptId", scriptInfo(
                "static String target() { 'updated_by_std' }\nstatic List include() { [] }\n"
                + "static Map mainIdFromDoc(Map docs) { [MAIN_ID: docs['" + history + "']?.H7_MAIN] }\n"
                + "static Map transform(Map s) { ['" + patient + "': [H7_GENDER: s.history.h7_patient[0].gender], '"
                + history + "': [H7_DIAG: s.history.h7_visit.diag]] }")));
        // Compilation happens in the background; documents pushed before the script item is
        // visible for the event would not be completed.
        await(() -> !scriptSupport.scriptItemsByType("INDEX_TRANSFORM", P, eventId, null).isEmpty());
        // The script's row id is looked up here so the finally block can delete it even if an
        // assertion fails.
        int scriptProcess = ok(post("/api/elink/mapping/script/list"), Map.of("projectId", P)).findParents("scriptType")
            .stream().filter(s -> s.get("scriptType").asText().equals("INDEX_TRANSFORM")).findFirst().orElseThrow()
            .get("id").asInt();
        try {
            String rootId = ok(post("/api/elink/index/doc/patient"), Map.of("projectId", P, "hospitalId", etl.hospitalId(),
                "docs", Map.of(patient, Map.of("H7_GENDER", "?")))).get("rootId").asText();
            // The history carries H7_MAIN 2, so the standard record with main id 2 supplies both
            // the gender and the diagnosis.
            String baseId = ok(post("/api/elink/index/doc/mh"), Map.of("projectId", P, "eventId", eventId,
                "hospitalId", etl.hospitalId(), "rootId", rootId, "docs", Map.of(history, Map.of("H7_MAIN", "2"))))
                .get("baseId").asText();
            // The completion lands after the push has returned, so the gender is polled rather
            // than read once.
            await(() -> patientDocs(rootId, etl.hospitalId()).at("/" + patient + "/content/H7_GENDER").asText().equals("女"));
            JsonNode visit = patientDocs(rootId, etl.hospitalId()).get(history).get(0);
            assertThat(visit.at("/content/H7_DIAG").asText()).isEqualTo("糖尿病");
            assertThat(visit.get("modifyUser").asText()).isEqualTo("SI");

            // Changing H7_MAIN to 3 points the history at another standard record, so the
            // diagnosis of the visit and the gender of the patient are both rewritten from it.
            ok(post("/api/elink/index/doc/mh/edit"), Map.of("projectId", P, "hospitalId", etl.hospitalId(), "baseId", baseId,
                "docs", Map.of(history, Map.of("H7_MAIN", "3"))));
            await(() -> patientDocs(rootId, etl.hospitalId()).get(history).get(0).at("/content/H7_DIAG").asText().equals("冠心病"));
            assertThat(patientDocs(rootId, etl.hospitalId()).at("/" + patient + "/content/H7_GENDER").asText()).isEqualTo("男");
            // The patient is deleted so that later runs on the shared project 200 start without
            // these documents.
            ok(delete("/api/elink/index/doc/patient").param("projectId", "" + P).param("hospitalId", "" + etl.hospitalId())
                .param("rootId", rootId));
        } finally {
            // The script and the parameter act on all of project 200, so both are removed whatever
            // the outcome of the assertions.
            ok(delete("/api/elink/mapping/script").param("id", "" + scriptProcess));
            int param = ok(get("/api/meta/project/param/detail").param("projectId", "" + P)
                .param("code", "updated_by_std_config")).get("id").asInt();
            ok(delete("/api/meta/project/param").param("id", "" + param));
        }
    }
}
