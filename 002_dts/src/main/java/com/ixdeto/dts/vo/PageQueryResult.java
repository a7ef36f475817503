/*
 * Generic holder for one page of results of any element type T, together with the total count and
 * the current page number.
 */
package com.ixdeto.dts.vo;

import java.util.List;

public class PageQueryResult<T> {

    private List<T> result;
    /**
     * Counts are Integer, so they top out at Integer.MAX_VALUE, and they stay null when the object
     * is built with the no-argument constructor.
     */
    private Integer totalCnt;
    private Integer currPage;

    public PageQueryResult() {

    }

    public PageQueryResult(List<T> result, Integer totalCnt, Integer currPage) {
        this.result = result;
        this.totalCnt = totalCnt;
        this.currPage = currPage;
    }

    public List<T> getResult() {
        return result;
    }

    public void setResult(List<T> result) {
        this.result = result;
    }

    public Integer getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(Integer totalCnt) {
        this.totalCnt = totalCnt;
    }

    public Integer getCurrPage() {
        return currPage;
    }

    public void setCurrPage(Integer currPage) {
        this.currPage = currPage;
    }

}
