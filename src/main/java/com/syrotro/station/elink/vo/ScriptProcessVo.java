/*
 * Processing-script view adding the script's source text, so withScript can hand it to an action
 * when present.
 */
package com.syrotro.station.elink.vo;

import com.syrotro.station.elink.model.ScriptProcess;

import lombok.Getter;
import lombok.Setter;

/**
 * 加工脚本视图模型
 *
 */
@Getter
@Setter
public class ScriptProcessVo extends ScriptProcess implements ScriptBodyHolder {

    private static final long serialVersionUID = 8316135380888465179L;

    private String scriptBody;

}
