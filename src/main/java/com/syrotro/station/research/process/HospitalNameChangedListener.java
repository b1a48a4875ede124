/*
 * Refreshes the hospital name stored in indexed documents when hospital names change. The event is
 * handled asynchronously. For each project id, the listener scrolls that project's documents of
 * type code 4 for the listed hospitals. Under a lock on each document's root id, it reloads the
 * base document, writes the cached hospital name into its hospName field and saves it.
 */
package com.syrotro.station.research.process;

import com.syrotro.station.main.cache.HospitalLocalCache;
import com.syrotro.station.main.common.event.HospitalNameChangedEvent;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.impl.DocIndexOperations;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.mysql.LocalScrollDocAction;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * @description 医院名称变更处理
 */
@Component
@RequiredArgsConstructor
public class HospitalNameChangedListener {

    private final IndexDocOperations indexDocOperations;

    private final DocIndexOperations docIndexOperations;

    @Async
    @EventListener(HospitalNameChangedEvent.class)
    public void doRefreshHospitalInfo(HospitalNameChangedEvent event) {
        List<Integer> hospitalIds = event.getHospitalIds();
        List<Integer> projectIds = event.getProjectIds();
        // Projects are processed one after another; an exception in one project stops the rest
        // from being processed.
        for (Integer projectId : projectIds) {
            handleProjectHospitalNameChange(projectId, hospitalIds);
        }
    }

    private void handleProjectHospitalNameChange(Integer projectId, List<Integer> hospitalIds) {
        final IndexDefinition definition = IndexDefinitionSupplier.get(projectId);
        LocalScrollDocAction scrollDocAction = new LocalScrollDocAction(projectId);
        // The last argument is a supplier of the per-document callback that runs for each scrolled
        // index entry.
        indexDocOperations.scrollDocInType(definition, (short) 4, hospitalIds, scrollDocAction, () -> docIndex -> {
            final String rootId = String.valueOf(docIndex.getRootId());
            // The read, change and save of the base document run under the root-id lock, so they
            // are serialised with any other code that takes the same lock.
            docIndexOperations.doWithLock(rootId, () -> {
                final Integer hospitalId = docIndex.getHospitalId();
                final String baseId = String.valueOf(docIndex.getBaseId());
                final JoinDoc baseDoc = indexDocOperations.getBaseDoc(definition, hospitalId, baseId);
                // The name comes from the local hospital cache, so it is only as current as that
                // cache is when the event is handled.
                final String hospitalName = HospitalLocalCache.getName(hospitalId);
                baseDoc.getContent().put("hospName", hospitalName);
                return indexDocOperations.updateDoc(definition, baseDoc);
            });
        });
    }

}
