// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.mysql.mybatis;

import tk.mybatis.mapper.additional.insert.InsertListMapper;
import tk.mybatis.mapper.common.Mapper;

/**
 * The common mapper of every table: tk.mybatis single table CRUD by example, plus a batch insert
 * that writes every column (a given key is kept, a null auto increment key is generated).
 */
public interface EmMapper<T> extends Mapper<T>, InsertListMapper<T> {
}
