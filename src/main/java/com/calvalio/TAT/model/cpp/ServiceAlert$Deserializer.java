/*
 * Builds a ServiceAlert from a JSON object. It reads the whole object into a tree and copies each
 * known field, using small helpers to supply defaults for absent keys. Jackson calls deserialize,
 * which hands off to parseAlert. The keys match those ServiceAlert$Serializer writes, except for
 * the votes, connected and timestamp data, which the serializer never sends.
 */
package com.calvalio.TAT.model.cpp;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

public class ServiceAlert$Deserializer extends JsonDeserializer {
    public ServiceAlert parseAlert(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        ServiceAlert alert = new ServiceAlert();
        // The whole object is read into memory first, so fields can be looked up by name in any
        // order.
        JsonNode node = jsonParser.getCodec().readTree(jsonParser);
        // -1 is the same "no id" marker the serializer checks before it writes id.
        alert.id = getInt(node, "id", -1);
        int serverity = getInt(node, "severity", -1);
        // Same rule as the constructor: an unknown value leaves severity null.
        if (serverity >= 0 && serverity < ServiceAlert$Severity.values().length) {
            alert.severity = ServiceAlert$Severity.values()[serverity];
        }
        alert.type = getString(node, "type");
        alert.language = getString(node, "language");
        alert.content = getString(node, "content");
        alert.contentHTML = getBoolean(node, "contentHTML");
        alert.source = getString(node, "sourceName");
        // Dates here are epoch milliseconds, unlike the constructor's seconds. A non-numeric value
        // gives asLong's 0, which is the epoch itself.
        if (node.has("plannedStartAt")) {
            alert.startAt = new Date(node.get("plannedStartAt").asLong());
        }
        if (node.has("plannedEndAt")) {
            alert.plannedEndAt = new Date(node.get("plannedEndAt").asLong());
        }
        // The JSON key fallbackFutureAlert maps to the futureAlert field.
        alert.futureAlert = getBoolean(node, "fallbackFutureAlert");
        // Only the keys of the vote object matter: each key is taken as a voter id and stored as
        // true, whatever its value. A non-object value is ignored and the map stays empty.
        if (node.has("voteUp") && node.get("voteUp").isObject()) {
            Iterator<?> iterator = node.get("voteUp").fieldNames();
            while (iterator.hasNext()) {
                alert.voteUp.put((String) iterator.next(), true);
            }
        }
        if (node.has("voteDown") && node.get("voteDown").isObject()) {
            Iterator<?> iterator = node.get("voteDown").fieldNames();
            while (iterator.hasNext()) {
                alert.voteDown.put((String) iterator.next(), true);
            }
        }
        // Counts entries: three keys under connected give connectedCount 3. The entries themselves
        // are discarded.
        if (node.has("connected") && node.get("connected").isObject()) {
            alert.connectedCount = node.get("connected").size();
        }
        // timestamp becomes createdAt. When it is absent, createdAt keeps the time at which this
        // new ServiceAlert was constructed.
        if (node.has("timestamp")) {
            alert.createdAt = new Date(node.get("timestamp").asLong());
        }
        if (node.has("lastActivity")) {
            alert.lastActivity = new Date(node.get("lastActivity").asLong());
        }
        alert.displayName = getString(node, "displayName");
        alert.avatarUrl = getString(node, "avatarUrl");
        alert.locationName = getString(node, "locationName");
        alert.uuid = getString(node, "uuid");
        alert.socialId = getString(node, "socialId");
        return alert;
    }

    /**
     * asInt falls back to defaultValue when the value can't be converted, so a missing id and a
     * non-numeric id both give -1.
     */
    private int getInt(JsonNode node, String field, int defaultValue) {
        return node.has(field) ? node.get(field).asInt(defaultValue) : defaultValue;
    }

    private String getString(JsonNode node, String field) {
        return node.has(field) ? node.get(field).asText() : null;
    }

    /**
     * Absent keys read as false. Present values go through asBoolean, whose own default is also
     * false.
     */
    private boolean getBoolean(JsonNode node, String field) {
        return node.has(field) ? node.get(field).asBoolean() : false;
    }


    @Override
    public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        return parseAlert(jsonParser, deserializationContext);
    }
}
