/*
 * Checks two endpoints reached without an admin token: the site configuration looked up by domain,
 * and sign-in with an SMS code. The SMS test reads the sent code from Redis under the SMSKEY
 * prefix, so it needs the same Redis the server writes to.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PublicAccountTest extends MainTestSupport {
    @Test
    void siteConfigIsFoundByDomainWithoutSigningIn() throws Exception {
        String domain = uid + ".example.org";
        // The row goes straight into the table so that the lookup has a known domain.
        jdbc.update("insert into sys_site_config (domain, title, status) values (?, ?, 1)", domain, "站点" + uid);
        var config = ok(call(get("/api/main/public/config").param("domain", domain)));
        assertThat(config.at("/siteConfig/title").asText()).isEqualTo("站点" + uid);
        assertThat(config.get("siteName").asText()).isEqualTo("station");
        // An unknown domain still succeeds and echoes the domain, but with a site config other
        // than the inserted one.
        var unknown = ok(call(get("/api/main/public/config").param("domain", "no." + domain)));
        assertThat(unknown.get("domain").asText()).isEqualTo("no." + domain);
        assertThat(unknown.at("/siteConfig/title").asText()).isNotEqualTo("站点" + uid);
    }

    @Test
    void anSmsCodeIsSentOnceAndSignsIn() throws Exception {
        // For a non-negative nanoTime the remainder is below 1e9. Adding 3e9 then gives ten digits
        // between 3000000000 and 3999999999, so the number has eleven digits and starts with 1.
        String mobile = "1" + (System.nanoTime() % 1_000_000_000L + 3_000_000_000L);
        okAdmin(post("/api/main/user/add"), Map.of("userName", "m" + uid, "realName", "短信", "password", "x",
            "phone", mobile));
        assertThat(call(get("/api/main/account/smscode").param("mobile", mobile)).get("msg").asText()).isEqualTo("短信验证码已发送");
        // A second request for the same number right after the first is refused.
        assertThat(refused(call(get("/api/main/account/smscode").param("mobile", mobile)))).isEqualTo("短信验证码已发送，请勿重复请求");

        String code = redis.opsForValue().get("SMSKEY:" + mobile);
        assertThat(code).matches("\\d{6}");
        var signedIn = ok(call(withBody(post("/api/main/account/login"), Map.of("phone", mobile, "smsCode", code))));
        assertThat(signedIn.get("userName").asText()).isEqualTo("m" + uid);
        assertThat(refused(call(withBody(post("/api/main/account/login"), Map.of("phone", mobile, "smsCode", "x")))))
            .isEqualTo("短信验证码错误");
    }
}
