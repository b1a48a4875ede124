/*
 * Stores terminology templates, each pointing at a terminology rule. create inserts a template
 * that already carries a rule ID. upsert first passes the rule fields to
 * TerminologyRuleService.create, then inserts or updates the template under the rule ID it
 * returns, all in one transaction. pageList runs a paged mapper query filtered by group and field
 * name.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.mapper.TerminologyTemplateMapper;
import com.syrotro.station.metadata.model.TerminologyRule;
import com.syrotro.station.metadata.model.TerminologyTemplate;
import com.syrotro.station.metadata.vo.TerminologyTemplateRuleVo;

import java.util.Objects;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

@Service
@AllArgsConstructor
public class TerminologyTemplateService extends IntIdService<TerminologyTemplate> {
	private final TerminologyRuleService terminologyRuleService;

	/**
	 * Blank group or field names fail the same way as null ones. The method returns data.getId(),
	 * read after the insert.
	 */
	public Integer create(TerminologyTemplate data, String userId) {
		Assert.notNull(data.getRuleId(), "术语规则ID为空");
		Assert.isTrue(StringUtils.isNotBlank(data.getGroupName()), "分组名为空");
		Assert.isTrue(StringUtils.isNotBlank(data.getFieldName()), "字段名为空");
		data.setCreateUser(userId);
		int ret = insertOne(data);
		// Spring's Assert throws IllegalArgumentException when the affected-row count is anything
		// other than 1.
		Assert.isTrue(ret == 1, "新增数据失败");
		return data.getId();
	}

	@Transactional(rollbackFor = Exception.class)
	public void upsert(TerminologyTemplateRuleVo data, String userId) {
		Assert.isTrue(StringUtils.isNotBlank(data.getGroupName()), "分组名为空");
		Assert.isTrue(StringUtils.isNotBlank(data.getFieldName()), "字段名为空");

		Integer templateId = data.getId();

		TerminologyRule rule = new TerminologyRule();
		// id is excluded so the template's own ID does not become the rule's ID; the rule takes
		// getRuleId instead.
		BeanUtils.copyProperties(data, rule, "id");
		rule.setId(data.getRuleId());
		// The rule is passed to create even when ruleId is already set, and whatever ID comes back
		// becomes the template's rule ID.
		Integer ruleId = terminologyRuleService.create(rule, userId);

		TerminologyTemplate template = new TerminologyTemplate();
		BeanUtils.copyProperties(data, template, "id");
		template.setId(templateId);
		template.setRuleId(ruleId);

		// A non-null id selects update and null selects insert. A failed assert in either branch
		// throws inside the transaction, so the rule write is rolled back too.
		if (Objects.nonNull(templateId)) {
			// update
			template.setModifyUser(userId);
			int ret = update(template);
			Assert.isTrue(ret == 1, "数据更新失败");
		} else {
			// insert
			template.setCreateUser(userId);
			int ret = insertOne(template);
			Assert.isTrue(ret == 1, "数据新增失败");
		}
	}

	public PageResult<TerminologyTemplateRuleVo> pageList(PageQuery<TerminologyTemplateRuleVo> pageQuery) {
		TerminologyTemplateRuleVo query = pageQuery.getOrDefaultQuery(TerminologyTemplateRuleVo::new);
		// Blank filters become null, so the mapper gets null instead of "" or whitespace.
		String gn = StringUtils.isNotBlank(query.getGroupName()) ? query.getGroupName() : null;
		String fn = StringUtils.isNotBlank(query.getFieldName()) ? query.getFieldName() : null;
		return selectPageWithSelector(pageQuery, () -> ((TerminologyTemplateMapper) mapper).findTemplateRules(gn, fn));
	}

}
