/*
 * Handles history export tasks. It parses the task's JSON parameters and sends the export to one
 * of three service methods, chosen by config type, passing along the task id. The file path
 * returned becomes the task's result.
 */
package com.syrotro.station.research.output.task;

import com.syrotro.station.research.model.OutputTaskRecord;
import com.syrotro.station.research.param.HistoryOutputParam;
import com.syrotro.station.research.service.MhDocOutputService;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

@Component
@AllArgsConstructor
public class MhOutputHandler implements DocsOutputHandler {

    private final MhDocOutputService mhDocOutputService;

    @Override
    public String export(OutputTaskRecord record) {

        String paramJson = record.getParamJson();
        // A blank parameter string fails Assert with IllegalArgumentException, which is not a
        // CodedException, so the task is marked failed with the generic text.
        Assert.isTrue(StringUtils.isNotBlank(paramJson), "导出参数配置项为空");
        HistoryOutputParam param = JsonUtil.parseObject(paramJson, HistoryOutputParam.class);
        // A stat config with no configId falls through to the plain export. The crf branch does
        // not check configId.
        if (Objects.equals(param.getConfigType(), "stat") && Objects.nonNull(param.getConfigId())) {
            return mhDocOutputService.exportDocToExcelInStat(param, record.getId());
        }else if (Objects.equals(param.getConfigType(), "crf")) {
            return mhDocOutputService.exportDocToExcelInCrf(param, record.getId());
        } else {
            return mhDocOutputService.exportDocToExcel(param, record.getId());
        }
    }

    @Override
    public String type() {
        // The returned "history" is what the factory compares with the task's output type.
        return OutputType.history.name();
    }
}
