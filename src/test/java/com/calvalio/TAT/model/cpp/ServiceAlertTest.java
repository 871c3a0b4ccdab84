/*
 * Checks service alerts made by the core constructor and stored as JSON with Jackson. It covers
 * how the severity code maps, how seconds become milliseconds, which fields are written and under
 * what names, and how votes are counted and changed.
 */
package com.calvalio.TAT.model.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class ServiceAlertTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void alertsFromTheCoreKeepEverySeverityAndTimesInMilliseconds() throws Exception {
        // Severity code 0 is DOWNTIME and code 3 gives null; times of 1500 and 1600 seconds become
        // 1,500,000 and 1,600,000 ms, and a zero start gives no start date.
        ServiceAlert downtime = new ServiceAlert(5, 0, "Detour", "Closed", false, "STM", 1500, 0, 1600, 0, 0xffff0000, true);
        assertEquals(ServiceAlert$Severity.DOWNTIME, downtime.getSeverity());
        assertEquals(1_500_000L, downtime.getCreatedAt().getTime());
        assertNull(downtime.getStartAt());
        assertNull(new ServiceAlert(5, 3, null, null, false, null, 0, 0, 0, 0, 0, false).getSeverity());

        // Written JSON keeps severity as its code and the planned end in ms. It writes timestamp
        // as an object whose .sv is "timestamp" instead of the creation time, and leaves out the
        // missing start.
        JsonNode json = mapper.readTree(mapper.writeValueAsString(downtime));
        assertEquals(0, json.get("severity").asInt());
        assertEquals(1_600_000L, json.get("plannedEndAt").asLong());
        assertEquals("timestamp", json.get("timestamp").get(".sv").asText());
        assertFalse(json.has("startAt"));
    }

    @Test
    public void storedAlertsAreReadBackWithTheirVotes() throws Exception {
        // Read back, sourceName fills the source, plannedStartAt and timestamp are already in
        // milliseconds, and connected counts its keys (2).
        ServiceAlert alert = mapper.readValue("{\"id\":3,\"severity\":0,\"content\":\"Late\",\"sourceName\":\"STM\","
                + "\"plannedStartAt\":1000,\"voteUp\":{\"u1\":true,\"u2\":true},\"voteDown\":{\"u3\":1},"
                + "\"connected\":{\"a\":1,\"b\":1},\"timestamp\":42}", ServiceAlert.class);
        assertEquals(ServiceAlert$Severity.DOWNTIME, alert.getSeverity());
        assertEquals("STM", alert.getSource());
        assertEquals(1000L, alert.getStartAt().getTime());
        assertEquals(42L, alert.getCreatedAt().getTime());
        assertEquals(2, alert.getConnectedCount());
        // The vote count is ups minus downs: 2 - 1 = 1.
        assertEquals(1, alert.getVoteCount());

        // Switching u3 to an up vote removes its down vote, so the count becomes 3 - 0 = 3.
        alert.setVote("u3", true);
        assertTrue(alert.hasVotedUp("u3"));
        assertFalse(alert.hasVotedDown("u3"));
        assertEquals(3, alert.getVoteCount());
        assertEquals(0, mapper.readTree(mapper.writeValueAsString(alert)).get("severity").asInt());
    }
}
