/*
 * Copies hospital records from a source database into the local hospital table and raises events
 * about what changed. resyncHospitals inserts the rows the source mapper returns for the current
 * highest local id. resetHospitals first marks the hospitals listed in the bossdb database with
 * the NOT_UNIION feature and then upserts every source hospital. While upserting, it compares each
 * one with the previously stored row to collect renamed ids and ids whose ProductNg flag was newly
 * switched on. It then publishes refreshed, name-changed and source-code-changed events. Each
 * mapper call is bracketed by DbIdentifier.setIdentifierInfo and clear.
 */
package com.syrotro.station.elink.job;

import com.xxl.job.core.context.XxlJobHelper;
import com.syrotro.station.main.common.SysHospitalService;
import com.syrotro.station.main.common.event.HospitalNameChangedEvent;
import com.syrotro.station.main.common.event.HospitalRefreshedEvent;
import com.syrotro.station.main.common.event.HospitalSourceCodeChangedEvent;
import com.syrotro.station.main.common.model.HospitalFeature;
import com.syrotro.station.main.common.model.SysHospital;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.easyloader.mysql.dds.DbConnInfo;
import org.easyloader.mysql.dds.DbConnInfoFactory;
import org.easyloader.mysql.dds.DbIdentifier;
import org.easyloader.mysql.load.HospitalInfo;
import org.easyloader.mysql.load.mapper.EmrDataSourceMapper;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.station.core.mysql.model.BaseIdDto;
import org.station.core.tool.utils.SpringUtil;

@RequiredArgsConstructor
@Component
public class HospitalRefreshHandle {
	private final EmrDataSourceMapper emrSourceMapper;
	private final SysHospitalService hospitalService;
	private final DbConnInfoFactory dbConnInfoFactory;

	/**
	 * еҗҢжӯҘж–°еўһеҢ»йҷў
	 *
	 * @return ж–°еўһеҢ»йҷўidпјҢйҖ—еҸ·еҲҶйҡ”
	 */
	public String resyncHospitals(@NonNull String database) {
		// The highest local hospital id is the mapper's second argument here, whereas
		// resetHospitals passes 0 in the same position.
		Integer hospitalId = hospitalService.maxHospitalId();
		DbConnInfo conn = dbConnInfoFactory.getDbConnInfo(database);
		// Connection info is set just for the select and cleared right after it, before any local
		// hospital-service call runs.
		DbIdentifier.setIdentifierInfo(conn);
		List<HospitalInfo> hospitals = emrSourceMapper.selectFreshHospitals(database, hospitalId);
		DbIdentifier.clear();
		if (CollectionUtils.isNotEmpty(hospitals)) {
			List<SysHospital> hospitalList = hospitals.stream().map(this::copyFromHospitalInfo).toList();
			hospitalService.insertList(hospitalList);
			SpringUtil.publishEvent(new HospitalRefreshedEvent(new Object()));
			// Returns the inserted ids joined by commas, e.g. ids 12 and 13 give "12,13"; an empty
			// source result returns an empty string and publishes no event.
			return hospitalList.stream().map(o -> o.getId().toString()).collect(Collectors.joining(","));
		}
		return "";
	}

	/**
	 * еҲ·ж–°з»ҹи®ЎиЎЁеҢ»йҷўдҝЎжҒҜ
	 */
	public void resetHospitals(@NonNull HospitalRefreshParam param) {
		// Collects ids whose title differs from the stored row, and ids whose ProductNg flag went
		// from false to true.
		List<Integer> nameChanged = new ArrayList<>(16);
		List<Integer> productNgHospitals = new ArrayList<>(16);

		List<SysHospital> origins = hospitalService.selectList(new SysHospital());
		// The snapshot is taken before any update, so the comparisons below see the old titles and
		// flags.
		Set<Integer> originIdSet = origins.stream().map(BaseIdDto::getId).collect(Collectors.toSet());

		// ж Үи®°йқһиҒ”зӣҹеҢ»йҷў
		DbIdentifier.setIdentifierInfo(dbConnInfoFactory.getDbConnInfo(param.bossdb()));
		List<Integer> notUnionHospitalIds = emrSourceMapper.selectNotUnionHospitals(param.bossdb());
		DbIdentifier.clear();
		int[] fr = hospitalService.refreshHospitalFeatures(HospitalFeature.NOT_UNIION, notUnionHospitalIds);
		XxlJobHelper.log("йқһиҒ”зӣҹеҢ»йҷўжӣҙж–°з»“жһң: C=" + fr[0] + ", R=" + fr[1]);

		// жӣҙж–°еҢ»йҷўе…ғдҝЎжҒҜ
		DbConnInfo conn = dbConnInfoFactory.getDbConnInfo(param.database());
		DbIdentifier.setIdentifierInfo(conn);
		List<HospitalInfo> hospitals = emrSourceMapper.selectFreshHospitals(param.database(), 0);
		DbIdentifier.clear();
		if (CollectionUtils.isNotEmpty(hospitals)) {
			List<SysHospital> hospitalList = hospitals.stream().map(this::copyFromHospitalInfo).toList();

			for (SysHospital hospital : hospitalList) {
				for (SysHospital origin : origins) {
					// Matching is by id against the pre-update list; both titles and both
					// ProductNg flags must be non-null, because title.equals and Boolean unboxing
					// would throw otherwise.
					if (origin.getId().equals(hospital.getId())) {

						if (!origin.getTitle().equals(hospital.getTitle())) {
							nameChanged.add(hospital.getId());
						}

						if (!origin.getProductNgEnabled() && hospital.getProductNgEnabled()) {
							productNgHospitals.add(hospital.getId());
						}
					}
				}

				// Upsert by id: ids present in the snapshot are updated and new ids are inserted.
				if (originIdSet.contains(hospital.getId())) {
					hospitalService.update(hospital);
				} else {
					hospitalService.insertOne(hospital);
				}
			}
		}

		// Published even when the source returned no hospitals.
		SpringUtil.publishEvent(new HospitalRefreshedEvent(new Object()));

		if (!nameChanged.isEmpty()) {
			XxlJobHelper.log("еҢ»йҷўеҗҚз§°еҸҳеҢ–зҡ„еҢ»йҷў " + nameChanged);
			// Name and source-code events carry the project id lists parsed from the job parameter
			// together with the affected hospital ids, and are sent only when such ids exist.
			SpringUtil.publishEvent(new HospitalNameChangedEvent(new Object(), param.namePids(), nameChanged));
		}
		if (!productNgHospitals.isEmpty()) {
			XxlJobHelper.log("ж–°еҸ‘еёғзҡ„2.0еҢ»йҷў " + productNgHospitals);
			SpringUtil.publishEvent(new HospitalSourceCodeChangedEvent(new Object(), param.sourcePids(), productNgHospitals));
		}
	}

	private SysHospital copyFromHospitalInfo(HospitalInfo info) {
		SysHospital hospital = new SysHospital();
		hospital.setId(info.getId());
		hospital.setPid(info.getPid());
		hospital.setTitle(info.getTitle());
		hospital.setHospitalLevel(info.getHospitalLevel());
		hospital.setStype(info.getStype());
		hospital.setHtype(info.getHtype());
		hospital.setLat(info.getLat());
		hospital.setLng(info.getLng());
		hospital.setProductSecEnabled(info.getProductSecEnabled());
		hospital.setProductNgEnabled(info.getProductNgEnabled());

		// A hospital counts as test unless its htype is 2 and its title lacks "жөӢиҜ•"; e.g. htype
		// 2 with a plain title is not test, while htype 1 always is.
		boolean isTest = !Objects.equals(2, info.getHtype()) || info.getTitle().contains("жөӢиҜ•");
		hospital.setIsTest(isTest);
		hospital.setServiceStartTime(info.getServiceStartTime());
		hospital.setServiceEndTime(info.getServiceEndTime());
		hospital.setProvName(info.getProvName());
		hospital.setProvCode(info.getProvCode());
		hospital.setCityName(info.getCityName());
		hospital.setCityCode(info.getCityCode());
		hospital.setAreaName(info.getAreaName());
		hospital.setAreaCode(info.getAreaCode());

		// Five exact city codes are replaced by fixed counterparts, e.g. "110000" becomes
		// "110100"; any other code, including null, is kept as copied.
		if ("110000".equals(hospital.getCityCode())) {
			hospital.setCityCode("110100");
		}
		if ("120000".equals(hospital.getCityCode())) {
			hospital.setCityCode("120100");
		}
		if ("310000".equals(hospital.getCityCode())) {
			hospital.setCityCode("310100");
		}
		if ("500000".equals(hospital.getCityCode())) {
			hospital.setCityCode("500100");
		}
		if ("810000".equals(hospital.getCityCode())) {
			hospital.setCityCode("810100");
		}
		return hospital;
	}

}
