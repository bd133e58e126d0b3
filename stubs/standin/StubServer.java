/*
 * Stand-in for the outside web servers the app and its libraries talk to (the config server, the
 * project gallery's upload endpoint, feed and image hosts): a small HTTP server on the loopback
 * address, port 80. It serves the files under stubs/www and keeps every request it gets, with its
 * headers (Cookie and the like) and its multipart/form-data fields and files parsed, so a run can
 * list what it received. Other stand-ins add their own handlers with context(); they can parse
 * uploads with parseMultipart().
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final int PORT = 80;
    /** Base URL; app settings and host mappings point here. */
    public static final String URL = "http://localhost";
    /** Served files, relative to the project root. */
    public static final File WWW = new File("stubs/www");

    /**
     * Robolectric loads this class once per sandbox, so the server lives in the JVM-wide system
     * properties and each loader's instance takes its handlers over.
     */
    private static final String SERVER_KEY = StubServer.class.getName();
    private static StubServer instance;

    private final HttpServer server;
    private final List<Received> received = new ArrayList<Received>();

    /** One part of a multipart/form-data body; fileName and contentType are null for a plain field. */
    public static class Part {
        public String name;
        public String fileName;
        public String contentType;
        public byte[] data;

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A request as it arrived. */
    public static class Received {
        public final String method;
        /** Path with the query, if any. */
        public final String path;
        public final Headers headers;
        public final byte[] body;
        public final List<Part> parts;

        Received(HttpExchange exchange, byte[] body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().toString();
            headers = new Headers();
            headers.putAll(exchange.getRequestHeaders());
            this.body = body;
            parts = parseMultipart(headers.getFirst("Content-Type"), body);
        }

        public Part part(String name) {
            for (Part part : parts) {
                if (name.equals(part.name)) {
                    return part;
                }
            }
            return null;
        }
    }

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            HttpServer server = (HttpServer) System.getProperties().get(SERVER_KEY);
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                server.start();
                System.getProperties().put(SERVER_KEY, server);
            }
            instance = new StubServer(server);
            instance.context("/", instance::serveOrStore);
        }
        return instance;
    }

    /** Handles requests under the path with the handler, in place of any earlier one. */
    public void context(String path, HttpHandler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException e) {
            // none registered yet
        }
        server.createContext(path, handler);
    }

    /** Everything the default handler received, oldest first. */
    public synchronized List<Received> received() {
        return new ArrayList<Received>(received);
    }

    /** What was received for this path (without query), oldest first. */
    public synchronized List<Received> received(String path) {
        List<Received> matching = new ArrayList<Received>();
        for (Received r : received) {
            if (r.path.equals(path) || r.path.startsWith(path + "?")) {
                matching.add(r);
            }
        }
        return matching;
    }

    /** GET and HEAD get the file under WWW or 404; anything else is stored and acknowledged. */
    private void serveOrStore(HttpExchange exchange) throws IOException {
        Received request = new Received(exchange, readAll(exchange.getRequestBody()));
        synchronized (this) {
            received.add(request);
        }
        String method = exchange.getRequestMethod();
        if (method.equals("GET") || method.equals("HEAD")) {
            String path = exchange.getRequestURI().getPath();
            File file = new File(WWW, path);
            if (path.contains("..") || !file.isFile()) {
                respond(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                respond(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
            }
        } else {
            String reply = "{\"received\":" + request.parts.size() + ",\"bytes\":" + request.body.length + "}";
            respond(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (!head) {
            out.write(body);
        }
        out.close();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body; empty for any other content type. */
    public static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<Part>();
        Matcher boundary = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)\"?")
                .matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return parts;
        }
        // ISO-8859-1 maps every byte to one char and back, so file bytes survive the split.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String section : text.split(Pattern.quote("--" + boundary.group(1)))) {
            if (section.startsWith("--")) {
                break; // the closing delimiter ends the body
            }
            int headersEnd = section.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue; // preamble
            }
            Part part = new Part();
            for (String line : section.substring(0, headersEnd).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerParameter(line, "name");
                    part.fileName = headerParameter(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            String content = section.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            part.data = content.getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
        }
        return parts;
    }

    private static String headerParameter(String header, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }
}
