// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.elasticsearch.search;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Limits a user within one hospital to some branches (院区) and departments (科室). Documents
 * carry these in their content fields {@link #BRANCH_FIELD} and {@link #DEPT_FIELD}.
 */
@Getter
@Setter
@NoArgsConstructor
public class DataHospitalScope {

    public static final String BRANCH_FIELD = "branchName";
    public static final String DEPT_FIELD = "deptName";

    private Set<String> branchNames;

    private Set<String> deptNames;

    public static DataHospitalScope of(Set<String> branchNames, Set<String> deptNames) {
        DataHospitalScope scope = new DataHospitalScope();
        scope.branchNames = branchNames;
        scope.deptNames = deptNames;
        return scope;
    }
}
