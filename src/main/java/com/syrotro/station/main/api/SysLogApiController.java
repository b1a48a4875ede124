/*
 * Serves the paged list of API call log records as LogApi rows, newest first. The request's
 * PageQuery and a sort condition built here are handed together to SysLogApiService, which does
 * the query.
 */
package com.syrotro.station.main.api;

import com.syrotro.station.main.common.SysLogApiService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.log.LogApi;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

import tk.mybatis.mapper.entity.Condition;

@Slf4j
@RestController
@RequestMapping(value = "/api/main/apilog")
@RequiredArgsConstructor
public class SysLogApiController {

    private final SysLogApiService logApiService;

    @PostMapping("/page")
    public R<PageResult<LogApi>> getTransformTaskPage(@RequestBody PageQuery<LogApi> pageQuery) {
        Condition condition =  new Condition(LogApi.class);
        // Sorting on id descending puts the highest ids on page one. For ids 1 to 30 and a page
        // size of 10, the first page holds 30 down to 21.
        condition.orderBy("id").desc();
        return R.DATA(logApiService.selectPageWithCondition(pageQuery, condition));
    }

}
