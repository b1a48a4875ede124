/*
 * Stores scoring scripts per scale code and runs them. scoreByScale loads the active config and
 * gets a compiled Groovy script for it through getContext. It then fetches the scale's dictionary
 * items from MetaDicService and passes them, with the answer codes, to the script's doScore
 * function. Compiled scripts live in a static map keyed by scale code, each tagged with the MD5 of
 * its source. A changed script body is detected on the next score and recompiled, and the old
 * class loader is closed. upsertScaleConfig writes the script bodies that this cache later
 * compiles.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.ScaleConfig;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easydoc.dsl.TransformScript;
import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.dsl.utils.GroovyDSLUtil;
import org.springframework.stereotype.Service;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.dic.ScaleItem;
import org.station.core.tool.dic.ScaleParam;
import org.station.core.tool.dic.ScaleUtil;
import org.station.core.util.Assert;

/**
 * ScaleConfigService
 */
@Slf4j
@Service
public class ScaleConfigService extends IntIdService<ScaleConfig> {

    /**
     * Static, so it is shared across instances; keyed by scale code, each value remembers the MD5
     * of the script it was compiled from.
     */
    private static final Map<String, ScaleContext> scriptCache = new ConcurrentHashMap<>(16);
    private final MetaDicService metaDicService;

    public ScaleConfigService(MetaDicService metaDicService) {
        this.metaDicService = metaDicService;
    }

    /**
     * 查询全部量表配置信息
     *
     * @return name=>value 列表
     */
    public List<Map<String, String>> findTinyAll() {
        ScaleConfig query = new ScaleConfig();
        query.setStatus(IBaseDto.NORMAL);
        // Map.of rejects null values, so a stored record with a null code or name makes this throw
        // NullPointerException.
        return select(query).stream()
                .map(it -> Map.of("code", it.getCode(), "name", it.getName()))
                .toList();
    }


    /**
     * 新增或更新量表配置
     *
     * @param data   量表配置信息
     * @param userId 操作人员
     */
    public void upsertScaleConfig(ScaleConfig data, String userId) {
        Assert.notBlank(data.getCode(), "评分字典编码为空");
        Assert.notBlank(data.getScriptBody(), "评分脚本为空");
        // getOneByCode only sees NORMAL status rows, so a record with this code but another status
        // is not found and a new row is inserted instead.
        ScaleConfig origin = getOneByCode(Objects.requireNonNull(data.getCode(), "量表编码为空"));
        if (origin != null) {
            // 进行脚本的更新
            origin.setScriptBody(data.getScriptBody());
            origin.setModifyUser(userId);
            update(origin);
        } else {
            // 新增
            data.setCreateUser(userId);
            data.setModifyUser(userId);
            insertOne(data);
        }
    }


    /**
     * 获得量表配置
     *
     * @param code 量表编码
     * @return 量表配置
     */
    public ScaleConfig getOneByCode(String code) {
        ScaleConfig query = new ScaleConfig();
        query.setCode(code);
        query.setStatus(IBaseDto.NORMAL);
        List<ScaleConfig> items = select(query);
        return items.isEmpty() ? null : items.get(0);
    }


    /**
     * 根据量表配置信息对答案进行评分
     *
     * @param param 量表信息
     * @return 评分计算结果
     */
    public Map<String, Object> scoreByScale(ScaleParam param) {
        // All checks run before any script work: an empty answer list, an unknown code or a blank
        // script each fail here.
        Assert.notEmpty(param.getCodeValues(), "选项编码列表为空");
        ScaleConfig config = getOneByCode(Objects.requireNonNull(param.getScaleCode(), "量表编码为空"));
        Assert.notNull(config, "量表配置不存在");
        Assert.isTrue(StringUtils.isNotBlank(config.getScriptBody()), "计算规则未配置");
        // 不同的量表编码使用不同的ScaleContext
        // 脚本内容有更新时则重新生成上下文
        ScaleContext context = Objects.requireNonNull(getContext(config.getCode(), config.getScriptBody()),
                "评分计算上下文初始化失败");
        // 获得评分字典的字典项列表
        List<ScaleItem> scaleItems = metaDicService.findScaleItems(config.getCode());
        // The script decides the result shape; doScore returns an empty map when the script
        // returns something other than a Map.
        return context.doScore(scaleItems, param.getCodeValues());
    }


    private synchronized ScaleContext getContext(String code, String scriptBody) {
        // The MD5 of the body identifies a compiled version. The same text gives the same hash and
        // reuses the cached context, while a one-character edit changes the hash and forces
        // recompilation.
        String uniqueId = DigestUtils.md5Hex(scriptBody);
        ScaleContext context = scriptCache.get(code);
        if (Objects.isNull(context)) {
            context = new ScaleContext(uniqueId, scriptBody);
            scriptCache.put(code, context);
        } else if (!Objects.equals(context.uniqueId, uniqueId)) {
            // The old context is removed before close, so if close throws no entry remains and the
            // next call compiles afresh.
            scriptCache.remove(code).close();
            context = new ScaleContext(uniqueId, scriptBody);
            scriptCache.put(code, context);
        }
        return context;
    }


    /**
     * groovy 脚本上下文
     */
    private static class ScaleContext {
        public static final String TRANS_FUNC = "doScore";

        /**
         * Owns the compiled script class; close releases it when the script is replaced.
         */
        private final GroovyClassLoader classLoader;
        private final String uniqueId;
        private final Script script;

        /**
         * 构造数据转换上下文
         *
         * @param uniqueId   上下文唯一ID
         * @param scriptBody 脚本内容
         */
        public ScaleContext(String uniqueId, String scriptBody) {
            this.uniqueId = uniqueId;
            // 构建groovy 脚本上下文
            this.classLoader = GroovyDSLUtil.createInSecure(TransformScript.class);
            // Compilation happens once per script version here; a parse error propagates out of
            // the constructor, so getContext never caches the failed context.
            Class<?> cls = classLoader.parseClass(scriptBody);
            Binding binding = new Binding();
            // Scripts reach the ScaleUtil helpers through the _util variable.
            binding.setProperty("_util", ScaleUtil.class);
            this.script = InvokerHelper.createScript(cls, binding);
            log.info("Refresh ScaleContext {}", uniqueId);
        }


        /**
         * 关闭脚本上下文
         */
        public void close() {
            try {
                this.classLoader.close();
            } catch (IOException e) {
                log.error("上下文关闭IO异常", e);
                // An IOException from closing is rethrown as a DataTransformException with code
                // 500.
                throw new DataTransformException(500,
                        "Groovy类加载器上下文关闭IO异常:" + e.getMessage());
            }
        }

        /**
         * 执行评分转换操作
         *
         * @param items      量表计分字典项
         * @param codeValues 选项编码列表
         * @return 转换结果
         * @throws IllegalStateException 转换过程中的错误
         */
        public Map<String, Object> doScore(List<ScaleItem> items, List<String> codeValues) {
            Map<String, Object> result = new HashMap<>(8);
            List<String> errs = new ArrayList<>();
            // 执行脚本
            Object obj = GroovyDSLUtil.callScript(script, TRANS_FUNC, errs::add, new Object[]{items, codeValues});
            // 获取结果
            if (obj instanceof Map map) {
                // Entries of a Map result are copied into a fresh HashMap.
                result.putAll(map);
            }
            // 判断是否执行失败
            if (!errs.isEmpty()) {
                log.error("评分脚本错误 {}", errs);
                throw new IllegalStateException("评分计算异常: " + StringUtils.join(errs));
            }
            return result;
        }
    }
}
