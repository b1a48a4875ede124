/*
 * Serializable description of a table and its columns, each a name plus label, with fixed names
 * for a cache key and two patient tables that includeByPrefix treats specially when filtering
 * tables by name prefix.
 */
package com.syrotro.station.esource.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmrTableVo implements Serializable {

    private static final long serialVersionUID = 7516537119355813086L;

    public static final String TABLE_COLUMN_CACHE_KEY = "emr_table_column_all";

    public static final String PATIENT_EMR_TABLE = "ip_patient_info";

    public static final String PATIENT_REL_EMR_TABLE = "ip_patient_hospital_rel";

    private String name;

    private String label;

    /**
     * Null until the first addColumn, so a table never given columns returns null from getColumns;
     * columns keep insertion order and duplicates are not rejected.
     */
    private List<EmrColumn> columns;

    public EmrTableVo() {
    }

    public EmrTableVo(String name, String label) {
        this.name = name;
        this.label = label;
    }

    // The patient table is always included, the patient-hospital relation table never.
    public boolean includeByPrefix(String prefix) {
        if (name == null) {
            return false;
        }
        // Tested before the prefix so the relation table stays out even when its name matches,
        // e.g. prefix "ip_" would otherwise accept "ip_patient_hospital_rel".
        if (name.equals(PATIENT_REL_EMR_TABLE)) {
            return false;
        }
        return name.startsWith(prefix) || name.equals(PATIENT_EMR_TABLE);
    }

    public void addColumn(String name, String label) {
        if (columns == null) {
            columns = new ArrayList<>();
        }
        columns.add(new EmrColumn(name, label));
    }

    @Getter
    @Setter
    public static class EmrColumn implements Serializable {

        private static final long serialVersionUID = -3558965426670889430L;

        private String name;
        private String label;

        public EmrColumn() {
        }

        public EmrColumn(String name, String label) {
            this.name = name;
            this.label = label;
        }
    }
}
