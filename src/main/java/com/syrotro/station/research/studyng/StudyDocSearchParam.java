/*
 * Patient search parameters used unchanged, adding no members of their own.
 */
package com.syrotro.station.research.studyng;

import org.easydoc.elasticsearch.param.PatientDocSearchParam;

public class StudyDocSearchParam extends PatientDocSearchParam {
}
