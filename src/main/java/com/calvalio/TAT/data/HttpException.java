/*
 * It extends IOException, so a catch of IOException catches it too; the message reads, for
 * example, "HTTP 404: Not found".
 */
package com.calvalio.TAT.data;

import java.io.IOException;

/**
 * A server answered with an error status; the status is kept for the caller to tell cases apart.
 */
public class HttpException extends IOException {
    private final int statusCode;

    public HttpException(int statusCode, String message) {
        super("HTTP " + statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
