/*
 * Checks login and token handling through the public account endpoints: the admin token is
 * accepted by the profile call, a wrong captcha or password gives code 500403, and a captcha is
 * drawn without its value and serves one login. The captcha value is read from Redis, since the
 * answer carries only the image.
 */
package com.syrotro.station.main;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrotro.station.StationTestBase;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LoginTest extends StationTestBase {

    @Test
    void rightPasswordGetsATokenThatTheProfileAccepts() throws Exception {
        // The token is expected to be 32 characters long.
        String token = adminToken();
        assertThat(token).hasSize(32);

        JsonNode profile = call(get("/api/main/profile/info").header("Authorization", "Bearer " + token));
        assertThat(profile.at("/code").asInt()).isEqualTo(200);
        assertThat(profile.at("/data/userInfo/userName").asText()).isEqualTo(ADMIN);
    }

    @Test
    void wrongCaptchaOrPasswordIsRefused() throws Exception {
        // The captcha is drawn first so the key exists; the wrong value "-" then gives 500403 with
        // no data.
        call(get("/api/main/account/captcha").param("key", "login-test"));
        JsonNode wrongCaptcha = call(withBody(post("/api/main/account/login"),
            Map.of("passport", ADMIN, "password", ADMIN_PASSWORD, "captchaKey", "login-test", "captchaValue", "-")));
        assertThat(wrongCaptcha.at("/code").asInt()).isEqualTo(500403);
        // The data may be JSON null or absent; both count as no token.
        assertThat(wrongCaptcha.at("/data").isNull() || wrongCaptcha.at("/data").isMissingNode()).isTrue();

        JsonNode wrongPassword = login(ADMIN, "not-the-password");
        assertThat(wrongPassword.at("/code").asInt()).isEqualTo(500403);
        assertThat(wrongPassword.at("/msg").asText()).isEqualTo("账号或密码错误");
    }

    @Test
    void theCaptchaIsOnlyDrawnAndServesOneLogin() throws Exception {
        JsonNode captcha = call(get("/api/main/account/captcha").param("key", "once-test"));
        assertThat(captcha.at("/data/image").asText()).isNotEmpty();
        // The answer holds only the image, so the value is read from Redis under CAPTCHA: plus the
        // key.
        assertThat(captcha.at("/data/value").isMissingNode()).isTrue();

        Map<String, String> attempt = Map.of("passport", ADMIN, "password", "not-the-password", "captchaKey", "once-test",
            "captchaValue", redis.opsForValue().get("CAPTCHA:once-test"));
        // With the right captcha the wrong password gives the password message; the retry with the
        // right password and the same captcha is refused for the captcha, so the first attempt
        // used it up even though it failed.
        assertThat(call(withBody(post("/api/main/account/login"), attempt)).at("/msg").asText()).isEqualTo("账号或密码错误");
        Map<String, String> retry = new HashMap<>(attempt);
        retry.put("password", ADMIN_PASSWORD);
        assertThat(call(withBody(post("/api/main/account/login"), retry)).at("/msg").asText()).isEqualTo("验证码错误");
    }

    @Test
    void aCallWithoutAValidTokenIsRefused() throws Exception {
        // No Authorization header and a bearer value that is not a token both get 401.
        assertThat(mvc.perform(get("/api/main/profile/info")).andReturn().getResponse().getStatus()).isEqualTo(401);
        assertThat(mvc.perform(get("/api/main/profile/info").header("Authorization", "Bearer nope"))
            .andReturn().getResponse().getStatus()).isEqualTo(401);
    }
}
