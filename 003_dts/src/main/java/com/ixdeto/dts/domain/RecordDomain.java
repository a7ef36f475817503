/*
 * Saves and reads back sync records. Retry records are mapped to RecordPO, and history records are
 * copied once per app of their rule. Stored retry records are rebuilt as DTSRetryRecord on the
 * RETRY channel. Field values are stored as strings with String.valueOf and parsed back by field
 * type through DTSRecordFieldBuilder. Paged record queries add app, rule and subscriber names to
 * each row. History paging uses a row-key cursor plus a separate total count.
 */
package com.ixdeto.dts.domain;

import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.dts.dao.AppDao;
import com.ixdeto.dts.dao.DataRuleDao;
import com.ixdeto.dts.dao.RecordDao;
import com.ixdeto.dts.data.DataRule;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.AppPO;
import com.ixdeto.dts.po.DataRulePO;
import com.ixdeto.dts.po.HistoryRecord;
import com.ixdeto.dts.po.RecordFieldPO;
import com.ixdeto.dts.po.RecordPO;
import com.ixdeto.dts.record.DTSRecord;
import com.ixdeto.dts.record.DTSRecordBuilder;
import com.ixdeto.dts.record.DTSRecordField;
import com.ixdeto.dts.record.DTSRecordFieldBuilder;
import com.ixdeto.dts.record.DTSRetryRecord;
import com.ixdeto.dts.vo.DTSApp;
import com.ixdeto.dts.vo.HistoryPageResult;
import com.ixdeto.dts.vo.HistoryRecordDTO;
import com.ixdeto.dts.vo.HistoryRecordQueryDTO;
import com.ixdeto.dts.vo.PageQueryResult;
import com.ixdeto.dts.vo.RecordDTO;
import com.ixdeto.dts.vo.RecordQueryReqDTO;
import com.ixdeto.dts.vo.SubscriberDTO;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordDomain {
	
	@Autowired
	private RecordDao recordDao;
	
	@Autowired
	private AppDao appDao;
	@Autowired
	private DataRuleDao dataRuleDao;
	@Autowired
	private ConfigDomain configDomain;
	
	/**
	 * Every history record is stamped with this creator.
	 */
	private static final String HISTORY_RECORD_CREATOR = "dts-system";

	/**
	 * Copies the retry record by property name, stores its retryId as lastRecordId and turns every
	 * field into a string-valued RecordFieldPO.
	 */
	private RecordPO convertRecord(DTSRetryRecord record) {
		RecordPO recordPO = BeanUtil.buildFrom(record, RecordPO.class);
		recordPO.setLastRecordId(record.getRetryId());
		Map<String, DTSRecordField> fields = record.getFields();
		List<RecordFieldPO> fieldList = new LinkedList<RecordFieldPO>();
		for (DTSRecordField field : fields.values()) {
			RecordFieldPO fieldPO = BeanUtil.buildFrom(field, RecordFieldPO.class);
			Object value = field.getValue();
			// The null guard keeps String.valueOf from storing the text "null"; a null value stays
			// whatever buildFrom copied.
			if (value != null) {
				fieldPO.setValue(String.valueOf(value));
			}
			if (field.getOldValue() != null) {
				fieldPO.setOldValue(String.valueOf(field.getOldValue()));
			}
			fieldList.add(fieldPO);
		}
		recordPO.setFields(fieldList);
		return recordPO;
	}

	/**
	 * Produces one history copy per app on the rule, so a rule with an empty app list saves
	 * nothing. Spring's copyProperties copies references, so all copies share one field list.
	 */
	private List<HistoryRecord> convertHistoryRecord(DataRule rule,DTSRecord record){
		List<HistoryRecord> list = new LinkedList<>();
		HistoryRecord source = convertHistoryRecord(record);
		for(DTSApp app:rule.getAppList()){
			HistoryRecord target = new HistoryRecord();
			BeanUtils.copyProperties(source,target);
			target.setAppId(app.getAppId());
			list.add(target);
		}
		return list;
	}

	/**
	 * Uses the same field conversion as convertRecord, but sets no lastRecordId and adds the
	 * system creator.
	 */
	private HistoryRecord convertHistoryRecord(DTSRecord record) {
		HistoryRecord recordPO = BeanUtil.buildFrom(record, HistoryRecord.class);
		Map<String, DTSRecordField> fields = record.getFields();
		List<RecordFieldPO> fieldList = new LinkedList<>();
		for (DTSRecordField field : fields.values()) {
			RecordFieldPO fieldPO = BeanUtil.buildFrom(field, RecordFieldPO.class);
			Object value = field.getValue();
			if (value != null) {
				fieldPO.setValue(String.valueOf(value));
			}
			if (field.getOldValue() != null) {
				fieldPO.setOldValue(String.valueOf(field.getOldValue()));
			}
			fieldList.add(fieldPO);
		}
		recordPO.setFields(fieldList);
		recordPO.setCreator(HISTORY_RECORD_CREATOR);
		return recordPO;
	}

	/**
	 * 保存重试记录
	 *
	 * @param record
	 */
	public void saveRecycleRecord(DTSRetryRecord record) {
		RecordPO recordPO = this.convertRecord(record);
		recordDao.saveRecord(recordPO);
	}

	public void saveHistoryRecord(DataRule rule, DTSRecord record){
		recordDao.saveHistoryRecords(convertHistoryRecord(rule, record));
	}


	/**
	 * @param env
	 * @param recordId
	 * @return
	 */
	public DTSRetryRecord findRetryRecord(DTSEnv env, String recordId) {
		RecordPO recordPO = recordDao.findRetryRecord(env, recordId);
		// An unknown record id gives null.
		if (recordPO == null) {
			return null;
		}
		List<RecordFieldPO> recordFieldPOs = recordPO.getFields();
		// The channel is always RETRY, whatever was stored, and the record id comes from the
		// stored id.
		DTSRecordBuilder builder = new DTSRecordBuilder().setEnv(env).setDbName(recordPO.getDbName())
				.setTableName(recordPO.getTableName()).setRuleUUID(recordPO.getRuleUUID())
				.setOptType(recordPO.getOptType()).setChannel(DTSChannel.RETRY)
				.setRetryCount(recordPO.getRetryCount()).setAppId(recordPO.getAppId()).setStatus(recordPO.getStatus())
				.setRecordId(recordPO.getId());
		// Fields are keyed by name, so if two stored fields share a name, the later one wins.
		Map<String, DTSRecordField> fieldMap = new HashMap<>();
		for (RecordFieldPO fieldPO : recordFieldPOs) {
			DTSRecordFieldBuilder fieldBuilder = new DTSRecordFieldBuilder();
			// The stored type drives the parsing of both the new and the old string value.
			fieldBuilder.setName(fieldPO.getName()).setNewParseValue(fieldPO.getType(), fieldPO.getValue())
					.setOldParseValue(fieldPO.getType(), fieldPO.getOldValue());
			DTSRecordField field = fieldBuilder.buildField();
			fieldMap.put(field.getName(), field);
		}
		builder.setFields(fieldMap);
		return builder.buildRetryRecord();
	}

	/**
	 * Each row on the page triggers three lookups: app, rule and subscriber. A page of 20 rows
	 * therefore costs 60 queries. A lookup that finds nothing leaves that name unset.
	 */
	public PageQueryResult<RecordDTO> findRecordByCond(RecordQueryReqDTO req) {
		PageQueryResult<RecordPO> result = recordDao.findRecordByCond(req);
		List<RecordPO> poList = result.getResult();
		List<RecordDTO> dtoList = BeanUtil.buildListFrom(poList, RecordDTO.class);

		// All three are reassigned on every pass, so a value never carries over from one row to
		// the next.
		AppPO appPO = null;
		DataRulePO dataRulePO = null;
		SubscriberDTO subscriber = null;
		for(RecordDTO recordDTO : dtoList){
			appPO = appDao.findAppByAppId(req.getEnv(), recordDTO.getAppId());
			dataRulePO = dataRuleDao.findDataRuleByUUID(req.getEnv(), recordDTO.getRuleUUID());
			subscriber = configDomain.getSubscriberConfig(req.getEnv(), recordDTO.getSubscriberId());
			if(appPO !=null){
				recordDTO.setAppName(appPO.getAppName());
			}
			if(dataRulePO != null){
				recordDTO.setRuleName(dataRulePO.getRuleName());				
			}
			if(subscriber != null){
				recordDTO.setSubscriberName(subscriber.getName());
			}
		}

		// The total count and current page come from the DAO result unchanged.
		return new PageQueryResult<RecordDTO>(dtoList, result.getTotalCnt(), result.getCurrPage());
	}

	/**
	 * One record more than the page is read: its rowKey starts the next page.
	 */
	public HistoryPageResult findHistoryRecord(HistoryRecordQueryDTO cond){
		// With pageSize 10, up to 11 rows are read. If 11 come back, the 11th row's key becomes
		// the cursor and the first 10 are returned. With 10 or fewer, there is no next page and no
		// cursor. With pageSize 0, any row read marks a next page and returns an empty list.
		int pageSize = cond.getPageSize();
		List<HistoryRecord> records = recordDao.findHistoryRecords(cond, pageSize + 1);
		HistoryPageResult result = new HistoryPageResult();
		result.setHasNextPage(records.size() > pageSize);
		if (result.getHasNextPage()) {
			result.setNextPageRowKey(records.get(pageSize).getRowKey());
			records = records.subList(0, pageSize);
		}
		result.setRecords(BeanUtil.buildListFrom(records, HistoryRecordDTO.class));
		// The total count is a separate query on the same condition.
		result.setTotalCount(recordDao.countHistoryRecords(cond));
		return result;
	}

}
