package transitbgtfs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in for the line chat's server, stubs/chat/server.js (firebase-server, with the
 * authentication server on the same port; `npm ci` in stubs/chat installs its packages), as a node
 * process on this machine, and reads its data back. The "transit.chat" setting points the chat
 * (routing/FirebaseSocialFragment) at its url.
 */
public final class ChatServer implements AutoCloseable {
    /** http://127.0.0.1:PORT/ */
    public final String url;
    private final Process node;

    /** Starts it on the port (0: a free one) with stubs/chat/chats.json; it stops with the JVM at the latest. */
    public ChatServer(int port) throws IOException {
        node = new ProcessBuilder("node", "stubs/chat/server.js", String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
        String line = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("Listening on "))
            throw new IOException("The chat server did not start (npm ci in stubs/chat installs its packages)");
        url = "http://" + line.substring("Listening on ".length()) + "/";
    }

    /** The data at the path as the server holds it, in JSON. */
    public String read(String path) {
        try (InputStream in = new URL(url + path + ".json").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        node.destroy();
    }
}
