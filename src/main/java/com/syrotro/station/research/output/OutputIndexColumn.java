/*
 * Index columns that lead every data row: each constant maps a JoinDoc to the string in its cell,
 * and its name fills the header.
 */
package com.syrotro.station.research.output;

import java.util.function.Function;

import org.easydoc.index.internal.document.JoinDoc;

public enum OutputIndexColumn {
    BASE_ID(JoinDoc::getBaseId),
    ROOT_ID(JoinDoc::getRootId),

    /**
     * Falls back to the base id when no unique id is set.
     */
    UNIQUE_ID(o -> {
        String value = o.getUniqueId();
        return value != null ? value : o.getBaseId();
    }),

    HOSPITAL_ID(o -> o.getHospitalId().toString()),
    DOC_ID(JoinDoc::getUid);

    public final Function<JoinDoc, String> func;

    OutputIndexColumn(Function<JoinDoc, String> func) {
        this.func = func;
    }

}
