/*
 * Base for single-record Kafka listeners: each JSON message is parsed into a record, checked
 * against the registration for its table, and passed to the subclass's dataProcess. The
 * acknowledging onMessage parses, calls dataReceive and then acknowledges. A failure in
 * dataProcess sends the record to the recycle sender rather than propagating. registerItems must
 * be set or added to before messages arrive, since matching iterates it.
 */
package com.ixdeto.dts.sdk.handler;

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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.support.Acknowledgment;

public abstract class AbsDTSHandler implements DTSHandler<DTSRecord> {

    private Logger log = LoggerFactory.getLogger(this.getClass());
    private List<RegisterItem> registerItems;
    private DTSFieldNameMode fieldNameMode;
    private boolean logEnabled;

    @Override
    public abstract void dataProcess(DTSRecord data) throws Throwable;

    @Override
    public void dataReceive(DTSRecord record) {
        // A record with no registration for its table, or a registration with a blank expression,
        // goes straight to dataProcess; only a registration that has an expression can reject a
        // record.
        RegisterItem registerItem = matchItem(record);
        if (registerItem != null && StringUtils.isNotBlank(registerItem.getFilterEl())) {
            BgelContext context = new BgelContext();
            // Fields become name-to-value entries for the expression, so id=7 and status=PAID give
            // {id=7, status=PAID}. A result that is not a Boolean fails the cast, and that
            // exception leaves dataReceive.
            Map<String, Object> elDataMap = generatorElDataMap(record);
            context.setEnv(elDataMap);
            boolean passed = (boolean) Bgel.eval(registerItem.getFilterEl(), context);
            if (!passed) {
                log.debug("[BEAST-DTS]数据被EL过滤:{}", record.toString());
                return;
            }
        }

        // Logged only after the filter, so rejected records appear only at debug level.
        if (logEnabled) {
            log.info("[BEAST-DTS]接受到数据:{}", record.toString());
        }

        try {
            dataProcess(record);
        } catch (Throwable t) {
            String errorMsg = MessageFormat.format("[BEAST-DTS]订阅器{0}出现异常", this.getClass().getSimpleName());
            log.error(errorMsg, t);

            // The retry record is built from the original record and carries this app's name, the
            // recycle channel, an untreated status and the exception message.
            DTSRecordBuilder builder = DTSRecordBuilder.fromRecord(record).setAppId(DTSMetaObtainer.APP_NAME)
                    .setChannel(DTSChannel.RECYCLE).setStatus(DTSRetryStatus.UNTREATED).setMessage(t.getMessage());
            DTSKafkaManager.loadRecycleSender().recycle(builder.buildRetryRecord());
        }
    }

    @Override
    public void onMessage(ConsumerRecord<String, String> data) {
        DTSHandler.super.onMessage(data);
    }

    @Override
    public void onMessage(ConsumerRecord<String, String> data, Acknowledgment acknowledgment) {
        DTSRecord record = DTSRecordBuilder.fromJSON(fieldNameMode,data.value())
                .buildRecord();

        dataReceive(record);

        // Reached only if parsing and filtering succeed; errors from dataProcess are caught in
        // dataReceive and do not prevent acknowledgment.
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
     * The first registration with an equal table name wins; returns null when none match.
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
