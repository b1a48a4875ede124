/*
 * Fronts every IDicSupplier bean, ordered by sort(), and answers dictionary calls by asking the
 * suppliers whether they know a code. Preloading and refreshing walk each supplier's supports()
 * list and pass the codes to DicUtil's caches. Searches go through findTreeDicItems: cachable
 * dictionaries are read from the DicUtil tree cache and filtered in memory, while the rest use the
 * supplier's own search. The code tree_dic_infos is answered by TreeDicService rather than by a
 * supplier.
 */
package com.syrotro.station.metadata.service;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.station.core.tool.dic.DicInfo;
import org.station.core.tool.dic.DicUtil;
import org.station.core.tool.dic.IDicService;
import org.station.core.tool.dic.IDicSupplier;
import org.station.core.tool.dic.ScaleItem;
import org.station.core.tool.dic.TreeDicItem;
import org.station.core.tool.dic.TreeDicWrapper;

@Service
@Slf4j
public class MetaDicService implements IDicService {
    private final List<IDicSupplier> dicSuppliers;

    private final TreeDicService treeDicService;

    public MetaDicService(List<IDicSupplier> dicSuppliers, TreeDicService treeDicService) {
        // The injected list is sorted in place. In findDicItems and findAllByCode the first
        // supplier whose exists() returns non-null serves the code, so sort() decides which
        // supplier wins when several claim the same code.
        dicSuppliers.sort(Comparator.comparing(IDicSupplier::sort));
        this.dicSuppliers = dicSuppliers;
        this.treeDicService = treeDicService;
    }

    /**
     * Preloads every supported dictionary by its type and logs the time spent per code. Types
     * other than TREE, KV and FST are skipped with no log entry, and the LinkedHashMap keeps the
     * log in load order.
     */
    public void loadDicAfterRun() {
        long begin = System.currentTimeMillis();
        Map<String, Long> spends = new LinkedHashMap<>(32);
        for (IDicSupplier supplier : dicSuppliers) {
            for (DicInfo info : supplier.supports()) {
                long start = System.currentTimeMillis();
                String code = info.code();
                String type = info.type();
                if ("TREE".equals(type)) {
                    DicUtil.getTrees(code, supplier::findAllByCode);
                    spends.put(code + "@树形字典", System.currentTimeMillis() - start);
                } else if ("KV".equals(type)) {
                    DicUtil.initDicKV(code, supplier);
                    spends.put(code + "@KV字典", System.currentTimeMillis() - start);
                } else if ("FST".equals(type)) {
                    DicUtil.initDicFST(code, supplier);
                    spends.put(code + "@FST字典", System.currentTimeMillis() - start);
                }
            }
        }
        log.info("预加载字典={}, 总耗时={}ms", spends, System.currentTimeMillis() - begin);
    }

    public void refreshAllDic() {
        for (IDicSupplier supplier : dicSuppliers) {
            for (DicInfo info : supplier.supports()) {
                DicUtil.refreshCache(info.code());
                log.info("刷新字典={}本地缓存", info.code());
            }
        }
    }

    public List<ScaleItem> findScaleItems(@NonNull String code) {
        return DicUtil.getScales(code);
    }


    /***
     * 根据字典条件和检索条件搜索字典数据
     */
    public List<TreeDicItem> findDicItems(@NonNull String code, @Nullable String label, @Nullable Integer size, @Nullable String ignores) {

        // ignores is matched by substring, so "code,value" blanks both fields, and any text
        // containing "code" counts for code.
        List<TreeDicItem> items = findDicItems(code, label, size);
        if (StringUtils.isNotEmpty(ignores)) {
            boolean ignoreCode = ignores.contains("code");
            boolean ignoreValue = ignores.contains("value");
            items = ignore(items, ignoreCode, ignoreValue);
        }
        return items;
    }

    /**
     * Rebuilds each item, recursing into its children, with code and/or value set to null while
     * label, content and remark are kept. A null or empty list, including children, is returned as
     * it is.
     */
    private List<TreeDicItem> ignore(List<TreeDicItem> items, boolean ignoreCode, boolean ignoreValue) {
        if (items == null || items.isEmpty()) {
            return items;
        }
        return items.stream().map(o -> {
            String code = ignoreCode ? null : o.code();
            String value = ignoreValue ? null : o.value();
            List<TreeDicItem> children = ignore(o.children(), ignoreCode, ignoreValue);
            return new TreeDicItem(code, o.label(), value, o.content(), o.remark(), children);
        }).toList();
    }

    /***
     * 根据字典ID列表获取树形字典列表, 包含版本和字典内容
     */
    public Map<String, TreeDicWrapper> findTreeDicWrappers(@NonNull List<String> codes) {
        Map<String, TreeDicWrapper> codeDics = new HashMap<>(codes.size() * 3);
        codes.forEach(code -> {
            for (IDicSupplier supplier : dicSuppliers) {
                DicInfo info;
                // Unlike findDicItems, this loop does not stop at the first match, so a later
                // supplier that also knows the code overwrites the earlier entry.
                if ((info = supplier.exists(code)) != null) {
                    List<TreeDicItem> items = findTreeDicItems(supplier, code, info, null, null);
                    codeDics.put(code, new TreeDicWrapper(info.version(), items));
                }
            }
        });
        return codeDics;
    }

    /***
     * 根据字典ID列表获取字典表版本
     */
    public Map<String, TreeDicWrapper> findTreeDicVersions(@NonNull List<String> codes) {
        Map<String, TreeDicWrapper> codeDics = new HashMap<>(codes.size() * 3);
        codes.forEach(code -> {
            for (IDicSupplier supplier : dicSuppliers) {
                DicInfo info;
                if ((info = supplier.exists(code)) != null) {
                    // Only the version is filled; the item list stays null.
                    codeDics.put(code, new TreeDicWrapper(info.version(), null));
                }
            }
        });
        return codeDics;
    }


    /***
     * 查找一个字典项目列表, 目前仅支持树形字典结构
     */
    public List<TreeDicItem> findDicItems(@NonNull String code, @Nullable String label, @Nullable Integer size) {
        for (IDicSupplier supplier : dicSuppliers) {
            DicInfo info;
            if ((info = supplier.exists(code)) != null) {
                return findTreeDicItems(supplier, code, info, label, size);
            }
        }
        return List.of();
    }

    private List<TreeDicItem> findTreeDicItems(IDicSupplier supplier, String code, @NonNull DicInfo info,
                                               @Nullable String label, @Nullable Integer size) {
        if (info.cachable()) {
            // The supplier's findAllByCode is handed to DicUtil as the source of the tree; the
            // filtering below acts only on the top-level items.
            List<TreeDicItem> result = DicUtil.getTrees(code, supplier::findAllByCode);
            // 根据查询条件过滤
            if (Objects.isNull(result)) {
                return List.of();
            }

            boolean hasLabel, hasSize = false;
            // The non-short-circuit | makes both assignments run. With || and a label present,
            // hasSize would stay false and the size limit would be skipped.
            if ((hasLabel = StringUtils.isNotBlank(label)) | (hasSize = (size != null && size > 0))) {
                Stream<TreeDicItem> resultStream = result.stream();
                if (hasLabel) {
                    resultStream = resultStream.filter(o -> o.match(label));
                }
                if (hasSize) {
                    // The limit applies after the label filter. Example: label "a" and size 10
                    // yield the first 10 matching top-level items.
                    resultStream = resultStream.limit(size);
                }
                result = resultStream.toList();
            }
            return result;
        } else {
            return supplier.findByCodeAndLabel(code, label, size);
        }
    }

    /***
     * 查询字典全量KV数据
     */
    public List<TreeDicItem> findAllByCode(@NonNull String code) {
        // This reserved code lists the tree dictionaries themselves and is checked before any
        // supplier is consulted.
        if ("tree_dic_infos".equals(code)) {
            return treeDicService.findAllAsDic();
        }
        for (IDicSupplier supplier : dicSuppliers) {
            if (supplier.exists(code) != null) {
                return supplier.findAllByCode(code);
            }
        }
        return List.of();
    }
}
