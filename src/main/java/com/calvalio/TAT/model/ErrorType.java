/*
 * Lists the errors the nearby list and trip planner can show, each pairing an Android string
 * resource for the alert title with one for its message. Callers can pick a constant by its
 * position, so the declaration order matters. A -1 stands where a constant has no resource of its
 * own.
 */
package com.calvalio.TAT.model;

import com.calvalio.TAT.R;

/**
 * Errors of the nearby list and the trip planner, with the title and message shown for each; -1
 * means none. The core reports error n as values()[n - 1] and REGION_IN_FLAGSHIP as 99, so that
 * one stays last. MESSAGE carries text of its own.
 */
public enum ErrorType {
    SERVER_ERROR(R.string.server_error, R.string.alert_server_error_message),
    TIMEOUT(R.string.connection_error, R.string.alert_connection_timed_out_message),
    UNKNOWN_ERROR(R.string.error, R.string.alert_unknown_error_message),
    NO_INTERNET(R.string.no_internet, R.string.alert_connection_error_message),
    NO_OFFLINE_DATA_ERROR(R.string.offline_error, R.string.alert_no_offline_data_message),
    NO_NEARBY_LINES(R.string.no_nearby_lines, R.string.alert_no_nearby_lines_message),
    REGION_UNSUPPORTED(R.string.unsuported_region, R.string.alert_unsupported_region_message),
    TRIP_PLANNER_UNAVAILABLE(R.string.trip_planner, R.string.alert_trip_planner_unavailable_message),
    TRIP_PLANNER_SPLIT_GRAPH(R.string.trip_planner, R.string.alert_directions_unsupported_split_graph_trip_message),
    DIRECTION_NO_SERVICE(R.string.trip_planner, R.string.alert_out_service),
    DIRECTION_UNAVAILABLE(R.string.trip_planner, R.string.alert_directions_not_available_message),
    /**
     * Both ids are -1, so neither a title nor a message can be looked up from resources for this
     * constant.
     */
    MESSAGE(-1, -1),
    /**
     * Only the title resolves from resources; the message id is -1.
     */
    REGION_IN_FLAGSHIP(R.string.region_in_flagship, -1);

    private final int titleId;
    private final int messageId;

    ErrorType(int titleId, int messageId) {
        this.titleId = titleId;
        this.messageId = messageId;
    }

    /**
     * Returns -1 for MESSAGE, which callers must treat as no title.
     */
    public int getTitleId() {
        return titleId;
    }

    public int getMessageId() {
        return messageId;
    }
}
