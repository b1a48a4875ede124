/*
 * Entry points for scheduled XXL-Job handlers. Two handlers claim a locked ETL transform task by
 * name and run it through the task handler factory. One recounts alliance members and publishes a
 * MEMBER_COUNT_CACHE update only when the count changed. One parses its job parameter into a
 * HospitalRefreshParam and delegates the hospital metadata reset to HospitalRefreshHandle.
 */
package com.syrotro.station.elink.job;

import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;
import com.syrotro.station.elink.model.TransformTask;
import com.syrotro.station.elink.task.TaskHanderFactory;
import com.syrotro.station.elink.task.TaskService;
import com.syrotro.station.main.common.SysHospitalMemberCountService;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.station.core.tool.redis.RedisStreamUtil;

@Slf4j
@RequiredArgsConstructor
@Component
public class ElinkEtlJob {
	private final TaskService taskService;
	private final TaskHanderFactory taskHanderFactory;
	private final HospitalRefreshHandle hospitalRefreshHandle;
	private final SysHospitalMemberCountService sysHospitalMemberCountService;

	/**
	 * ETLд»»еҠЎжү§иЎҢ
	 */
	@XxlJob("elinkEtlJobHandler")
	public void etlTaskMonitor() {
		TransformTask task;
		try {
			// condition_push takes priority, and test_pushing is tried only when no condition_push
			// task is obtained; any lookup failure aborts the run as an IllegalStateException that
			// keeps only the original message.
			task = taskService.getOneByNameThenLock("condition_push");
			if (task == null) {
				task = taskService.getOneByNameThenLock("test_pushing");
			}
		} catch (Exception e) {
			throw new IllegalStateException("иҺ·еҸ–д»»еҠЎи®°еҪ•ејӮеёёпјҡ" + e.getMessage());
		}

		if (task == null) {
			XxlJobHelper.log("ж— etlд»»еҠЎи®°еҪ•");
			return;
		}
		XxlJobHelper.log("ејҖе§Ӣжү§иЎҢetlд»»еҠЎпјҢд»»еҠЎID = " + task.getId());
		taskHanderFactory.executeSync(task);
		XxlJobHelper.log("з»“жқҹжү§иЎҢetlд»»еҠЎпјҢд»»еҠЎID = " + task.getId());
	}

	/**
	 * ETLеӨҡд»»еҠЎзӣ‘еҗ¬
	 */
	@XxlJob("elinkEtlMonitorJobHandler")
	public void etlGlobalMonitor() {
		TransformTask task = taskService.getOneByNameThenLock("emr_data_monitor");
		if (task == null) {
			XxlJobHelper.log("ж— etlзӣ‘еҗ¬д»»еҠЎ");
			return;
		}
		XxlJobHelper.log("ејҖе§Ӣжү§иЎҢetlзӣ‘еҗ¬д»»еҠЎпјҢд»»еҠЎID = " + task.getId());
		taskHanderFactory.executeSync(task);
		XxlJobHelper.log("з»“жқҹжү§иЎҢetlзӣ‘еҗ¬д»»еҠЎпјҢд»»еҠЎID = " + task.getId());
	}

	/**
	 * жҲҗе‘ҳж•°йҮҸз»ҹи®Ў
	 */
	@XxlJob("hospitalMemberJobHandler")
	public void hospitalMemberJobHandler() {
		XxlJobHelper.log("иҒ”зӣҹжҲҗе‘ҳж•°йҮҸз»ҹи®Ў");
		// The update event goes out only when the refresh reports a change, so an unchanged count
		// pushes nothing.
		boolean changed = sysHospitalMemberCountService.refreshWithHospitals();
		if (changed) {
			// жҺЁйҖҒз»ҹи®Ў
			RedisStreamUtil.publishUpdateEvent("MEMBER_COUNT_CACHE", "ALL", 1);
		}
		XxlJobHelper.log("з»“жқҹжү§иЎҢиҒ”зӣҹжҲҗе‘ҳж•°йҮҸз»ҹи®ЎпјҢжҲҗе‘ҳж•°йҮҸгҖҗ" + (changed ? "жңү" : "ж— ") + "гҖ‘еҸҳеҢ–");
	}

	/**
	 * еҢ»йҷўеҲ·ж–°
	 */
	@XxlJob("hospitalResetJobHandler")
	public void hospitalResetJobHandler() {
		String jobParam = XxlJobHelper.getJobParam();
		// The parameter must hold four '#'-separated parts, e.g. "src#boss#1,2#3" gives database
		// src, bossdb boss, namePids [1, 2] and sourcePids [3]; fewer parts, a null parameter or a
		// non-integer id make the job throw.
		String[] params = jobParam.split("#");
		String database = params[0]; // жәҗдёҡеҠЎеә“
		String bossdb = params[1];
		List<Integer> namePids = Arrays.stream(params[2].split(",")).map(Integer::parseInt).toList(); // еӨҡдёӘд»ҘйҖ—еҸ·еҲҶйҡ”
		List<Integer> sourcePids = Arrays.stream(params[3].split(",")).map(Integer::parseInt).toList(); // еӨҡдёӘд»ҘйҖ—еҸ·еҲҶйҡ”

		HospitalRefreshParam param = new HospitalRefreshParam(database, bossdb, namePids, sourcePids);
		XxlJobHelper.log("ејҖе§Ӣжү§иЎҢеҢ»йҷўе…ғдҝЎжҒҜеҗҢжӯҘ " + param);
		hospitalRefreshHandle.resetHospitals(param);
		XxlJobHelper.log("д»»еҠЎжү§иЎҢе®ҢжҲҗ");
	}

}
