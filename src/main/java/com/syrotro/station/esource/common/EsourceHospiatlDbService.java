/*
 * Stores per-hospital database configurations with audit stamping on add, save and logical delete.
 * Reads go through the one findhosptitalDbs mapper query, which pageList, findByHospitalId and
 * getVo each fill with different criteria. Every public method runs in a transaction from the
 * class-level annotation.
 */
package com.syrotro.station.esource.common;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.syrotro.station.esource.common.mapper.EsourceHospitalDbMapper;
import com.syrotro.station.esource.common.model.EsourceHospitalDb;
import com.syrotro.station.esource.common.vo.EsourceHospitalDbVo;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageResult;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;

@Component
@Transactional
public class EsourceHospiatlDbService extends IntIdService<EsourceHospitalDb> {
   /**
    * This field hides the inherited mapper of the same name, so mapper in this class always refers
    * to the EsourceHospitalDbMapper.
    */
   @Autowired
    EsourceHospitalDbMapper mapper;

    public void add(EsourceHospitalDb ent)
    {
        ent.setCreateTime(new Date());
        ent.setStatus(IBaseDto.NORMAL);
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin!=null)
        {
            ent.setCreateUser(admin.getId());
            ent.setModifyUser(admin.getId());
        }
        this.insertOne(ent);
    }
    public Integer save(EsourceHospitalDb ent)
    {
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin!=null)
        {
            ent.setModifyUser(admin.getId());
        }

        ent.setModifyTime(new Date());
        return this.update(ent);
    }

    private Condition buildQuery(EsourceHospitalDb query) {
        Condition condition = new Condition(EsourceHospitalDb.class);
        Example.Criteria criteria = condition.createCriteria();
        criteria.andEqualTo("status", IBaseDto.NORMAL);



        return condition;
    }
    /**
     * The query object is passed as given, with no default status, unlike the EMR database list.
     * PageHelper pages the one mapper call inside doSelectPage.
     */
    public PageResult<EsourceHospitalDbVo> pageList(EsourceHospitalDbVo query, int pageIndex, int pageSize) {
        Page<EsourceHospitalDbVo> ret = PageHelper.startPage(pageIndex, pageSize).doSelectPage(
                ()->mapper.findhosptitalDbs(query)
        );
        return new PageResult<>(ret.getPageNum(),ret.getPageSize(),ret.getTotal(),ret.getResult());

    }

    /**
     * 按照所属医院过滤
     * @param hospitalId 医院
     * @return {@link List<EsourceHospitalDbVo>}
     */
    public List<EsourceHospitalDbVo> findByHospitalId(@NonNull Integer hospitalId){
        // Only the hospital id is filled in on a fresh query object.
        EsourceHospitalDbVo query = new EsourceHospitalDbVo();
        query.setHospitalId(hospitalId);
        return mapper.findhosptitalDbs(query);
    }

    public EsourceHospitalDbVo getVo(Integer id) {
        EsourceHospitalDbVo query = new EsourceHospitalDbVo();
        query.setId(id);
        List<EsourceHospitalDbVo> list=mapper.findhosptitalDbs(query);
        // Returns the first row whenever any rows match, so several matches still give a result,
        // unlike the EMR database getVo. No match gives null.
        if(list.size()>0){
            return list.get(0);
        }else{
            return null;
        }
    }

    /**
     * The deleter id is the current user's, or null when nobody is signed in.
     */
    public Integer delete(Integer id)
    {
        String userId = null;
        AppUserInfo admin = CurrentUser.getAccount();
        if (admin!=null)
        {
            userId = admin.getId();
        }
        return this.logicDelete(id, userId);
    }

}
