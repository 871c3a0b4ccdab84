/*
 * Holds one service alert with its votes and author details. Lombok generates accessors, equals,
 * hashCode, toString and the no-argument constructor, and the Jackson annotations route JSON
 * through ServiceAlert$Serializer and ServiceAlert$Deserializer. The full constructor builds
 * alerts from raw numbers, while the voting methods and setUser change an alert in place.
 */
package com.calvalio.TAT.model.cpp;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.firebase.client.AuthData;
import com.firebase.ui.FirebaseModel;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonDeserialize(using = ServiceAlert$Deserializer.class)
@JsonSerialize(using = ServiceAlert$Serializer.class)
public class ServiceAlert implements FirebaseModel, Serializable {
    private static final long serialVersionUID = 321654530109140939L;
    /**
     * -1 marks an alert without an id; the serializer omits the id key for it.
     */
    int id = -1;
    private String firebaseKey;
    ServiceAlert$Severity severity;
    String type;
    String content = "";
    boolean contentHTML;
    String source;
    /**
     * Defaults to the moment of construction. The full constructor replaces it, using null for a
     * non-positive value.
     */
    Date createdAt = new Date();
    Date startAt;
    Date plannedEndAt;
    private Date syncedAt;
    Date lastActivity;
    boolean futureAlert;
    /**
     * Both maps are keyed by voter uuid; wherever this code adds an entry, the value is true.
     */
    Map<String, Boolean> voteUp = new HashMap<>();
    Map<String, Boolean> voteDown = new HashMap<>();
    int connectedCount;
    String displayName;
    String locationName;
    String uuid;
    String socialId;
    String avatarUrl;
    String language;

    // Timestamps are given in seconds; a value of 0 or less means "not set".
    public ServiceAlert(int id, int severity, String type, String content, boolean contentHTML, String source, long createdAt, long startAt, long plannedEndAt, long syncedAt, int severityColor, boolean futureAlert) {
        this.id = id;
        // The severity is the enum ordinal, as the serializer writes it; an out-of-range value
        // leaves severity null.
        if (severity >= 0 && severity < ServiceAlert$Severity.values().length) {
            this.severity = ServiceAlert$Severity.values()[severity];
            // The colour is stored on the shared enum constant, so it changes the colour of every
            // alert with this severity.
            this.severity.setColor(severityColor);
        }
        this.type = type;
        this.content = content;
        this.contentHTML = contentHTML;
        this.source = source;
        // For example, createdAt 1500 becomes 1,500,000 ms after the epoch. The 1000L keeps the
        // multiplication in long arithmetic.
        this.createdAt = createdAt > 0 ? new Date(1000L * createdAt) : null;
        this.startAt = startAt > 0 ? new Date(1000L * startAt) : null;
        this.plannedEndAt = plannedEndAt > 0 ? new Date(1000L * plannedEndAt) : null;
        this.syncedAt = syncedAt > 0 ? new Date(1000L * syncedAt) : null;
        this.futureAlert = futureAlert;
    }

    /**
     * Net score: 3 up-votes and 1 down-vote give 2. The result can be negative.
     */
    public int getVoteCount() {
        return voteUp.size() - voteDown.size();
    }

    public boolean hasVotedUp(String uuid) {
        return uuid != null && voteUp.containsKey(uuid);
    }

    public boolean hasVotedDown(String uuid) {
        return uuid != null && voteDown.containsKey(uuid);
    }

    /**
     * Puts the uuid in one map and removes it from the other, so switching a vote never counts it
     * twice.
     */
    public void setVote(String uuid, boolean up) {
        if (up) {
            voteUp.put(uuid, true);
            voteDown.remove(uuid);
        } else {
            voteUp.remove(uuid);
            voteDown.put(uuid, true);
        }
    }

    /**
     * Copies the signed-in user's id and profile image. For facebook or google logins that have a
     * cached profile map, it also takes the trimmed first or given name. Other providers leave
     * displayName unchanged.
     */
    public void setUser(AuthData authData) {
        socialId = authData.getUid();
        avatarUrl = authData.getProviderData().get("profileImageURL").toString();
        if (authData.getProviderData().get("cachedUserProfile") instanceof Map) {
            Map<?, ?> profile = (Map) authData.getProviderData().get("cachedUserProfile");
            if ("facebook".equalsIgnoreCase(authData.getProvider())) {
                displayName = ((String) profile.get("first_name")).trim();
            } else if ("google".equalsIgnoreCase(authData.getProvider())) {
                displayName = ((String) profile.get("given_name")).trim();
            }
        }
    }
}
