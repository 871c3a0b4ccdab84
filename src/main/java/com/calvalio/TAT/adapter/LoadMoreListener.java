/*
 * Callback ScheduleAdapter fires when rows near its end are bound.
 */
package com.calvalio.TAT.adapter;

public interface LoadMoreListener {
    void onLoadMore();
}
