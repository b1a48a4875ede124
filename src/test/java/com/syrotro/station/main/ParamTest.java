/*
 * Checks parameters saved through the admin endpoint: a value is readable right after each save,
 * saving the same code again keeps its id, and each save publishes a ParamChangeEvent.
 * @RecordApplicationEvents collects events published during the test into the injected
 * ApplicationEvents.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.syrotro.station.main.common.event.ParamChangeEvent;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

@RecordApplicationEvents
class ParamTest extends MainTestSupport {
    @Autowired
    private ApplicationEvents events;

    private String value(String code) throws Exception {
        // asText(null) gives null when data is JSON null, so an unknown code reads as null.
        return okAdmin(get("/api/main/param/value").param("code", code)).asText(null);
    }

    @Test
    void aSavedParameterIsAnsweredAtOnce() throws Exception {
        String code = "p_" + uid;
        assertThat(value(code)).isNull();
        int id = okAdmin(post("/api/main/param"), Map.of("name", "参数", "code", code, "value", "v1")).asInt();
        assertThat(value(code)).isEqualTo("v1");
        // A second save with the same code updates the row and answers with the same id.
        assertThat(okAdmin(post("/api/main/param"), Map.of("name", "参数", "code", code, "value", "v2")).asInt()).isEqualTo(id);
        assertThat(value(code)).isEqualTo("v2");
        // One event per save, in save order, each with its new value.
        assertThat(events.stream(ParamChangeEvent.class).map(e -> e.getParam().getValue())).containsExactly("v1", "v2");

        assertThat(okAdmin(get("/api/main/param/all")).findValuesAsText("code")).contains(code);
        // A save without code is refused.
        assertThat(refusedAdmin(post("/api/main/param"), Map.of("name", "无编码", "value", "x"))).isEqualTo("参数编码为空");
    }
}
