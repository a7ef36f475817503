/*
 * Processes each table record by handing it to DataDistributor. Its callback logs every per-rule
 * filtered record and passes it, with its rule, to SenderManagement.send.
 */
package com.ixdeto.dts.data;

import com.ixdeto.dts.record.TableRecord;
import com.ixdeto.dts.sender.SenderManagement;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * distribute to diff app with consider of rule
 */

@Component
public class DataAssembler implements DataProcessor{
	private static Logger logger = LoggerFactory.getLogger(DataAssembler.class);
	
	@Resource
	private DataDistributor dataDistributor;
	@Autowired
	private SenderManagement senderManagement;
	
	@Override
	public void process(TableRecord record) {
		// The callback runs once for each rule of the record's table that matches its env and has
		// apps.
		dataDistributor.distribute(record, (rule,dtsRecord) -> {
			logger.info("[DTS] =====> On Distribute ["+dtsRecord.getOptType()+"] [Rule: "+rule.getUUID()+"] "+dtsRecord);
			senderManagement.send(rule, dtsRecord);
		});
	}
	
}
