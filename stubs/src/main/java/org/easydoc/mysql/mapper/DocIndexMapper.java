// Replacement for the maker's library org.easydoc (not available here): written from this project's calls.
package org.easydoc.mysql.mapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.easydoc.mysql.model.DocIndex;

/**
 * SQL on table easydoc_doc_index. Reads see only documents with status 1 unless said otherwise.
 */
public interface DocIndexMapper {

    /**
     * Selected columns named as the model's properties.
     */
    String SELECT = "id, project_id as projectId, event_id as eventId, hospital_id as hospitalId, "
            + "root_id as rootId, base_id as baseId, domain_name as domainName, "
            + "domain_type as domainType, doc_time as docTime, unique_source as uniqueSource, "
            + "content, doc_info as docInfo, status, create_user as createUser, "
            + "create_time as createTime, modify_user as modifyUser, modify_time as modifyTime";

    String COLUMNS = "id, project_id, event_id, hospital_id, root_id, base_id, domain_name, domain_type, "
            + "doc_time, unique_source, content, doc_info, status, create_user, create_time, modify_user, modify_time";

    /**
     * Inserts the document, or overwrites the stored row of the same id (reviving a deleted one);
     * the creator and creation time of a stored row are kept.
     */
    @Insert("insert into easydoc_doc_index (" + COLUMNS + ") values (#{id}, #{projectId}, #{eventId}, "
            + "#{hospitalId}, #{rootId}, #{baseId}, #{domainName}, #{domainType}, #{docTime}, #{uniqueSource}, "
            + "#{content}, #{docInfo}, 1, #{createUser}, #{createTime}, #{modifyUser}, #{modifyTime}) "
            + "on duplicate key update project_id = values(project_id), event_id = values(event_id), "
            + "hospital_id = values(hospital_id), root_id = values(root_id), base_id = values(base_id), "
            + "domain_name = values(domain_name), domain_type = values(domain_type), doc_time = values(doc_time), "
            + "unique_source = values(unique_source), content = values(content), doc_info = values(doc_info), "
            + "status = 1, modify_user = values(modify_user), modify_time = values(modify_time)")
    int upsert(DocIndex row);

    @Update({"<script>",
            "update easydoc_doc_index set status = #{status}, modify_user = #{userId}, modify_time = #{time}",
            "where project_id = #{projectId} and id in",
            "<foreach collection='ids' item='i' open='(' separator=',' close=')'>#{i}</foreach>",
            "</script>"})
    int updateStatus(@Param("projectId") Integer projectId, @Param("ids") Collection<String> ids,
                     @Param("status") int status, @Param("userId") String userId, @Param("time") long time);

    @Select("select " + SELECT + " from easydoc_doc_index where id = #{id} and project_id = #{projectId} and status = 1")
    DocIndex selectById(@Param("projectId") Integer projectId, @Param("id") String id);

    /**
     * Documents of a project and hospital matching every given condition; null conditions are not
     * applied. Deleted documents are included only when withDeleted is true.
     */
    @Select({"<script>",
            "select " + SELECT + " from easydoc_doc_index",
            "where project_id = #{projectId}",
            "<if test='!withDeleted'> and status = 1</if>",
            "<if test='hospitalId != null'> and hospital_id = #{hospitalId}</if>",
            "<if test='eventId != null'> and event_id = #{eventId}</if>",
            "<if test='domainTypes != null and domainTypes.size() > 0'> and domain_type in",
            "<foreach collection='domainTypes' item='t' open='(' separator=',' close=')'>#{t}</foreach></if>",
            "<if test='domainNames != null and domainNames.size() > 0'> and domain_name in",
            "<foreach collection='domainNames' item='n' open='(' separator=',' close=')'>#{n}</foreach></if>",
            "<if test='rootIds != null and rootIds.size() > 0'> and root_id in",
            "<foreach collection='rootIds' item='r' open='(' separator=',' close=')'>#{r}</foreach></if>",
            "<if test='baseIds != null and baseIds.size() > 0'> and base_id in",
            "<foreach collection='baseIds' item='b' open='(' separator=',' close=')'>#{b}</foreach></if>",
            "<if test='uniqueSource != null'> and unique_source = #{uniqueSource}</if>",
            "order by domain_type, doc_time, create_time, id",
            "</script>"})
    List<DocIndex> selectDocs(@Param("projectId") Integer projectId, @Param("hospitalId") Integer hospitalId,
                              @Param("eventId") Integer eventId, @Param("domainTypes") Collection<Short> domainTypes,
                              @Param("domainNames") Collection<String> domainNames,
                              @Param("rootIds") Collection<String> rootIds, @Param("baseIds") Collection<String> baseIds,
                              @Param("uniqueSource") String uniqueSource, @Param("withDeleted") boolean withDeleted);

    /**
     * Next documents of a domain type after the given id, in id order.
     */
    @Select({"<script>",
            "select " + SELECT + " from easydoc_doc_index",
            "where project_id = #{projectId} and status = 1 and domain_type = #{domainType}",
            "<if test='eventId != null'> and event_id = #{eventId}</if>",
            "<if test='hospitalIds != null and hospitalIds.size() > 0'> and hospital_id in",
            "<foreach collection='hospitalIds' item='h' open='(' separator=',' close=')'>#{h}</foreach></if>",
            "<if test='lastId != null'> and id &gt; #{lastId}</if>",
            "order by id limit #{size}",
            "</script>"})
    List<DocIndex> scroll(@Param("projectId") Integer projectId, @Param("domainType") Short domainType,
                          @Param("eventId") Integer eventId, @Param("hospitalIds") Collection<Integer> hospitalIds,
                          @Param("lastId") String lastId, @Param("size") int size);

    @Select({"<script>",
            "select count(*) from easydoc_doc_index",
            "where project_id = #{projectId} and status = 1 and domain_type = #{domainType}",
            "<if test='eventId != null'> and event_id = #{eventId}</if>",
            "<if test='hospitalIds != null and hospitalIds.size() > 0'> and hospital_id in",
            "<foreach collection='hospitalIds' item='h' open='(' separator=',' close=')'>#{h}</foreach></if>",
            "</script>"})
    long countType(@Param("projectId") Integer projectId, @Param("domainType") Short domainType,
                   @Param("eventId") Integer eventId, @Param("hospitalIds") Collection<Integer> hospitalIds);

    String SEARCH_WHERE = "where status = 1 and project_id = #{q.projectId}"
            + "<if test='q.eventId != null'> and event_id = #{q.eventId}</if>"
            + "<if test='q.hospitalId != null'> and hospital_id = #{q.hospitalId}</if>"
            + "<if test='q.domainType != null'> and domain_type = #{q.domainType}</if>"
            + "<if test=\"q.domainName != null and q.domainName != ''\"> and domain_name = #{q.domainName}</if>"
            + "<if test=\"q.rootId != null and q.rootId != ''\"> and root_id = #{q.rootId}</if>"
            + "<if test=\"q.baseId != null and q.baseId != ''\"> and base_id = #{q.baseId}</if>"
            + "<if test=\"q.uniqueSource != null and q.uniqueSource != ''\"> and unique_source = #{q.uniqueSource}</if>"
            + "<if test='start != null'> and doc_time &gt;= #{start}</if>"
            + "<if test='end != null'> and doc_time &lt;= #{end}</if>";

    /**
     * A page of documents; after lastId when given (in id order).
     */
    @Select({"<script>",
            "select " + SELECT + " from easydoc_doc_index",
            SEARCH_WHERE,
            "<if test='lastId != null'><if test='asc'> and id &gt; #{lastId}</if><if test='!asc'> and id &lt; #{lastId}</if></if>",
            "<choose>",
            "<when test=\"orderBy == 'id'\"> order by id</when>",
            "<when test=\"orderBy == 'createTime'\"> order by create_time</when>",
            "<when test=\"orderBy == 'modifyTime'\"> order by modify_time</when>",
            "<otherwise> order by doc_time</otherwise>",
            "</choose>",
            "<if test='!asc'> desc</if>",
            "<if test=\"orderBy != 'id'\">, id<if test='!asc'> desc</if></if>",
            "limit #{limit} offset #{offset}",
            "</script>"})
    List<DocIndex> searchPage(@Param("q") DocIndex query, @Param("start") Long start, @Param("end") Long end,
                              @Param("lastId") String lastId, @Param("orderBy") String orderBy,
                              @Param("asc") boolean asc, @Param("limit") int limit, @Param("offset") int offset);

    @Select({"<script>", "select count(*) from easydoc_doc_index", SEARCH_WHERE, "</script>"})
    long searchCount(@Param("q") DocIndex query, @Param("start") Long start, @Param("end") Long end);

    /**
     * Number of subject and event documents per hospital: rows of hospitalId, domainType, total.
     */
    @Select("select hospital_id as hospitalId, domain_type as domainType, count(*) as total "
            + "from easydoc_doc_index where project_id = #{projectId} and status = 1 and domain_type in (1, 4) "
            + "group by hospital_id, domain_type order by hospital_id")
    List<Map<String, Object>> hospitalStat(@Param("projectId") Integer projectId);

    @Update("update easydoc_doc_index set hospital_id = #{target}, modify_user = #{userId}, modify_time = #{time} "
            + "where project_id = #{projectId} and hospital_id = #{hospitalId} and root_id = #{rootId}")
    int updateHospital(@Param("projectId") Integer projectId, @Param("hospitalId") Integer hospitalId,
                       @Param("rootId") String rootId, @Param("target") Integer target,
                       @Param("userId") String userId, @Param("time") long time);

    @Update("delete from easydoc_doc_index where project_id = #{projectId}")
    int deleteProject(@Param("projectId") Integer projectId);
}
