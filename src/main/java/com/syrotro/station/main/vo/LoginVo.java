/*
 * Carries a login submission: account, password, captcha key and answer, phone with SMS key and
 * code, and a project id, through Lombok getters and setters.
 */
package com.syrotro.station.main.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 登录提交对象
 *
 */
@Getter
@Setter
public class LoginVo {
    private String passport;//账号
    private String password;//密码
    private String captchaKey;//captchaKey
    private String captchaValue;//captchaValue
    private String phone;
    private String smsKey;
    private String smsCode;
    private Integer projectId;
}
