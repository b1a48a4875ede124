/*
 * Reacts asynchronously to base-document create and edit events, but acts only on documents of
 * project 200. For those documents it reads an optional project config. Then, under a lock keyed
 * by the document's root id, it runs the project's "updated_by_std" transform process twice. The
 * first run pulls a main id out of the current document contents. The second turns history loaded
 * by that id, plus those contents, into new field values. A non-empty result is written back
 * through the index service as an inner edit under user id "SI", with events disabled.
 */
package com.syrotro.station.elink.event;

import com.syrotro.station.metadata.util.ProjectParamUtil;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.DocEditOption;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.IndexTransformContext;
import org.easydoc.index.IndexTransformProcess;
import org.easydoc.index.event.BaseDocCreateEvent;
import org.easydoc.index.event.BaseDocEditEvent;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.util.DocLockHelper;
import org.easydoc.index.vo.EventEditParam;
import org.easyloader.mysql.load.DataLoader;
import org.easyloader.mysql.load.exception.MainInfoNotFoundException;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@RequiredArgsConstructor
@Component
public class P200DocsEventHandler {
	/**
	 * Only documents whose project id equals this value are processed; a null project id also
	 * fails the check and is skipped.
	 */
	private static final Integer monitorProjectId = 200;
	private static final String DOC_UPDATE_BY_STD = "updated_by_std";
	private final DataLoader dataLoader;
	private final IndexDocOperations indexDocOperations;
	private final DocIndexService docIndexService;

	/**
	 * ж–ҮжЎЈеҲӣе»әеҗҺжҢүSTDеә“ж•°жҚ®жӣҙж–°ж–ҮжЎЈ
	 *
	 * @param baseDocCreateEvent BaseDocCreateEvent
	 */
	@Async
	@EventListener(value = {BaseDocCreateEvent.class})
	public void checkIfUpdatedByStdAfterDocCreated(BaseDocCreateEvent baseDocCreateEvent) {
		JoinDoc baseDoc = baseDocCreateEvent.getBaseDoc();
		handDocUpdateByStdWrapper(baseDoc);
	}

	/**
	 * ж–ҮжЎЈзј–иҫ‘еҗҺжҢүSTDеә“ж•°жҚ®жӣҙж–°ж–ҮжЎЈ
	 *
	 * @param baseDocEditEvent BaseDocEditEvent
	 */
	@Async
	@EventListener(value = {BaseDocEditEvent.class})
	public void checkIfUpdatedByStdAfterDocEdit(BaseDocEditEvent baseDocEditEvent) {
		JoinDoc baseDoc = baseDocEditEvent.getBaseDoc();
		handDocUpdateByStdWrapper(baseDoc);
	}

	private void handDocUpdateByStdWrapper(JoinDoc sourceDoc) {
		Integer projectId = sourceDoc.getProjectId();
		if (!monitorProjectId.equals(projectId)) {
			return;
		}
		// Both listeners run asynchronously, so failures are caught here and only logged:
		// MainInfoNotFoundException becomes a warning, and any other exception becomes an error
		// carrying just its message.
		try {
			// An empty Optional, meaning the project has no "updated_by_std_config" parameter,
			// ends the work silently; the boolean result of the update is discarded.
			Optional<P200DocsEventHandler.UpdatedStdConfig> configOpt = ProjectParamUtil.getParam(projectId, P200DocsEventHandler.UpdatedStdConfig.CODE, P200DocsEventHandler.UpdatedStdConfig.class);
			configOpt.ifPresent(config -> DocLockHelper.doWithLock(sourceDoc.getRootId(), () -> handDocUpdateByStd(config, sourceDoc)));
		} catch (MainInfoNotFoundException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			log.error("ж–ҮжЎЈSTDеә“жӣҙж–°иҝҮзЁӢжү§иЎҢејӮеёё {}", e.getMessage());
		}
	}

	private Boolean handDocUpdateByStd(P200DocsEventHandler.UpdatedStdConfig config, JoinDoc baseDoc) {
		Integer projectId = baseDoc.getProjectId();
		Integer eventId = baseDoc.getEventId();
		Integer hospitalId = baseDoc.getHospitalId();

		IndexTransformProcess process = IndexTransformContext.getProcess(projectId, eventId, DOC_UPDATE_BY_STD);
		// A project and event pair with no process registered under "updated_by_std" leaves the
		// document unchanged.
		if (process == null) {
			return false;
		}

		IndexDefinition definition = IndexDefinitionSupplier.get(projectId, eventId);
		EventDoc eventDoc = indexDocOperations.findEventDocs(definition, hospitalId, baseDoc.getBaseId());
		Map<String, Object> docMap = eventDoc.withContents();
		Map<String, Object> mainIdRet = process.doProcess(definition, "mainIdFromDoc", docMap);
		// The "mainIdFromDoc" step must yield a String under MAIN_ID; a missing, null or
		// non-String value returns false before any history is loaded.
		if (!(mainIdRet.remove("MAIN_ID") instanceof String mainId)) {
			return false;
		}

		String targetDb = config.targetDb;
		String diseaseType = config.diseaseType;
		Map<String, Object> historyData = dataLoader.loadByMainId(diseaseType, targetDb, mainId);
		// The second process run sees the loaded history under "history" and the current document
		// map under "_docs"; Map.of rejects null values, so a null history map throws here.
		Map<String, Object> sourceData = Map.of("history", historyData, "_docs", docMap);
		Map<String, Object> source = process.doProcess(definition, sourceData);
		if (source == null || source.isEmpty()) {
			return false;
		}

		source.put("__valid_ignored__", true);
		EventEditParam editParam = EventEditParam.of(baseDoc);
		editParam.setDocs(source);
		// Events are disabled on this edit; without that, the write-back could raise another edit
		// event and re-enter this handler for the same document.
		DocEditOption option = new DocEditOption().sourceCode("inner").disableEvent();
		editParam.setOption(option);
		editParam.setUserId("SI");
		docIndexService.editEvent(editParam);

		return true;
	}

	private record UpdatedStdConfig(String targetDb, String diseaseType) {
		static final String CODE = "updated_by_std_config";
	}
}
