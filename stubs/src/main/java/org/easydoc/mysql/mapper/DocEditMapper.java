// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.easydoc.mysql.model.DocEdit;

/**
 * SQL on table easydoc_doc_edit.
 */
public interface DocEditMapper {

    /**
     * Selected columns named as the model's properties.
     */
    String SELECT = "id, project_id as projectId, event_id as eventId, hospital_id as hospitalId, "
            + "root_id as rootId, base_id as baseId, doc_id as docId, domain_name as domainName, "
            + "domain_type as domainType, edit_type as editType, "
            + "before_content as beforeContent, after_content as afterContent, "
            + "source_code as sourceCode, user_id as userId, create_time as createTime";

    String COLUMNS = "id, project_id, event_id, hospital_id, root_id, base_id, doc_id, domain_name, domain_type, "
            + "edit_type, before_content, after_content, source_code, user_id, create_time";

    @Insert("insert into easydoc_doc_edit (" + COLUMNS + ") values (#{id}, #{projectId}, #{eventId}, "
            + "#{hospitalId}, #{rootId}, #{baseId}, #{docId}, #{domainName}, #{domainType}, #{editType}, "
            + "#{beforeContent}, #{afterContent}, #{sourceCode}, #{userId}, #{createTime})")
    int insert(DocEdit row);

    String SEARCH_WHERE = "where project_id = #{q.projectId}"
            + "<if test='q.eventId != null'> and event_id = #{q.eventId}</if>"
            + "<if test='q.hospitalId != null'> and hospital_id = #{q.hospitalId}</if>"
            + "<if test='q.domainType != null'> and domain_type = #{q.domainType}</if>"
            + "<if test=\"q.domainName != null and q.domainName != ''\"> and domain_name = #{q.domainName}</if>"
            + "<if test=\"q.rootId != null and q.rootId != ''\"> and root_id = #{q.rootId}</if>"
            + "<if test=\"q.baseId != null and q.baseId != ''\"> and base_id = #{q.baseId}</if>"
            + "<if test=\"q.docId != null and q.docId != ''\"> and doc_id = #{q.docId}</if>"
            + "<if test=\"q.editType != null and q.editType != ''\"> and edit_type = #{q.editType}</if>"
            + "<if test=\"q.userId != null and q.userId != ''\"> and user_id = #{q.userId}</if>"
            + "<if test='start != null'> and create_time &gt;= #{start}</if>"
            + "<if test='end != null'> and create_time &lt;= #{end}</if>";

    @Select({"<script>",
            "select " + SELECT + " from easydoc_doc_edit",
            SEARCH_WHERE,
            "order by create_time<if test='!asc'> desc</if>, id",
            "limit #{limit} offset #{offset}",
            "</script>"})
    List<DocEdit> searchPage(@Param("q") DocEdit query, @Param("start") Long start, @Param("end") Long end,
                             @Param("asc") boolean asc, @Param("limit") int limit, @Param("offset") int offset);

    @Select({"<script>", "select count(*) from easydoc_doc_edit", SEARCH_WHERE, "</script>"})
    long searchCount(@Param("q") DocEdit query, @Param("start") Long start, @Param("end") Long end);
}
