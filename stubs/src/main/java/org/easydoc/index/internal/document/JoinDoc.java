// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index.internal.document;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.easydoc.index.util.DataTypeUtil;

/**
 * One document of a domain: the subject (patient) document (rootId), the event document
 * (baseId), or one document hanging on either. uid is the document's id; the subject document's
 * uid is its rootId and the event document's uid its baseId. Dates in content are epoch
 * milliseconds. Serialized by Jackson with these properties at the top level and the field values
 * under "content".
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class JoinDoc {

    private String uid;

    private Integer projectId;

    private Integer eventId;

    private Integer hospitalId;

    private String rootId;

    private String baseId;

    private String domainName;

    private Short domainType;

    /**
     * Time of the document (epoch milliseconds), from the domain's time field.
     */
    private Long docTime;

    /**
     * The values of the domain's unique key fields that identify this document, joined by "|".
     */
    private String uniqueSource;

    /**
     * Where the document came from (sourceCode, sourceDb, sourceType, ...).
     */
    private Map<String, Object> docInfo;

    private String createUser;

    private Long createTime;

    private String modifyUser;

    private Long modifyTime;

    private Map<String, Object> content = new LinkedHashMap<>();

    public Map<String, Object> getContent() {
        if (content == null) {
            content = new LinkedHashMap<>();
        }
        return content;
    }

    public Object value(String fieldName) {
        return getContent().get(fieldName);
    }

    public String valueAsString(String fieldName) {
        Object v = value(fieldName);
        return v == null ? null : v.toString();
    }

    /**
     * The unique key values of the document (see uniqueSource); null when its domain has none.
     */
    @JsonIgnore
    public String getUniqueId() {
        return uniqueSource;
    }

    /**
     * The field's value as a number; NaN when missing or not a number.
     */
    public double valueAsDouble(String fieldName) {
        try {
            Double d = DataTypeUtil.castToDouble(value(fieldName));
            return d == null ? Double.NaN : d;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /**
     * The field's value as epoch milliseconds; null when missing or not a date.
     */
    public Long valueAsTimestamp(String fieldName) {
        try {
            return DataTypeUtil.castToTimestamp(value(fieldName));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The named fields of the content, in the given order.
     */
    public Map<String, Object> contentWith(Collection<String> fieldNames) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (fieldNames != null) {
            for (String fn : fieldNames) {
                map.put(fn, value(fn));
            }
        }
        return map;
    }

    /**
     * The document's properties with a copy of its content under "content".
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uid", uid);
        map.put("projectId", projectId);
        map.put("eventId", eventId);
        map.put("hospitalId", hospitalId);
        map.put("rootId", rootId);
        map.put("baseId", baseId);
        map.put("domainName", domainName);
        map.put("domainType", domainType);
        map.put("docTime", docTime);
        map.put("uniqueSource", uniqueSource);
        map.put("docInfo", docInfo);
        map.put("createUser", createUser);
        map.put("createTime", createTime);
        map.put("modifyUser", modifyUser);
        map.put("modifyTime", modifyTime);
        map.put("content", new LinkedHashMap<>(getContent()));
        return map;
    }

    /**
     * A copy with its own content map.
     */
    public JoinDoc copy() {
        JoinDoc d = new JoinDoc();
        d.uid = uid;
        d.projectId = projectId;
        d.eventId = eventId;
        d.hospitalId = hospitalId;
        d.rootId = rootId;
        d.baseId = baseId;
        d.domainName = domainName;
        d.domainType = domainType;
        d.docTime = docTime;
        d.uniqueSource = uniqueSource;
        d.docInfo = docInfo == null ? null : new LinkedHashMap<>(docInfo);
        d.createUser = createUser;
        d.createTime = createTime;
        d.modifyUser = modifyUser;
        d.modifyTime = modifyTime;
        d.content = new LinkedHashMap<>(getContent());
        return d;
    }
}
