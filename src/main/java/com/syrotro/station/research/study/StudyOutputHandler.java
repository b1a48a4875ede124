/*
 * Export handler for the study output type. It reads the task record's JSON parameters, parses
 * them into a PatientStudyOutputParam and passes them with the record id to
 * PatientStudyDataService, returning that service's string result. As a Spring component, it gets
 * the service through the constructor that Lombok generates.
 */
package com.syrotro.station.research.study;

import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.output.task.DocsOutputHandler;
import com.syrotro.station.research.output.task.OutputType;
import com.syrotro.station.research.param.PatientStudyOutputParam;
import com.syrotro.station.research.service.PatientStudyDataService;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

@Component
@RequiredArgsConstructor
public class StudyOutputHandler implements DocsOutputHandler {
    
    private final PatientStudyDataService patientStudyDataService;

    @Override
    public String export(OutputTaskRecord record) {
        String paramJson = record.getParamJson();
        // A null or blank parameter string fails with IllegalArgumentException before any parsing.
        Assert.isTrue(StringUtils.isNotBlank(paramJson), "导出参数配置项为空");
        PatientStudyOutputParam param = JsonUtil.parseObject(paramJson, PatientStudyOutputParam.class);
        return patientStudyDataService.exportDocToExcel(param, record.getId());
    }

    @Override
    public String type() {
        // The type key is the name of the OutputType.study constant.
        return OutputType.study.name();
    }
}
