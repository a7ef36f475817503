/*
 * Holds one page of history records and its paging state: the row key to continue from, whether
 * more pages exist, and a total count.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;

import java.util.List;

public class HistoryPageResult extends BaseDO {

    private List<HistoryRecordDTO> records;
    /**
     * The fields are boxed, so an unset value is null, which differs from 0 or false.
     */
    private Long nextPageRowKey;
    private Boolean hasNextPage;
    private Long totalCount;

    public List<HistoryRecordDTO> getRecords() {
        return records;
    }

    public void setRecords(List<HistoryRecordDTO> records) {
        this.records = records;
    }

    public Long getNextPageRowKey() {
        return nextPageRowKey;
    }

    public void setNextPageRowKey(Long nextPageRowKey) {
        this.nextPageRowKey = nextPageRowKey;
    }

    public Boolean getHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(Boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }
}
