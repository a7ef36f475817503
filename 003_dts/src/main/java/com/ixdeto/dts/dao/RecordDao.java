package com.ixdeto.dts.dao;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.po.HistoryRecord;
import com.ixdeto.dts.po.RecordPO;
import com.ixdeto.dts.vo.HistoryRecordQueryDTO;
import com.ixdeto.dts.vo.PageQueryResult;
import com.ixdeto.dts.vo.RecordQueryReqDTO;

import java.util.List;

/**
 * Storage and lookups for record entries.
 */
public interface RecordDao {

    public void saveRecord(RecordPO record);

    public RecordPO findRetryRecord(DTSEnv env,String messageId);

    public List<RecordPO> findRecordByAppId(String ruleUUID,String appId);

    /**
     * Returns one page of records matching the request's conditions.
     */
    public PageQueryResult<RecordPO> findRecordByCond(RecordQueryReqDTO recordQueryReqDTO);

    /**
     * Each error count is scoped to one env.
     */
    public Integer countErrCountByAppId(DTSEnv env, String appId);

    public Integer countErrCountBySubscriberId(DTSEnv env, String subscriberId);

    public Integer countErrCountByTable(DTSEnv env,String tableName);

    public Integer countErrCountByDataRuleId(DTSEnv env,String dataRuleId);

    /**
     * Stores each history record under the next rowKey, which grows with every save.
     */
    public void saveHistoryRecords(List<HistoryRecord> records);

    /**
     * History records of the query's env, app and rule from its startRowKey on, in rowKey order.
     */
    public List<HistoryRecord> findHistoryRecords(HistoryRecordQueryDTO cond, int limit);

    public long countHistoryRecords(HistoryRecordQueryDTO cond);
}
