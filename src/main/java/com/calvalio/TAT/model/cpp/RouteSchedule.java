/*
 * Pairs a section date with its schedule items and converts the date from seconds to milliseconds
 * when it is built.
 */
package com.calvalio.TAT.model.cpp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class RouteSchedule {

    private long sectionDate;
    private ScheduleItem[] scheduleItems;

    /**
     * @param sectionDate   sec format
     */
    public RouteSchedule(long sectionDate, ScheduleItem[] scheduleItems) {
        // For example, 60 seconds is stored as 60000.
        this.sectionDate = 1000 * sectionDate;
        this.scheduleItems = scheduleItems;
    }
}
