// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.mysql.service;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;
import org.station.core.mysql.model.BaseEntity;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.mybatis.EmMapper;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Example;

/**
 * CRUD of one table through its EmMapper: T is the row class, ID the type of its key.
 * Rows with the common columns (IBaseDto) get their create/modify time and a NORMAL status
 * filled in, and are deleted logically (status DELETED).
 */
public class SimpleService<T, ID> {

    @Autowired
    protected EmMapper<T> mapper;

    @SuppressWarnings("unchecked")
    protected Class<T> entityClass() {
        return (Class<T>) ResolvableType.forClass(SimpleService.class, getClass()).getGeneric(0).resolve();
    }

    public T get(ID id) {
        return mapper.selectByPrimaryKey(id);
    }

    public T selectOne(T query) {
        return mapper.selectOne(query);
    }

    public List<T> select(T query) {
        return mapper.select(query);
    }

    public List<T> selectList(T query) {
        return mapper.select(query);
    }

    public List<T> selectList(Example example) {
        return mapper.selectByExample(example);
    }

    public long selectCount(Example example) {
        return mapper.selectCountByExample(example);
    }

    protected void fillForInsert(T data) {
        if (data instanceof BaseEntity entity && entity.getId() == null) {
            entity.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (data instanceof IBaseDto dto) {
            if (dto.getStatus() == null) {
                dto.setStatus(IBaseDto.NORMAL);
            }
            if (dto.getCreateTime() == null) {
                dto.setCreateTime(new Date());
            }
        }
    }

    /**
     * Inserts the non-null columns; a generated key is set back on the row.
     */
    public int insertOne(T data) {
        fillForInsert(data);
        return mapper.insertSelective(data);
    }

    public int insertList(List<T> datas) {
        if (datas == null || datas.isEmpty()) {
            return 0;
        }
        datas.forEach(this::fillForInsert);
        return mapper.insertList(datas);
    }

    /**
     * Updates the non-null columns of the row with the key of data.
     */
    public int update(T data) {
        if (data instanceof IBaseDto dto) {
            dto.setModifyTime(new Date());
        }
        return mapper.updateByPrimaryKeySelective(data);
    }

    public int deleteById(ID id) {
        return mapper.deleteByPrimaryKey(id);
    }

    public int logicDelete(ID id, String userId) {
        return remove(id, userId, entityClass());
    }

    /**
     * Marks the row of class clazz deleted (status DELETED) and records who did it; 0 when the
     * row is missing or already deleted.
     */
    public int remove(ID id, String userId, Class<T> clazz) {
        T data = BeanUtils.instantiateClass(clazz);
        IBaseDto dto = (IBaseDto) data;
        dto.setStatus(IBaseDto.DELETED);
        dto.setModifyUser(userId);
        dto.setModifyTime(new Date());
        Example live = new Example(clazz);
        live.createCriteria().andEqualTo("id", id).andNotEqualTo("status", IBaseDto.DELETED);
        return mapper.updateByExampleSelective(data, live);
    }

    public List<T> selectPage(Example example, Integer pageIndex, Integer pageSize) {
        PageHelper.startPage(pageIndex == null ? 1 : pageIndex, pageSize == null ? 10 : pageSize, false);
        return mapper.selectByExample(example);
    }

    public PageResult<T> selectPage(Example example, PageQuery<?> pageQuery) {
        return selectPageWithSelector(pageQuery, () -> mapper.selectByExample(example));
    }

    public PageResult<T> selectPageWithCondition(PageQuery<?> pageQuery, Example example) {
        return selectPage(example, pageQuery);
    }

    /**
     * A page of the rows equal to the non-null fields of the page's query; without a query, those
     * of a new row (so live rows where a new row starts NORMAL).
     */
    public PageResult<T> selectPage(PageQuery<T> pageQuery) {
        T query = pageQuery.getQuery() != null ? pageQuery.getQuery() : BeanUtils.instantiateClass(entityClass());
        return selectPageWithSelector(pageQuery, () -> mapper.select(query));
    }

    /**
     * Runs the selector as one page (its first statement is paged) and counts the total.
     */
    public <E> PageResult<E> selectPageWithSelector(PageQuery<?> pageQuery, Supplier<List<E>> selector) {
        Page<E> page = PageHelper.startPage(pageQuery.getPageIndex(), pageQuery.getPageSize(), true);
        try {
            selector.get();
        } finally {
            PageHelper.clearPage();
        }
        return new PageResult<>(page.getPageNum(), page.getPageSize(), page.getTotal(), page.getResult());
    }
}
