/*
 * Describes an error to show on a wearable as a coarse error type, free-text detail and a path. An
 * app-level ErrorType is first collapsed into the smaller wearable type set by mapErrorType, and
 * its name is appended to the detail text so the specific cause is kept alongside the coarse type.
 * Each wearable type resolves to a string resource id through getMessageId. Lombok @Data supplies
 * the accessors, equals and hashCode over the three fields.
 */
package com.calvalio.TAT.model;

import com.calvalio.resources.StringIds;

import java.io.Serializable;

import lombok.Data;

@Data
public class WearableError implements Serializable {
    private static final long serialVersionUID = -7966652876802317366L;

    private WearableErrorType wearableErrorType;
    private String errorInfo;
    private String errorPath;

    /**
     * Leaves all three fields null, whereas both typed constructors store a non-null errorInfo.
     */
    public WearableError() {}

    public boolean canEqual(Object o) {
        return o instanceof WearableError;
    }

    // Maps an app error onto the smaller set of errors shown on the wearable
    private static WearableErrorType mapErrorType(ErrorType error) {
        // The error must not be null, since switching on a null enum throws NullPointerException.
        switch (error) {
            // Several server-side and unknown failures share the single wearable server error
            // message.
            case SERVER_ERROR:
            case TIMEOUT:
            case UNKNOWN_ERROR:
            case TRIP_PLANNER_UNAVAILABLE:
                return WearableErrorType.SERVER_ERROR;
            case NO_NEARBY_LINES:
                return WearableErrorType.NO_NEARBY_LINES;
            case REGION_UNSUPPORTED:
                return WearableErrorType.UNSUPPORTED_REGION;
            case NO_INTERNET:
            case NO_OFFLINE_DATA_ERROR:
               return WearableErrorType.NO_INTERNET;
            case DIRECTION_NO_SERVICE:
            case DIRECTION_UNAVAILABLE:
                return WearableErrorType.NO_TRIP_FOUND_BETWEEN_POINTS;
            case TRIP_PLANNER_SPLIT_GRAPH:
                return WearableErrorType.TRIP_PLANNER_SPLIT_GRAPH;
            // Any ErrorType not listed above falls back to OTHER.
            default:
                return WearableErrorType.OTHER;
        }
    }

    public WearableError(ErrorType errorType, String errorInfo, String errorPath) {
        this(mapErrorType(errorType), errorInfo, errorPath);
        // The delegated constructor has already turned a null detail into an empty string, so
        // detail "fetch" with TIMEOUT becomes "fetch: TIMEOUT", and a null detail with TIMEOUT
        // becomes ": TIMEOUT".
        if (this.errorInfo != null)
            this.errorInfo = this.errorInfo + ": " + errorType.name();
        else
            this.errorInfo = errorType.name();
    }

    public WearableError(WearableErrorType wearableErrorType, String errorInfo, String errorPath) {
        // A null detail is stored as an empty string.
        this.errorInfo = errorInfo != null ? errorInfo : "";
        this.wearableErrorType = wearableErrorType;
        this.errorPath = errorPath;
    }

    /**
     * Each constant supplies its own message through its getMessageId body.
     */
    public enum WearableErrorType {
        NO_INTERNET {
            @Override
            public int getMessageId() {
                return StringIds.wearable_no_internet;
            }
        },
        SERVER_ERROR {
            @Override
            public int getMessageId() {
                return StringIds.wearable_server_error;
            }
        },
        LOCATION_UNAVAILABLE {
            @Override
            public int getMessageId() {
                return StringIds.watch_location_not_found;
            }
        },
        HOME_NOT_FOUND {
            @Override
            public int getMessageId() {
                return StringIds.watch_take_me_home_error;
            }
        },
        WORK_NOT_FOUND {
            @Override
            public int getMessageId() {
                return StringIds.watch_take_me_work_error;
            }
        },
        MOST_RECENT_TRIP_NOT_FOUND {
            @Override
            public int getMessageId() {
                return StringIds.watch_show_most_recent_trip;
            }
        },
        NO_RESPONSE_FROM_HANDHELD {
            @Override
            public int getMessageId() {
                return StringIds.no_response_from_handheld;
            }
        },
        OTHER {
            @Override
            public int getMessageId() {
                return StringIds.watch_unknown_error;
            }
        },
        UNSUPPORTED_REGION {
            @Override
            public int getMessageId() {
                return StringIds.unsuported_region;
            }
        },
        NO_NEARBY_LINES {
            @Override
            public int getMessageId() {
                return StringIds.no_nearby_lines;
            }
        },
        TRIP_PLANNER_SPLIT_GRAPH {
            @Override
            public int getMessageId() {
                return StringIds.alert_directions_unsupported_split_graph_trip_message;
            }
        },
        NO_TRIP_FOUND_BETWEEN_POINTS {
            @Override
            public int getMessageId() {
                return StringIds.watch_trip_planner_error;
            }
        },
        HANDHELD_NOT_INITIALIZED {
            @Override
            public int getMessageId() {
                return StringIds.handheld_initializing;
            }
        },
        GOOGLE_API_CLIENT_ERROR {
            @Override
            public int getMessageId() {
                // Returns -1 instead of a StringIds entry, the only constant that does so.
                return -1;
            }
        };

        /**
         * Being abstract, this must be implemented in the body of every constant, including any
         * new one.
         */
        public abstract int getMessageId();
    }
}
