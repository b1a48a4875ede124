/*
 * Holds display settings: title, mini logo URL, view configuration and a free-form custom map.
 * Jackson serializes it with null properties omitted, so unset settings are absent from the JSON.
 */
package com.syrotro.station.main.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.syrotro.station.main.vo.ViewConfig;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScopeInfo {

	private String title;

	private String miniLogoUrl;

	private ViewConfig viewConfig;

	private Map<String, Object> custom;

}
