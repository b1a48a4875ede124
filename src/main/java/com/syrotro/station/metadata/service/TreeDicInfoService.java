/*
 * Pages tree dictionary info records. The page request's query object, or a new empty TreeDicInfo
 * when the request has none, is passed whole to the mapper's findTreeDicInfos inside the paging
 * selector.
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.mapper.TreeDicInfoMapper;
import com.syrotro.station.metadata.model.TreeDicInfo;

import org.springframework.stereotype.Service;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.api.PageQuery;
import org.station.core.tool.api.PageResult;

@Service
public class TreeDicInfoService extends IntIdService<TreeDicInfo> {

	public PageResult<TreeDicInfo> pageList(PageQuery<TreeDicInfo> pageQuery) {
		TreeDicInfo query = pageQuery.getOrDefaultQuery(TreeDicInfo::new);
		return selectPageWithSelector(pageQuery, () -> ((TreeDicInfoMapper) mapper).findTreeDicInfos(query));
	}
}
