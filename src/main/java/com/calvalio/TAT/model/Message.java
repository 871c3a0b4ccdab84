/*
 * Holds one chat message as it is read from and written to Firebase. Lombok generates the
 * accessors, equals and the no-argument constructor. getFirstName derives the sender's name from
 * the signed-in user's provider data.
 */
package com.calvalio.TAT.model;

import com.firebase.client.AuthData;
import com.firebase.ui.FirebaseModel;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message of a line's chat as stored in Firebase. timestamp is in milliseconds; a colour of 0
 * means the default one.
 */
@Data
@NoArgsConstructor
public class Message implements FirebaseModel {
    private String firebaseKey;
    private String content;
    private long timestamp;
    private String displayName;
    private String locationName;
    private String avatarUrl;
    private String socialId;
    private int textColor;
    private int backgroundColor;

    /**
     * The first name from the signed-in user's Facebook or Google profile, or the whole display
     * name the provider gives otherwise.
     */
    public static String getFirstName(AuthData authData) {
        Map<String, Object> data = authData.getProviderData();
        // The instanceof test lets a missing or non-map profile fall through to displayName
        // instead of throwing on the cast.
        if (data.get("cachedUserProfile") instanceof Map) {
            Map<?, ?> profile = (Map) data.get("cachedUserProfile");
            // A provider matched as facebook in any case reads first_name; every other provider
            // reads given_name, and the value is trimmed.
            Object name = "facebook".equalsIgnoreCase(authData.getProvider()) ? profile.get("first_name") : profile.get("given_name");
            if (name != null) {
                return name.toString().trim();
            }
        }
        Object displayName = data.get("displayName");
        // Gives an empty string, never null, when neither name is present; unlike the profile
        // name, this one is not trimmed.
        return displayName != null ? displayName.toString() : "";
    }
}
