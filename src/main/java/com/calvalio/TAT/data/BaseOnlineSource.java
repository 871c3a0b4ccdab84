/*
 * Callers configure one instance with the setters and the getHeaders list and then make any number
 * of calls. Every public call method goes through execute, so that state applies to every later
 * request. execute decides on signing from the original URL, then rewrites the URL when the
 * override property is set, sets all the headers, signs, and only then writes the body. It then
 * reads the status and the matching stream, and it always disconnects.
 */
package com.calvalio.TAT.data;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Base64;

import com.calvalio.TAT.R;
import com.calvalio.TAT.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

/**
 * The HTTP client of the online sources. Each call answers with the status, headers and body in
 * an ApiResponse; a source made with throwOnError throws an HttpException for a status of 400 or
 * more instead. Requests carry the caller's headers, basic credentials when set, and the default
 * headers unless switched off: the language, and an OAuth signature on calls to the app's own API.
 * The system property "transit.server" (scheme://host:port) sends every call to that server,
 * keeping the path and query and naming the host it replaced in an X-Forwarded-Host header.
 */
public class BaseOnlineSource {
    private static final String CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";

    private final Context context;
    private final boolean throwOnError;
    /**
     * Sent only with a body; it also decides whether a form's fields are handed to the signer.
     */
    private String contentType = "application/x-www-form-urlencoded";
    private String username;
    private String password;
    private boolean useDefaultHeaders = true;
    /**
     * The list itself is returned by getHeaders. Every entry is added to each request with
     * addRequestProperty, so two entries with the same name both go out.
     */
    private final List<Pair<String, String>> headers = new ArrayList<>();
    /**
     * The URL as the caller gave it, before any rewrite to the override server.
     */
    private String lastUrl;

    public BaseOnlineSource(Context context, boolean throwOnError) {
        this.context = context;
        this.throwOnError = throwOnError;
    }

    public Context getContext() {
        return context;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setUseDefaultHeaders(boolean useDefaultHeaders) {
        this.useDefaultHeaders = useDefaultHeaders;
    }

    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public ApiResponse get(String url) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        return execute(url, "GET", null);
    }

    public ApiResponse post(String url, String body) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        return execute(url, "POST", body);
    }

    public ApiResponse request(String url) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        return request(url, false);
    }

    /**
     * A GET, or a POST with an empty body.
     */
    public ApiResponse request(String url, boolean post) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        // The POST's empty body still sets output mode and a Content-Type and writes zero bytes.
        return post ? execute(url, "POST", "") : execute(url, "GET", null);
    }

    /**
     * POSTs the form (key=value&...) as it is given.
     */
    public ApiResponse request(String url, String form) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        return execute(url, "POST", form);
    }

    private ApiResponse execute(String url, String method, String body) throws HttpException, IOException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        // Decided on the URL before it is rewritten, so a call sent to the override server is
        // still signed when it names the app's API.
        boolean ownApi = url.startsWith(context.getString(R.string.api_url));
        this.lastUrl = url;

        String server = System.getProperty("transit.server");
        String host = null;
        if (server != null && !server.isEmpty()) {
            int pathStart = url.indexOf('/', url.indexOf("://") + 3);
            host = new URL(url).getHost();
            url = server + (pathStart < 0 ? "" : url.substring(pathStart));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (host != null) {
            connection.setRequestProperty("X-Forwarded-Host", host);
        }
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx status comes back as the answer, and its body is
        // read from the input stream.
        connection.setInstanceFollowRedirects(false);
        // 15 seconds to connect and 30 seconds between reads, after which the call fails with an
        // IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        for (Pair<String, String> header : headers) {
            connection.addRequestProperty(header.first, header.second);
        }
        if (username != null && password != null) {
            // "username:password" in UTF-8, Base64-encoded without line breaks, since a header
            // value must stay on one line.
            String token = Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + token);
        }
        if (useDefaultHeaders) {
            connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
            // Only calls to the app's own API are signed, and only when no username is set for
            // basic credentials.
            if (ownApi && username == null) {
                OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
                // The signer can't read a connection's body: a form's fields are handed to it, and
                // the content type is set after signing.
                if (body != null && contentType.startsWith(OAuth.FORM_ENCODED)) {
                    consumer.setAdditionalParameters(OAuth.decodeForm(body));
                }
                // Signing sets headers, and HttpURLConnection refuses new headers once the output
                // stream is open, so this must come before the body is written.
                consumer.sign(connection);
            }
        }
        // A null body, as with GET, opens no output stream; an empty one still does.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }

        try {
            int status = connection.getResponseCode();
            // A status of 400 or more has its body on the error stream, which can be null; the
            // text is then empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in != null ? StreamUtils.readStream(in) : "";
            // The body is read before the throw, so the exception's message carries the server's
            // text.
            if (throwOnError && status >= 400) {
                throw new HttpException(status, text);
            }
            return new ApiResponse(status, connection.getHeaderFields(), text);
        } finally {
            // Runs on every path, including a thrown HttpException or IOException.
            connection.disconnect();
        }
    }
}
