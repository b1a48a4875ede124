/*
 * Holds the Excel-based form template that is read from and written back to JSON through Jackson,
 * with null fields left out of the output. outputColumns() returns the branch columns alone when
 * outputs is null or empty; otherwise it builds one merged list of outputs then columns and keeps
 * it in allColumns. Several getters replace missing or out-of-range counts with a default of 1,
 * and Jackson writes those defaults instead of the stored values. The nested FColumn works out its
 * masking flag and its Masking instance from maskCode on first use and then keeps them.
 */
package com.syrotro.station.research.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.easydoc.elasticsearch.search.dsl.Masking;
import org.easydoc.index.internal.FieldDataType;
import org.easydoc.index.internal.FieldRule;
import org.springframework.util.CollectionUtils;

/**
 * CRFExcel
 *
 * <p>
 * 通过下发的Excel模板表格配置生成前端表单搜集录入, 并可以导出Excel原格式表单
 * <p>
 * 表单导入时会根据最新的Excel模板表格配置与已填写的表单字段匹配当前表单也能使用新模版导出
 * <p>
 * 表单的基本数据仍然会在表单配置中存放, 这里指附加输入的字段
 */

@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CRFExcel {

    /**
     * 表头占行数
     * 一般为固定值 2 也有表头 3 行
     */
    private Integer headRows;

    /**
     * 固定列, 默认滚动 0
     */
    private Integer collFixed = 0;

    /**
     * 上传行数限制
     * 默认为 1000 行
     */
    private Integer uploadLimit = 1000;

    /**
     * 输出的Excel表格列(主干)
     */
    private List<FColumn> outputs;

    /**
     * 输出分支配置的Excel表格列
     */
    private List<FColumn> columns;

    /**
     * 是否含有填入示例
     */
    private Boolean exampled = false;

    /**
     * 是否导出备注说明
     */
    private Boolean remarked = false;

    /**
     * 备注说明表斜占行数
     */
    private Integer remarkHt;

    /**
     * 备注说明表头斜内容
     */
    private String remarkIt;

    /**
     * 备注说明表内容
     */
    private List<FRemark> remarks;

    // ===================================================================================================================================================
    // 前端不需处理
    // ===================================================================================================================================================

    /**
     * 全部字段配置列
     */
    private List<FColumn> allColumns;

    /**
     * 全部输出配置列
     */
    public List<FColumn> outputColumns() {
        // With no outputs the columns list itself is returned (possibly null) and allColumns is
        // left unbuilt. For example, outputs empty and columns [a, b] returns that same [a, b]
        // object.
        if (CollectionUtils.isEmpty(outputs)) {
            return columns;
        }

        // Built once and cached, so later changes to outputs or columns are not seen; a null
        // columns list adds nothing.
        if (allColumns == null) {
            // The capacity is the exact final size. For example, 3 outputs and 2 columns give 5,
            // or 3 when columns is null.
            allColumns = new ArrayList<>(outputs.size() + (columns == null ? 0 : columns.size()));

            // Outputs are added first, so the merged list always keeps the trunk columns ahead of
            // the branch columns.
            allColumns.addAll(outputs);
            if (columns != null) {
                allColumns.addAll(columns);
            }
        }

        // The cached list itself is returned, so a caller that changes it changes what later calls
        // see. Because allColumns has a setter and is not ignored by Jackson, a value preset that
        // way is returned without merging.
        return allColumns;
    }

    /**
     * 备注说明表斜占行数默认为 1 行
     */
    public Integer getRemarkHt() {
        // Null, zero and negative values all become 1, and 3 stays 3. Jackson serializes through
        // this getter, so the JSON carries 1 rather than a missing value.
        return this.remarkHt != null && this.remarkHt > 0 ? this.remarkHt : 1;
    }

    // =============================================================
    // 备注配置
    // =============================================================

    @Getter
    @Setter
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class FRemark {

        private String label;

        private String require;

        private String remark;

        private Integer cross;

        private Integer rows;

        public Integer getCross() {
            // Unlike rows, a cross of 0 is kept; only null or a negative value becomes 1. For
            // example, 0 stays 0 and -2 becomes 1.
            return this.cross != null && this.cross > -1 ? this.cross : 1;
        }

        public Integer getRows() {
            // Null, zero and negative values become 1. For example, 0 becomes 1 and 4 stays 4.
            return this.rows != null && this.rows > 0 ? this.rows : 1;
        }
    }

    // =============================================================
    // 列配置
    // =============================================================

    @Getter
    @Setter
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public static class FColumn implements FieldRule {

        /**
         * 合并列数目 (一般是分组字段合并会用到一列以上)
         */
        private Integer merge;

        /**
         * 单元格宽度
         */
        private Integer width;

        /**
         * 上级标题
         */
        private String labelTop;

        /**
         * 备注说明中的索引关键字
         */
        private String mainKey;

        /**
         * 字段类型 {@link FieldDataType}
         */
        private FieldDataType dataType;

        /**
         * 标签顶部(表单字段简述)
         */
        private String label;

        /**
         * 默认值
         */
        private String value;

        /**
         * 标签底部(表单字段补充说明)
         */
        private String labelSub;

        /**
         * 标签后标(例如数值后单位)
         */
        private String labelPost;

        /**
         * 标签语义定义补充(表单字段语义补充)
         */
        private String unit;

        /**
         * 提示说明
         */
        private String description;

        /**
         * 是否必须
         */
        private Boolean required;

        /**
         * 选择类字段类型
         * 预置的选项内容
         */
        private String[] options;

        /**
         * 选择类字段类型
         * 选项值从数据字典中取值
         */
        private String optionCode;

        /**
         * 选择类字段类型
         * 选项值模版配置中自定义模式
         */
        private Integer optionPick;

        /**
         * 数值列表字段类型的下拉列表序列值
         */
        private Integer listIndex;

        /**
         * 屏蔽小数点
         */
        private Boolean asInt;

        /**
         * 屏蔽整数
         */
        private Boolean asFloat;

        /**
         * 日期数据类型
         * 日期类型忽略秒
         */
        private Boolean noSecond;

        /**
         * 数值类型范围控制
         */
        private Integer minValue;

        /**
         * 日期类型格式
         */
        private String dateFormat;

        /**
         * 日期类型起始日期
         */
        private String dateStart;

        // =============================================================
        // 工具配置
        // =============================================================

        /**
         * 脱敏规则配置
         */
        private String maskCode;

        /**
         * Left out of JSON and created lazily by mask(), so after deserialization it is always
         * null until the first mask call.
         */
        @JsonIgnore
        private Masking masking;

        /**
         * Left out of JSON; it caches the result of masked(), and setting it to null makes the
         * next call work it out again.
         */
        @JsonIgnore
        private Boolean masked;

        /**
         * 日期精确度配置
         */
        public boolean ignoreSecond() {
            return Boolean.TRUE.equals(noSecond);
        }

        // =============================================================
        // 脱敏配置
        // =============================================================

        /**
         * 是否使用脱敏
         */
        public boolean masked() {
            // The flag is derived from maskCode once. A later setMaskCode does not change the
            // answer unless masked is reset to null. A null or empty maskCode gives false.
            if (masked == null) {
                masked = StringUtils.isNotEmpty(maskCode);
            }
            return masked;
        }

        /**
         * 脱敏转换
         */
        public String mask(String sval) {
            if (masking == null) {
                // The Masking is built with the maskCode current at the first call. Later maskCode
                // changes are not seen because the instance is reused.
                masking = new Masking().setCode(maskCode);
            }
            // The result is cast to String, so a result of any other type throws
            // ClassCastException here.
            return (String) masking.mask(sval);
        }
    }
}
