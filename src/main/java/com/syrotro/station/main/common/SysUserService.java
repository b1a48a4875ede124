/*
 * Manages system accounts: sign-in checked against a captcha or SMS code held in CacheService,
 * account search and paging, account creation and updates with salted SHA-256 passwords, and the
 * action permission checks of IActionService through SysUserMapper. A successful login stores the
 * signed-in user as JSON in the cache for AppUserInfo.SESSION_SECONDS under the user's cache key.
 * Account lookups see only rows whose status is IBaseDto.NORMAL, so other rows can neither sign in
 * nor block a new account of the same name. add, updateInfo and delete record the signed-in
 * account taken from CurrentUser.
 */
package com.syrotro.station.main.common;

import com.syrotro.station.main.common.exceptions.LoginFailedException;
import com.syrotro.station.main.common.mapper.SysUserMapper;
import com.syrotro.station.main.common.model.SysUser;
import com.syrotro.station.main.common.vo.SysUserVo;
import com.syrotro.station.main.vo.LoginVo;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.cache.CacheService;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.BaseService;
import org.station.core.security.AppUserType;
import org.station.core.security.IActionService;
import org.station.core.tool.api.PageResult;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.util.Assert;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

/**
 * 系统用户服务：登录、账号维护，以及按角色判断动作权限
 */
@Service
@Transactional
@RequiredArgsConstructor
public class SysUserService extends BaseService<SysUser> implements IActionService {
    /**
     * One shared generator makes every salt; SecureRandom may be used from several threads at
     * once.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Holds the SMS codes, captchas and sessions that login reads and writes.
     */
    private final CacheService cacheService;

    /**
     * 密码哈希：SHA-256(盐 + 密码)
     */
    static String hashPassword(String password, String salt) {
        // The salt goes before the password, so the same password with salts "a1" and "b2" hashes
        // to two different 64-character hex strings; stored hashes only match when this order is
        // kept.
        return DigestUtils.sha256Hex(salt + password);
    }

    private static String newSalt() {
        // Eight random bytes give a 16-character lowercase hex salt.
        byte[] bytes = new byte[8];
        SECURE_RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * 登录：校验图形验证码（或短信验证码）、账号状态和密码，成功后签发令牌
     */
    public AppUserInfo login(LoginVo loginVo) {
        SysUser user;
        // A non-empty SMS code selects the phone branch; this branch looks the account up by phone
        // and checks no password.
        if (StringUtils.isNotEmpty(loginVo.getSmsCode())) {
            String code = cacheService.get("SMSKEY:" + loginVo.getPhone());
            // A missing cache entry gives null, which never equals the given code, so an expired
            // or unsent code is refused as well.
            if (!loginVo.getSmsCode().equals(code)) {
                throw new LoginFailedException("短信验证码错误");
            }
            user = findByPhone(loginVo.getPhone());
        } else {
            // An empty captcha key skips the cache read, so code stays null and the check below
            // refuses the login.
            String code = StringUtils.isEmpty(loginVo.getCaptchaKey()) ? null : cacheService.get("CAPTCHA:" + loginVo.getCaptchaKey());
            // The captcha is replaced before the comparison, so even a wrong guess uses it up:
            // each captcha allows one login attempt.
            if (code != null) {
                // 验证码只能使用一次：读取后即以不可猜测的随机值覆盖
                cacheService.set("CAPTCHA:" + loginVo.getCaptchaKey(), UUID.randomUUID().toString(), AppUserInfo.SESSION_SECONDS);
            }
            // The typed value is trimmed and compared ignoring case, so " ab3d" matches a stored
            // "AB3D".
            if (code == null || !code.equalsIgnoreCase(StringUtils.trim(loginVo.getCaptchaValue()))) {
                throw new LoginFailedException("验证码错误");
            }
            user = findByUserName(loginVo.getPassport());
            // A wrong password clears the user, so an unknown name and a wrong password give the
            // same message below.
            if (user != null && !hashPassword(StringUtils.defaultString(loginVo.getPassword()), user.getSalt()).equals(user.getPassword())) {
                user = null;
            }
        }
        if (user == null) {
            throw new LoginFailedException("账号或密码错误");
        }
        // Only the open status may sign in; a null status is refused as well.
        if (!SysUser.USER_STATUS_OPEN.equals(user.getUserStatus())) {
            throw new LoginFailedException("账号已禁用");
        }

        AppUserInfo info = new AppUserInfo();
        info.setId(user.getId());
        info.setUserName(user.getUserName());
        info.setRealName(user.getRealName());
        info.setUserType(user.getUserType());
        info.setPhone(user.getPhone());
        // The token is a random UUID with its dashes removed: 32 hex characters.
        info.setToken(UUID.randomUUID().toString().replace("-", ""));
        cacheService.set(info.cacheKey(), JsonUtil.toJSONString(info), AppUserInfo.SESSION_SECONDS);
        return info;
    }

    private Condition buildQuery(SysUser query) {
        Condition condition = new Condition(SysUser.class);
        Example.Criteria criteria = condition.createCriteria();
        // Only rows with NORMAL status are listed, whatever the other filters are.
        criteria.andEqualTo("status", IBaseDto.NORMAL);
        if (StringUtils.isNotEmpty(query.getUserName())) {
            // Names match as substrings: "li" finds "lily" and "ali".
            criteria.andLike("userName", "%" + query.getUserName() + "%");
        }
        if (StringUtils.isNotEmpty(query.getRealName())) {
            criteria.andLike("realName", "%" + query.getRealName() + "%");
        }
        if (query.getUserType() != null) {
            criteria.andEqualTo("userType", query.getUserType());
        }
        // Newest accounts come first.
        condition.setOrderByClause(" create_time desc ");
        return condition;
    }

    public PageResult<SysUser> pageList(SysUser query, Integer pageIndex, Integer pageSize) {
        Condition condition = buildQuery(query);
        // The count and the page run as two queries over the same condition.
        long total = selectCount(condition);
        List<SysUser> list = selectPage(condition, pageIndex, pageSize);
        // The defaults 1 and 10 only fill the reported page fields; selectPage gets pageIndex and
        // pageSize exactly as passed.
        return new PageResult<>(pageIndex == null ? 1 : pageIndex, pageSize == null ? 10 : pageSize, total, list);
    }

    public List<SysUser> list(SysUser query) {
        return selectList(buildQuery(query));
    }

    public SysUser findById(String id) {
        return get(id);
    }

    private SysUser findOne(String property, String value) {
        // An empty value returns null without a query, so an empty user name or phone never finds
        // an account.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        Condition condition = new Condition(SysUser.class);
        condition.createCriteria().andEqualTo("status", IBaseDto.NORMAL).andEqualTo(property, value);
        List<SysUser> users = selectList(condition);
        // With several matching rows the first row returned is taken; the condition sets no order.
        return users.isEmpty() ? null : users.get(0);
    }

    public SysUser findByUserName(String userName) {
        return findOne("userName", userName);
    }

    private SysUser findByPhone(String phone) {
        return findOne("phone", phone);
    }

    /**
     * 新增账号。账号名已存在时，rejectIfExists 为真则拒绝，否则返回已有账号
     */
    public SysUser add(SysUser user, boolean rejectIfExists) {
        Assert.hasText(user.getUserName(), "账号不能为空");
        Assert.hasText(user.getPassword(), "密码不能为空");
        // The name check uses findByUserName, so it only sees NORMAL rows.
        SysUser exists = findByUserName(user.getUserName());
        if (exists != null) {
            // With rejectIfExists false the existing account comes back unchanged and the given
            // password is ignored.
            Assert.isTrue(!rejectIfExists, "账号已存在");
            return exists;
        }
        // The passed object is changed in place: its id is cleared, and its plain password is
        // replaced by the hash of that password with the new salt.
        user.setId(null);
        user.setSalt(newSalt());
        user.setPassword(hashPassword(user.getPassword(), user.getSalt()));
        if (user.getUserType() == null) {
            user.setUserType(AppUserType.USER.value());
        }
        if (user.getUserStatus() == null) {
            user.setUserStatus(SysUser.USER_STATUS_OPEN);
        }
        // No signed-in account leaves createUser unset.
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            user.setCreateUser(admin.getId());
        }
        insertOne(user);
        return user;
    }

    /**
     * 修改账号信息；密码、盐和用户类型不在此修改（传入的对象保持不变，调用方随后据其修改密码和类型）
     */
    public Integer updateInfo(SysUser user) {
        Assert.notNull(user.getId(), "用户ID为空");
        SysUser data = new SysUser();
        // The copy leaves password, salt and userType unset in data; the passed user keeps them.
        BeanUtils.copyProperties(user, data, "password", "salt", "userType");
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin != null) {
            data.setModifyUser(admin.getId());
        }
        return update(data);
    }

    public Integer updateUserType(String id, Integer userType) {
        // Only id and userType are set on the object passed to update.
        SysUser user = new SysUser();
        user.setId(id);
        user.setUserType(userType);
        return update(user);
    }

    public Integer updatePassword(String id, String password) {
        Assert.hasText(password, "密码不能为空");
        SysUser user = new SysUser();
        user.setId(id);
        // Each change makes a new salt, so setting the same password again stores a different
        // hash.
        user.setSalt(newSalt());
        user.setPassword(hashPassword(password, user.getSalt()));
        return update(user);
    }

    /**
     * 当前用户修改自己的密码，须提供正确的旧密码
     */
    public Integer modifyPass(SysUserVo vo) {
        // The account is loaded by the signed-in user's id, so users can only change their own
        // password here.
        SysUser origin = get(CurrentUser.getUserIdNonNull());
        Assert.notNull(origin, "用户信息不存在");
        // A null old password is hashed as an empty string, and Objects.equals also copes with a
        // null stored hash.
        Assert.isTrue(Objects.equals(hashPassword(StringUtils.defaultString(vo.getPasswordOld()), origin.getSalt()), origin.getPassword()),
            "原密码错误");
        // The new password still has to pass the non-empty check in updatePassword.
        return updatePassword(origin.getId(), vo.getPassword());
    }

    public int delete(String id) {
        // The signed-in user's id is passed along with the id of the account being deleted.
        return logicDelete(id, CurrentUser.getUserIdNonNull());
    }

    @Override
    public boolean checkByAction(String userId, String action) {
        // The check runs in the SysUserMapper query; the inherited mapper field is cast to reach
        // it.
        return ((SysUserMapper) mapper).checkByAction(userId, action);
    }

    @Override
    public boolean checkByActionAndProject(Integer projectId, String userId, String action) {
        return ((SysUserMapper) mapper).checkByActionAndProject(projectId, userId, action);
    }
}
