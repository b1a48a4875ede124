/*
 * Reads and writes ChinaDic rows through the inherited mapper. It offers child lookups by parent,
 * name-by-code and code-by-name lookups, and an insert-or-update keyed on code. Each lookup builds
 * a tk.mybatis Example that selects only a few columns, so the returned entities carry only those
 * fields. upsertOne checks the three required fields before it runs any query.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.model.ChinaDic;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.station.core.mysql.service.SimpleService;
import org.station.core.util.Assert;

import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.util.Sqls;

@Service
public class ChinaDicService extends SimpleService<ChinaDic, Integer> {




    /**
     * Only the code and name columns are selected, so other fields of the returned items stay
     * unset.
     */
    public List<ChinaDic> getByParent(String parent){
        Example example = Example.builder(ChinaDic.class).select("code", "name").where(Sqls.custom().andEqualTo("parent", parent)).build();
        return mapper.selectByExample(example);
    }



    public String getNameByCode(String code){
        Example example = Example.builder(ChinaDic.class).select("name").where(Sqls.custom().andEqualTo("code", code)).build();
        // The clause text is appended after ORDER BY, so rows are sorted by id and only the first
        // is kept. When several rows share a code, selectOneByExample sees a single row: the one
        // with the lowest id.
        example.setOrderByClause(" id  LIMIT 1 ");
        ChinaDic one = mapper.selectOneByExample(example);
        if (Objects.nonNull(one)){
            return one.getName();
        }
        return null;
    }

    public String getCodeByName(String name){
        Example example = Example.builder(ChinaDic.class).select("code").where(Sqls.custom().andEqualTo("name", name)).build();
        example.setOrderByClause(" id  LIMIT 1 ");
        ChinaDic one = mapper.selectOneByExample(example);
        if (Objects.nonNull(one)){
            return one.getCode();
        }
        return null;
    }


    /**
     * Looks up rows by code. With no match it inserts and returns the new id. Otherwise it copies
     * parent, code and name onto the first match and writes only when one of them differs.
     */
    public Integer upsertOne(ChinaDic data) {
      Assert.notBlank(data.getParent(),"父编码为空");
      Assert.notBlank(data.getCode(),"编码为空");
      Assert.notBlank(data.getName(),"名称为空");
        ChinaDic query = new ChinaDic();
        query.setCode(data.getCode());
        List<ChinaDic> origins = this.selectList(query);
        if (origins.isEmpty()) {
            // The id is cleared so the insert does not carry a caller-supplied id, and the
            // returned id is read back from data after insertOne.
            data.setId(null);
            int ret = this.insertOne(data);
            Assert.isTrue(ret == 1, "操作失败");
            return data.getId();
        } else {
            // If several rows share the code, only the first one returned is updated and its id is
            // returned.
            ChinaDic item = origins.get(0);
            boolean changed = false;
            if (!data.getParent().equals(item.getParent())) {
                item.setParent(data.getParent());
                changed = true;
            }
            if (!data.getCode().equals(item.getCode())) {
                item.setCode(data.getCode());
                changed = true;
            }
            if (!data.getName().equals(item.getName())) {
                item.setName(data.getName());
                changed = true;
            }
            // An unchanged row is not written, but its id is still returned.
            if (changed) {
                int ret = this.update(item);
                Assert.isTrue(ret == 1, "操作失败");
            }
            return item.getId();
        }
    }


}
