/*
 * Helpers shared by the Robolectric tests. setWifi sets or clears the shadow active network.
 * resourceFile builds a zip holding only assets/cmf.json. recordBroadcasts captures the SDK's
 * local broadcasts into a list. await polls a condition while running the main looper. Server is a
 * loopback HTTP server that records every request as a Request before asking its handler for the
 * answer; tests then search these records with Server.await or decode them with Request.parts and
 * zipEntries.
 */
package com.braroto.cmf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.braroto.cmf.utils.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: a Wi-Fi network, waiting on the main looper, and a loopback HTTP server.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setWifi(boolean connected) {
        setWifi(context(), connected);
    }

    /**
     * Sets the active network of the given context, for singletons that keep the first test's one.
     */
    public static void setWifi(Context context, boolean connected) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what "not connected" means here; connected means a Wi-Fi
        // network in the CONNECTED state.
        final NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /**
     * An archive for the start parameter resource_file_path holding only assets/cmf.json.
     */
    public static File resourceFile(String cmfJson) throws java.io.IOException {
        final File file = File.createTempFile("resources", ".zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            out.putNextEntry(new java.util.zip.ZipEntry("assets/cmf.json"));
            out.write(cmfJson.getBytes());
        }
        return file;
    }

    /**
     * Records the SDK's local broadcasts of the given actions, as "action" or "action:reason".
     */
    public static List<String> recordBroadcasts(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        final List<String> received = new CopyOnWriteArrayList<String>();
        // The receiver is registered with the SDK's own LocalBroadcastManager, not the system
        // broadcast path, since that is where its local broadcasts go.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String reason = intent.getStringExtra(CmfHelper.KEY_FAILED_REASON);
                // A failed broadcast that carries a reason is stored as, e.g., "action:reason", so
                // tests can match on both.
                received.add(intent.getAction() + (reason == null ? "" : ":" + reason));
            }
        }, filter);
        return received;
    }

    /**
     * Runs the main looper until the condition holds, failing after 20 seconds.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is 20 seconds from the first check.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling the main looper runs work posted to the main thread, such as callbacks and
            // local broadcasts, which would otherwise never run in Robolectric; the sleep gives
            // background threads time to progress.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle delivers anything posted just as the condition became true.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A recorded request: method, path with query, and body.
     */
    public static final class Request {
        public final String method;
        public final String uri;
        public final byte[] body;

        Request(String method, String uri, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }

        /**
         * The multipart/form-data parts by name: a parameter's value, or "filename|" and the file's
         * bytes as ISO-8859-1 text.
         */
        public java.util.Map<String, String> parts() {
            // ISO-8859-1 maps every byte to one char and back, so binary file contents survive the
            // round trip in zipEntries.
            final String all = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
            // The body's first line is the boundary, and splitting on it yields a leading empty
            // piece and a closing "--" piece, which the header check below skips.
            final String boundary = all.substring(0, all.indexOf("\r\n"));
            final java.util.Map<String, String> parts = new java.util.HashMap<String, String>();
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                final int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                final String headers = part.substring(0, split);
                // The filename group is optional, so group 3 is null for plain parameters.
                final java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(headers);
                name.find();
                // The value starts after the blank line (4 chars) and drops the trailing CRLF
                // before the next boundary, so a part ending "\r\n\r\nuser-9\r\n" gives "user-9".
                final String value = part.substring(split + 4, part.length() - 2);
                parts.put(name.group(1), name.group(3) == null ? value : name.group(3) + "|" + value);
            }
            return parts;
        }

        /**
         * The entry names of the zip uploaded as the part "file_name".
         */
        public List<String> zipEntries() throws java.io.IOException {
            final String file = parts().get("file_name");
            // Everything after the first '|' is turned back into the original bytes through
            // ISO-8859-1.
            final byte[] zip = file.substring(file.indexOf('|') + 1).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            final List<String> names = new java.util.ArrayList<String>();
            try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
                for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    names.add(entry.getName());
                }
            }
            return names;
        }
    }

    /**
     * A loopback HTTP server that records every request and answers 200 with what the handler
     * gives for it.
     */
    public static final class Server {
        public final List<Request> requests = new CopyOnWriteArrayList<Request>();
        private final HttpServer server;

        public Server(int port, Function<Request, byte[]> handler) throws Exception {
            // Port 0 lets the system choose a free port, which address() then reports; the server
            // binds to loopback only.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", (HttpExchange exchange) -> {
                final InputStream in = exchange.getRequestBody();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is read before the request is recorded, so a recorded request's
                // body is complete.
                in.transferTo(out);
                final Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), out.toByteArray());
                // The request is recorded before the handler runs, so tests see it even while a
                // handler is blocked, as with the "wait" contact.
                requests.add(request);
                final byte[] answer = handler.apply(request);
                // A length of -1 tells HttpServer that no body follows, which is how an empty
                // answer is sent.
                exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(answer);
                }
            });
            server.start();
        }

        public String address() {
            // Host and port without a scheme, the form the start parameters take.
            return "127.0.0.1:" + server.getAddress().getPort();
        }

        /**
         * Returns the first matching request in arrival order, waiting up to await's 20 seconds.
         */
        public Request await(String uriPrefix) {
            final Request[] found = new Request[1];
            TestSupport.await(() -> {
                for (Request request : requests) {
                    if (request.uri.startsWith(uriPrefix)) {
                        found[0] = request;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        public void stop() {
            server.stop(0);
        }
    }
}
