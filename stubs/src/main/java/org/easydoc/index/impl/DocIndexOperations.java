// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.impl;

import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.IndexEventPostProcess;
import org.easydoc.index.IndexPostProcessContext;
import org.easydoc.index.IndexSubjectPostProcess;
import org.easydoc.index.exception.DocIndexException;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.FieldInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;
import org.easydoc.index.util.DataTypeUtil;
import org.easydoc.index.util.DocIdUtil;
import org.easydoc.index.util.DocJson;
import org.easydoc.index.util.DocLockHelper;
import org.easydoc.mysql.ScrollDocAction;
import org.easydoc.mysql.mapper.DocEditMapper;
import org.easydoc.mysql.mapper.DocIndexMapper;
import org.easydoc.mysql.model.DocEdit;
import org.easydoc.mysql.model.DocIndex;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reads and writes of stored documents: MariaDB (table easydoc_doc_index, edit logs in
 * easydoc_doc_edit) is the store of record, every change is also sent to OpenSearch
 * ({@link OpenSearchDocIndexer}). Changes are written as the difference between the documents
 * loaded and the documents after the change, so unchanged documents are not written again.
 */
@Slf4j
@Component
public class DocIndexOperations implements IndexDocOperations {

    private static final int SCROLL_SIZE = 200;

    private static final List<Short> ROOT = List.of(DomainInfo.TYPE_ROOT);
    private static final List<Short> ROOT_EXT = List.of(DomainInfo.TYPE_ROOT_EXT);
    private static final List<Short> BASE = List.of(DomainInfo.TYPE_EVENT_BASE);
    private static final List<Short> EVENT_EXT = List.of(DomainInfo.TYPE_EVENT_EXT);
    private static final List<Short> EVENT_LEVEL = List.of(DomainInfo.TYPE_EVENT_BASE, DomainInfo.TYPE_EVENT_EXT);
    private static final List<Short> NOT_ROOT = List.of(DomainInfo.TYPE_ROOT_EXT, DomainInfo.TYPE_EVENT_BASE,
            DomainInfo.TYPE_EVENT_EXT);

    private final DocIndexMapper docIndexMapper;

    private final DocEditMapper docEditMapper;

    private final OpenSearchDocIndexer searchIndexer;

    private final TransactionTemplate transactionTemplate;

    public DocIndexOperations(DocIndexMapper docIndexMapper, DocEditMapper docEditMapper,
                              OpenSearchDocIndexer searchIndexer, PlatformTransactionManager transactionManager) {
        this.docIndexMapper = docIndexMapper;
        this.docEditMapper = docEditMapper;
        this.searchIndexer = searchIndexer;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    // ------------------------------------------------------------------ reads

    private List<JoinDoc> select(IndexDefinition d, Integer hospitalId, Integer eventId, Collection<Short> types,
                                 Collection<String> domainNames, Collection<String> rootIds, Collection<String> baseIds) {
        List<JoinDoc> docs = new ArrayList<>();
        for (DocIndex row : docIndexMapper.selectDocs(d.getProjectId(), hospitalId, eventId, types,
                emptyToNull(domainNames), rootIds, baseIds, null, false)) {
            docs.add(row.toJoinDoc());
        }
        return docs;
    }

    private static <T> Collection<T> emptyToNull(Collection<T> c) {
        return c == null || c.isEmpty() ? null : c;
    }

    private static JoinDoc first(List<JoinDoc> docs) {
        return docs.isEmpty() ? null : docs.get(0);
    }

    private static Map<String, List<JoinDoc>> groupByDomain(IndexDefinition d, List<JoinDoc> docs) {
        Map<String, List<JoinDoc>> map = new LinkedHashMap<>();
        for (DomainInfo domain : d.getDomains()) {
            for (JoinDoc doc : docs) {
                if (domain.getName().equals(doc.getDomainName())) {
                    map.computeIfAbsent(domain.getName(), k -> new ArrayList<>()).add(doc);
                }
            }
        }
        for (JoinDoc doc : docs) {
            if (d.domainByName(doc.getDomainName()) == null) {
                map.computeIfAbsent(doc.getDomainName(), k -> new ArrayList<>()).add(doc);
            }
        }
        return map;
    }

    @Override
    public JoinDoc getRootDoc(IndexDefinition definition, Integer hospitalId, String rootId) {
        return rootId == null ? null : first(select(definition, hospitalId, null, ROOT, null, List.of(rootId), null));
    }

    @Override
    public JoinDoc getBaseDoc(IndexDefinition definition, Integer hospitalId, String baseId) {
        return baseId == null ? null : first(select(definition, hospitalId, null, BASE, null, null, List.of(baseId)));
    }

    /**
     * The stored document of a domain type whose unique key values are the given ones.
     */
    public JoinDoc findByUnique(IndexDefinition definition, Integer hospitalId, Integer eventId, short domainType,
                                String uniqueSource) {
        for (DocIndex row : docIndexMapper.selectDocs(definition.getProjectId(), hospitalId, eventId,
                List.of(domainType), null, null, null, uniqueSource, false)) {
            return row.toJoinDoc();
        }
        return null;
    }

    /**
     * A stored document by id, deleted or not.
     */
    public JoinDoc getDoc(IndexDefinition definition, String docId) {
        DocIndex row = docIndexMapper.selectById(definition.getProjectId(), docId);
        return row == null ? null : row.toJoinDoc();
    }

    @Override
    public List<JoinDoc> findRootDocByRootIds(IndexDefinition definition, Integer hospitalId, List<String> rootIds) {
        if (rootIds == null || rootIds.isEmpty()) {
            return new ArrayList<>();
        }
        return select(definition, hospitalId, null, ROOT, null, rootIds, null);
    }

    @Override
    public List<JoinDoc> findBaseDocByRootId(IndexDefinition definition, Integer hospitalId, String rootId) {
        return rootId == null ? new ArrayList<>() : select(definition, hospitalId, null, BASE, null, List.of(rootId), null);
    }

    @Override
    public List<JoinDoc> findBaseDocByEventIdAndRootIds(IndexDefinition definition, Integer hospitalId, Integer eventId,
                                                        Set<String> rootIds) {
        if (rootIds == null || rootIds.isEmpty()) {
            return new ArrayList<>();
        }
        return select(definition, hospitalId, eventId, BASE, null, rootIds, null);
    }

    @Override
    public Map<String, List<JoinDoc>> findRootExtDocs(IndexDefinition definition, Integer hospitalId, String rootId) {
        return findRootExtDocs(definition, hospitalId, rootId, null);
    }

    @Override
    public Map<String, List<JoinDoc>> findRootExtDocs(IndexDefinition definition, Integer hospitalId, String rootId,
                                                      Set<String> domainNames) {
        if (rootId == null) {
            return new LinkedHashMap<>();
        }
        return groupByDomain(definition, select(definition, hospitalId, null, ROOT_EXT, domainNames, List.of(rootId), null));
    }

    @Override
    public Map<String, List<JoinDoc>> findEventExtByBaseId(IndexDefinition definition, Integer hospitalId, String baseId) {
        return findEventExtByBaseId(definition, hospitalId, baseId, null);
    }

    @Override
    public Map<String, List<JoinDoc>> findEventExtByBaseId(IndexDefinition definition, Integer hospitalId, String baseId,
                                                           Set<String> domainNames) {
        if (baseId == null) {
            return new LinkedHashMap<>();
        }
        return groupByDomain(definition, select(definition, hospitalId, null, EVENT_EXT, domainNames, null, List.of(baseId)));
    }

    @Override
    public List<JoinDoc> findBaseExtByBaseIdsInDomain(IndexDefinition definition, Integer hospitalId,
                                                      List<String> baseIds, String domainName) {
        if (baseIds == null || baseIds.isEmpty()) {
            return new ArrayList<>();
        }
        return select(definition, hospitalId, null, EVENT_EXT, List.of(domainName), null, baseIds);
    }

    @Override
    public Map<String, Map<String, List<JoinDoc>>> findBaseExtByBaseIdsInDomains(IndexDefinition definition,
                                                                               Integer hospitalId, List<String> baseIds,
                                                                               List<String> domainNames) {
        Map<String, Map<String, List<JoinDoc>>> map = new LinkedHashMap<>();
        if (baseIds == null || baseIds.isEmpty()) {
            return map;
        }
        for (JoinDoc doc : select(definition, hospitalId, null, EVENT_EXT, domainNames, null, baseIds)) {
            map.computeIfAbsent(doc.getBaseId(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(doc.getDomainName(), k -> new ArrayList<>()).add(doc);
        }
        return map;
    }

    @Override
    public EventDoc findEventDocs(IndexDefinition definition, Integer hospitalId, String baseId) {
        return findEventDocs(definition, hospitalId, baseId, null);
    }

    @Override
    public EventDoc findEventDocs(IndexDefinition definition, Integer hospitalId, String baseId, Set<String> domainNames) {
        JoinDoc base = getBaseDoc(definition, hospitalId, baseId);
        if (base == null) {
            return new EventDoc(definition, null, null, null);
        }
        JoinDoc root = getRootDoc(definition, base.getHospitalId(), base.getRootId());
        List<JoinDoc> exts = new ArrayList<>();
        for (JoinDoc doc : select(definition, base.getHospitalId(), null, List.of(DomainInfo.TYPE_ROOT_EXT,
                DomainInfo.TYPE_EVENT_EXT), domainNames, List.of(base.getRootId()), null)) {
            if (doc.getDomainType() == DomainInfo.TYPE_ROOT_EXT || baseId.equals(doc.getBaseId())) {
                exts.add(doc);
            }
        }
        return new EventDoc(definition, root, base, groupByDomain(definition, exts));
    }

    @Override
    public SubjectPack findSubjectPack(IndexDefinition definition, Integer hospitalId, String rootId) {
        return findSubjectPack(definition, hospitalId, rootId, (List<String>) null, null);
    }

    @Override
    public SubjectPack findSubjectPack(IndexDefinition definition, Integer hospitalId, String rootId, Set<String> domainNames) {
        return findSubjectPack(definition, hospitalId, rootId, (List<String>) null, domainNames);
    }

    @Override
    public SubjectPack findSubjectPack(IndexDefinition definition, Integer hospitalId, String rootId, String baseId,
                                       Set<String> domainNames) {
        return findSubjectPack(definition, hospitalId, rootId, baseId == null ? null : List.of(baseId), domainNames);
    }

    @Override
    public SubjectPack findSubjectPack(IndexDefinition definition, Integer hospitalId, String rootId,
                                       List<String> baseIds, Set<String> domainNames) {
        JoinDoc root = getRootDoc(definition, hospitalId, rootId);
        if (root == null) {
            return null;
        }
        List<JoinDoc> rootExts = new ArrayList<>();
        List<JoinDoc> bases = new ArrayList<>();
        Map<String, List<JoinDoc>> eventExts = new LinkedHashMap<>();
        for (JoinDoc doc : select(definition, root.getHospitalId(), null, NOT_ROOT, null, List.of(rootId), null)) {
            short type = doc.getDomainType() == null ? 0 : doc.getDomainType();
            if (type == DomainInfo.TYPE_EVENT_BASE) {
                if (baseIds == null || baseIds.contains(doc.getBaseId())) {
                    bases.add(doc);
                }
            } else if (domainNames == null || domainNames.isEmpty() || domainNames.contains(doc.getDomainName())) {
                if (type == DomainInfo.TYPE_ROOT_EXT) {
                    rootExts.add(doc);
                } else if (baseIds == null || baseIds.contains(doc.getBaseId())) {
                    eventExts.computeIfAbsent(doc.getBaseId(), k -> new ArrayList<>()).add(doc);
                }
            }
        }
        bases.sort(Comparator.comparing(JoinDoc::getDocTime, Comparator.nullsLast(Comparator.naturalOrder())));
        List<EventDoc> events = new ArrayList<>();
        for (JoinDoc base : bases) {
            events.add(new EventDoc(definition, root, base,
                    groupByDomain(definition, eventExts.getOrDefault(base.getBaseId(), List.of()))));
        }
        return new SubjectPack(definition, root, groupByDomain(definition, rootExts), events);
    }

    // ------------------------------------------------------------------ writes

    /**
     * Writes the difference between the documents as loaded (originals) and as changed (current):
     * new and changed documents are stored, originals missing from current are deleted. Edit logs
     * are kept when a user is given. Returns the number of documents written or deleted.
     */
    public int write(IndexDefinition definition, Collection<JoinDoc> originals, Collection<JoinDoc> current,
                     String userId, String sourceCode, boolean refresh) {
        Map<String, JoinDoc> origins = new LinkedHashMap<>();
        for (JoinDoc o : originals) {
            origins.put(o.getUid(), o);
        }
        long now = System.currentTimeMillis();
        List<JoinDoc> saves = new ArrayList<>();
        List<DocEdit> logs = new ArrayList<>();
        Set<String> currentIds = new HashSet<>();
        for (JoinDoc doc : current) {
            currentIds.add(doc.getUid());
            JoinDoc origin = origins.get(doc.getUid());
            if (origin != null && sameDoc(origin, doc)) {
                continue;
            }
            if (origin == null && doc.getCreateTime() == null) {
                doc.setCreateTime(now);
                doc.setCreateUser(userId);
            }
            doc.setModifyTime(now);
            doc.setModifyUser(userId);
            saves.add(doc);
            if (userId != null) {
                logs.add(editLog(origin == null ? "CREATE" : "EDIT", origin, doc, userId, sourceCode, now));
            }
        }
        List<JoinDoc> deletes = new ArrayList<>();
        for (JoinDoc o : originals) {
            if (!currentIds.contains(o.getUid())) {
                deletes.add(o);
                if (userId != null) {
                    logs.add(editLog("DELETE", o, null, userId, sourceCode, now));
                }
            }
        }
        if (saves.isEmpty() && deletes.isEmpty()) {
            return 0;
        }
        List<String> deleteIds = deletes.stream().map(JoinDoc::getUid).toList();
        transactionTemplate.executeWithoutResult(status -> {
            for (JoinDoc doc : saves) {
                docIndexMapper.upsert(DocIndex.of(doc));
            }
            if (!deleteIds.isEmpty()) {
                docIndexMapper.updateStatus(definition.getProjectId(), deleteIds, DocIndex.DELETED, userId, now);
            }
            for (DocEdit log : logs) {
                docEditMapper.insert(log);
            }
        });
        searchIndexer.write(definition, saves, deleteIds, refresh);
        return saves.size() + deletes.size();
    }

    private static boolean sameDoc(JoinDoc a, JoinDoc b) {
        return Objects.equals(a.getProjectId(), b.getProjectId())
                && Objects.equals(a.getEventId(), b.getEventId())
                && Objects.equals(a.getHospitalId(), b.getHospitalId())
                && Objects.equals(a.getRootId(), b.getRootId())
                && Objects.equals(a.getBaseId(), b.getBaseId())
                && Objects.equals(a.getDomainName(), b.getDomainName())
                && Objects.equals(a.getDocTime(), b.getDocTime())
                && Objects.equals(a.getUniqueSource(), b.getUniqueSource())
                && DocJson.toJson(a.getContent()).equals(DocJson.toJson(b.getContent()));
    }

    private static DocEdit editLog(String type, JoinDoc before, JoinDoc after, String userId, String sourceCode, long now) {
        JoinDoc doc = after != null ? after : before;
        DocEdit log = new DocEdit();
        log.setId(DocIdUtil.getUUID());
        log.setProjectId(doc.getProjectId());
        log.setEventId(doc.getEventId());
        log.setHospitalId(doc.getHospitalId());
        log.setRootId(doc.getRootId());
        log.setBaseId(doc.getBaseId());
        log.setDocId(doc.getUid());
        log.setDomainName(doc.getDomainName());
        log.setDomainType(doc.getDomainType());
        log.setEditType(type);
        log.setBeforeContent(before == null ? null : DocJson.toJson(before.getContent()));
        log.setAfterContent(after == null ? null : DocJson.toJson(after.getContent()));
        log.setSourceCode(sourceCode);
        log.setUserId(userId);
        log.setCreateTime(now);
        return log;
    }

    @Override
    public boolean updateDoc(IndexDefinition definition, JoinDoc doc) {
        JoinDoc stored = getDoc(definition, doc.getUid());
        DomainInfo domain = definition.domainByName(doc.getDomainName());
        JoinDoc changed = doc.copy();
        if (domain != null) {
            changed.setContent(normalize(domain, changed.getContent()));
            refresh(domain, changed);
        }
        List<JoinDoc> originals = stored == null ? List.of() : List.of(stored);
        return write(definition, originals, List.of(changed), null, null, false) > 0;
    }

    /**
     * Restores the documents deleted together with the event document, or, when the event
     * document is not deleted, the deleted documents of the event.
     */
    @Override
    public int resumeEventDoc(IndexDefinition definition, Integer hospitalId, String baseId) {
        List<DocIndex> deleted = new ArrayList<>();
        Long baseDeletedAt = null;
        for (DocIndex row : docIndexMapper.selectDocs(definition.getProjectId(), hospitalId, null, EVENT_LEVEL,
                null, null, List.of(baseId), null, true)) {
            if (Objects.equals(row.getStatus(), DocIndex.DELETED)) {
                deleted.add(row);
                if (Objects.equals(row.getDomainType(), DomainInfo.TYPE_EVENT_BASE)) {
                    baseDeletedAt = row.getModifyTime();
                }
            }
        }
        List<JoinDoc> docs = new ArrayList<>();
        for (DocIndex row : deleted) {
            if (baseDeletedAt == null || Objects.equals(baseDeletedAt, row.getModifyTime())) {
                docs.add(row.toJoinDoc());
            }
        }
        if (docs.isEmpty()) {
            return 0;
        }
        long now = System.currentTimeMillis();
        List<String> ids = docs.stream().map(JoinDoc::getUid).toList();
        docIndexMapper.updateStatus(definition.getProjectId(), ids, DocIndex.NORMAL, null, now);
        docs.forEach(d -> d.setModifyTime(now));
        searchIndexer.write(definition, docs, null, true);
        return docs.size();
    }

    /**
     * Writes all stored documents of a subject to OpenSearch again and removes its deleted ones
     * from it.
     */
    public int resyncSearch(IndexDefinition definition, Integer hospitalId, String rootId) {
        List<JoinDoc> saved = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        for (DocIndex row : docIndexMapper.selectDocs(definition.getProjectId(), hospitalId, null, null, null,
                List.of(rootId), null, null, true)) {
            if (Objects.equals(row.getStatus(), DocIndex.DELETED)) {
                deleted.add(row.getId());
            } else {
                saved.add(row.toJoinDoc());
            }
        }
        searchIndexer.write(definition, saved, deleted, false);
        return saved.size();
    }

    /**
     * Moves all documents of a subject to another hospital; returns how many.
     */
    public int moveHospital(IndexDefinition definition, Integer hospitalId, String rootId, Integer targetHospitalId) {
        int count = docIndexMapper.updateHospital(definition.getProjectId(), hospitalId, rootId, targetHospitalId,
                null, System.currentTimeMillis());
        resyncSearch(definition, targetHospitalId, rootId);
        return count;
    }

    /**
     * Removes all documents of the project from MariaDB.
     */
    public int removeProject(IndexDefinition definition) {
        return docIndexMapper.deleteProject(definition.getProjectId());
    }

    @Override
    public int reindex(IndexDefinition definition, ScrollDocAction action) {
        searchIndexer.recreate(definition);
        return scrollDocInType(definition, DomainInfo.TYPE_ROOT, null, action, () -> root -> {
            List<JoinDoc> docs = new ArrayList<>();
            for (DocIndex row : docIndexMapper.selectDocs(definition.getProjectId(), root.getHospitalId(), null, null,
                    null, List.of(root.getRootId()), null, null, false)) {
                docs.add(row.toJoinDoc());
            }
            searchIndexer.write(definition, docs, null, false);
        });
    }

    @Override
    public int scrollDocInType(IndexDefinition definition, short domainType, List<Integer> hospitalIds,
                               ScrollDocAction action, Supplier<Consumer<DocIndex>> consumer) {
        boolean eventLevel = domainType == DomainInfo.TYPE_EVENT_BASE || domainType == DomainInfo.TYPE_EVENT_EXT;
        Integer eventId = eventLevel && definition.getEventId() != null && definition.getEventId() > 0
                ? definition.getEventId() : null;
        Collection<Integer> hids = emptyToNull(hospitalIds);
        long total = docIndexMapper.countType(definition.getProjectId(), domainType, eventId, hids);
        action.start();
        Consumer<DocIndex> handler = consumer.get();
        int count = 0;
        String lastId = null;
        try {
            while (!action.canceled()) {
                List<DocIndex> rows = docIndexMapper.scroll(definition.getProjectId(), domainType, eventId, hids,
                        lastId, SCROLL_SIZE);
                if (rows.isEmpty()) {
                    break;
                }
                for (DocIndex row : rows) {
                    if (action.canceled()) {
                        break;
                    }
                    try {
                        handler.accept(row);
                    } catch (RuntimeException e) {
                        log.error("文档[{}]处理异常: {}", row.getId(), e.getMessage());
                    }
                    count++;
                }
                lastId = rows.get(rows.size() - 1).getId();
                action.resetCursor(count, total);
            }
        } finally {
            action.close();
        }
        return count;
    }

    // ------------------------------------------------------------------ post-processes

    public <T> T doWithLock(String rootId, Supplier<T> action) {
        return DocLockHelper.doWithLock(rootId, action);
    }

    public void runBasePostProcess(IndexDefinition definition, Integer hospitalId, String baseId) {
        JoinDoc base = getBaseDoc(definition, hospitalId, baseId);
        if (base == null) {
            throw new DocIndexException("病史数据不存在");
        }
        IndexPostProcessContext.EventPostProcessWrapper wrapper =
                IndexPostProcessContext.eventWrapper(definition, base.getEventId(), base.getHospitalId());
        if (wrapper != null) {
            runWithBasePostProcessWrapper(definition, wrapper, base.getHospitalId(), baseId);
        }
    }

    public void runWithBasePostProcessWrapper(IndexDefinition definition,
                                              IndexPostProcessContext.EventPostProcessWrapper wrapper,
                                              Integer hospitalId, String baseId) {
        JoinDoc base = getBaseDoc(definition, hospitalId, baseId);
        if (base == null || wrapper == null) {
            return;
        }
        doWithLock(base.getRootId(), () -> {
            EventDoc stored = findEventDocs(definition, base.getHospitalId(), baseId);
            EventDoc working = copyOf(stored);
            runEventPostProcesses(definition, wrapper.processes(), working, List.of(), true);
            return write(definition, stored.allDocs(), working.allDocs(), null, null, false);
        });
    }

    public void runRootPostProcess(IndexDefinition definition, Integer hospitalId, String rootId) {
        List<IndexSubjectPostProcess> processes = IndexPostProcessContext.subjectProcesses(definition.getProjectId());
        if (processes.isEmpty()) {
            return;
        }
        doWithLock(rootId, () -> {
            SubjectPack stored = findSubjectPack(definition, hospitalId, rootId);
            if (stored == null) {
                return 0;
            }
            SubjectPack working = copyOf(stored);
            runSubjectPostProcesses(definition, processes, working, List.of(), true);
            return write(definition, docsOf(stored), docsOf(working), null, null, false);
        });
    }

    /**
     * Runs the event post-processes triggered by the written domains (all when force) on the
     * working event and applies their results to it.
     */
    public void runEventPostProcesses(IndexDefinition definition, List<IndexEventPostProcess> processes,
                                      EventDoc working, Collection<String> writtenDomains, boolean force) {
        for (IndexEventPostProcess p : processes) {
            if (force || IndexPostProcessContext.triggered(p, writtenDomains)) {
                Map<String, Object> result = p.doProcess(definition, working);
                applyResult(definition, result, working.getRootDoc(), working.getBaseDoc(), working.getExtDocs());
            }
        }
    }

    /**
     * Runs the subject post-processes triggered by the written domains (all when force) on the
     * working subject and applies their results to its subject-level documents.
     */
    public void runSubjectPostProcesses(IndexDefinition definition, List<IndexSubjectPostProcess> processes,
                                        SubjectPack working, Collection<String> writtenDomains, boolean force) {
        for (IndexSubjectPostProcess p : processes) {
            if (force || IndexPostProcessContext.triggered(p, writtenDomains)) {
                Map<String, Object> result = p.doProcess(definition, working);
                applyResult(definition, result, working.getRootDoc(), null, working.getRootExtDocs());
            }
        }
    }

    /**
     * Applies contents by domain name to working documents: a map is merged into the subject or
     * event document, into the single document of a non-repeatable domain, or into the document
     * whose uid is its "_id" (else added as a new document); a list replaces the domain's
     * documents (keeping the ids at the same positions). Domains on the event are skipped without
     * an event document.
     */
    public void applyResult(IndexDefinition definition, Map<String, Object> result, JoinDoc root, JoinDoc base,
                            Map<String, List<JoinDoc>> exts) {
        if (result == null) {
            return;
        }
        for (Map.Entry<String, Object> e : result.entrySet()) {
            DomainInfo domain = definition.domainByName(e.getKey());
            if (domain == null) {
                continue;
            }
            Object value = e.getValue();
            if (domain.typeOfRoot() || domain.typeOfEventBase()) {
                JoinDoc doc = domain.typeOfRoot() ? root : base;
                Map<String, Object> content = firstMap(value);
                if (doc != null && content != null) {
                    doc.getContent().putAll(normalize(domain, content));
                    refresh(domain, doc);
                }
                continue;
            }
            if (root == null || (domain.typeOfEventExt() && base == null)) {
                continue;
            }
            List<JoinDoc> docs = exts.computeIfAbsent(domain.getName(), k -> new ArrayList<>());
            if (value instanceof Collection<?> list) {
                List<JoinDoc> replaced = new ArrayList<>();
                int i = 0;
                for (Object item : list) {
                    if (item instanceof Map<?, ?> m) {
                        String reuse = i < docs.size() ? docs.get(i).getUid() : null;
                        replaced.add(newDoc(definition, domain, root, base, toContent(m), reuse));
                        i++;
                    }
                }
                docs.clear();
                docs.addAll(replaced);
            } else if (value instanceof Map<?, ?> m) {
                Map<String, Object> content = toContent(m);
                Object id = content.remove("_id");
                JoinDoc target = null;
                if (domain.single()) {
                    target = docs.isEmpty() ? null : docs.get(0);
                } else if (id != null) {
                    target = docs.stream().filter(d -> id.toString().equals(d.getUid())).findFirst().orElse(null);
                }
                if (target != null) {
                    target.getContent().putAll(normalize(domain, content));
                    refresh(domain, target);
                } else {
                    docs.add(newDoc(definition, domain, root, base, content, null));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstMap(Object value) {
        if (value instanceof Map<?, ?> m) {
            return toContent(m);
        }
        if (value instanceof List<?> l && !l.isEmpty() && l.get(0) instanceof Map<?, ?> m) {
            return toContent(m);
        }
        return null;
    }

    public static Map<String, Object> toContent(Map<?, ?> map) {
        Map<String, Object> content = new LinkedHashMap<>();
        map.forEach((k, v) -> content.put(String.valueOf(k), v));
        return content;
    }

    // ------------------------------------------------------------------ document building

    /**
     * A new document of a domain under the given subject (and event for event domains). Its id is
     * the given one, else derived from its parent and unique key values, else random.
     */
    public JoinDoc newDoc(IndexDefinition definition, DomainInfo domain, JoinDoc root, JoinDoc base,
                          Map<String, Object> content, String uid) {
        JoinDoc doc = new JoinDoc();
        doc.setProjectId(definition.getProjectId());
        doc.setDomainName(domain.getName());
        doc.setDomainType(domain.getType());
        JoinDoc parent = domain.typeOfEventExt() ? base : root;
        doc.setHospitalId(parent.getHospitalId());
        doc.setRootId(root != null ? root.getRootId() : parent.getRootId());
        if (domain.typeOfEventExt()) {
            doc.setBaseId(base.getBaseId());
            doc.setEventId(base.getEventId());
        } else {
            doc.setEventId(IndexDefinition.CROSS_EVENT);
        }
        doc.setContent(normalize(domain, content));
        refresh(domain, doc);
        if (uid == null) {
            uid = doc.getUniqueSource() != null
                    ? DocIdUtil.idOf("D", definition.getProjectId(), parent.getUid(), domain.getName(), doc.getUniqueSource())
                    : DocIdUtil.getUUID();
        }
        doc.setUid(uid);
        return doc;
    }

    /**
     * Sets the document time and unique key values from its content.
     */
    public static void refresh(DomainInfo domain, JoinDoc doc) {
        doc.setDocTime(docTime(domain, doc.getContent()));
        doc.setUniqueSource(uniqueSource(domain, doc.getContent()));
    }

    public static Long docTime(DomainInfo domain, Map<String, Object> content) {
        if (domain.getTimeSeriesKey() == null) {
            return null;
        }
        try {
            return DataTypeUtil.castToTimestamp(content.get(domain.getTimeSeriesKey()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The values of the domain's unique keys joined by "|": level 1 keys, else level 2, else
     * level 3, each only when all its values are present; null otherwise.
     */
    public static String uniqueSource(DomainInfo domain, Map<String, Object> content) {
        for (String[] keys : List.of(domain.getUniqueKeys(), domain.getUniqueKeys2(), domain.getUniqueKeys3())) {
            if (keys == null || keys.length == 0) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (String k : keys) {
                Object v = content.get(k);
                if (v == null || v.toString().isBlank()) {
                    values = null;
                    break;
                }
                values.add(v.toString().trim());
            }
            if (values != null) {
                String s = String.join("|", values);
                return s.length() > 255 ? DocIdUtil.idOf(s) : s;
            }
        }
        return null;
    }

    public static boolean hasUniqueKeys(DomainInfo domain) {
        return domain.getUniqueKeys().length > 0 || domain.getUniqueKeys2().length > 0
                || domain.getUniqueKeys3().length > 0;
    }

    /**
     * Content with dates as epoch milliseconds and the values of declared fields converted to
     * their data types where possible; keys starting with "__" are dropped.
     */
    public static Map<String, Object> normalize(DomainInfo domain, Map<String, Object> content) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (content == null) {
            return out;
        }
        content.forEach((k, v) -> {
            if (k == null || k.startsWith("__")) {
                return;
            }
            Object value = v;
            if (value instanceof Date || value instanceof TemporalAccessor) {
                value = DataTypeUtil.castToTimestamp(value);
            }
            FieldInfo field = domain.fieldByName(k);
            if (field != null) {
                value = field.getDataType().normalize(value);
            }
            out.put(k, value);
        });
        return out;
    }

    // ------------------------------------------------------------------ working copies

    public static EventDoc copyOf(EventDoc event) {
        Map<String, List<JoinDoc>> exts = new LinkedHashMap<>();
        event.getExtDocs().forEach((dn, docs) -> {
            List<JoinDoc> list = new ArrayList<>();
            docs.forEach(d -> list.add(d.copy()));
            exts.put(dn, list);
        });
        return new EventDoc(event.getDefinition(),
                event.getRootDoc() == null ? null : event.getRootDoc().copy(),
                event.getBaseDoc() == null ? null : event.getBaseDoc().copy(), exts);
    }

    public static SubjectPack copyOf(SubjectPack pack) {
        JoinDoc root = pack.getRootDoc() == null ? null : pack.getRootDoc().copy();
        Map<String, List<JoinDoc>> rootExts = new LinkedHashMap<>();
        pack.getRootExtDocs().forEach((dn, docs) -> {
            List<JoinDoc> list = new ArrayList<>();
            docs.forEach(d -> list.add(d.copy()));
            rootExts.put(dn, list);
        });
        List<EventDoc> events = new ArrayList<>();
        for (EventDoc e : pack.getEvents()) {
            EventDoc c = copyOf(e);
            events.add(new EventDoc(c.getDefinition(), root, c.getBaseDoc(), c.getExtDocs()));
        }
        return new SubjectPack(pack.getDefinition(), root, rootExts, events);
    }

    /**
     * All documents of a subject: its document, those on it, and those of its events.
     */
    public static List<JoinDoc> docsOf(SubjectPack pack) {
        List<JoinDoc> docs = new ArrayList<>();
        if (pack.getRootDoc() != null) {
            docs.add(pack.getRootDoc());
        }
        pack.getRootExtDocs().values().forEach(docs::addAll);
        for (EventDoc e : pack.getEvents()) {
            if (e.getBaseDoc() != null) {
                docs.add(e.getBaseDoc());
            }
            e.getExtDocs().values().forEach(docs::addAll);
        }
        return docs;
    }
}
