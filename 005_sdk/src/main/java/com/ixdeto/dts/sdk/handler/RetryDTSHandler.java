package com.ixdeto.dts.sdk.handler;

import com.ixdeto.dts.record.DTSRetryRecord;
import com.ixdeto.dts.sdk.DTSHandlerManager;

import java.util.Collections;

public class RetryDTSHandler extends AbsDTSRetryHandler {

    @Override
    public void dataProcess(DTSRetryRecord record) throws Throwable {
        // Routes the retry record to the handler registered for its table name; a batch handler
        // receives it as a one-record list.
        IDTSHandler handler = DTSHandlerManager.getHandler(record.getTableName());
        handler.dataReceive(handler instanceof DTSBatchHandler ? Collections.singletonList(record) : record);
    }

}
