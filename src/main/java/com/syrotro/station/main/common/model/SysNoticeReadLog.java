/*
 * Maps a notice-read record to sys_notice_read_log and declares only the required notice id.
 */
package com.syrotro.station.main.common.model;

import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.Index;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import javax.persistence.Column;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.station.core.mysql.model.BaseDto;

@Setter
@Getter
@Table(name = "sys_notice_read_log")
@TableComment("项目公告阅读日志")
public class SysNoticeReadLog extends BaseDto {

	private static final long serialVersionUID = -538619911326243683L;

	/**
	 * The composite index pairs notice_id with create_user, which this class does not declare, so
	 * lookups by notice, or by notice and creator, can use it.
	 */
	@Column
	@IsNotNull
	@ColumnComment("公告ID")
	@Index(columns = {"notice_id", "create_user"})
	private Integer noticeId;
}
