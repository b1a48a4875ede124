/*
 * Serves the ICD-10 and ICD-9 dictionaries to the dictionary layer, with all data read through
 * TreeDicMapper. Each dictionary code maps to a table name; m_icd10_v20 is served from the same
 * ICD-10 table as m_icd10. Searches run a strict mapper query first and fill any shortfall from a
 * looser query, without duplicate values. Any other code makes the table lookup throw.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.mapper.TreeDicMapper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.station.core.tool.dic.DicInfo;
import org.station.core.tool.dic.IDicSupplier;
import org.station.core.tool.dic.TreeDicItem;
import org.station.core.tool.utils.TimestampUtil;

@Component
/**
 * ICD-10字典提供器
 **/
@AllArgsConstructor
public class Icd10DicSupplier implements IDicSupplier {
    private static final String ICD10_CODE = "m_icd10";
    private static final String ICD9_CODE = "m_icd9";

    private static final String ICD10_TABLE = "metadata_icd10";
    private static final String ICD9_TABLE = "metadata_icd9";

    private static final String ICD10V20_CODE = "m_icd10_v20";

    /**
     * These fixed infos, with version "0", are what supports() reports; exists() builds fresh
     * infos instead.
     */
    private static final DicInfo ICD10_DIC_INFO = new DicInfo(ICD10_CODE, false, "KV", "0");

    private static final DicInfo ICD9_DIC_INFO = new DicInfo(ICD9_CODE, false, "KV", "0");

    private final TreeDicMapper dicMapper;

    @Override
    public DicInfo exists(String code) {
        // m_icd10_v20 is answered with an info whose code is m_icd10. The version is the current
        // readable timestamp, so it changes from call to call.
        if (ICD10_CODE.equals(code) || ICD10V20_CODE.equals(code)) {
            return new DicInfo(ICD10_CODE, false, "KV", TimestampUtil.nowInReadable().toString());
        } else if (ICD9_CODE.equals(code)) {
            return new DicInfo(ICD9_CODE, false, "KV", TimestampUtil.nowInReadable().toString());
        }
        return null;
    }

    @Override
    public List<DicInfo> supports() {
        return List.of(ICD9_DIC_INFO, ICD10_DIC_INFO);
    }

    private String codeToTable(String code) {
        if (ICD10_CODE.equals(code) || ICD10V20_CODE.equals(code)) {
            return ICD10_TABLE;
        } else if (ICD9_CODE.equals(code)) {
            return ICD9_TABLE;
        }
        // Codes other than the three constants throw here, so findByCodeAndLabel and findAllByCode
        // fail for them.
        throw new IllegalStateException("不支持的ICD编码");
    }

    @Override
    public List<TreeDicItem> findByCodeAndLabel(@NonNull String code, String label, Integer size) {
        // A null, zero or negative size falls back to 50 results.
        size = (size != null && size > 0) ? size : 50;
        String tableName = codeToTable(code);
        List<TreeDicItem> items = dicMapper.selectIcdToTreeDicStrict(tableName, label, size);
        // Strict matches come first. If they fall short of size, looser matches are appended,
        // minus any whose value is already present, only until the list reaches size.
        if (items.size() < size) {
            List<TreeDicItem> items2 = dicMapper.selectIcdToTreeDic(tableName, label, size);
            // With no strict matches, the loose result is returned as the mapper gave it.
            if (items.isEmpty()) {
                return items2;
            } else {
                Set<String> codes = items.stream().map(TreeDicItem::value).collect(Collectors.toSet());
                items2.removeIf(o -> codes.contains(o.value()));
                // Example: size 50, 30 strict matches, 50 loose ones of which 10 repeat a strict
                // value; 40 remain, and the first 20 are appended to reach 50.
                items.addAll(items2.subList(0, Math.min(items2.size(), size - items.size())));
            }
        }
        return items;
    }

    @Override
    public List<TreeDicItem> findAllByCode(@NonNull String code) {
        return dicMapper.selectIcdAll(codeToTable(code));
    }
}
