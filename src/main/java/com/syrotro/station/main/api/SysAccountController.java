/*
 * Account endpoints: login is handed to SysUserService, and image captchas and SMS codes are
 * created and kept in CacheService for 15 minutes under keys prefixed by their purpose. The
 * captcha key is chosen by the client, and the SMS key is the mobile number; both cached codes are
 * checked elsewhere.
 */
package com.syrotro.station.main.api;

import com.wf.captcha.SpecCaptcha;
import com.syrotro.station.main.common.SysUserService;
import com.syrotro.station.main.vo.CaptchaVo;
import com.syrotro.station.main.vo.LoginVo;

import java.security.SecureRandom;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.AppUserInfo;
import org.station.core.cache.CacheService;
import org.station.core.cache.ParamCache;
import org.station.core.log.ApiLog;
import org.station.core.sms.SmsUtil;
import org.station.core.tool.api.R;

@RestController
@RequestMapping("/api/main/account")
@AllArgsConstructor
@Slf4j
public class SysAccountController {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private final SysUserService userService;
    private final CacheService cacheService;

    @ApiLog(value = "用户登录")
    @PostMapping("/login")
    public R<AppUserInfo> login(@RequestBody LoginVo loginVo) {
        return R.data(userService.login(loginVo));
    }

    @GetMapping("/captcha")
    public R<CaptchaVo> captcha(@RequestParam String key) {
        // A repeat request with the same key overwrites the earlier code, so only the newest image
        // is valid.
        String cacheKey = "CAPTCHA:"+key;
        SpecCaptcha specCaptcha = new SpecCaptcha(130, 48, 5);
        // A 130x48 image with 5 characters; the text is stored in lower case.
        String verCode = specCaptcha.text().toLowerCase();
        // 存入缓存并设置过期时间为15分钟
        cacheService.set(cacheKey,verCode,15*60L);
        CaptchaVo data = new CaptchaVo();
        data.setKey(key);
        data.setImage(specCaptcha.toBase64());
        return new R<>(data);
    }

    @GetMapping("/smscode")
    public R<CaptchaVo> smscode(@RequestParam String mobile) {
        String cacheKey = "SMSKEY:"+mobile;
        String value = cacheService.get(cacheKey);
        // While the earlier code is still cached, a new request for the same number is refused,
        // which limits sends to one per 15 minutes.
        if(Objects.nonNull(value)){
            return R.FAILED("短信验证码已发送，请勿重复请求");
        }

        // 6位数字验证码
        String code = String.format("%06d", SECURE_RANDOM.nextInt(1000000));
        // 取得参数
        String template = ParamCache.getValue("station_login_sms_template",
            "登录验证码：{code}。有效时间15分钟，超过时间请重新获取。");

        // The code is cached only after a successful send, so a failed send does not block an
        // immediate retry.
        boolean ret = SmsUtil.send(mobile,template.replace("{code}",code));
        if(!ret){
            return R.FAILED("短信验证码发送失败");
        }
        // 存入缓存并设置过期时间为15分钟
        cacheService.set(cacheKey,code,15*60L);
        return R.OK("短信验证码已发送");
    }

}
