/*
 * Checks that, when a hospital's name changes, the project's visit documents for that hospital are
 * rewritten with the new name. Only the hospitals named in the event are affected. The test
 * uploads CRF rows for two hospitals and renames both through the API. It then publishes the
 * refresh and rename events in the same order the reset job uses, and waits for the rewrite,
 * because the listener does not finish within the publish call.
 */
package com.syrotro.station.research;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.syrotro.station.main.common.event.HospitalNameChangedEvent;
import com.syrotro.station.main.common.event.HospitalRefreshedEvent;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

class HospitalNameChangedListenerTest extends ResearchTestSupport {
    @Autowired
    private ApplicationEventPublisher publisher;

    /**
     * Reads the stored JSON content of the visit documents of one project and hospital, straight
     * from the index table.
     */
    private List<String> visits(int project, int hospital) {
        return jdbc.queryForList("select content from easydoc_doc_index where project_id = ? and hospital_id = ?"
            + " and domain_name = 'visit'", String.class, project, hospital);
    }

    @Test
    void aRenamedHospitalsNameIsWrittenIntoItsEventDocuments() throws Exception {
        ResearchProject rp = newResearchProject();
        int renamed = newHospital("旧" + uid);
        int other = newHospital("他" + uid);
        // Two visits are uploaded for the hospital to be renamed and one for the other, and each
        // carries its hospital's current name in hospName.
        ok(uploadCrf(rp, renamed, crfSheet(new String[] {"张", "男", "肺炎", "45"}, new String[] {"李", "女", "咳嗽", "30"}), XLSX));
        ok(uploadCrf(rp, other, crfSheet(new String[] {"王", "男", "发热", "50"}), XLSX));
        assertThat(visits(rp.id(), renamed)).hasSize(2).allMatch(c -> c.contains("\"hospName\":\"旧" + uid + "\""));

        // Both hospitals are renamed in the database, but the event below names only the first, so
        // only its documents should change.
        okAdmin(put("/api/main/hospital/update"), m("id", renamed, "title", "新" + uid));
        okAdmin(put("/api/main/hospital/update"), m("id", other, "title", "他改" + uid));
        // as the hospital reset job does: the refresh, then at once the rename
        publisher.publishEvent(new HospitalRefreshedEvent(this));
        publisher.publishEvent(new HospitalNameChangedEvent(this, List.of(rp.id()), List.of(renamed)));
        // Polls until every visit of the renamed hospital shows the new name.
        await(() -> visits(rp.id(), renamed).stream().allMatch(c -> c.contains("\"hospName\":\"新" + uid + "\"")));
        // the documents of hospitals not named in the event keep their name
        assertThat(visits(rp.id(), other)).allMatch(c -> c.contains("\"hospName\":\"他" + uid + "\""));
    }
}
