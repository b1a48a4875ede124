/*
 * Provides REST endpoints under /api/elink/mappingconfig to maintain data-push mapping
 * configurations, their filter settings, and custom history rows exchanged as .xls spreadsheets.
 * Create, modify and remove pass the logged-in user's id to MappingConfigService. The filter
 * endpoints Base64-encode the condition SQL when saving and replace it with basicSql() when
 * reading. Template download and upload share TransformHistoryReaderWriter: download writes stored
 * TransformHistory rows into an xls view, and upload parses an HSSF workbook into rows that are
 * inserted for one project and event.
 */
package com.syrotro.station.elink.api;

import com.syrotro.station.elink.model.MappingConfig;
import com.syrotro.station.elink.model.MappingFilter;
import com.syrotro.station.elink.model.TransformHistory;
import com.syrotro.station.elink.service.MappingConfigService;
import com.syrotro.station.elink.service.MappingFilterService;
import com.syrotro.station.elink.service.TransformHistoryService;
import com.syrotro.station.elink.vo.MappingFilterVo;
import com.syrotro.station.elink.vo.TransformHistoryReaderWriter;
import com.syrotro.station.elink.vo.TransformHistoryXls;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;
import org.station.core.tool.utils.ExportUtils;

@Slf4j
@RestController
@RequestMapping(value = "/api/elink/mappingconfig", produces = "application/json")
@RequiredArgsConstructor
public class MappingConfigController {

  private final MappingConfigService mappingConfigService;
  private final MappingFilterService mappingFilterService;
  private final TransformHistoryService transformHistoryService;

  @PostMapping("/page")
  public R<PageResult<MappingConfig>> getMappingConfigPage(
      @RequestBody PageQuery<MappingConfig> params) {
    return R.DATA(mappingConfigService.pageList(params));
  }

  @PostMapping("")
  @ActionAccessControl(value = "elink_mappingconfig", name = "数据推送配置", module = "elink_etl")
  public R<String> createMappingConfig(@RequestBody MappingConfig data) {
    String userId = CurrentUser.getUserIdNonNull();
    mappingConfigService.create(data, userId);
    return R.OK("新增数据推送配置成功");
  }

  @PutMapping("")
  @ActionAccessControl(value = "elink_mappingconfig", name = "数据推送配置", module = "elink_etl")
  public R<?> modifyMappingConfig(@RequestBody MappingConfig data) {
    String userId = CurrentUser.getUserIdNonNull();
    mappingConfigService.modify(data, userId);
    return R.OK("更新数据推送配置成功");
  }

  @DeleteMapping("")
  @ActionAccessControl(value = "elink_mappingconfig", name = "数据推送配置", module = "elink_etl")
  public R<?> removeMappingConfig(@RequestParam Integer id) {
    String userId = CurrentUser.getUserIdNonNull();
    // remove returns a row count. Anything other than exactly 1 makes Assert.isTrue throw
    // IllegalArgumentException, so the success message is sent only for a single removed row.
    int ret = mappingConfigService.remove(id, userId, MappingConfig.class);
    Assert.isTrue(ret == 1, "数据操作失败");
    return R.OK("删除数据推送配置成功");
  }

  ///////////////////////////////////////////////////////
  //// 过滤配置接口 ////////////////////////////////////////
  ///////////////////////////////////////////////////////

  @PostMapping("/filters")
  @ActionAccessControl(value = "elink_mappingconfig", name = "数据推送配置", module = "elink_etl")
  public R<String> configMappingFilters(@RequestBody MappingFilterVo data) {
    String userId = CurrentUser.getUserIdNonNull();
    // The condition SQL is sent to the service Base64-encoded. A null body or a blank conSql skips
    // the encoding and is passed on unchanged. getBytes uses the platform default charset, so any
    // decoding must use the same charset.
    if (Objects.nonNull(data) && StringUtils.isNotBlank(data.getConSql())) {
      data.setConSql(Base64.getEncoder().encodeToString(data.getConSql().getBytes()));
    }
    mappingConfigService.configFilterFields(data, userId);
    return R.OK("新增数据推送配置成功");
  }

  @GetMapping("/filters")
  @ActionAccessControl(value = "elink_mappingconfig", name = "数据推送配置", module = "elink_etl")
  public R<MappingFilter> findMappingFilters(@RequestParam Integer id) {
    MappingFilter ent = mappingFilterService.get(id);
    // When a filter exists, its conSql is replaced by basicSql() before returning; a missing id is
    // wrapped as is.
    if (Objects.nonNull(ent)) {
      ent.setConSql(ent.basicSql());
    }
    return R.DATA(ent);
  }

  ///////////////////////////////////////////////////////
  //// 自定义模版接口 ////////////////////////////////////////
  ///////////////////////////////////////////////////////

  @GetMapping("/custom/download")
  @ActionAccessControl(value = "elink_mappingconfig", name = "数据推送配置", module = "elink_etl")
  public ModelAndView downloadCustomExcelTemplate(
      @RequestParam(required = false) Integer projectId,
      @RequestParam(required = false) Integer eventId,
      @RequestParam(required = false) String emrDbName,
      @RequestParam(required = false) Integer hospitalId
  ) {
    TransformHistoryReaderWriter writer = new TransformHistoryReaderWriter();
    String filename = "自定义病史推送模版.xls";
    // Rows are loaded only when all four parameters are given. The filename then encodes them with
    // a millisecond timestamp, e.g. projectId=3, eventId=5, emrDbName=emr, hospitalId=7 gives
    // 自定义病史-P3-E5-Demr-H7-<millis>.xls. Otherwise the writer gets no history list and the fixed
    // template name is used.
    if (Objects.nonNull(projectId) && Objects.nonNull(eventId) &&
        Objects.nonNull(emrDbName) && Objects.nonNull(hospitalId)) {

      // TransformHistory.of takes hospitalId before emrDbName, which differs from the request
      // parameter order.
      TransformHistory query = TransformHistory.of(projectId, eventId, hospitalId, emrDbName);
      List<TransformHistory> historyList = transformHistoryService.findAllByQuery(query);
      writer.setHistoryList(historyList);
      filename = String.format("自定义病史-P%s-E%s-D%s-H%s-%s.xls", projectId, eventId,
          emrDbName, hospitalId, System.currentTimeMillis());
    }
    // Returning a ModelAndView around TransformHistoryXls lets that view render the spreadsheet
    // into the response instead of a JSON body.
    TransformHistoryXls thx = new TransformHistoryXls(filename, writer);
    return new ModelAndView(thx);
  }

  @PostMapping("/custom/upload")
  @ActionAccessControl(value = "elink_mappingconfig", name = "数据推送配置", module = "elink_etl")
  public R<?> uploadCustomExcel(@RequestParam Integer projectId,
      @RequestParam Integer eventId,
      @RequestParam("file") MultipartFile file) throws IOException {
    // Checks run in order: a non-empty file, then an xls or octet-stream content type, then a
    // filename whose postfix equals xls. Each failure throws IllegalArgumentException before
    // anything is parsed.
    Assert.isTrue(file != null && !file.isEmpty(), "请上传一个文件");
    String contentType = file.getContentType();
    Assert.isTrue(
        "application/vnd.ms-excel".equals(contentType) ||
            "application/octet-stream".equals(contentType),
        "配置文件格式有误，必须为excel文件");
    String fileName = file.getOriginalFilename();
    Assert.isTrue(StringUtils.isNotBlank(fileName), "文件名为空");
    String postfix = ExportUtils.getPostfix(fileName);
    Assert.isTrue(postfix.equals("xls"), "只支持xls的文件配置");
    List<TransformHistory> historyList;
    // try-with-resources closes the workbook and its stream before the database write, even when
    // reading fails.
    try (InputStream is = file.getInputStream();
        HSSFWorkbook wb = new HSSFWorkbook(is);) {
      TransformHistoryReaderWriter reader = new TransformHistoryReaderWriter();
      historyList = reader.read(wb);
    }
    // The user id is read only after parsing succeeds. createByEvent returns the number of
    // inserted rows, which is reported in the message.
    String userId = CurrentUser.getUserIdNonNull();
    int count = transformHistoryService
        .createByEvent(projectId, eventId, historyList, userId);
    return R.OK("文件上传成功，插入病史数目：" + count);
  }

}
