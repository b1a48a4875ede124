/*
 * Spring application event carrying the ScriptProcess whose script changed, consumed by
 * ProcessScriptChangeHandle to decide whether that project's cached scripts are refreshed.
 */
package com.syrotro.station.elink.event;

import com.syrotro.station.elink.model.ScriptProcess;

import java.io.Serial;

import org.springframework.context.ApplicationEvent;

public class ProcessScriptChangeEvent extends ApplicationEvent {
	@Serial
	private static final long serialVersionUID = -4613573670243084851L;

	private final ScriptProcess process;

	public ProcessScriptChangeEvent(Object source, ScriptProcess process) {
		super(source);
		this.process = process;
	}

	public ScriptProcess getProcess() {
		return process;
	}
}
