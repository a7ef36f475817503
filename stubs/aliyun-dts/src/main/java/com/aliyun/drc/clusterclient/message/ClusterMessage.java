// Stand-in for Aliyun's DTS subscription message (com.aliyun.drc.clusterclient.message.ClusterMessage):
// one change record plus its acknowledgement.
package com.aliyun.drc.clusterclient.message;

import com.aliyun.drc.client.message.DataMessage;

public class ClusterMessage {

    private final DataMessage.Record record;
    private final Runnable ack;

    public ClusterMessage(DataMessage.Record record, Runnable ack) {
        this.record = record;
        this.ack = ack;
    }

    public DataMessage.Record getRecord() {
        return record;
    }

    /**
     * Marks the record consumed; the client reports it with its next pull, and the service then
     * drops it and moves the instance's consumption checkpoint to it.
     */
    public void ackAsConsumed() {
        ack.run();
    }
}
