/*
 * Stores sync records in the MongoDB "record" collection and history records in "history_record"
 * through MongoTemplate. Saving stamps times. The retry path claims an UNTREATED record by
 * switching it to TREATED on the RETRY channel, then reads it back. Platform queries build
 * criteria from optional request filters, page with skip and limit, and count the full match
 * separately; the counters count UNTREATED records for one env and one key. Each history record
 * gets a row key from a counter document in the "sequence" collection, and history reads page
 * forward by that key.
 */
package com.ixdeto.dts.dao.mongo;

import com.ixdeto.dts.dao.RecordDao;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSRetryStatus;
import com.ixdeto.dts.po.HistoryRecord;
import com.ixdeto.dts.po.RecordPO;
import com.ixdeto.dts.vo.HistoryRecordQueryDTO;
import com.ixdeto.dts.vo.PageQueryResult;
import com.ixdeto.dts.vo.RecordQueryReqDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class RecordDaoMongoImpl implements RecordDao{
	
	/**
	 * Reads and counts of RecordPO name this collection explicitly.
	 */
	private static final String CollectionName = "record";
	private static final String HistoryCollectionName = "history_record";
	
	@Autowired
	private MongoTemplate mongoTemplate;

	//=====================Data Handle Related==========================//
	
	@Override
	public void saveRecord(RecordPO recordPO) {
		// recycleTime is the save time; findRecordByCond filters its date range on this field.
		recordPO.setRecycleTime(new Date());
		recordPO.setUpdateTime(new Date());
		
		// Insert failures are printed and passed on to the caller.
		try {
			mongoTemplate.insert(recordPO);
		} catch (Throwable th) {
			th.printStackTrace();
			throw th;
		}
	}

	@Override
	public RecordPO findRetryRecord(DTSEnv env, String id) {
		// Only an UNTREATED record in this env can be claimed. After a claim, a second call with
		// the same id finds nothing and returns null, and so does a claim that another call made
		// between the find and the update.
		Query query = new Query(Criteria.where("id").is(id).and("env").is(env).and("status").is(DTSRetryStatus.UNTREATED));
		// The lookup needs id, env and UNTREATED status all to match.
		RecordPO recordPO = mongoTemplate.findOne(query, RecordPO.class, CollectionName);
		
		if(recordPO == null) return null;
		
		// The claim marks the record TREATED, moves it to the RETRY channel, adds one to
		// retryCount and stamps retryTime.
		Update update = new Update()
				.set("status", DTSRetryStatus.TREATED)
				.set("channel", DTSChannel.RETRY)
				.inc("retryCount", 1)
				.set("retryTime", new Date());
		
		// Reusing the query with its UNTREATED filter makes the update conditional, so only a
		// record that is still untreated is modified.
		if (mongoTemplate.updateFirst(query, update, RecordPO.class, CollectionName).getModifiedCount() == 0) return null;
		
		// Reading again after the update returns the stored state; for example, a record saved
		// with retryCount 1 comes back with 2.
		query = new Query(Criteria.where("id").is(id).and("env").is(env).and("channel").is(DTSChannel.RETRY).and("status").is(DTSRetryStatus.TREATED));
		return mongoTemplate.findOne(query, RecordPO.class, CollectionName);
	}

	//=====================DTS Platform Related==========================//
	
	@Override
	public List<RecordPO> findRecordByAppId(String ruleUUID, String appId) {
		// No env or status filter is applied, so records of every status for this rule and app are
		// returned.
		Query query = new Query(Criteria.where("ruleUUID").is(ruleUUID).and("appId").is(appId));
		return mongoTemplate.find(query, RecordPO.class, CollectionName);
	}

	@Override
	public PageQueryResult<RecordPO> findRecordByCond(RecordQueryReqDTO req) {
		// Only UNTREATED records in the requested env are listed; every filter below is optional
		// and is skipped when blank or empty.
		Criteria criteria = Criteria.where("env").is(req.getEnv())
				.and("status").is(DTSRetryStatus.UNTREATED.name());
		if(StringUtils.isNotBlank(req.getAppId()))
			criteria.and("appId").is(req.getAppId());
		if(StringUtils.isNotBlank(req.getSubscriberId()))
			criteria.and("subscriberId").is(req.getSubscriberId());
		if(StringUtils.isNotBlank(req.getTableName())) {
			// Matches the given text anywhere in the table name, ignoring case, so "order" matches
			// "T_ORDER_ITEM".
			criteria.and("tableName").regex(Pattern.compile("^.*"+req.getTableName()+".*$", Pattern.CASE_INSENSITIVE));
		}
		if(CollectionUtils.isNotEmpty(req.getFieldNames())) {
			// Every name must match a field; one criteria per key, so the names are joined by $and.
			List<Criteria> fieldCriteria = new ArrayList<>();
			for(String fieldName : req.getFieldNames())
				fieldCriteria.add(Criteria.where("fields").elemMatch(Criteria.where("name").regex(Pattern.compile("^.*"+fieldName+".*$", Pattern.CASE_INSENSITIVE))));
			criteria.andOperator(fieldCriteria.toArray(new Criteria[0]));
		}
		if(StringUtils.isNotBlank(req.getRuleId())) {
			criteria.and("ruleUUID").is(req.getRuleId());
		}
		if(CollectionUtils.isNotEmpty(req.getOptTypes())) {
			criteria.and("optType").in(req.getOptTypes());
		}
		// Both bounds go on the one recycleTime criteria.
		Criteria recycleTime = null;
		if(req.getRecycleTimeStart() != null) {
			// With both bounds set, the range is start <= recycleTime <= end; with only the end
			// set, it is recycleTime <= end.
			recycleTime = criteria.and("recycleTime").gte(req.getRecycleTimeStart());
		}
		if(req.getRecycleTimeEnd() != null) {
			(recycleTime != null ? recycleTime : criteria.and("recycleTime")).lte(req.getRecycleTimeEnd());
		}
		Query query = new Query(criteria);
		// currpage is 1-based: with currpage 3 and pagenum 20, skip is 40 and the page holds
		// matches 41 to 60.
		query.skip((req.getCurrpage() - 1) * req.getPagenum());
		query.limit(req.getPagenum());
		List<RecordPO> recordList = mongoTemplate.find(query, RecordPO.class, CollectionName);
		
		// Counted without the page's skip and limit, so totalCnt covers every matching record.
		int totalCnt = (int) mongoTemplate.count(new Query(criteria), CollectionName);
		return new PageQueryResult<RecordPO>(recordList, totalCnt, req.getCurrpage());
	}

	/**
	 * Each countErrCount method counts UNTREATED records in one env that share one key value, and
	 * narrows the long count to int.
	 */
	@Override
	public Integer countErrCountByAppId(DTSEnv env, String appId) {
		Query query = new Query(Criteria.where("env").is(env).and("appId").is(appId).and("status").is(DTSRetryStatus.UNTREATED.name()));
		return (int) mongoTemplate.count(query, CollectionName);
	}
	
	@Override
	public Integer countErrCountBySubscriberId(DTSEnv env, String subscriberId) {
		Query query = new Query(Criteria.where("env").is(env).and("subscriberId").is(subscriberId).and("status").is(DTSRetryStatus.UNTREATED.name()));
		return (int) mongoTemplate.count(query, CollectionName);
	}
	
	@Override
	public Integer countErrCountByTable(DTSEnv env, String tableName) {
		Query query = new Query(Criteria.where("env").is(env).and("tableName").is(tableName).and("status").is(DTSRetryStatus.UNTREATED.name()));
		return (int) mongoTemplate.count(query, CollectionName);
	}
	
	
	@Override
	public Integer countErrCountByDataRuleId(DTSEnv env, String dataRuleId) {
		Query query = new Query(Criteria.where("env").is(env).and("ruleUUID").is(dataRuleId).and("status").is(DTSRetryStatus.UNTREATED.name()));
		return (int) mongoTemplate.count(query, CollectionName);
	}


	//=====================History Related==========================//
	@Override
	public void saveHistoryRecords(List<HistoryRecord> records) {
		// Records are inserted one by one in list order, each with its own sequence value, so row
		// keys rise in list order; an empty list writes nothing.
		for (HistoryRecord record : records) {
			record.setRowKey(nextHistoryRowKey());
			record.setServerSideCreateTime(new Date());
			record.setServerSideUpdateTime(new Date());
			mongoTemplate.insert(record, HistoryCollectionName);
		}
	}

	/**
	 * Takes the next value of the history sequence, kept in the "sequence" collection so that it
	 * grows across restarts and servers.
	 */
	private long nextHistoryRowKey() {
		Query query = new Query(Criteria.where("_id").is(HistoryCollectionName));
		// The upsert with returnNew makes the first call create the counter document with value 1
		// and return 1; later calls return 2, 3 and so on.
		Document sequence = mongoTemplate.findAndModify(query, new Update().inc("value", 1L),
				FindAndModifyOptions.options().returnNew(true).upsert(true), Document.class, "sequence");
		return ((Number) sequence.get("value")).longValue();
	}

	private Query historyQuery(HistoryRecordQueryDTO cond) {
		// Exact match on env, appId and ruleUUID; both the history find and the history count use
		// it.
		return new Query(Criteria.where("env").is(cond.getEnv()).and("appId").is(cond.getAppId()).and("ruleUUID").is(cond.getRuleUUID()));
	}

	@Override
	public List<HistoryRecord> findHistoryRecords(HistoryRecordQueryDTO cond, int limit) {
		Query query = historyQuery(cond);
		// The start key is inclusive, so passing the last row key already read returns that record
		// again.
		if (cond.getStartRowKey() != null) {
			query.addCriteria(Criteria.where("rowKey").gte(cond.getStartRowKey()));
		}
		// Results come in ascending rowKey order, at most limit of them.
		query.with(Sort.by("rowKey")).limit(limit);
		return mongoTemplate.find(query, HistoryRecord.class, HistoryCollectionName);
	}

	@Override
	public long countHistoryRecords(HistoryRecordQueryDTO cond) {
		// Only the base filter is counted; startRowKey is ignored here.
		return mongoTemplate.count(historyQuery(cond), HistoryCollectionName);
	}
}
