/*
 * Describes one field read from document content: its data type, the content key it is read under,
 * and the label and header used for export.
 */
package com.syrotro.station.research.study;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.index.internal.FieldDataType;

@Getter
@Setter
public class StudyField {
    /**字段类型*/
    private FieldDataType dataType;
    /**字段名*/
    private String fieldName;
    /**中文名（用于导出场景）*/
    private String fieldLabel;
    /**列名（用于导出场景）*/
    private String header;
    /**节点唯一标识*/
    private String uniqueKey;

    /**
     * The cell header is the label, not the header property.
     */
    public String cellHeader() {
        return fieldLabel;
    }
}
