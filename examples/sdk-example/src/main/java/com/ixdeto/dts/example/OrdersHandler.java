package com.ixdeto.dts.example;

import com.ixdeto.dts.record.DTSRecord;
import com.ixdeto.dts.record.DTSRecordField;
import com.ixdeto.dts.sdk.annotation.DTSTable;
import com.ixdeto.dts.sdk.handler.AbsDTSHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Logs each record of the table "orders". A record whose field "fail" is "true" throws, so the SDK
 * sends it to the recycle topic and the server stores it as untreated.
 */
@Component
@DTSTable("orders")
public class OrdersHandler extends AbsDTSHandler {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public void dataProcess(DTSRecord record) throws Throwable {
        log.info("[SDK-EXAMPLE] {} {}: {}", record.getOptType(), record.getTableName(), record);
        DTSRecordField fail = record.getFields().get("fail");
        if (fail != null && "true".equals(String.valueOf(fail.getValue()))) {
            throw new IllegalStateException("fail=true in record of " + record.getTableName());
        }
    }
}
