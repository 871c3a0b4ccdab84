/*
 * Builds the form body of a reservation request and the offers query for a request id, inserting
 * each id unchanged.
 */
package com.calvalio.TAT.data.pogo;

public class ReservationUrls {
    public static String buildBookingQuery(String customerId, String itemId) {
        return "cityId=11&reservationType=14&customerId=" + customerId + "&itemId=" + itemId;
    }

    public static String buildOffersUrl(String requestId) {
        return "http://blc-cs-prod01.dyndns.org:8780/rest/8/v1/ReservationOffers?requestId=" + requestId;
    }
}
