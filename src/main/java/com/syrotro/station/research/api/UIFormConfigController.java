/*
 * Exposes REST endpoints under /api/research/uiform for reading, paging, searching, saving and
 * deleting form configurations, each handing its request straight to FormConfigService and
 * wrapping the result in R. Only the save and delete endpoints carry the research_ui_form_config
 * action access annotation; the three read endpoints have none. Saving goes through a single
 * upsert that also receives the current user's id.
 */
package com.syrotro.station.research.api;

import com.syrotro.station.research.model.FormConfig;
import com.syrotro.station.research.service.FormConfigService;
import com.syrotro.station.research.vo.FormConfigVo;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.station.core.auth.CurrentUser;
import org.station.core.security.ActionAccessControl;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.api.R;

/**
 * UIForm 配置 API
 *
 */
@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/api/research/uiform")
public class UIFormConfigController {

	/**
	 * Final, so Lombok's RequiredArgsConstructor makes it a constructor argument that Spring fills
	 * with the service bean.
	 */
	private final FormConfigService formConfigService;

    @PostMapping("/page")
	public R<PageResult<FormConfig>> getEventFormConfigPage(@RequestBody PageQuery<FormConfig> pageQuery) {
		// The paging query body is passed unchanged, and the service's PageResult becomes the
		// response data.
		return R.DATA(formConfigService.pageList(pageQuery));
	}

	@GetMapping("")
	public R<?> getEventFormConfig(@RequestParam Integer id) {
		return R.DATA(formConfigService.get(id));
	}

	@PostMapping("/find")
	public R<?> findEventFormConfigBy(@RequestBody FormConfig query) {
		// The request body is a FormConfig used as the match criteria, and this endpoint always
		// passes false as the second argument.
		return R.DATA(formConfigService.findOne(query,false));
	}

    @PostMapping("")
	@ActionAccessControl(value = "research_ui_form_config",name = "UIForm配置",module = "research_admin")
	public R<?> addEventFormConfig(@RequestBody FormConfigVo data) {
		// getUserIdNonNull reads the acting user's id from the request context, so the upsert
		// always gets an id from there.
		Integer id = formConfigService.upsert(data, CurrentUser.getUserIdNonNull());
		return R.DATA(id);
	}

	@DeleteMapping("")
	@ActionAccessControl(value = "research_ui_form_config",name = "UIForm配置",module = "research_admin")
	public R<?> deleteEventFormConfig(@RequestParam Integer id) {
		// Deletion is by id alone: the second argument is always null, and the entity class tells
		// the generic remove which type to delete.
		formConfigService.remove(id, null, FormConfig.class);
		return R.OK( "操作成功");
	}

}
