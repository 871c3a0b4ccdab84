/*
 * When adding fails, alarmId is -1; seconds is the offset that was asked for in either case.
 */
package com.calvalio.TAT.data;

/**
 * Told by ScheduleAlarm once a departure alarm has been set or removed: whether it worked, and
 * whether it is a master alarm (every departure at the stop) rather than one for a single
 * departure. A new alarm also gives its id and its offset before the departure, in seconds.
 */
public interface AlarmListener {
    void onAlarmAdded(boolean success, int alarmId, int seconds, boolean master);

    void onAlarmRemoved(boolean success, boolean master);
}
