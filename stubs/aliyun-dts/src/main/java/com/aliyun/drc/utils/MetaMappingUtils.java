// Stand-in for Aliyun's DTS name mapping (com.aliyun.drc.utils.MetaMappingUtils). The stand-in feed
// names each record's logical database itself, so no physical-to-logical mapping is needed.
package com.aliyun.drc.utils;

import com.aliyun.drc.client.message.DataMessage;

public class MetaMappingUtils {

    public String getLogicalDbname(DataMessage.Record record) {
        return record.getDbname();
    }
}
