/*
 * Holds a form layout read from JSON: one FormInfo with form-wide layout settings and an ordered
 * list of FieldInfo entries, one for each field. Each FieldInfo carries that field's display,
 * validation, default, unit, cascade and scoring settings. OptionField entries nest inside a
 * FieldInfo through optionFields. The classes only hold data: every member is a Lombok-generated
 * getter/setter property, and nothing here parses or evaluates the expression and rule strings.
 */
package com.syrotro.station.research.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomainForm {
    private FormInfo formInfo;
    /**
     * Fields are kept in the order the JSON array lists them.
     */
    private List<FieldInfo> formFields;

    /**
     * Layout settings that apply to the whole form rather than to one field.
     */
    @Getter
    @Setter
    public static class FormInfo {
        private Integer width;
        private Integer labelWidth;
        private String labelPos;
        /**
         * Kept as raw text. Nothing in this class reads or evaluates it.
         */
        private String condition;
    }

    /**
     * With NON_NULL, Jackson leaves out any property that is null. Every numeric field is a
     * wrapper type, so an unset width stays null and is dropped instead of being written as 0. A
     * field that only sets mainKey and label serializes with just those two keys.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Getter
    @Setter
    public static class FieldInfo {
        // 指标Key
        private String mainKey;
        // 数据类型
        private String dataType;
        // 编辑类型
        private String editType;
        // 编辑方式
        private Integer editMode;
        // 表单项宽度
        private Integer width;
        // 列宽
        private Integer cwidth;
        // 表单Title
        private String title;
        // 副标题
        private String subTitle;
        // 标签名
        private String label;
        // 标签宽度
        private Integer labelWidth;
        // 提示内容
        private String tips;
        // 描述信息
        private String desc;
        // 编辑项脚注
        private String footer;
        // 备注
        private String remark;
        // 最大值
        private Double maxValue;
        // 最小值
        private Double minValue;
        // 选项数据
        private String options;
        // 选项对应的名称
        private String optionLabels;
        // 字典编码
        private String dicCode;
        // 选项项
        private String optionPick;
        // 选项选中项
        private String optionKey;
        // 选项中的字段列表
        private List<OptionField> optionFields;
        // 默认值
        private String defaultValue;
        // 默认当前日期
        private Integer currentDt;
        // 最晚不能超过当前日期
        private Integer lteNow;
        // 默认的日期
        private Long defaultDate;
        // 默认的时间
        private Long defaultDatetime;
        // 当前字段显示条件
        private String condition;
        // 选项数据失焦后缀处理表达式
        private String postScript;
        // 校验规则
        private String validRule;
        // 校验错误消息
        private String validMsg;
        // 是否必填
        private Integer required;
        // 是否必填条件
        private String requireCon;
        // 类型是Number，是否显示单位
        private Integer hasUnit;
        // Number且有Unit，输入框宽度
        private Integer unitWidth;
        // Number且有Unit，单位指标KEY
        private String unitKey;
        // 单位选项数据
        private String unitOptions;
        // 单位名称
        private String unitLabels;
        // 单位默认值
        private String unitDefault;
        // 文本框最大长度
        private Integer maxTextLen;
        // 级联字段Key
        private List<String> casKeys;
        // 级联选择值
        private String casValue;
        // 级联选项名
        private String casOption;
        // 级联选项数据
        private String casOptionJson;
        // 图片限制
        private Integer imageLimit;
        // 评分编码
        private String scoreType;
        // 评分解析表达式
        private String scoreParse;
        // 评分转换脚本
        private String scoreTrans;
        // 特殊控件配置
        private Map<String, Object> component;
    }

    /**
     * This is the element type of FieldInfo.optionFields. Each entry holds a key, a label and two
     * more labels named trueLabel and falseLabel.
     */
    @Getter
    @Setter
    private static class OptionField {
        private String key;
        private String label;
        private String trueLabel;
        private String falseLabel;
    }
}
