/*
 * Imports rows from the first sheet of an uploaded workbook using an event's column configuration.
 * Each cell is read and checked against its column's data type, and the row is passed through the
 * event's Groovy transform script. Compiled scripts are cached per event id and replaced when the
 * MD5 of the script text changes. A reference count keeps a replaced script's class loader open
 * until loads still using it finish. A rejected row cancels delivery of every row, so valid rows
 * reach the resolve callback only when the whole file passes.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.research.vo.CRFExcel;
import com.syrotro.station.research.vo.CRFExcelConfigVo;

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
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easydoc.dsl.TransformScript;
import org.easydoc.dsl.exception.DataTransformException;
import org.easydoc.dsl.utils.GroovyDSLUtil;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.tool.utils.ExportUtils;

/**
 * @description 表单导入
 */
@Slf4j
@Component
public class CRFExcelLoadService {

    /**
     * Holds one live context per event id. Lookups and replacements happen while holding this
     * map's monitor, not through the map's own concurrency.
     */
    private final static Map<Integer, CRFTransformContext> scriptCache = new ConcurrentHashMap<>();

    /**
     * Acquiring inside the same lock that publishes the context means a concurrent replacement
     * cannot close it between lookup and use; the caller must release it once. The old context is
     * retired rather than closed, so loads still running on it keep working.
     */
    private CRFTransformContext getContext(Integer eventId, String scriptBody) {
        final String uniqueId = DigestUtils.md5Hex(scriptBody);
        synchronized (scriptCache) {
            CRFTransformContext context = scriptCache.get(eventId);
            if (Objects.isNull(context) || !Objects.equals(context.uniqueId, uniqueId)) {
                if (Objects.nonNull(context)) {
                    context.retire();
                }
                context = new CRFTransformContext(uniqueId, scriptBody);
                scriptCache.put(eventId, context);
            }
            context.acquire();
            return context;
        }
    }

    /**
     * @description 加载表单数据
     * @param configVo 读取配置
     * @param wb 文件
     * @param relove 成功数据处理
     * @param reject 错误信息收集
     */
    public Integer load(CRFExcelConfigVo configVo, XSSFWorkbook wb, Consumer<Map<String, Object>> relove, Consumer<String> reject) throws IOException {
        final CRFExcel config = configVo.getConfig();
        final List<CRFExcel.FColumn> columns = config.getColumns();
        final int dataRowStart = config.getHeadRows();
        final XSSFSheet sheet = wb.getSheetAt(0);
        final int lastRowNum = sheet.getLastRowNum();
        // Row indexes are zero-based, so headRows is also the index of the first data row. For
        // example, headRows 2 and last row index 101 give 100 data rows, which must not exceed
        // uploadLimit.
        Assert.isTrue(lastRowNum >= dataRowStart, "数据行为空");
        final int dataRows = lastRowNum - dataRowStart + 1;
        Assert.isTrue(dataRows <= config.getUploadLimit(), "单个文件行数超过限制#" + config.getUploadLimit());
        final String scriptBody = configVo.getScriptBody();
        // Groovy脚本上下文
        final CRFTransformContext context = getContext(configVo.getEventId(), scriptBody);
        int count = 0;
        int errCount = 0;
        final List<Map<String, Object>> dataList = new ArrayList<>(lastRowNum);
        try {
            for (int i = dataRowStart; i <= lastRowNum; i++) {
                XSSFRow row = sheet.getRow(i);
                // Rows that the sheet never created are skipped and count as neither data nor
                // errors.
                if (Objects.nonNull(row)) {
                    final Map<String, Object> rowData = new HashMap<>(columns.size());
                    for (int j = 0; j < columns.size(); j++) {
                        CRFExcel.FColumn c = columns.get(j);
                        // Columns are matched to cells by position. Empty cells, and values for
                        // which verify returns empty, are left out of rowData rather than stored
                        // as null.
                        ExportUtils.readValue(row.getCell(j))
                                .flatMap(value -> c.getDataType().verify(c, value))
                                .ifPresent(o -> rowData.put(c.getMainKey(), o));
                    }
                    final Map<String, Object> trasData = context.doTransform(rowData);
                    // The script reports row-level problems under "_errors", and the key is
                    // removed so it never reaches the resolved data. The reported row is i + 1,
                    // the one-based number shown in the spreadsheet.
                    final String errors = (String) trasData.remove("_errors");
                    if (StringUtils.isNotBlank(errors)) {
                        reject.accept("第" + (i + 1) + "行," + errors);
                        errCount++;
                    } else {
                        dataList.add(trasData);
                        count++;
                    }
                }
            }
        } finally {
            // Released even when the transform throws, so a retired context can still be closed.
            context.release();
        }
        // All or nothing: rows go to relove only when every row passed, and -1 signals that at
        // least one row was rejected.
        if (errCount < 1) {
            dataList.forEach(relove);
            return count;
        }
        return -1;
    }

    /**
     * Holds one compiled script and its class loader, with a user count and retired flag guarded
     * by the instance's monitor. Close runs when a retired context's last user releases it, or at
     * once if it is retired with no users.
     */
    private static class CRFTransformContext {

        public final static String TRANS_FUNC = "transform";

        private final GroovyClassLoader classLoader;

        private final String uniqueId;

        private final Script script;

        private int users;

        private boolean retired;

        private synchronized void acquire() {
            users++;
        }

        private synchronized void release() {
            users--;
            if (retired && users == 0) {
                close();
            }
        }

        private synchronized void retire() {
            retired = true;
            if (users == 0) {
                close();
            }
        }

        public CRFTransformContext(String uniqueId, String scriptStr) {
            this.uniqueId = uniqueId;
            this.classLoader = GroovyDSLUtil.createInSecure(TransformScript.class);
            final Class<?> cls = classLoader.parseClass(scriptStr);
            // One Script instance with one Binding is created here and reused for every row and
            // every load of this event.
            this.script = InvokerHelper.createScript(cls, new Binding());
            log.info("Refresh CRFTransformContext {}", uniqueId);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CRFTransformContext that = (CRFTransformContext) o;
            return Objects.equals(uniqueId, that.uniqueId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(uniqueId);
        }

        public void close() {
            try {
                classLoader.close();
            } catch (IOException e) {
                log.error("上下文关闭IO异常", e);
                throw new DataTransformException(500, "Groovy类加载器上下文关闭IO异常:" + e.getMessage());
            }
        }

        /**
         * Rebuilds the script's return value. Each Map-valued entry is copied into a fresh map
         * under its key, List values and the "_errors" entry are kept as they are, and other
         * entries are dropped. For example, {a: {x: 1}, b: [1], _errors: "bad", c: 5} becomes
         * {_errors: "bad", b: [1], a: {x: 1}}. A non-Map return yields an empty result.
         */
        public Map<String, Object> doTransform(Map<String, Object> source) {
            final Map<String, Object> result = new HashMap<>(16);
            final Map<String, Map<String, Object>> mapItems = new HashMap<>(8);
            final List<String> errs = new ArrayList<>();
            final Object obj = GroovyDSLUtil.callScript(script, TRANS_FUNC, errs::add, source);
            if (obj instanceof Map) {
                ((Map) obj).forEach((BiConsumer<String, Object>) (domainName, content) -> {
                    if (content instanceof Map) {
                        @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) content;
                        mapItems.computeIfAbsent(domainName, k -> new HashMap<>(8)).putAll(item);
                    } else if (content instanceof List || Objects.equals(domainName, "_errors")) {
                        result.put(domainName, content);
                    }
                });
            }
            // Errors raised while running the script abort the whole load. By contrast, a
            // row-level _errors entry only rejects that row.
            if (!errs.isEmpty()) {
                log.warn("脚本错误 {}", errs);
                throw new DataTransformException(500, "调用【" + TRANS_FUNC + "】方法异常");
            }
            result.putAll(mapItems);
            return result;
        }
    }
}
