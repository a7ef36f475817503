package com.ixdeto.dts.po;

import com.ixdeto.dts.vo.RecordFieldDTO;

/**
 * One field of a stored record (RecordPO, HistoryRecord): name, type and the values as text. The
 * members are those of RecordFieldDTO, which it extends so that a stored field list copied into a
 * RecordDTO or HistoryRecordDTO holds elements of the declared type.
 */
public class RecordFieldPO extends RecordFieldDTO {
}
