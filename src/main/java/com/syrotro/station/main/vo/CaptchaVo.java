package com.syrotro.station.main.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * 验证码响应对象
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CaptchaVo {

    /**
     * 验证码的KEY
     */
    private String key;

    /**
     * 验证码图片
     */
    private String image;

    /**
     * 验证码的值
     */
    private String value;
}
