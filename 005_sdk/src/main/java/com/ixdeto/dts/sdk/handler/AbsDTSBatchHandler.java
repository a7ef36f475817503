/*
 * Base for batch Kafka listeners that turn a polled batch of JSON messages into records, keep
 * those whose table is registered and whose optional filter expression passes, and hand the kept
 * records to the subclass's dataProcess. onMessage with an acknowledgment parses, calls
 * dataReceive and then acknowledges. Matching iterates registerItems, so it must be filled through
 * setRegisterItems or addRegisterItem before messages arrive. If dataProcess throws, the kept
 * records go to the recycle sender instead of the error propagating.
 */
package com.ixdeto.dts.sdk.handler;

import cn.hutool.core.util.ObjectUtil;

import com.ixdeto.bgel.Bgel;
import com.ixdeto.bgel.BgelContext;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.enums.DTSRetryStatus;
import com.ixdeto.dts.field.DTSFieldNameMode;
import com.ixdeto.dts.record.DTSRecord;
import com.ixdeto.dts.record.DTSRecordBuilder;
import com.ixdeto.dts.record.DTSRecordField;
import com.ixdeto.dts.sdk.DTSKafkaManager;
import com.ixdeto.dts.sdk.utils.DTSMetaObtainer;
import com.ixdeto.dts.vo.RegisterItem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.Acknowledgment;

public abstract class AbsDTSBatchHandler implements DTSBatchHandler<List<DTSRecord>> {

    private Logger log = LoggerFactory.getLogger(this.getClass());
    private List<RegisterItem> registerItems;
    private DTSFieldNameMode fieldNameMode;
    private boolean logEnabled;

    @Override
    public abstract void dataProcess(List<DTSRecord> data) throws Throwable;

    @Override
    public void dataReceive(List<DTSRecord> recordList) {
        // Unlike the single-record handler, a record whose table has no registration is dropped
        // here. An expression result that is not a Boolean fails the cast, and that exception
        // escapes before dataProcess runs.
        List<DTSRecord> filterDtsRecord = recordList.stream()
                .filter(dtsRecord -> {
                    RegisterItem registerItem = matchItem(dtsRecord);
                    if (ObjectUtil.isNull(registerItem)) {
                        return false;
                    }
                    if (StringUtils.isBlank(registerItem.getFilterEl())) {
                        return true;
                    }

                    BgelContext context = new BgelContext();
                    // The expression sees each field by name with its raw value; for example,
                    // fields id=7 and status=PAID give the environment {id=7, status=PAID}.
                    Map<String, Object> elDataMap = generatorElDataMap(dtsRecord);
                    context.setEnv(elDataMap);
                    boolean passed = (boolean) Bgel.eval(registerItem.getFilterEl(), context);
                    if (!passed) {
                        log.debug("[BEAST-DTS]数据被EL过滤:{}", dtsRecord);
                    }
                    return passed;
                })
                .collect(Collectors.toList());

        // Logs the whole incoming batch, including the records the filter dropped.
        if (logEnabled) {
            for (DTSRecord dtsRecord : recordList) {
                log.info("[BEAST-DTS]接受到数据:{}", dtsRecord);
            }
        }

        try {
            // Called even when every record was filtered out, in which case the list is empty.
            dataProcess(filterDtsRecord);
        } catch (Throwable t) {
            String errorMsg = MessageFormat.format("[BEAST-DTS]订阅器{0}出现异常", this.getClass().getSimpleName());
            log.error(errorMsg, t);

            // Every record handed to dataProcess is sent to the recycle sender as an untreated
            // retry record carrying the exception message.
            for (DTSRecord dtsRecord : filterDtsRecord) {
                DTSRecordBuilder builder = DTSRecordBuilder.fromRecord(dtsRecord).setAppId(DTSMetaObtainer.APP_NAME)
                        .setChannel(DTSChannel.RECYCLE).setStatus(DTSRetryStatus.UNTREATED).setMessage(t.getMessage());
                DTSKafkaManager.loadRecycleSender().recycle(builder.buildRetryRecord());
            }
        }
    }

    @Override
    public void onMessage(List<ConsumerRecord<String, String>> data) {
        DTSBatchHandler.super.onMessage(data);
    }

    @Override
    public void onMessage(List<ConsumerRecord<String, String>> data, Acknowledgment acknowledgment) {
        // Each value is parsed with the configured fieldNameMode, so setFieldNameMode is expected
        // to run before consumption.
        List<DTSRecord> dtsRecordList = data.stream().map(consumerRecord -> DTSRecordBuilder
                .fromJSON(fieldNameMode, consumerRecord.value())
                .buildRecord()).collect(Collectors.toList());

        dataReceive(dtsRecordList);

        // Reached only after dataReceive returns. A parse error or a failing filter expression
        // escapes before this line and leaves the batch unacknowledged, while errors from
        // dataProcess are caught inside dataReceive and do not block it.
        acknowledgment.acknowledge();
    }

    private Map<String, Object> generatorElDataMap(DTSRecord record) {
        Map<String, Object> ret = new HashMap<>();
        for (Map.Entry<String, DTSRecordField> entry : record.getFields().entrySet()) {
            ret.put(entry.getKey(), entry.getValue().getValue());
        }

        return ret;
    }

    /**
     * Returns the first registration whose table name equals the record's, so with duplicate table
     * names the earlier item wins; returns null when none match.
     */
    private RegisterItem matchItem(DTSRecord record) {
        for (RegisterItem item : registerItems) {
            if (!item.getTableName().equals(record.getTableName())) {
                continue;
            }

            return item;
        }

        return null;
    }

    public List<RegisterItem> getRegisterItems() {
        return registerItems;
    }

    /**
     * Keeps the caller's list itself, so later calls to clearRegisterItems and addRegisterItem
     * modify that same list.
     */
    @Override
    public void setRegisterItems(List<RegisterItem> registerItems) {
        this.registerItems = registerItems;
    }

    @Override
    public void clearRegisterItems() {
        if (CollectionUtils.isNotEmpty(registerItems)) {
            registerItems.clear();
        }
    }

    @Override
    public void addRegisterItem(RegisterItem item) {
        // Created on the first add, so items can be registered without a prior setRegisterItems
        // call.
        if (registerItems == null) {
            registerItems = new ArrayList<>();
        }
        registerItems.add(item);
    }

    @Override
    public void setFieldNameMode(DTSFieldNameMode fieldNameMode) {
        this.fieldNameMode = fieldNameMode;
    }

    @Override
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

}
