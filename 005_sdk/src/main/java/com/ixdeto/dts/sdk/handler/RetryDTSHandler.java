package com.ixdeto.dts.sdk.handler;

import com.ixdeto.dts.record.DTSRetryRecord;
import com.ixdeto.dts.sdk.DTSHandlerManager;

public class RetryDTSHandler extends AbsDTSRetryHandler {

    @Override
    public void dataProcess(DTSRetryRecord record) throws Throwable {
        // Routes the retry record to the handler registered for its table name.
        IDTSHandler handler = DTSHandlerManager.getHandler(record.getTableName());
        handler.dataReceive(record);
    }

}
