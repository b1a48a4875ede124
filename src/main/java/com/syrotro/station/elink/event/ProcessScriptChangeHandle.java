/*
 * Listens for ProcessScriptChangeEvent and, when the changed script's process type equals
 * ProcessType.GLOBAL's type, refreshes the cached process scripts of that script's project; for
 * other types it only logs.
 */
package com.syrotro.station.elink.event;

import com.syrotro.station.elink.model.ProcessType;
import com.syrotro.station.elink.model.ScriptProcess;
import com.syrotro.station.elink.process.ProjectProcessScriptSupport;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Slf4j
@Component
public class ProcessScriptChangeHandle {
	private final ProjectProcessScriptSupport projectProcessScriptSupport;

	@EventListener(ProcessScriptChangeEvent.class)
	public void onScriptChange(ProcessScriptChangeEvent event) {
		log.info("еҲ·ж–°йЎ№зӣ®еӨ„зҗҶиҝҮзЁӢи„ҡжң¬зј“еӯҳ");
		ScriptProcess process = event.getProcess();
		// Objects.equals keeps a null process type from throwing; such a change simply skips the
		// refresh.
		if (Objects.equals(ProcessType.GLOBAL.type, process.getProcessType())) {
			projectProcessScriptSupport.refresh(process.getProjectId());
		}
	}
}
