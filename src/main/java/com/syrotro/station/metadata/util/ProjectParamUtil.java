/*
 * Reads per-project parameters by project ID and code through a shared cache, and writes them
 * back. Every read goes through getProjectParam. It looks up the entry in CACHE_NAME, or loads it
 * from ProjectParamService when it is not there. The public readers then either return the raw
 * content, parse the content from JSON into a class or a map, or throw when nothing usable is
 * found. setParam upserts a record and then evicts the same cache entry, so the next read goes
 * back to the service.
 */
package com.syrotro.station.metadata.util;

import com.syrotro.station.metadata.model.ProjectParam;
import com.syrotro.station.metadata.service.ProjectParamService;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.station.core.auth.CurrentUser;
import org.station.core.cache.utils.CacheUtil;
import org.station.core.exception.CodedException;
import org.station.core.tool.utils.JsonUtil;
import org.station.core.tool.utils.SpringUtil;

/**
 * <p>
 * 项目参数值读取工具，参数缓存
 * </p>
 */
@SuppressWarnings("unchecked")
public class ProjectParamUtil {

    public final static String CACHE_NAME = "PROJECT_PARAM_CACHE";

    private static ProjectParamService projectParamService;

    /**
     * The bean is looked up from Spring on first use and kept in the static field for every later
     * call.
     */
    private static ProjectParamService getService() {
        if (projectParamService == null) {
            projectParamService = SpringUtil.getBean(ProjectParamService.class);
        }
        return projectParamService;
    }

    /**
     * The key must match the one getProjectParam builds. For projectId 7 and code "abc", that is
     * prefix "P7:" with key "abc".
     */
    public static void clearParam(Integer projectId, String code) {
        CacheUtil.evictKey(CACHE_NAME, "P" + projectId + ":", code);
    }

    private static ProjectParam getProjectParam(Integer projectId, String code) {
        return CacheUtil.get(CACHE_NAME, "P" + projectId + ":", code,
            () -> getService().findByProjectIdAndCode(projectId, code));
    }

    /**
     * Optional.of throws if the stored content is null, so a record with no content raises an
     * error instead of giving an empty result.
     */
    public static Optional<String> getParam(Integer projectId, String code) {
        ProjectParam item = getProjectParam(projectId, code);
        if (Objects.nonNull(item)) {
            return Optional.of(item.getContent());
        }
        return Optional.empty();
    }

    public static <T> Optional<T> getParam(Integer projectId, String code, Class<T> tClass) {
        ProjectParam item = getProjectParam(projectId, code);
        if (Objects.nonNull(item)) {
            return Optional.of(JsonUtil.parseObject(item.getContent(), tClass));
        }
        return Optional.empty();
    }

    /**
     * A missing record, a parse exception and a null parse result all end in the same
     * CodedException with code "500499" and the caller's msg.
     */
    public static <T> T getParamNonNull(Integer projectId, String code, Class<T> tClass, String msg) {
        ProjectParam item = getProjectParam(projectId, code);
        T param = null;
        if (Objects.nonNull(item)) {
            try {
                param = JsonUtil.parseObject(item.getContent(), tClass);
            } catch (Exception e) {
            }
        }
        if (param == null) {
            throw new CodedException("500499", msg);
        }
        return param;
    }

    public static Optional<Map<String, Object>> paramAsMap(Integer projectId, String code) {
        ProjectParam item = getProjectParam(projectId, code);
        if (Objects.nonNull(item)) {
            return Optional.of(JsonUtil.readValueToMap(item.getContent()));
        }
        return Optional.empty();
    }

    /**
     * The upsert runs first, and the eviction comes after it. If the order were reversed, a read
     * between the two steps could cache the old value again. The method returns true only when the
     * service reports more than zero affected rows.
     */
    public static boolean setParam(Integer projectId, String code, Object content) {
        ProjectParam param = new ProjectParam();
        param.setProjectId(projectId);
        param.setCode(code);
        param.setParam(JsonUtil.convertToMap(content));

        int ret = getService().upsert(param, CurrentUser.getUserIdNonNull());
        clearParam(projectId, code);
        return ret > 0;
    }

}
