// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.index.event.BaseDocCreateEvent;
import org.easydoc.index.event.BaseDocEditEvent;
import org.easydoc.index.exception.DocIndexException;
import org.easydoc.index.impl.DocIndexOperations;
import org.easydoc.index.internal.DomainInfo;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;
import org.easydoc.index.util.DocIdUtil;
import org.easydoc.index.util.DocLockHelper;
import org.easydoc.index.util.MapSourceUtil;
import org.easydoc.index.vo.EventCreateParam;
import org.easydoc.index.vo.EventEditParam;
import org.easydoc.index.vo.IndexDocResult;
import org.easydoc.index.vo.SubjectCreateParam;
import org.easydoc.index.vo.SubjectEditParam;
import org.easydoc.mysql.ScrollDocAction;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Imports, creates, edits and deletes the documents of subjects (patients) and their events.
 * <p>
 * A source maps domain names to contents: a map for the subject, event and non-repeatable
 * domains, a map or a list of maps for repeatable domains; "_doc_info" holds where it came from
 * (sourceCode, sourceDb, sourceType). On import the project's pre-processes, source transforms
 * and validations run first (a source with "__valid_ignored__" true is not validated). The subject
 * and the event are found by their domains' unique key values (else created, with ids derived
 * from those values); imported contents are merged into the stored documents, or replace them
 * when the option says so. The event post-processes, then the subject post-processes triggered by
 * the written domains run before the result is stored; a BaseDocCreateEvent or BaseDocEditEvent
 * is published afterwards. All work on one subject is serialized with {@link DocLockHelper}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocIndexService implements IndexDropPostProcesser {

    public static final String DOC_INFO = "_doc_info";

    public static final String VALID_IGNORED = "__valid_ignored__";

    private final IndexDefinitionFactory definitionFactory;

    private final DocIndexOperations operations;

    private final ApplicationEventPublisher publisher;

    // ------------------------------------------------------------------ import

    public IndexDocResult imp(IndexDefinition definition, Map<String, Object> source, DocIndexOption option) {
        Outcome o = importEvent(definition, source, option, null, true);
        publish(o);
        return o.result;
    }

    /**
     * Builds the documents an import would store (merged with the stored ones unless the option
     * ignores them), without storing anything.
     */
    public EventDoc preImp(IndexDefinition definition, Map<String, Object> source, DocIndexOption option) {
        return importEvent(definition, source, option, null, false).event;
    }

    /**
     * Imports the subject-level domains (the subject and the domains on it) of a source.
     */
    public IndexDocResult impSubject(IndexDefinition definition, Map<String, Object> source, DocIndexOption option) {
        return importSubject(definition, source, option);
    }

    public IndexDocResult createEvent(EventCreateParam param) {
        Objects.requireNonNull(param.getProjectId(), "项目ID为空");
        Objects.requireNonNull(param.getDocs(), "文档数据为空");
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(param.getProjectId(), param.getEventId());
        DocIndexOption option = new DocIndexOption().hospitalId(param.getHospitalId()).createUser(param.getUserId());
        Outcome o = importEvent(definition, param.getDocs(), option, param.getRootId(), true);
        publish(o);
        return o.result;
    }

    public IndexDocResult createSubject(SubjectCreateParam param) {
        Objects.requireNonNull(param.getProjectId(), "项目ID为空");
        Objects.requireNonNull(param.getDocs(), "文档数据为空");
        IndexDefinition definition = definitionFactory.getByProject(param.getProjectId());
        DocIndexOption option = new DocIndexOption().hospitalId(param.getHospitalId()).createUser(param.getUserId());
        return importSubject(definition, param.getDocs(), option);
    }

    private Outcome importEvent(IndexDefinition definition, Map<String, Object> rawSource, DocIndexOption option,
                                String givenRootId, boolean persist) {
        Objects.requireNonNull(rawSource, "文档数据为空");
        Integer projectId = definition.getProjectId();
        Integer hospitalId = Objects.requireNonNull(option.getHospitalId(), "医院ID为空");
        Integer eventId = eventIdOf(definition);
        DomainInfo rootDomain = required(definition.rootDomain(), "项目未定义患者信息域");
        DomainInfo baseDomain = required(definition.baseDomain(), "项目未定义病史信息域");

        Map<String, Object> source = new LinkedHashMap<>(rawSource);
        for (IndexPreProcess p : IndexPreProcessContext.processes(projectId)) {
            Map<String, Object> r = p.doProcess(definition, source, option);
            if (r != null) {
                MapSourceUtil.merge(source, r);
            }
        }
        for (DocsTransformProcess t : DocsProcessContext.transforms(projectId, eventId, hospitalId)) {
            t.transform(source);
        }
        boolean validIgnored = Boolean.TRUE.equals(source.remove(VALID_IGNORED));
        if (!validIgnored) {
            validate(source, projectId, eventId, hospitalId);
        }
        Map<String, Object> docInfo = takeDocInfo(source, option.getSourceType());
        String sourceCode = docInfo.get("sourceCode") == null ? null : docInfo.get("sourceCode").toString();

        Map<String, Object> rootContent = contentOf(source.get(rootDomain.getName()));
        Map<String, Object> baseContent = contentOf(source.get(baseDomain.getName()));
        String rootUnique = DocIndexOperations.uniqueSource(rootDomain, DocIndexOperations.normalize(rootDomain, rootContent));
        String baseUnique = DocIndexOperations.uniqueSource(baseDomain, DocIndexOperations.normalize(baseDomain, baseContent));
        boolean origin = !option.isIgnoreOrigin();

        String rootId;
        if (givenRootId != null) {
            rootId = givenRootId;
        } else {
            JoinDoc foundBase = origin && baseUnique != null
                    ? operations.findByUnique(definition, hospitalId, eventId, DomainInfo.TYPE_EVENT_BASE, baseUnique) : null;
            rootId = resolveRootId(definition, hospitalId, rootUnique, foundBase, origin);
        }
        String userId = option.getCreateUser();
        return DocLockHelper.doWithLock(rootId, () -> {
            JoinDoc storedRoot = origin ? operations.getRootDoc(definition, hospitalId, rootId) : null;
            if (givenRootId != null && storedRoot == null) {
                throw new DocIndexException("患者数据不存在: " + givenRootId);
            }
            JoinDoc storedBase = origin && baseUnique != null
                    ? operations.findByUnique(definition, hospitalId, eventId, DomainInfo.TYPE_EVENT_BASE, baseUnique) : null;
            String baseId = storedBase != null ? storedBase.getBaseId()
                    : baseUnique != null ? DocIdUtil.idOf("B", projectId, hospitalId, eventId, baseUnique)
                    : DocIdUtil.getUUID();
            Map<String, List<JoinDoc>> storedExts = new LinkedHashMap<>();
            if (storedRoot != null) {
                storedExts.putAll(operations.findRootExtDocs(definition, hospitalId, rootId));
            }
            if (storedBase != null) {
                storedExts.putAll(operations.findEventExtByBaseId(definition, hospitalId, baseId));
            }
            EventDoc stored = new EventDoc(definition, storedRoot, storedBase, storedExts);
            EventDoc working = DocIndexOperations.copyOf(stored);
            boolean overwrite = option.overwriting();

            JoinDoc root = working.getRootDoc();
            if (root == null) {
                root = newTop(definition, rootDomain, rootId, hospitalId, IndexDefinition.CROSS_EVENT, rootId, null);
            }
            mergeInto(rootDomain, root, rootContent, overwrite);
            JoinDoc base = working.getBaseDoc();
            if (base == null) {
                base = newTop(definition, baseDomain, baseId, hospitalId, eventId, rootId, baseId);
            }
            base.setRootId(rootId);
            mergeInto(baseDomain, base, baseContent, overwrite);

            Map<String, List<JoinDoc>> exts = working.getExtDocs();
            Set<String> written = new LinkedHashSet<>();
            if (!rootContent.isEmpty()) {
                written.add(rootDomain.getName());
            }
            written.add(baseDomain.getName());
            for (DomainInfo domain : definition.getDomains()) {
                if ((domain.typeOfRootExt() || domain.typeOfEventExt()) && source.containsKey(domain.getName())) {
                    written.add(domain.getName());
                    List<JoinDoc> docs = exts.computeIfAbsent(domain.getName(), k -> new ArrayList<>());
                    if (domain.typeOfEventExt()) {
                        docs.forEach(d -> d.setRootId(rootId));
                    }
                    mergeList(definition, domain, docs, contentsOf(source.get(domain.getName())), overwrite, root, base);
                }
            }
            for (JoinDoc d : List.of(root, base)) {
                if (written.contains(d.getDomainName()) && !docInfo.isEmpty()) {
                    d.setDocInfo(new LinkedHashMap<>(docInfo));
                }
            }
            EventDoc event = new EventDoc(definition, root, base, exts);
            IndexPostProcessContext.EventPostProcessWrapper wrapper =
                    IndexPostProcessContext.eventWrapper(definition, eventId, hospitalId);
            if (wrapper != null) {
                operations.runEventPostProcesses(definition, wrapper.processes(), event, written, false);
            }
            Outcome o = new Outcome();
            o.event = event;
            o.storedBase = storedBase;
            o.result = result(definition, hospitalId, eventId, rootId, baseId, storedRoot == null, storedBase == null);
            if (persist) {
                int count = operations.write(definition, stored.allDocs(), event.allDocs(), userId, sourceCode, false);
                count += runSubjectProcesses(projectId, hospitalId, rootId, written, userId, sourceCode);
                o.result.setDocCount(count);
            }
            return o;
        });
    }

    private IndexDocResult importSubject(IndexDefinition definition, Map<String, Object> rawSource, DocIndexOption option) {
        Objects.requireNonNull(rawSource, "文档数据为空");
        Integer projectId = definition.getProjectId();
        Integer hospitalId = Objects.requireNonNull(option.getHospitalId(), "医院ID为空");
        DomainInfo rootDomain = required(definition.rootDomain(), "项目未定义患者信息域");
        Map<String, Object> source = new LinkedHashMap<>(rawSource);
        source.remove(VALID_IGNORED);
        Map<String, Object> docInfo = takeDocInfo(source, option.getSourceType());
        String sourceCode = docInfo.get("sourceCode") == null ? null : docInfo.get("sourceCode").toString();
        Map<String, Object> rootContent = contentOf(source.get(rootDomain.getName()));
        String rootUnique = DocIndexOperations.uniqueSource(rootDomain, DocIndexOperations.normalize(rootDomain, rootContent));
        boolean origin = !option.isIgnoreOrigin();
        String rootId = resolveRootId(definition, hospitalId, rootUnique, null, origin);
        String userId = option.getCreateUser();
        return DocLockHelper.doWithLock(rootId, () -> {
            JoinDoc storedRoot = origin ? operations.getRootDoc(definition, hospitalId, rootId) : null;
            Map<String, List<JoinDoc>> storedExts = storedRoot == null ? new LinkedHashMap<>()
                    : operations.findRootExtDocs(definition, hospitalId, rootId);
            EventDoc stored = new EventDoc(definition, storedRoot, null, storedExts);
            EventDoc working = DocIndexOperations.copyOf(stored);
            boolean overwrite = option.overwriting();
            JoinDoc root = working.getRootDoc();
            if (root == null) {
                root = newTop(definition, rootDomain, rootId, hospitalId, IndexDefinition.CROSS_EVENT, rootId, null);
            }
            mergeInto(rootDomain, root, rootContent, overwrite);
            if (!docInfo.isEmpty()) {
                root.setDocInfo(new LinkedHashMap<>(docInfo));
            }
            Set<String> written = new LinkedHashSet<>();
            written.add(rootDomain.getName());
            Map<String, List<JoinDoc>> exts = working.getExtDocs();
            for (DomainInfo domain : definition.getDomains()) {
                if (domain.typeOfRootExt() && source.containsKey(domain.getName())) {
                    written.add(domain.getName());
                    List<JoinDoc> docs = exts.computeIfAbsent(domain.getName(), k -> new ArrayList<>());
                    mergeList(definition, domain, docs, contentsOf(source.get(domain.getName())), overwrite, root, null);
                }
            }
            EventDoc current = new EventDoc(definition, root, null, exts);
            int count = operations.write(definition, stored.allDocs(), current.allDocs(), userId, sourceCode, false);
            count += runSubjectProcesses(projectId, hospitalId, rootId, written, userId, sourceCode);
            IndexDocResult r = result(definition, hospitalId, IndexDefinition.CROSS_EVENT, rootId, null,
                    storedRoot == null, false);
            r.setDocCount(count);
            return r;
        });
    }

    // ------------------------------------------------------------------ edit

    public IndexDocResult editEvent(EventEditParam param) {
        Objects.requireNonNull(param.getProjectId(), "项目ID为空");
        Objects.requireNonNull(param.getBaseId(), "病史ID为空");
        Objects.requireNonNull(param.getDocs(), "文档数据为空");
        IndexDefinition project = definitionFactory.getByProject(param.getProjectId());
        JoinDoc base = operations.getBaseDoc(project, param.getHospitalId(), param.getBaseId());
        if (base == null) {
            throw new DocIndexException("病史数据不存在: " + param.getBaseId());
        }
        Integer eventId = param.getEventId() != null && param.getEventId() > 0 ? param.getEventId() : base.getEventId();
        IndexDefinition definition = definitionFactory.getByProjectAndEvent(param.getProjectId(), eventId);
        DocEditOption option = param.getOption() == null ? new DocEditOption() : param.getOption();
        Map<String, Object> docs = new LinkedHashMap<>(param.getDocs());
        boolean validIgnored = Boolean.TRUE.equals(docs.remove(VALID_IGNORED));
        Map<String, Object> docInfo = takeDocInfo(docs, null);
        String sourceCode = option.getSourceCode() != null ? option.getSourceCode()
                : docInfo.get("sourceCode") == null ? null : docInfo.get("sourceCode").toString();
        if (option.isStrict()) {
            checkStrict(definition, docs);
        }
        Set<String> written = writtenDomains(definition, docs);
        int count = changeEvent(definition, base, event -> {
            operations.applyResult(definition, docs, event.getRootDoc(), event.getBaseDoc(), event.getExtDocs());
            if (option.isStrict() && !validIgnored) {
                validate(event.withContents(), definition.getProjectId(), eventId, base.getHospitalId());
            }
        }, written, param.getUserId(), sourceCode);
        if (count > 0 && !option.isEventDisabled()) {
            JoinDoc changed = operations.getBaseDoc(definition, base.getHospitalId(), base.getBaseId());
            if (changed != null) {
                publisher.publishEvent(new BaseDocEditEvent(this, changed));
            }
        }
        IndexDocResult r = result(definition, base.getHospitalId(), eventId, base.getRootId(), base.getBaseId(),
                false, false);
        r.setDocCount(count);
        return r;
    }

    public IndexDocResult editSubject(SubjectEditParam param) {
        Objects.requireNonNull(param.getProjectId(), "项目ID为空");
        Objects.requireNonNull(param.getRootId(), "患者ID为空");
        Objects.requireNonNull(param.getDocs(), "文档数据为空");
        IndexDefinition definition = definitionFactory.getByProject(param.getProjectId());
        JoinDoc root = operations.getRootDoc(definition, param.getHospitalId(), param.getRootId());
        if (root == null) {
            throw new DocIndexException("患者数据不存在: " + param.getRootId());
        }
        Map<String, Object> docs = new LinkedHashMap<>(param.getDocs());
        docs.remove(VALID_IGNORED);
        Map<String, Object> docInfo = takeDocInfo(docs, null);
        String sourceCode = docInfo.get("sourceCode") == null ? null : docInfo.get("sourceCode").toString();
        Set<String> written = writtenDomains(definition, docs);
        int count = changeSubject(definition, root, holder ->
                        operations.applyResult(definition, docs, holder.getRootDoc(), null, holder.getExtDocs()),
                written, param.getUserId(), sourceCode);
        IndexDocResult r = result(definition, root.getHospitalId(), IndexDefinition.CROSS_EVENT, root.getRootId(),
                null, false, false);
        r.setDocCount(count);
        return r;
    }

    /**
     * Sets one field of the subject document (root domain, id = rootId), of the event document
     * (base domain, id = baseId) or of another document (id = its uid).
     */
    public void updateSingleFieldInDoc(IndexDefinition definition, DomainInfo domain, Integer hospitalId, String id,
                                       String fieldName, Object value, String userId) {
        Objects.requireNonNull(id, "文档ID为空");
        Map<String, Object> change = new LinkedHashMap<>();
        change.put(fieldName, value);
        Set<String> written = Set.of(domain.getName());
        if (domain.typeOfRoot()) {
            JoinDoc root = required(operations.getRootDoc(definition, hospitalId, id), "患者数据不存在: " + id);
            changeSubject(definition, root, h -> operations.applyResult(definition, Map.of(domain.getName(), change),
                    h.getRootDoc(), null, h.getExtDocs()), written, userId, null);
        } else if (domain.typeOfEventBase()) {
            JoinDoc base = required(operations.getBaseDoc(definition, hospitalId, id), "病史数据不存在: " + id);
            changeEvent(definition, base, e -> operations.applyResult(definition, Map.of(domain.getName(), change),
                    e.getRootDoc(), e.getBaseDoc(), e.getExtDocs()), written, userId, null);
        } else {
            JoinDoc doc = required(operations.getDoc(definition, id), "文档不存在: " + id);
            change.put("_id", id);
            Consumer<EventDoc> apply = e -> operations.applyResult(definition, Map.of(domain.getName(), change),
                    e.getRootDoc(), e.getBaseDoc(), e.getExtDocs());
            if (domain.typeOfEventExt()) {
                changeEvent(definition, required(operations.getBaseDoc(definition, doc.getHospitalId(), doc.getBaseId()),
                        "病史数据不存在"), apply, written, userId, null);
            } else {
                changeSubject(definition, required(operations.getRootDoc(definition, doc.getHospitalId(), doc.getRootId()),
                        "患者数据不存在"), apply, written, userId, null);
            }
        }
    }

    // ------------------------------------------------------------------ delete

    public void deleteEvent(Integer projectId, Integer hospitalId, String baseId, String userId) {
        deleteEvent(projectId, hospitalId, baseId, new DocDeleteOption().setUserId(userId));
    }

    /**
     * Deletes an event with its documents; the subject's post-processes run afterwards unless the
     * option disables them.
     */
    public void deleteEvent(Integer projectId, Integer hospitalId, String baseId, DocDeleteOption option) {
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        JoinDoc base = required(operations.getBaseDoc(definition, hospitalId, baseId), "病史数据不存在: " + baseId);
        String userId = option.getUserId();
        DocLockHelper.doWithLock(base.getRootId(), () -> {
            EventDoc stored = operations.findEventDocs(definition, base.getHospitalId(), baseId);
            List<JoinDoc> eventDocs = new ArrayList<>();
            eventDocs.add(stored.getBaseDoc());
            for (Map.Entry<String, List<JoinDoc>> e : stored.getExtDocs().entrySet()) {
                for (JoinDoc d : e.getValue()) {
                    if (baseId.equals(d.getBaseId())) {
                        eventDocs.add(d);
                    }
                }
            }
            operations.write(definition, eventDocs, List.of(), userId, "delete", true);
            if (!option.isEventDisabled()) {
                runSubjectProcesses(projectId, base.getHospitalId(), base.getRootId(),
                        Set.of(base.getDomainName()), userId, "delete");
            }
            return null;
        });
    }

    /**
     * Deletes a subject with all its documents and events.
     */
    public void deleteSubject(Integer projectId, Integer hospitalId, String rootId, String userId) {
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        DocLockHelper.doWithLock(rootId, () -> {
            SubjectPack pack = required(operations.findSubjectPack(definition, hospitalId, rootId), "患者数据不存在: " + rootId);
            return operations.write(definition, DocIndexOperations.docsOf(pack), List.of(), userId, "delete", true);
        });
    }

    /**
     * Deletes one document hanging on a subject or an event.
     */
    public void deleteExtDoc(Integer projectId, Integer hospitalId, String docId, String userId) {
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        JoinDoc doc = required(operations.getDoc(definition, docId), "文档不存在: " + docId);
        if (hospitalId != null && !hospitalId.equals(doc.getHospitalId())) {
            throw new DocIndexException("文档不存在: " + docId);
        }
        removeExtDocs(definition, doc, Set.of(docId), userId);
    }

    /**
     * Deletes documents hanging on an event.
     */
    public void deleteExtDoc(Integer projectId, Integer hospitalId, String baseId, Collection<String> docIds, String userId) {
        if (docIds == null || docIds.isEmpty()) {
            return;
        }
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        JoinDoc base = required(operations.getBaseDoc(definition, hospitalId, baseId), "病史数据不存在: " + baseId);
        Set<String> ids = Set.copyOf(docIds);
        Set<String> written = new LinkedHashSet<>();
        changeEvent(definition, base, e -> e.getExtDocs().forEach((dn, docs) -> {
            if (docs.removeIf(d -> ids.contains(d.getUid()) && baseId.equals(d.getBaseId()))) {
                written.add(dn);
            }
        }), written, userId, "delete");
    }

    private void removeExtDocs(IndexDefinition definition, JoinDoc doc, Set<String> ids, String userId) {
        Set<String> written = Set.of(doc.getDomainName());
        Consumer<EventDoc> remove = e -> e.getExtDocs().values().forEach(docs -> docs.removeIf(d -> ids.contains(d.getUid())));
        if (Objects.equals(doc.getDomainType(), DomainInfo.TYPE_EVENT_EXT)) {
            JoinDoc base = required(operations.getBaseDoc(definition, doc.getHospitalId(), doc.getBaseId()), "病史数据不存在");
            changeEvent(definition, base, remove, written, userId, "delete");
        } else if (Objects.equals(doc.getDomainType(), DomainInfo.TYPE_ROOT_EXT)) {
            JoinDoc root = required(operations.getRootDoc(definition, doc.getHospitalId(), doc.getRootId()), "患者数据不存在");
            changeSubject(definition, root, remove, written, userId, "delete");
        } else {
            throw new DocIndexException("只能删除扩展文档");
        }
    }

    /**
     * Deletes the events of the given hospitals; returns how many.
     */
    public int clearEventInHospitals(Integer projectId, List<Integer> hospitalIds, ScrollDocAction action) {
        if (hospitalIds == null || hospitalIds.isEmpty()) {
            throw new DocIndexException("医院ID列表为空");
        }
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        return operations.scrollDocInType(definition, DomainInfo.TYPE_EVENT_BASE, hospitalIds, action, () -> row ->
                deleteEvent(projectId, row.getHospitalId(), row.getBaseId(), new DocDeleteOption()));
    }

    // ------------------------------------------------------------------ maintenance

    /**
     * Runs all post-processes of a subject and its events again and writes all its documents to
     * OpenSearch again.
     */
    public void resyncDocsByRootId(IndexDefinition definition, Integer hospitalId, String rootId) {
        IndexDefinition project = definitionFactory.getByProject(definition.getProjectId());
        DocLockHelper.doWithLock(rootId, () -> {
            SubjectPack pack = operations.findSubjectPack(project, hospitalId, rootId);
            if (pack == null) {
                return 0;
            }
            for (JoinDoc base : pack.getEventBases()) {
                IndexPostProcessContext.EventPostProcessWrapper wrapper =
                        IndexPostProcessContext.eventWrapper(project, base.getEventId(), base.getHospitalId());
                if (wrapper != null) {
                    operations.runWithBasePostProcessWrapper(definitionFactory.getByProjectAndEvent(
                            project.getProjectId(), base.getEventId()), wrapper, base.getHospitalId(), base.getBaseId());
                }
            }
            operations.runRootPostProcess(project, hospitalId, rootId);
            return operations.resyncSearch(project, hospitalId, rootId);
        });
    }

    /**
     * Moves a subject with all its documents to another hospital; returns how many documents.
     */
    public int rehospDocsByRootId(IndexDefinition definition, Integer hospitalId, String rootId, Integer targetHospitalId) {
        Objects.requireNonNull(targetHospitalId, "目标医院ID为空");
        return DocLockHelper.doWithLock(rootId, () ->
                operations.moveHospital(definition, hospitalId, rootId, targetHospitalId));
    }

    /**
     * Runs the event post-processes on the events of a project (of one event when eventId is
     * positive, of the given hospitals when not null); returns how many events.
     */
    public int executeBasePostScript(Integer projectId, Integer eventId, List<Integer> hospitalIds, ScrollDocAction action) {
        IndexDefinition definition = eventId != null && eventId > 0
                ? definitionFactory.getByProjectAndEvent(projectId, eventId) : definitionFactory.getByProject(projectId);
        return operations.scrollDocInType(definition, DomainInfo.TYPE_EVENT_BASE, hospitalIds, action, () -> row ->
                operations.runBasePostProcess(definition, row.getHospitalId(), row.getBaseId()));
    }

    /**
     * Runs the subject post-processes on the subjects of a project (of the given hospitals when
     * not null); returns how many subjects.
     */
    public int executeRootPostScript(Integer projectId, List<Integer> hospitalIds, ScrollDocAction action) {
        IndexDefinition definition = definitionFactory.getByProject(projectId);
        return operations.scrollDocInType(definition, DomainInfo.TYPE_ROOT, hospitalIds, action, () -> row ->
                operations.runRootPostProcess(definition, row.getHospitalId(), row.getRootId()));
    }

    /**
     * Removes all stored documents of the project.
     */
    @Override
    public void postProcessIndexDrop(IndexDefinition definition) {
        int count = operations.removeProject(definition);
        log.warn("项目[{}]的{}个文档已删除", definition.getProjectId(), count);
    }

    // ------------------------------------------------------------------ helpers

    private int changeEvent(IndexDefinition definition, JoinDoc base, Consumer<EventDoc> change,
                            Collection<String> written, String userId, String sourceCode) {
        return DocLockHelper.doWithLock(base.getRootId(), () -> {
            EventDoc stored = operations.findEventDocs(definition, base.getHospitalId(), base.getBaseId());
            if (stored.isEmpty()) {
                throw new DocIndexException("病史数据不存在: " + base.getBaseId());
            }
            EventDoc working = DocIndexOperations.copyOf(stored);
            change.accept(working);
            IndexPostProcessContext.EventPostProcessWrapper wrapper =
                    IndexPostProcessContext.eventWrapper(definition, base.getEventId(), base.getHospitalId());
            if (wrapper != null) {
                operations.runEventPostProcesses(definition, wrapper.processes(), working, written, false);
            }
            int count = operations.write(definition, stored.allDocs(), working.allDocs(), userId, sourceCode, true);
            if (count > 0) {
                count += runSubjectProcesses(definition.getProjectId(), base.getHospitalId(), base.getRootId(),
                        written, userId, sourceCode);
            }
            return count;
        });
    }

    private int changeSubject(IndexDefinition definition, JoinDoc root, Consumer<EventDoc> change,
                              Collection<String> written, String userId, String sourceCode) {
        return DocLockHelper.doWithLock(root.getRootId(), () -> {
            Map<String, List<JoinDoc>> exts = operations.findRootExtDocs(definition, root.getHospitalId(), root.getRootId());
            JoinDoc storedRoot = operations.getRootDoc(definition, root.getHospitalId(), root.getRootId());
            EventDoc stored = new EventDoc(definition, storedRoot, null, exts);
            EventDoc working = DocIndexOperations.copyOf(stored);
            change.accept(working);
            int count = operations.write(definition, stored.allDocs(), working.allDocs(), userId, sourceCode, true);
            if (count > 0) {
                count += runSubjectProcesses(definition.getProjectId(), root.getHospitalId(), root.getRootId(),
                        written, userId, sourceCode);
            }
            return count;
        });
    }

    private int runSubjectProcesses(Integer projectId, Integer hospitalId, String rootId, Collection<String> written,
                                    String userId, String sourceCode) {
        List<IndexSubjectPostProcess> processes = IndexPostProcessContext.subjectProcesses(projectId);
        if (processes.stream().noneMatch(p -> IndexPostProcessContext.triggered(p, written))) {
            return 0;
        }
        IndexDefinition project = definitionFactory.getByProject(projectId);
        SubjectPack stored = operations.findSubjectPack(project, hospitalId, rootId);
        if (stored == null) {
            return 0;
        }
        SubjectPack working = DocIndexOperations.copyOf(stored);
        operations.runSubjectPostProcesses(project, processes, working, written, false);
        return operations.write(project, DocIndexOperations.docsOf(stored), DocIndexOperations.docsOf(working),
                userId, sourceCode, false);
    }

    private void validate(Map<String, Object> source, Integer projectId, Integer eventId, Integer hospitalId) {
        List<String> errors = new ArrayList<>();
        for (DocsValidateProcess v : DocsProcessContext.validates(projectId, eventId, hospitalId)) {
            List<String> errs = v.validate(source);
            if (errs != null) {
                errors.addAll(errs);
            }
        }
        if (!errors.isEmpty()) {
            throw new DataTransformException(400, "数据校验未通过: " + String.join("; ", errors));
        }
    }

    private static void checkStrict(IndexDefinition definition, Map<String, Object> docs) {
        docs.forEach((dn, value) -> {
            DomainInfo domain = definition.domainByName(dn);
            if (domain == null) {
                throw new DocIndexException("分组域[" + dn + "]不存在");
            }
            List<Map<String, Object>> contents = contentsOf(value);
            for (Map<String, Object> c : contents) {
                for (String fn : c.keySet()) {
                    if (!"_id".equals(fn) && domain.fieldByName(fn) == null) {
                        throw new DocIndexException("分组域[" + dn + "]中字段[" + fn + "]不存在");
                    }
                }
            }
        });
    }

    private static Set<String> writtenDomains(IndexDefinition definition, Map<String, Object> docs) {
        Set<String> written = new LinkedHashSet<>();
        for (String dn : docs.keySet()) {
            if (definition.domainByName(dn) != null) {
                written.add(dn);
            }
        }
        return written;
    }

    private String resolveRootId(IndexDefinition definition, Integer hospitalId, String rootUnique, JoinDoc foundBase,
                                 boolean origin) {
        if (rootUnique != null) {
            JoinDoc found = origin ? operations.findByUnique(definition, hospitalId, null, DomainInfo.TYPE_ROOT, rootUnique) : null;
            return found != null ? found.getRootId() : DocIdUtil.idOf("R", definition.getProjectId(), hospitalId, rootUnique);
        }
        return foundBase != null ? foundBase.getRootId() : DocIdUtil.getUUID();
    }

    private JoinDoc newTop(IndexDefinition definition, DomainInfo domain, String uid, Integer hospitalId,
                           Integer eventId, String rootId, String baseId) {
        JoinDoc doc = new JoinDoc();
        doc.setUid(uid);
        doc.setProjectId(definition.getProjectId());
        doc.setEventId(eventId);
        doc.setHospitalId(hospitalId);
        doc.setRootId(rootId);
        doc.setBaseId(baseId);
        doc.setDomainName(domain.getName());
        doc.setDomainType(domain.getType());
        return doc;
    }

    private static void mergeInto(DomainInfo domain, JoinDoc doc, Map<String, Object> content, boolean overwrite) {
        Map<String, Object> normalized = DocIndexOperations.normalize(domain, content);
        if (overwrite && !normalized.isEmpty()) {
            doc.setContent(normalized);
        } else {
            doc.getContent().putAll(normalized);
        }
        DocIndexOperations.refresh(domain, doc);
    }

    /**
     * Merges imported contents into the documents of a domain (changed in place): the single
     * document of a non-repeatable domain; documents matched by unique key values (others added);
     * or, when replacing or without unique keys, the imported contents replace the documents
     * (keeping the ids at the same positions).
     */
    private void mergeList(IndexDefinition definition, DomainInfo domain, List<JoinDoc> docs,
                           List<Map<String, Object>> contents, boolean overwrite, JoinDoc root, JoinDoc base) {
        if (domain.single()) {
            Map<String, Object> content = contents.isEmpty() ? Map.of() : contents.get(0);
            if (docs.isEmpty()) {
                if (!content.isEmpty()) {
                    docs.add(operations.newDoc(definition, domain, root, base, content, null));
                }
            } else {
                mergeInto(domain, docs.get(0), content, overwrite);
                docs.subList(1, docs.size()).clear();
            }
            return;
        }
        if (overwrite || !DocIndexOperations.hasUniqueKeys(domain)) {
            List<JoinDoc> replaced = new ArrayList<>();
            for (int i = 0; i < contents.size(); i++) {
                String reuse = !DocIndexOperations.hasUniqueKeys(domain) && i < docs.size() ? docs.get(i).getUid() : null;
                replaced.add(operations.newDoc(definition, domain, root, base, contents.get(i), reuse));
            }
            docs.clear();
            docs.addAll(replaced);
            return;
        }
        for (Map<String, Object> content : contents) {
            String unique = DocIndexOperations.uniqueSource(domain, DocIndexOperations.normalize(domain, content));
            JoinDoc match = unique == null ? null
                    : docs.stream().filter(d -> unique.equals(d.getUniqueSource())).findFirst().orElse(null);
            if (match != null) {
                mergeInto(domain, match, content, false);
            } else {
                docs.add(operations.newDoc(definition, domain, root, base, content, null));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> takeDocInfo(Map<String, Object> source, String sourceType) {
        Map<String, Object> info = new LinkedHashMap<>();
        Object di = source.remove(DOC_INFO);
        if (di instanceof Map<?, ?> m) {
            info.putAll(DocIndexOperations.toContent(m));
        }
        Object sc = source.remove("sourceCode");
        if (sc instanceof String s && !info.containsKey("sourceCode")) {
            info.put("sourceCode", s);
        }
        if (sourceType != null && !info.containsKey("sourceType")) {
            info.put("sourceType", sourceType);
        }
        return info;
    }

    private static Map<String, Object> contentOf(Object value) {
        if (value instanceof Map<?, ?> m) {
            return DocIndexOperations.toContent(m);
        }
        if (value instanceof List<?> l && !l.isEmpty() && l.get(0) instanceof Map<?, ?> m) {
            return DocIndexOperations.toContent(m);
        }
        return new LinkedHashMap<>();
    }

    private static List<Map<String, Object>> contentsOf(Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (value instanceof Map<?, ?> m) {
            list.add(DocIndexOperations.toContent(m));
        } else if (value instanceof Collection<?> c) {
            for (Object item : c) {
                if (item instanceof Map<?, ?> m) {
                    list.add(DocIndexOperations.toContent(m));
                }
            }
        }
        return list;
    }

    private static Integer eventIdOf(IndexDefinition definition) {
        Integer eventId = definition.getEventId();
        if (eventId == null || eventId < 1) {
            eventId = definition.getMainEventId();
        }
        return eventId == null ? IndexDefinition.CROSS_EVENT : eventId;
    }

    private static <T> T required(T value, String message) {
        if (value == null) {
            throw new DocIndexException(message);
        }
        return value;
    }

    private static IndexDocResult result(IndexDefinition definition, Integer hospitalId, Integer eventId, String rootId,
                                         String baseId, boolean subjectCreated, boolean eventCreated) {
        IndexDocResult r = new IndexDocResult();
        r.setProjectId(definition.getProjectId());
        r.setEventId(eventId);
        r.setHospitalId(hospitalId);
        r.setRootId(rootId);
        r.setBaseId(baseId);
        r.setSubjectCreated(subjectCreated);
        r.setEventCreated(eventCreated);
        return r;
    }

    private void publish(Outcome o) {
        if (o.result.getDocCount() == 0) {
            return;
        }
        JoinDoc base = o.event.getBaseDoc();
        if (o.storedBase == null) {
            publisher.publishEvent(new BaseDocCreateEvent(this, base));
        } else {
            publisher.publishEvent(new BaseDocEditEvent(this, base));
        }
    }

    private static final class Outcome {
        private EventDoc event;
        private JoinDoc storedBase;
        private IndexDocResult result;
    }
}
