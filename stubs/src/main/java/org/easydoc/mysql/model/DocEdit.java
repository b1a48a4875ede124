// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One change to a stored document: its content before and after (JSON), who made it and when.
 */
@Getter
@Setter
@Table(name = "easydoc_doc_edit")
@TableComment("文档编辑日志")
public class DocEdit {

    @Id
    @Column(name = "id")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 32)
    @ColumnComment("日志ID")
    private String id;

    @Column(name = "project_id")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("项目ID")
    @Index(value = "idx_easydoc_edit", columns = {"project_id", "hospital_id", "root_id"})
    private Integer projectId;

    @Column(name = "event_id")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("事件ID")
    private Integer eventId;

    @Column(name = "hospital_id")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("医院ID")
    private Integer hospitalId;

    @Column(name = "root_id")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @ColumnComment("主体(患者)ID")
    private String rootId;

    @Column(name = "base_id")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @ColumnComment("事件(病史)ID")
    private String baseId;

    @Column(name = "doc_id")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @ColumnComment("文档ID")
    private String docId;

    @Column(name = "domain_name")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分组域名")
    private String domainName;

    @Column(name = "domain_type")
    @ColumnType(MySqlTypeConstant.SMALLINT)
    @ColumnComment("分组域类型")
    private Short domainType;

    @Column(name = "edit_type")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 20)
    @ColumnComment("操作：CREATE, EDIT, DELETE, RESUME, REHOSP")
    private String editType;

    @Column(name = "before_content")
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("修改前内容JSON")
    private String beforeContent;

    @Column(name = "after_content")
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("修改后内容JSON")
    private String afterContent;

    @Column(name = "source_code")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 50)
    @ColumnComment("来源")
    private String sourceCode;

    @Column(name = "user_id")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @ColumnComment("操作人")
    private String userId;

    @Column(name = "create_time")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("操作时间(毫秒)")
    private Long createTime;
}
