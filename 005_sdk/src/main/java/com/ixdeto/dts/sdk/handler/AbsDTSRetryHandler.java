/*
 * Base for listeners that consume retry records: each message is parsed into a retry record,
 * logged, and passed to dataProcess, and any failure there is only logged. The registration and
 * field-name setters do nothing, so no filtering applies.
 */
package com.ixdeto.dts.sdk.handler;

import com.ixdeto.dts.field.DTSFieldNameMode;
import com.ixdeto.dts.record.DTSRecordBuilder;
import com.ixdeto.dts.record.DTSRetryRecord;
import com.ixdeto.dts.vo.RegisterItem;

import java.text.MessageFormat;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.Acknowledgment;

public abstract class AbsDTSRetryHandler implements DTSHandler<DTSRetryRecord> {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public abstract void dataProcess(DTSRetryRecord data) throws Throwable;

    @Override
    public void dataReceive(DTSRetryRecord record) {
        // Always logged at info level, because setLogEnabled keeps the interface's empty default
        // here.
        log.info("[BEAST-DTS]接受到重试数据:{}", record.toString());

        try {
            dataProcess(record);
        } catch (Throwable t) {
            String errorMsg = MessageFormat.format("[BEAST-DTS]订阅器{0}出现异常", this.getClass().getSimpleName());
            // The failure is not recycled again, so a retry that fails shows up only in the log.
            log.error(errorMsg, t);
        }
    }

    @Override
    public void onMessage(ConsumerRecord<String, String> data, Acknowledgment acknowledgment) {
        try {
            DTSRetryRecord record = DTSRecordBuilder.fromJSON(data.value()).buildRetryRecord();

            dataReceive(record);
        } finally {
            // Placed in finally, so the message is acknowledged even when parsing fails or
            // dataReceive throws.
            acknowledgment.acknowledge();
        }
    }

    @Override
    public void setFieldNameMode(DTSFieldNameMode fieldNameMode) {}

    @Override
    public void setRegisterItems(List<RegisterItem> items) {}

    @Override
    public void clearRegisterItems() {}

    @Override
    public void addRegisterItem(RegisterItem item) {}
}
