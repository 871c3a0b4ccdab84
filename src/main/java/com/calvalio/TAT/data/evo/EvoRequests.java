/*
 * Builds each request body as one string: an operation element inside a SOAP body, with the
 * arguments as escaped child elements. The three booking operations put the user token and user id
 * first.
 */
package com.calvalio.TAT.data.evo;

/**
 * The SOAP 1.1 bodies EvoPlacemarkService posts (text/xml) to the front-office service: one
 * envelope per operation, its arguments as child elements with their values XML-escaped.
 */
public class EvoRequests {
    public static String validateLoginBody(String login, String password) {
        return envelope("ValidateLogin", "<Login>" + escape(login) + "</Login><Password>" + escape(password) + "</Password>");
    }

    public static String createBookingBody(String userToken, String userId, String vehicleId) {
        return envelope("CreateBooking", user(userToken, userId) + "<VehiculeId>" + escape(vehicleId) + "</VehiculeId>");
    }

    public static String cancelBookingBody(String userToken, String userId, String vehicleId) {
        return envelope("CancelBooking", user(userToken, userId) + "<VehiculeId>" + escape(vehicleId) + "</VehiculeId>");
    }

    public static String currentBookingBody(String userToken, String userId) {
        return envelope("CurrentBooking", user(userToken, userId));
    }

    private static String user(String userToken, String userId) {
        return "<UserToken>" + escape(userToken) + "</UserToken><UserId>" + escape(userId) + "</UserId>";
    }

    /**
     * The operation name goes in unescaped, so it must be a plain element name; every caller
     * passes a constant.
     */
    private static String envelope(String operation, String arguments) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + operation + ">" + arguments + "</" + operation + "></soap:Body>"
                + "</soap:Envelope>";
    }

    /**
     * A null value gives an empty element, e.g. <Login></Login>. The ampersand is replaced first,
     * or the entities made by the later replacements would be escaped again: "a<b" gives "a&lt;b",
     * not "a&amp;lt;b".
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
