/*
 * Keeps tree dictionaries as flat TreeDic rows under a dictionary code dcode, linked by pcode (the
 * parent) and mcode (the node's own code), with "00" as the root parent. These rows are served as
 * nested TreeDicItem lists through IDicSupplier. Writes flatten an item tree, renumber the sort
 * order, replace every row of the dcode in one transaction, and then refresh the DicUtil caches.
 * Reads group normal-status rows by pcode and rebuild the tree recursively from "00".
 */
package com.syrotro.station.metadata.service;

import com.syrotro.station.metadata.mapper.TreeDicInfoMapper;
import com.syrotro.station.metadata.model.TreeDic;
import com.syrotro.station.metadata.model.TreeDicInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.RowBounds;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.station.core.mysql.model.IBaseDto;
import org.station.core.mysql.service.IntIdService;
import org.station.core.tool.dic.DicInfo;
import org.station.core.tool.dic.DicUtil;
import org.station.core.tool.dic.IDicSupplier;
import org.station.core.tool.dic.TreeDicItem;
import org.station.core.tool.utils.TimestampUtil;

import tk.mybatis.mapper.entity.Condition;
import tk.mybatis.mapper.entity.Example;
import tk.mybatis.mapper.util.Sqls;

/**
 * 树形字典服务
 */
@Service
@Slf4j
public class TreeDicService extends IntIdService<TreeDic> implements IDicSupplier {

	/**
	 * Cache read by exists and supports and refreshed by createFromItems.
	 */
	public static final String TREE_INFO_CACHE_NAME = "tree_dic_infos";
	private final TreeDicInfoMapper dicInfoMapper;

	public TreeDicService(TreeDicInfoMapper dicInfoMapper) {
		this.dicInfoMapper = dicInfoMapper;
	}

	/**
	 * Upsert by code. A new record gets equal create and modify times. An existing row gets only
	 * name, version, cachable, codeRule and supplier copied from the input, then the whole row is
	 * updated by primary key.
	 */
	public void createDicInfo(TreeDicInfo dicInfo) {
		// 检查是否存在
		TreeDicInfo origin = dicInfoMapper.findOneByCode(dicInfo.getCode());
		String version = TimestampUtil.nowInReadable().toString();
		if (Objects.isNull(origin)) {
			// 新增
			dicInfo.setCreateTime(new Date());
			dicInfo.setModifyTime(dicInfo.getCreateTime());
			dicInfo.setVersion(version);
			dicInfoMapper.insertSelective(dicInfo);
		} else {
			// 更新
			origin.setName(dicInfo.getName());
			origin.setVersion(version);
			origin.setCachable(dicInfo.getCachable());
			origin.setCodeRule(dicInfo.getCodeRule());
			origin.setSupplier(dicInfo.getSupplier());
			dicInfoMapper.updateByPrimaryKey(origin);
		}
	}

	@Override
	public int sort() {
		return Integer.MAX_VALUE;
	}

	private DicInfo fromDicItem(TreeDicItem o) {
		// Only the label "1" sets the boolean flag; null or any other label gives false.
		return new DicInfo(o.code(), "1".equals(o.label()), o.value(), o.content());
	}

	@Override
	public DicInfo exists(String code) {
		// Scans the cached tree items and returns null when no item has the code.
		return DicUtil.getTrees(TREE_INFO_CACHE_NAME).stream()
				.filter(o -> o.code().equals(code))
				.findAny().map(this::fromDicItem).orElse(null);
	}

	@Override
	public List<DicInfo> supports() {
		return DicUtil.getTrees(TREE_INFO_CACHE_NAME).stream()
				.map(this::fromDicItem)
				.toList();
	}

	@Override
	public List<TreeDicItem> findAllByCode(@NonNull String code) {
		// Ordering by sort means each pcode group below keeps sort order, because groupingBy
		// collects lists in encounter order.
		Sqls where = Sqls.custom()
				.andEqualTo("status", IBaseDto.NORMAL)
				.andEqualTo("dcode", code);
		List<TreeDic> items = mapper.selectByExample(Example.builder(TreeDic.class)
				.where(where)
				.orderByAsc("sort")
				.build());

		if (items.isEmpty()) {
			return List.of();
		}

		Map<String, List<TreeDic>> dicMap = items.stream()
				.collect(Collectors.groupingBy(TreeDic::getPcode, Collectors.toList()));
		// Only rows reachable from "00" survive. For example, rows A(pcode 00), B(pcode A) and
		// C(pcode X) give [A[B]], and C is dropped. The result is unmodifiable.
		return List.copyOf(buildDicItems("00", dicMap));
	}

	@Override
	public List<TreeDicItem> findByCodeAndLabel(@NonNull String code, @Nullable String label, @Nullable Integer size) {
		TreeDic query = new TreeDic();
		query.setDcode(code);
		query.setLabel(label);
		// the search term is matched against both label and value
		query.setValue(label);
		Condition condition = buildQuery(query);
		List<TreeDic> items;
		// A positive size takes the first size rows; null or a value of zero or less means no
		// limit. Matches are filtered before the tree is built, so a matching child whose parent
		// did not match is dropped.
		if (size != null && size > 0) {
			items = mapper.selectByExampleAndRowBounds(condition, new RowBounds(0, size));
		} else {
			items = mapper.selectByExample(condition);
		}

		if (items.isEmpty()) {
			return List.of();
		}

		Map<String, List<TreeDic>> dicMap = items.stream()
				.collect(Collectors.groupingBy(TreeDic::getPcode, Collectors.toList()));
		return new ArrayList<>(buildDicItems("00", dicMap));
	}

	/**
	 * Each group is removed from dicMap once it is used, so no group is expanded twice. Leaves get
	 * null children, not an empty list.
	 */
	private List<TreeDicItem> buildDicItems(String parentCode, Map<String, List<TreeDic>> dicMap) {
		List<TreeDic> pDics = dicMap.remove(parentCode);
		if (pDics == null) {
			return List.of();
		}
		return pDics.stream().map(o -> {
			String code = o.getMcode();
			boolean hasChild = !dicMap.isEmpty() && dicMap.containsKey(code);
			List<TreeDicItem> children = hasChild ? buildDicItems(code, dicMap) : null;
			return new TreeDicItem(code, o.getLabel(), o.getValue(), o.getContent(), o.getRemark(), children);
		}).toList();
	}

	/**
	 * Requires normal status and an equal dcode. A non-blank label adds (label LIKE %label% OR
	 * value LIKE %value%) as a separate AND group, and the value pattern comes from getValue.
	 */
	public Condition buildQuery(TreeDic query) {
		Condition condition = new Condition(TreeDic.class);
		Example.Criteria criteria = condition.createCriteria();
		criteria.andEqualTo("status", IBaseDto.NORMAL)
				.andEqualTo("dcode", query.getDcode());
		if (StringUtils.isNotBlank(query.getLabel())) {
			condition.and().andLike("label", "%" + query.getLabel() + "%")
					.orLike("value", "%" + query.getValue() + "%");
		}
		condition.setOrderByClause(" `sort` asc ");
		return condition;
	}

	@Transactional(rollbackFor = Exception.class)
	public int createFromDics(String dcode, List<TreeDic> dics) {
		// Sort numbers start at 1 in list order and overwrite any incoming sort value. dcode is
		// forced onto every row.
		int sort = 1;
		for (TreeDic dic : dics) {
			dic.setSort(sort++);
			dic.setDcode(dcode);
		}
		// Deleting and then inserting in one transaction replaces the whole dcode, and a failed
		// insert rolls back the delete.
		int removed = deleteByCode(dcode);
		int created = insertList(dics);
		log.info("批量更新字典，删除 {}, 新增 {}", removed, created);
		return created;
	}

	public List<TreeDicItem> findAllAsDic() {
		return List.copyOf(dicInfoMapper.findAllAsDic());
	}

	@Transactional(rollbackFor = Exception.class)
	public int createFromItems(String dcode, List<TreeDicItem> items) {
		// Flattening starts at root "00". createFromDics is called on this instance, so it runs
		// inside this method's transaction.
		List<TreeDic> dics = parseDics(dcode, "00", items);
		int count = createFromDics(dcode, dics);
		// 刷新树形字典信息
		DicUtil.refreshCache(dcode);
		DicUtil.refreshCache(TREE_INFO_CACHE_NAME);
		return count;
	}

	private List<TreeDic> parseDics(String dcode, String pcode, List<TreeDicItem> items) {
		// Builds rows depth-first, each item followed by its descendants. For example, [A[B,C], D]
		// gives A, B, C, D, and createFromDics then numbers them sort 1 to 4.
		List<TreeDic> dics = new ArrayList<>(items.size() * 2);
		for (TreeDicItem item : items) {
			TreeDic dic = new TreeDic();
			dic.setDcode(dcode);
			dic.setPcode(pcode);
			dic.setMcode(item.code());
			dic.setLabel(item.label());
			dic.setRemark(item.remark());

			String value = item.value();
			// A null value falls back to the item's code.
			dic.setValue(value == null ? item.code() : value);
			dic.setContent(item.content());
			dics.add(dic);
			if (CollectionUtils.isNotEmpty(item.children())) {
				dics.addAll(parseDics(dcode, item.code(), item.children()));
			}
		}
		return dics;
	}

	/**
	 * Deletes every row of the dcode whatever its status and returns the count.
	 */
	private int deleteByCode(String dcode) {
		Condition query = new Condition(TreeDic.class);
		query.createCriteria()
				.andEqualTo("dcode", dcode);
		return mapper.deleteByExample(query);
	}
}
