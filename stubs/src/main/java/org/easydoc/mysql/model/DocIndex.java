// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.util.DocJson;

/**
 * One stored document (a {@link JoinDoc}) of any project; content and docInfo are JSON. Deleted
 * documents keep their row with status 0 until they are resumed or written again.
 */
@Getter
@Setter
@Table(name = "easydoc_doc_index")
@TableComment("文档存储")
public class DocIndex {

    public static final int NORMAL = 1;

    public static final int DELETED = 0;

    @Id
    @Column(name = "id")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @ColumnComment("文档ID")
    private String id;

    @Column(name = "project_id")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("项目ID")
    @Index(value = "idx_easydoc_root", columns = {"project_id", "hospital_id", "root_id"})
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
    @Index(value = "idx_easydoc_base", columns = {"project_id", "base_id"})
    private String baseId;

    @Column(name = "domain_name")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 100)
    @ColumnComment("分组域名")
    private String domainName;

    @Column(name = "domain_type")
    @ColumnType(MySqlTypeConstant.SMALLINT)
    @ColumnComment("分组域类型：1-患者，2-患者扩展，4-病史，8-病史扩展")
    @Index(value = "idx_easydoc_type", columns = {"project_id", "domain_type", "hospital_id", "unique_source"})
    private Short domainType;

    @Column(name = "doc_time")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("文档时间(毫秒)")
    private Long docTime;

    @Column(name = "unique_source")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 255)
    @ColumnComment("唯一键值")
    private String uniqueSource;

    @Column(name = "content")
    @ColumnType(MySqlTypeConstant.LONGTEXT)
    @ColumnComment("文档内容JSON")
    private String content;

    @Column(name = "doc_info")
    @ColumnType(MySqlTypeConstant.TEXT)
    @ColumnComment("文档来源信息JSON")
    private String docInfo;

    @Column(name = "status")
    @ColumnType(MySqlTypeConstant.TINYINT)
    @DefaultValue("1")
    @ColumnComment("状态：1-正常，0-已删除")
    private Integer status;

    @Column(name = "create_user")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @ColumnComment("创建人")
    private String createUser;

    @Column(name = "create_time")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("创建时间(毫秒)")
    private Long createTime;

    @Column(name = "modify_user")
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 64)
    @ColumnComment("修改人")
    private String modifyUser;

    @Column(name = "modify_time")
    @ColumnType(MySqlTypeConstant.BIGINT)
    @ColumnComment("修改时间(毫秒)")
    private Long modifyTime;

    public static DocIndex of(JoinDoc doc) {
        DocIndex row = new DocIndex();
        row.id = doc.getUid();
        row.projectId = doc.getProjectId();
        row.eventId = doc.getEventId();
        row.hospitalId = doc.getHospitalId();
        row.rootId = doc.getRootId();
        row.baseId = doc.getBaseId();
        row.domainName = doc.getDomainName();
        row.domainType = doc.getDomainType();
        row.docTime = doc.getDocTime();
        row.uniqueSource = doc.getUniqueSource();
        row.content = DocJson.toJson(doc.getContent());
        row.docInfo = doc.getDocInfo() == null ? null : DocJson.toJson(doc.getDocInfo());
        row.status = NORMAL;
        row.createUser = doc.getCreateUser();
        row.createTime = doc.getCreateTime();
        row.modifyUser = doc.getModifyUser();
        row.modifyTime = doc.getModifyTime();
        return row;
    }

    public JoinDoc toJoinDoc() {
        JoinDoc doc = new JoinDoc();
        doc.setUid(id);
        doc.setProjectId(projectId);
        doc.setEventId(eventId);
        doc.setHospitalId(hospitalId);
        doc.setRootId(rootId);
        doc.setBaseId(baseId);
        doc.setDomainName(domainName);
        doc.setDomainType(domainType);
        doc.setDocTime(docTime);
        doc.setUniqueSource(uniqueSource);
        doc.setContent(DocJson.toMap(content));
        doc.setDocInfo(docInfo == null ? null : DocJson.toMap(docInfo));
        doc.setCreateUser(createUser);
        doc.setCreateTime(createTime);
        doc.setModifyUser(modifyUser);
        doc.setModifyTime(modifyTime);
        return doc;
    }
}
