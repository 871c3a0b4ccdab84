/*
 * Writes a ServiceAlert as one JSON object, using the key names ServiceAlert$Deserializer reads.
 * Jackson calls serialize, which casts and hands off to writeAlert. Some fields are left out when
 * unset, while others are written even when null. Votes, the connected count and createdAt are
 * never written, and both timestamps go out as placeholders.
 */
package com.calvalio.TAT.model.cpp;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ServiceAlert$Serializer extends JsonSerializer {
    public void writeAlert(ServiceAlert alert, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        // -1 is the default id, so alerts without one carry no id key.
        if (alert.id != -1) {
            jsonGenerator.writeNumberField("id", alert.id);
        }
        // Jackson writes a null string as JSON null, so keys written this way always appear, even
        // when the field is unset.
        jsonGenerator.writeStringField("content", alert.content);
        jsonGenerator.writeBooleanField("contentHTML", alert.contentHTML);
        jsonGenerator.writeBooleanField("fallbackFutureAlert", alert.futureAlert);
        // Severity is null whenever it came in out of range, so the field is left out.
        if (alert.severity != null) {
            jsonGenerator.writeNumberField("severity", alert.severity.ordinal());
        }
        if (alert.source != null) {
            jsonGenerator.writeStringField("sourceName", alert.source);
        }
        jsonGenerator.writeStringField("type", alert.type);
        jsonGenerator.writeStringField("language", alert.language);
        if (alert.startAt != null) {
            // Dates go out as epoch milliseconds, the same unit the deserializer reads back.
            jsonGenerator.writeNumberField("plannedStartAt", alert.startAt.getTime());
        }
        if (alert.plannedEndAt != null) {
            jsonGenerator.writeNumberField("plannedEndAt", alert.plannedEndAt.getTime());
        }
        jsonGenerator.writeStringField("displayName", alert.displayName);
        jsonGenerator.writeStringField("avatarUrl", alert.avatarUrl);
        if (alert.locationName != null) {
            jsonGenerator.writeStringField("locationName", alert.locationName);
        }
        jsonGenerator.writeStringField("uuid", alert.uuid);
        jsonGenerator.writeStringField("socialId", alert.socialId);

        // Placeholders that the server replaces with its own timestamp
        jsonGenerator.writeObjectFieldStart("lastActivity");
        jsonGenerator.writeStringField(".sv", "timestamp");
        jsonGenerator.writeEndObject();

        jsonGenerator.writeObjectFieldStart("timestamp");
        jsonGenerator.writeStringField(".sv", "timestamp");
        jsonGenerator.writeEndObject();
        // Closes the alert object opened at the start; both nested placeholder objects must
        // already be closed.
        jsonGenerator.writeEndObject();
    }


    @Override
    public void serialize(Object object, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // The cast throws ClassCastException for anything other than a ServiceAlert.
        writeAlert((ServiceAlert) object, jsonGenerator, serializerProvider);
    }
}
