/*
 * Checks caches that are loaded outside request handling. The start-up runner
 * PreloadGeoCacheAfterRun is called directly after rows are inserted with plain SQL, and its
 * results are read through the static lookups of HospitalLocalCache and ZyChina3 and through the
 * public geo-name endpoint. A HospitalRefreshedEvent published through Spring must then make a
 * newly added hospital visible in the region tree and in HospitalLocalCache. The last test runs
 * CodeGenerator.main and reads the sources it writes.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.syrotro.station.main.cache.HospitalLocalCache;
import com.syrotro.station.main.cache.ZyChina3;
import com.syrotro.station.main.code.CodeGenerator;
import com.syrotro.station.main.common.event.HospitalRefreshedEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.context.ApplicationEventPublisher;

class BackgroundJobsTest extends MainTestSupport {
    /**
     * The runner is injected and called by hand, so it loads rows this test inserted after the
     * application started.
     */
    @Autowired
    private PreloadGeoCacheAfterRun preload;
    @Autowired
    private ApplicationEventPublisher publisher;

    /** The region tree a system account gets (kept in HOSPITAL_CACHE). */
    private String regions() throws Exception {
        return okAdmin(get("/api/main/project/user/regions").param("projectId", "0")).toString();
    }

    @Test
    void theStartRunnerLoadsTheGeoAndHospitalCaches() throws Exception {
        // The "t" prefix plus uid keeps the code unique, since the database is kept between runs.
        String adcode = "t" + uid;
        jdbc.update("insert into sys_adcode_geo (adcode, name, lng, lat) values (?, ?, '1', '2')", adcode, "测区" + uid);
        jdbc.update("insert into sys_zy_china3 values (?, 'p1', ?, 'c1', ?, 'a1')", "省" + uid, "市" + uid, "区" + uid);
        int ng = newHospital("新版" + uid);
        // The flag is set by SQL behind the service, so only the later run() can bring it into
        // ngHospitals; the hospital is also expected to be absent from p2Hospitals.
        jdbc.update("update sys_hospital set product_ng_enabled = 1 where id = ?", ng);
        preload.run(new DefaultApplicationArguments());
        assertThat(HospitalLocalCache.ngHospitals()).contains(ng);
        assertThat(HospitalLocalCache.p2Hospitals()).doesNotContain(ng);

        // One known code and "none" are asked; the answer keeps their order and gives a fixed
        // placeholder name for the unknown code.
        var names = ok(call(get("/api/main/public/geonamesbycodes").param("codes", adcode, "none")));
        assertThat(names.toString()).isEqualTo("[\"测区" + uid + "\",\"未知\"]");
        // The reverse lookup turns the three names back into the codes inserted above, in order.
        assertThat(ZyChina3.codesByNames("省" + uid, "市" + uid, "区" + uid)).containsExactly("p1", "c1", "a1");
    }

    @Test
    void aHospitalRefreshReloadsTheHospitalCaches() throws Exception {
        // The first call fills the region cache, so the hospital added next stays absent from it
        // until a refresh.
        regions();
        int hospital = newHospital("新院" + uid);
        assertThat(regions()).doesNotContain("新院" + uid);
        assertThat(HospitalLocalCache.hospitalIds(null, null, null, Set.of(hospital), false)).isEmpty();

        // After the event the region tree is checked at once, while HospitalLocalCache is polled
        // with await until the hospital appears.
        publisher.publishEvent(new HospitalRefreshedEvent(this));
        assertThat(regions()).contains("新院" + uid);
        await(() -> !HospitalLocalCache.hospitalIds(null, null, null, Set.of(hospital), false).isEmpty());
    }

    @Test
    void theCodeGeneratorWritesSourcesFromTheTemplates() throws Exception {
        // For a compiled-classes directory such as project/target/classes, two parents up is
        // project, so the output is project/target/output.
        Path classes = Paths.get(CodeGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path out = classes.getParent().getParent().resolve("target").resolve("output");
        // The old file is removed first so the assertions read what this run wrote and not a
        // leftover.
        Files.deleteIfExists(out.resolve("OutputTemplateService.java"));
        CodeGenerator.main(new String[0]);

        assertThat(Files.readString(out.resolve("OutputTemplateService.java")))
            .contains("package com.syrotro.station.research.service;", "class OutputTemplateService extends IntIdService<OutputTemplate>");
        assertThat(Files.readString(out.resolve("OutputTemplateController.java")))
            .contains("private final OutputTemplateService outputTemplateService;");
        assertThat(Files.readString(out.resolve("OutputTemplateMapper.java")))
            .contains("interface OutputTemplateMapper extends EmMapper<OutputTemplate>");
    }
}
