// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.internal.document.SubjectPack;
import org.easydoc.mysql.ScrollDocAction;
import org.easydoc.mysql.model.DocIndex;

/**
 * Reads and low-level writes of a project's stored documents. A null hospital id matches every
 * hospital; a null or empty domain set means all domains.
 */
public interface IndexDocOperations {

    JoinDoc getRootDoc(IndexDefinition definition, Integer hospitalId, String rootId);

    JoinDoc getBaseDoc(IndexDefinition definition, Integer hospitalId, String baseId);

    List<JoinDoc> findRootDocByRootIds(IndexDefinition definition, Integer hospitalId, List<String> rootIds);

    List<JoinDoc> findBaseDocByRootId(IndexDefinition definition, Integer hospitalId, String rootId);

    List<JoinDoc> findBaseDocByEventIdAndRootIds(IndexDefinition definition, Integer hospitalId, Integer eventId,
                                                 Set<String> rootIds);

    Map<String, List<JoinDoc>> findRootExtDocs(IndexDefinition definition, Integer hospitalId, String rootId);

    Map<String, List<JoinDoc>> findRootExtDocs(IndexDefinition definition, Integer hospitalId, String rootId,
                                               Set<String> domainNames);

    Map<String, List<JoinDoc>> findEventExtByBaseId(IndexDefinition definition, Integer hospitalId, String baseId);

    Map<String, List<JoinDoc>> findEventExtByBaseId(IndexDefinition definition, Integer hospitalId, String baseId,
                                                    Set<String> domainNames);

    List<JoinDoc> findBaseExtByBaseIdsInDomain(IndexDefinition definition, Integer hospitalId, List<String> baseIds,
                                               String domainName);

    /**
     * Event documents of the named domains by base id, then by domain name.
     */
    Map<String, Map<String, List<JoinDoc>>> findBaseExtByBaseIdsInDomains(IndexDefinition definition,
                                                                        Integer hospitalId, List<String> baseIds,
                                                                        List<String> domainNames);

    /**
     * The event with its subject document and the documents of the definition's domains; an empty
     * EventDoc when the event is not found.
     */
    EventDoc findEventDocs(IndexDefinition definition, Integer hospitalId, String baseId);

    EventDoc findEventDocs(IndexDefinition definition, Integer hospitalId, String baseId, Set<String> domainNames);

    /**
     * The subject with all its events; null when the subject is not found.
     */
    SubjectPack findSubjectPack(IndexDefinition definition, Integer hospitalId, String rootId);

    SubjectPack findSubjectPack(IndexDefinition definition, Integer hospitalId, String rootId, Set<String> domainNames);

    /**
     * The subject with the given events only (all when null).
     */
    SubjectPack findSubjectPack(IndexDefinition definition, Integer hospitalId, String rootId, List<String> baseIds,
                                Set<String> domainNames);

    SubjectPack findSubjectPack(IndexDefinition definition, Integer hospitalId, String rootId, String baseId,
                                Set<String> domainNames);

    /**
     * Stores a changed document; true when something changed.
     */
    boolean updateDoc(IndexDefinition definition, JoinDoc doc);

    /**
     * Restores the deleted documents of an event; returns how many.
     */
    int resumeEventDoc(IndexDefinition definition, Integer hospitalId, String baseId);

    /**
     * Rebuilds the project's OpenSearch index from the stored documents; returns the number of
     * subjects written.
     */
    int reindex(IndexDefinition definition, ScrollDocAction action);

    /**
     * Hands every stored document of a domain type (of the given hospitals, all when null) to the
     * consumer, in id order; returns how many.
     */
    int scrollDocInType(IndexDefinition definition, short domainType, List<Integer> hospitalIds,
                        ScrollDocAction action, Supplier<Consumer<DocIndex>> consumer);
}
