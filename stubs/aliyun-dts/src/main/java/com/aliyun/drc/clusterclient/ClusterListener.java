// Stand-in for Aliyun's DTS subscription listener (com.aliyun.drc.clusterclient.ClusterListener).
package com.aliyun.drc.clusterclient;

import com.aliyun.drc.clusterclient.message.ClusterMessage;

import java.util.List;

public interface ClusterListener {

    /**
     * Called with each pulled batch in feed order, and with an empty list about every second when
     * nothing new arrived (the heartbeat).
     */
    void notify(List<ClusterMessage> messages) throws Exception;

    /**
     * Called when a pull fails or notify throws.
     */
    void noException(Exception e);
}
