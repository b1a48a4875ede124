/*
 * Manages the link between projects and users, and resolves hospital sets from region codes
 * through SysHospitalMapper. Project-user rows go through the mapper inherited from IntIdService,
 * cast to SysProjectUserMapper for the custom queries. The add, modify and remove methods
 * coordinate three stores: the account through SysUserService, an optional hospital link through
 * SysProjectUserHospitalService, then the project-user row itself. All hospital queries share one
 * WHERE builder that applies only the most specific non-empty filter. The listing methods limit
 * non-system accounts to rows they created, reading the caller from CurrentUser.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.mapper.SysHospitalMapper;
import com.syrotro.station.main.common.mapper.SysProjectUserMapper;
import com.syrotro.station.main.common.model.SysHospital;
import com.syrotro.station.main.common.model.SysProjectUser;
import com.syrotro.station.main.common.model.SysProjectUserHospital;
import com.syrotro.station.main.common.model.SysUser;
import com.syrotro.station.main.common.vo.SysProjectUserVo;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.station.core.auth.CurrentUser;
import org.station.core.cache.ParamCache;
import org.station.core.mysql.model.BaseIdDto;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.security.AppUserType;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;
import org.station.core.util.Assert;

import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.util.Sqls;

/**
 * 项目用户服务
 */
@RequiredArgsConstructor
@Service
public class SysProjectUserService extends IntIdService<SysProjectUser> {

    /**
     * Reads the hospital table for the region and hospital filter queries; project-user rows
     * themselves go through the inherited mapper.
     */
    private final SysHospitalMapper hospitalMapper;
    private final SysUserService userService;
    private final SysProjectUserHospitalService projectUserHospitalService;

    /**
     * 创建记录
     *
     * @param data   mapper数据
     * @param userId 当前用户ID
     * @return 成功返回记录ID
     */
    public Integer create(@NonNull SysProjectUser data, String userId) {
        // Both keys are required because they drive the duplicate check below, which rejects a
        // second row for the same project and user.
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getUserId(), "用户ID为空");

        SysProjectUser findUser = findByProjectIdAndUserId(data.getProjectId(), data.getUserId());
        Assert.isNull(findUser, "用户已添加到项目");

        // A null scope becomes 0 and a null test flag becomes false, so the inserted row never
        // holds null for either.
        if (Objects.isNull(data.getScopeId())) {
            data.setScopeId(0);
        }

        if (Objects.isNull(data.getScopeWithTest())) {
            data.setScopeWithTest(false);
        }

        data.setCreateUser(userId);

        // A count other than 1 fails the assert. The id returned is whatever data holds after
        // insertOne.
        int ret = insertOne(data);
        Assert.isTrue(ret == 1, "新增数据失败");
        return data.getId();
    }

    /**
     * 查找项目用户
     *
     * @param projectId 项目ID
     * @param userId    用户ID
     * @return 成功返回对象，失败返回null
     */
    public SysProjectUser findByProjectIdAndUserId(@NonNull Integer projectId, @NonNull String userId) {
        // If several rows match, only the first is used. An empty result maps to null, which
        // create treats as "not yet added".
        List<SysProjectUser> rets = ((SysProjectUserMapper) this.mapper).findByProjectIdAndUserId(projectId, userId);
        return rets.isEmpty() ? null : rets.get(0);
    }

    /**
     * 查找指定项目下包含特定角色的项目用户
     *
     * @param projectId 项目ID
     * @param roleId    角色ID
     * @return 角色用户列表
     */
    public List<SysUser> findByProjectIdAndRoleId(@NonNull Integer projectId, @NonNull Integer roleId) {
        return ((SysProjectUserMapper) this.mapper).findByProjectIdAndRoleId(projectId, roleId);
    }

    /**
     * 更新记录
     *
     * @param data   mapper数据
     * @param userId 当前用户ID
     */
    public void modify(@NonNull SysProjectUser data, String userId) {
        // All three ids are required even though project and user id are cleared next, so
        // incomplete forms are rejected before any write.
        Assert.notNull(data.getId(), "记录ID为空");
        Assert.notNull(data.getProjectId(), "项目ID为空");
        Assert.notNull(data.getUserId(), "用户ID为空");

        //不修改项目ID和用户ID
        data.setProjectId(null);
        data.setUserId(null);

        // Unlike create, a null main hospital is also set here. Omitting scope, main hospital or
        // test flag in an update therefore writes 0, 0 and false instead of leaving them as they
        // were.
        if (Objects.isNull(data.getScopeId())) {
            data.setScopeId(0);
        }

        if (Objects.isNull(data.getMainHospitalId())) {
            data.setMainHospitalId(0);
        }

        if (Objects.isNull(data.getScopeWithTest())) {
            data.setScopeWithTest(false);
        }

        data.setModifyUser(userId);
        // A count other than 1, for example an unknown id, fails the assert.
        int ret = update(data);
        Assert.isTrue(ret == 1, "修改数据失败");
    }

    /**
     * 查询项目所有用户
     *
     * @param projectId 项目ID
     * @return 列表
     */
    public List<SysProjectUserVo> findAllByProject(@NonNull Integer projectId) {
        SysProjectUserVo query = new SysProjectUserVo();
        query.setProjectId(projectId);

        // Non-system accounts see only project users they created themselves; system accounts see
        // every user of the project.
        if (!CurrentUser.isSysAccount()) {
            query.setCreateUser(CurrentUser.getUserIdNonNull());
        }
        return ((SysProjectUserMapper) mapper).selectVoList(query);
    }

    /**
     * 分页查询
     *
     * @param pageQuery 查询参数
     * @return 列表
     */
    public PageResult<SysProjectUserVo> pageList(@NonNull PageQuery<SysProjectUserVo> pageQuery) {
        // Both the query object and its project id are required, so a page is always restricted to
        // one project.
        SysProjectUserVo query = Objects.requireNonNull(pageQuery.getQuery(), "查询参数为空");
        Assert.notNull(query.getProjectId(), "参数项目ID为空");

        // The filter is written into the caller's query object, so the PageQuery carries the
        // creator restriction after this call.
        if (!CurrentUser.isSysAccount()) {
            query.setCreateUser(CurrentUser.getUserIdNonNull());
        }
        // The paging helper wraps the same VO query that findAllByProject runs.
        return selectPageWithSelector(pageQuery, () -> ((SysProjectUserMapper) mapper).selectVoList(query));
    }

    /**
     * 获得项目下的所有用户
     *
     * @param projectId 项目ID
     * @return 列表
     */
    public List<SysUser> allProjectUsers(Integer projectId) {
        // Unlike findAllByProject, no creator filter is applied here.
        return ((SysProjectUserMapper) this.mapper).allUsersInProject(projectId);
    }

    /**
     * Always restricts to normal-status hospitals with stype 2, then adds at most one IN filter:
     * the first non-empty of hospital ids, area, city and province codes. For example, with empty
     * hospitalIds, areaCodes [a1] and provCodes [p1], only areaCode is filtered and provCodes is
     * ignored. If all four are null or empty, every normal stype-2 hospital matches.
     */
    private Sqls buildByCodes(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes, Collection<Integer> hospitalIds) {
        Sqls where = Sqls.custom().andEqualTo("status", IBaseDto.NORMAL).andEqualTo("stype", 2);
        if (CollectionUtils.isNotEmpty(hospitalIds)) {
            where.andIn("id", hospitalIds);
        } else if (CollectionUtils.isNotEmpty(areaCodes)) {
            where.andIn("areaCode", areaCodes);
        } else if (CollectionUtils.isNotEmpty(cityCodes)) {
            where.andIn("cityCode", cityCodes);
        } else if (CollectionUtils.isNotEmpty(provCodes)) {
            where.andIn("provCode", provCodes);
        }
        return where;
    }

    /**
     * 统计符合条件的医院数量，优先级为hospitalId > areaCode > cityCode > provCode
     *
     * @param provCodes   省级编码列表
     * @param cityCodes   市级编码列表
     * @param areaCodes   区级编码列表
     * @param hospitalIds 医院ID列表
     * @return 数量
     */
    public Integer hospitalCount(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes, Collection<Integer> hospitalIds) {
        Sqls where = buildByCodes(provCodes, cityCodes, areaCodes, hospitalIds);
        // The same builder is used here, so empty inputs count every normal stype-2 hospital.
        return this.hospitalMapper.selectCountByExample(Example.builder(SysHospital.class).where(where).build());
    }

    /**
     * 查找符合条件的医院名称
     * 优先级为hospitalId > areaCode > cityCode > provCode
     *
     * @param provCodes   省级编码列表
     * @param cityCodes   市级编码列表
     * @param areaCodes   区级编码列表
     * @param hospitalIds 医院ID列表
     * @return 名称
     */
    public List<String> hospitalNames(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes, Collection<Integer> hospitalIds) {
        Sqls where = buildByCodes(provCodes, cityCodes, areaCodes, hospitalIds);
        // Only the title column is selected with DISTINCT, so hospitals that share a title yield a
        // single name.
        List<SysHospital> items = this.hospitalMapper.selectByExample(Example.builder(SysHospital.class).select("title").distinct().where(where).build());
        return items.stream().map(SysHospital::getTitle).toList();
    }

    /**
     * 查找符合条件的医院ID
     * 优先级为hospitalId > areaCode > cityCode > provCode
     */
    public List<Integer> hospitalIds(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes, Collection<Integer> hospitalIds) {
        Sqls where = buildByCodes(provCodes, cityCodes, areaCodes, hospitalIds);
        // Only the id column is selected, and ids are read through the BaseIdDto getter.
        List<SysHospital> items = this.hospitalMapper.selectByExample(Example.builder(SysHospital.class).select("id").distinct().where(where).build());
        return items.stream().map(BaseIdDto::getId).toList();
    }

    /**
     * 查找符合条件的区级编码
     * * 优先级为hospitalId > areaCode > cityCode > provCode
     *
     * @param provCodes   省级编码列表
     * @param cityCodes   市级编码列表
     * @param areaCodes   区级编码列表
     * @param hospitalIds 医院ID列表
     * @return 编码
     */
    public List<String> areaNames(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes, Collection<Integer> hospitalIds) {
        // The extra not-null and not-empty conditions drop hospitals without an area code, so the
        // distinct list holds only real codes.
        Sqls where = buildByCodes(provCodes, cityCodes, areaCodes, hospitalIds);
        where.andIsNotNull("areaCode").andNotEqualTo("areaCode", "");
        List<SysHospital> items = this.hospitalMapper.selectByExample(Example.builder(SysHospital.class).select("areaCode").distinct().where(where).build());
        return items.stream().map(SysHospital::getAreaCode).toList();
    }

    /**
     * 查找符合条件的市级编码
     * * 优先级为hospitalId > areaCode > cityCode > provCode
     *
     * @param provCodes   省级编码列表
     * @param cityCodes   市级编码列表
     * @param areaCodes   区级编码列表
     * @param hospitalIds 医院ID列表
     * @return 编码
     */
    public List<String> cityNames(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes, Collection<Integer> hospitalIds) {
        // As in areaNames, hospitals with a null or empty city code are excluded before the
        // distinct select.
        Sqls where = buildByCodes(provCodes, cityCodes, areaCodes, hospitalIds);
        where.andIsNotNull("cityCode").andNotEqualTo("cityCode", "");
        List<SysHospital> items = this.hospitalMapper.selectByExample(Example.builder(SysHospital.class).select("cityCode").distinct().where(where).build());
        return items.stream().map(SysHospital::getCityCode).toList();
    }

    /**
     * 查找符合条件的省级编码
     * * 优先级为hospitalId > areaCode > cityCode > provCode
     *
     * @param provCodes   省级编码列表
     * @param cityCodes   市级编码列表
     * @param areaCodes   区级编码列表
     * @param hospitalIds 医院ID列表
     * @return 编码
     */
    public List<String> provNames(Collection<String> provCodes, Collection<String> cityCodes, Collection<String> areaCodes, Collection<Integer> hospitalIds) {
        // Hospitals with a null or empty province code are excluded, so the result holds each
        // non-empty code once.
        Sqls where = buildByCodes(provCodes, cityCodes, areaCodes, hospitalIds);
        where.andIsNotNull("provCode").andNotEqualTo("provCode", "");
        List<SysHospital> items = this.hospitalMapper.selectByExample(Example.builder(SysHospital.class).select("provCode").distinct().where(where).build());
        return items.stream().map(SysHospital::getProvCode).toList();
    }

    /**
     * 创建项目用户
     *
     * @param data   表单数据
     * @param userId 当前用户ID
     * @return 成功返回ID
     */
    @Transactional(rollbackFor = Exception.class)
    public Integer addProjectUser(SysProjectUserVo data, String userId, boolean rejectIfExists) {
        // Runs in one transaction that rolls back on any Exception, so a failed membership insert
        // also undoes the account and hospital writes. nonNullThenGet checks the project id and
        // returns it in one step.
        Integer projectId = Assert.nonNullThenGet(data.getProjectId(), "项目ID不能为空");
        Assert.notNull(data.getRealName(), "姓名不能为空");
        Assert.notNull(data.getUserName(), "账号不能为空");
        // Role ids arrive as a single string, and only emptiness is checked.
        Assert.isTrue(StringUtils.isNotEmpty(data.getRoleIds()), "角色不能为空");

        SysUser user = new SysUser();
        user.setUserName(data.getUserName());
        user.setRealName(data.getRealName());
        user.setUserType(AppUserType.USER.value());
        // A blank password falls back to the project_default_password parameter from ParamCache,
        // or to the built-in default when that parameter is unset.
        if (StringUtils.isBlank(data.getPassword())) {
            user.setPassword(ParamCache.getValue("project_default_password", "123456"));
        } else {
            user.setPassword(data.getPassword());
        }
        user.setPhone(data.getPhone());
        user.setJobName(data.getJobName());
        user.setUserStatus(SysUser.USER_STATUS_OPEN);
        // The user returned by add replaces the local object, and its id is used for every link
        // below. rejectIfExists is passed straight through.
        user = userService.add(user, rejectIfExists);

        Integer hospitalId = data.getHospitalId();
        // The hospital link is optional. When given, it replaces the user's hospital links in this
        // project rather than adding to them.
        if (hospitalId != null) {
            // 先清除用户在该项目下已有的医院关联
            this.projectUserHospitalService.deleteUserHospitals(projectId, user.getId());

            SysProjectUserHospital userHospital = new SysProjectUserHospital();
            userHospital.setProjectId(projectId);
            userHospital.setHospitalId(hospitalId);
            userHospital.setUserId(user.getId());
            userHospital.setBranchName(data.getBranchName());
            userHospital.setDeptName(data.getDeptName());
            userHospital.setCreateUser(userId);
            projectUserHospitalService.create(userHospital, userId);
        }

        // If the user is already a member, no row is inserted, and the returned id is whatever id
        // data already carried rather than the existing row's id.
        SysProjectUser exists = findByProjectIdAndUserId(projectId, user.getId());
        if (Objects.isNull(exists)) {
            data.setUserId(user.getId());
            data.setCreateUser(userId);

            // The new member inherits sensitive-data, scope and test-scope settings from the
            // creating user's own membership in the same project. If the creator has none, the
            // values stay as given in data.
            SysProjectUser self = findByProjectIdAndUserId(projectId, userId);
            if (self != null) {
                data.setSensitiveData(self.getSensitiveData());
                data.setScopeId(self.getScopeId());
                data.setScopeWithTest(self.getScopeWithTest());
            }
            insertOne(data);
        }
        return data.getId();
    }

    /**
     * 修改项目用户
     *
     * @param data   表单数据
     * @param userId 当前用户ID
     * @return 成功返回ID
     */
    public Integer modifyProjectUser(SysProjectUserVo data, String userId) {
        // The project id is taken from the stored row, so the form cannot move a membership to
        // another project.
        Assert.notNull(data.getId(), "ID不能为空");

        SysProjectUser origin = get(data.getId());
        Assert.notNull(origin, "数据不存在");

        data.setProjectId(origin.getProjectId());
        Assert.notNull(data.getRealName(), "姓名不能为空");
        Assert.notNull(data.getUserName(), "账号不能为空");
        Assert.isTrue(StringUtils.isNotEmpty(data.getRoleIds()), "角色不能为空");

        // 更新用户
        SysUser user = new SysUser();
        // The account updated is the one linked to this membership, not one chosen by the form.
        user.setId(origin.getUserId());
        user.setUserName(data.getUserName());
        user.setRealName(data.getRealName());
        user.setPhone(data.getPhone());
        user.setJobName(data.getJobName());
        user.setUserStatus(data.getUserStatus());
        userService.updateInfo(user);
        // The password changes only when a non-empty one is supplied; otherwise the current
        // password is kept.
        if (StringUtils.isNotEmpty(data.getPassword())) {
            userService.updatePassword(user.getId(), data.getPassword());
        }

        // 更新项目用户
        data.setUserId(origin.getUserId());
        data.setModifyUser(userId);
        update(data);

        return data.getId();
    }

    /**
     * 删除项目用户
     *
     * @param id     项目用户表ID
     * @param userId 当前用户ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void removeProjectUser(Integer id, String userId) {
        SysProjectUser pu = get(id);
        // An unknown id does nothing.
        if (Objects.nonNull(pu)) {
            // A user cannot remove their own membership.
            Assert.isTrue(!userId.equals(pu.getUserId()), "不允许删除自身账号");

            SysUser user = userService.get(pu.getUserId());

            // Only accounts of the plain USER type are deleted along with the membership; other
            // types keep their account and lose only this project link. Both deletes share the
            // method's transaction.
            if (user.getUserType().equals(AppUserType.USER.value())) {
                userService.deleteById(user.getId());
            }

            deleteById(pu.getId());
        }
    }

}
