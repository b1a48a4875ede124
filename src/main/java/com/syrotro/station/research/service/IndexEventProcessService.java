/*
 * Runs a configured transform script on one joined event document and can write the script's
 * output back as event edits. runDocEventProcess looks up the index definition and the script for
 * the document's project and event and the config's process target. It builds the input map, calls
 * the script, and passes a non-empty result to saveDocs, which sends it to
 * docIndexService.editEvent. Any exception along that path is logged and reported as false instead
 * of being thrown.
 */
package com.syrotro.station.research.service;

import com.syrotro.station.config.IndexEventProcessConfig;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.easydoc.index.DocIndexService;
import org.easydoc.index.IndexDefinitionSupplier;
import org.easydoc.index.IndexDocOperations;
import org.easydoc.index.IndexTransformContext;
import org.easydoc.index.IndexTransformProcess;
import org.easydoc.index.internal.IndexDefinition;
import org.easydoc.index.internal.document.EventDoc;
import org.easydoc.index.internal.document.JoinDoc;
import org.easydoc.index.vo.EventEditParam;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.station.core.tool.utils.JsonUtil;

/**
 * 索引计算服务: 根据计算脚本,按事件{@link JoinDoc}处理索引文档计算
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class IndexEventProcessService {

    private final DocIndexService docIndexService;

    private final IndexDocOperations indexDocOperations;

    /**
     * 执行数据过程转换: JoinDoc文档
     *
     * @param doc 索引文档
     * @param <C> 索引计算配置
     * @return 是否处理成功
     */
    public <C extends IndexEventProcessConfig> boolean runDocEventProcess(JoinDoc doc, C config) {
        try {
            final IndexDefinition indexDefinition = IndexDefinitionSupplier.get(doc.getProjectId(), doc.getEventId());
            final IndexTransformProcess process = IndexTransformContext.getProcess(doc.getProjectId(),
                    doc.getEventId(), config.getProcessTarget());

            // Both lookups run before these checks; a missing one throws inside the try and so
            // ends in a false return.
            Assert.notNull(indexDefinition, doc.getProjectId() + " 索引定义不存在");
            Assert.notNull(process, doc.getProjectId() + ":" + config.getProcessTarget() + " 索引处理脚本不存在");

            // Content entries are added to this same map afterwards, so a content key named "_doc"
            // or "_conf" would replace these entries.
            Map<String, Object> processData = new HashMap<>();
            processData.put("_doc", doc.toMap());
            processData.put("_conf", JsonUtil.convertToMap(config));

            // 获取过程数据
            if (Boolean.TRUE.equals(config.getProcessAllDocs())) {
                // When processAllDocs is TRUE, the contents of all event documents for this
                // hospital and base id are merged in instead of only this document's content; null
                // counts as false.
                EventDoc eventDoc = indexDocOperations.findEventDocs(indexDefinition, doc.getHospitalId(),
                        doc.getBaseId());
                processData.putAll(eventDoc.withContents());
            } else {
                processData.putAll(doc.getContent());
            }

            Map<String, Object> processResult = process.doProcess(indexDefinition, processData);

            // 转换结果
            if (MapUtils.isNotEmpty(processResult)) {
                // Results are saved only if processDataSave or autoUp is TRUE; otherwise the
                // script still runs and true is returned.
                if (Boolean.TRUE.equals(config.getProcessDataSave()) || Boolean.TRUE.equals(config.getAutoUp())) {
                    this.saveDocs(doc, processResult);
                }
            }
            return true;
        } catch (Exception ex) {
            // The exception is the final argument, so SLF4J logs its stack trace along with the
            // message.
            log.warn("{}: {}:{} {}", config.getProcessTarget(), doc.getProjectId(), doc.getBaseId(), ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * 修改事件数据
     *
     * @param doc  事件记录
     * @param docs 新文档
     */
    private void saveDocs(JoinDoc doc, Map<String, Object> docs) {
        if (MapUtils.isEmpty(docs)) {
            return;
        }
        // 更新处理结果
        EventEditParam editParam = new EventEditParam();
        // The edit targets the same project, event, hospital and base id as the source document,
        // with the script result as its documents.
        editParam.setProjectId(doc.getProjectId());
        editParam.setEventId(doc.getEventId());
        editParam.setHospitalId(doc.getHospitalId());
        editParam.setBaseId(doc.getBaseId());
        editParam.setDocs(docs);
        docIndexService.editEvent(editParam);
        log.info("修改记录：{}:{} => {}", doc.getProjectId(), doc.getBaseId(), JsonUtil.toJSONString(docs));
    }

}
