// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.mysql.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsAutoIncrement;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/**
 * A row with an auto increment integer key.
 */
@Getter
@Setter
public class BaseIdDto implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @Column
    @IsAutoIncrement
    @GeneratedValue(generator = "JDBC")
    @ColumnComment("主键")
    private Integer id;
}
