// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.index;

import lombok.Getter;
import lombok.Setter;

/**
 * Options of a document import.
 */
@Getter
@Setter
public class DocIndexOption {

    /**
     * Merge type that replaces the stored documents of the imported domains.
     */
    public static final int MERGE_OVERWRITE = 1;

    /**
     * Hospital the documents belong to.
     */
    private Integer hospitalId;

    /**
     * 1 replaces the stored documents of every imported domain; otherwise imported values are
     * merged into the stored documents.
     */
    private Integer mergeType;

    private String sourceType;

    /**
     * Build the documents without looking at stored ones.
     */
    private boolean ignoreOrigin;

    private boolean overwrite;

    private String createUser;

    public DocIndexOption hospitalId(Integer hospitalId) {
        this.hospitalId = hospitalId;
        return this;
    }

    public DocIndexOption mergeType(Integer mergeType) {
        this.mergeType = mergeType;
        return this;
    }

    public DocIndexOption ignoreOrigin() {
        this.ignoreOrigin = true;
        return this;
    }

    public DocIndexOption createUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    /**
     * Imported domains replace the stored ones.
     */
    public DocIndexOption overwritable() {
        this.overwrite = true;
        return this;
    }

    /**
     * Whether imported domains replace the stored ones.
     */
    public boolean overwriting() {
        return overwrite || (mergeType != null && mergeType == MERGE_OVERWRITE);
    }
}
