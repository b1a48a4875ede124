package com.syrotro.station.research.vo;

import com.syrotro.station.research.model.FormConfig;

import lombok.Getter;
import lombok.Setter;

/**
 * Request body of a UI form config save: the config and the ID of the user saving it.
 */
@Getter
@Setter
public class FormConfigVo extends FormConfig {
    private static final long serialVersionUID = -2297415067402862615L;
    private String userId;
}
