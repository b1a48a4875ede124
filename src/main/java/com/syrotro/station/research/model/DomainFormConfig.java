/*
 * Maps one row of research_domain_form_config, a form definition scoped to a project, an event and
 * a main domain name, with its type, an optional module, a child-form list, a remark and the
 * form's JSON configuration. Each field carries both a JPA columnDefinition string and actable
 * type annotations, so the SQL type, nullability and comment are stated in both places and must be
 * changed together.
 */
package com.syrotro.station.research.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 事件的表单配置
 **/
@Table(name = "research_domain_form_config")
@Getter
@Setter
public class DomainFormConfig extends BaseDto {
    private static final long serialVersionUID = 7595038229366211917L;
    /**
     * projectId and eventId are both indexed and NOT NULL with default -1, so queries filtering by
     * project or event can use an index.
     */
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '项目ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("项目ID")
    @Index
    private Integer projectId;
    @Column(nullable = false, columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件ID")
    @Index
    private Integer eventId;
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '表单名称'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("表单名称")
    private String name;
    @Column(nullable = false, columnDefinition = "VARCHAR(100) NOT NULL COMMENT '表单类型'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("表单类型")
    private String formType;
    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '主分组域名'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("主分组域名")
    private String domainName;
    @Column(columnDefinition = "int(10) NOT NULL DEFAULT '-1' COMMENT '事件模块ID'")
    @ColumnType(MySqlTypeConstant.INT)
    @DefaultValue("-1")
    @ColumnComment("事件模块ID")
    private Integer moduleId;
    /**
     * childForms holds the list of child forms as one string rather than as separate rows, so any
     * splitting or joining of entries happens outside this class.
     */
    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '子表单列表'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 200)
    @ColumnComment("子表单列表")
    private String childForms;
    @Column(columnDefinition = "VARCHAR(100) NOT NULL COMMENT '备注说明'")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 500)
    @ColumnComment("备注说明")
    private String remark;
    /**
     * configJson is kept as raw text; nothing in this class parses or validates the JSON.
     */
    @Column(nullable = false, columnDefinition = "TEXT NOT NULL COMMENT '表单的配置JSON'")
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("表单的配置JSON")
    private String configJson;
}
