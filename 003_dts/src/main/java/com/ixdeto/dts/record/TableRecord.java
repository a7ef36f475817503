/*
 * Read-only view of one table row change: its id, subscriber, environment, operation type,
 * database, table, primary key and fields.
 */
package com.ixdeto.dts.record;

import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.enums.DTSOptType;

import java.util.List;

public interface TableRecord {

    String getId();

    String getSubscriberId();

    DTSEnv getEnv();

    DTSOptType getOptType();

    String getDbName();

    String getTableName();

    String getPrimaryFieldName();

    TableRecordField getPrimaryField();

    List<TableRecordField> getFields();
}
