// Stand-in for Aliyun's DTS subscription client (com.aliyun.drc.clusterclient.ClusterClient): a client
// that pulls one subscription instance's change records and hands them to its listeners.
package com.aliyun.drc.clusterclient;

public interface ClusterClient {

    void addConcurrentListener(ClusterListener listener);

    /**
     * Names the subscription instance whose records start() pulls.
     */
    void askForGUID(String guid);

    void start() throws Exception;

    void stop() throws Exception;
}
