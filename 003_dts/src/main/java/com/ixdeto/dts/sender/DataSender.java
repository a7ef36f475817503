/*
 * Contract for an outbound channel that sends DTS records to a named topic at an address.
 */
package com.ixdeto.dts.sender;

import com.ixdeto.dts.record.DTSRecord;

public interface DataSender {

    void send(DTSRecord record);

    String getTopicName();

    String getAddress();
}
