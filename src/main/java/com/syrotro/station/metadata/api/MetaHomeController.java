/*
 * Answers GET requests on /api/meta/home/ with the fixed string "Test!"; it holds no state, reads
 * nothing from the request and calls no service.
 */
package com.syrotro.station.metadata.api;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.tool.api.R;

/**
 * 元数据管理首页相关 Controller
 */
@RestController
@RequestMapping({"/api/meta/home"})
public class MetaHomeController  {

    public MetaHomeController() {}

    @GetMapping({"/"})
    public R<String> Index() {
        return new R("Test!" );
    }
}
