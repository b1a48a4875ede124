/*
 * Maps one node of a dictionary tree in metadata_treedic. Nodes are grouped by dcode, and each
 * node links to its parent through pcode and names itself with mcode. Each node carries a
 * label/value pair, a sort value, optional extension content and a remark. Lombok generates the
 * accessors, and two convenience constructors fill either the tree codes with their content or
 * just the label and value.
 */
package com.syrotro.station.metadata.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnType;
import com.gitee.sunchenbin.mybatis.actable.annotation.DefaultValue;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;
import com.gitee.sunchenbin.mybatis.actable.constants.MySqlTypeConstant;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

/**
 * 数据字典树节点
 */
@Getter
@Setter
@Table(name = "metadata_treedic")
@TableComment("字典树")
public class TreeDic extends BaseDto {

    /**
     * Holds the same "00" that pcode declares as its column default, so keep the two in step if
     * either one changes.
     */
    public static final String DEFAULT_PCODE = "00";

    private static final long serialVersionUID = -3129657722922340102L;

    /**
     * 字典编码
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("字典编码")
    @IsNotNull
    @Index
    private String dcode;

    /**
     * The d_pcode index covers dcode then pcode, which suits queries for the nodes under one
     * parent within a single dictionary.
     */
    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("父节点编码")
    @DefaultValue("00")
    @IsNotNull
    @Index(value = "d_pcode", columns = {"dcode", "pcode"})
    private String pcode;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 63)
    @ColumnComment("当前节点编码")
    @IsNotNull
    private String mcode;

    /**
     * Backticks quote the column name so MySQL reads it as an identifier even where it collides
     * with an SQL keyword; value and sort are quoted the same way.
     */
    @Column(name = "`label`")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("字典项目名")
    @IsNotNull
    private String label;

    @Column(name = "`value`")
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("字典项目值")
    @IsNotNull
    private String value;

    /**
     * Nodes are ordered ascending by this value, per the column comment, and it defaults to 1, so
     * nodes that never set it share the same sort value.
     */
    @Column(name = "`sort`")
    @ColumnType(MySqlTypeConstant.INT)
    @ColumnComment("排序值，自然排序")
    @DefaultValue("1")
    @IsNotNull
    private Integer sort;

    @Column
    @ColumnType(value = MySqlTypeConstant.VARCHAR, length = 511)
    @ColumnComment("字典项扩展内容")
    private String content;

    @Column
    @ColumnType(MySqlTypeConstant.VARCHAR)
    @ColumnComment("字典项备注")
    private String remark;

    /**
     * An explicit no-argument constructor is needed here, because declaring the other constructors
     * removes Java's implicit default one.
     */
    public TreeDic() {
    }

    /**
     * 指定父节点编码、当前节点编码、字典项目名、字典项目值和扩展内容来创建
     *
     * @param value   字典项目值
     * @param label   字典项目名
     * @param mcode   当前节点编码
     * @param pcode   父节点编码
     * @param content 字典项扩展内容
     */
    public TreeDic(String pcode, String mcode, String label, String value,
                   String content) {
        // dcode, sort and remark are not set here and remain null until a setter fills them.
        this.pcode = pcode;
        this.mcode = mcode;
        this.label = label;
        this.value = value;
        this.content = content;
    }

    /**
     * Creates a bare label/value pair with every code field left null.
     */
    public TreeDic(String label, String value) {
        this.label = label;
        this.value = value;
    }

}
