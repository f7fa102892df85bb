// Stand-in for the game's server (the real one is not reachable here):
// a local HTTP server that answers the app's calls from data the test gives it.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class GameServerStub {
    public static final class Request {
        public final String method, path, query, cookie, body;

        Request(String method, String path, String query, String cookie, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.cookie = cookie;
            this.body = body;
        }
    }

    private static final Pattern SESSION = Pattern.compile("(^|[;\\s])_session_id=[^;\\s]");

    private HttpServer server;
    private ExecutorService pool;
    private final List<Request> requests = new ArrayList<Request>();
    private String routing;
    private String products = "{}";
    private String purchaseAnswer = "{}";
    private String pushSettings = "{}";

    public GameServerStub() {}

    public synchronized void setRouting(String json) { routing = json; }
    public synchronized void setProducts(String json) { products = json; }
    public synchronized void setPurchaseAnswer(String text) { purchaseAnswer = text; }
    public synchronized void setPushSettings(String json) { pushSettings = json; }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized List<Request> requests() { return new ArrayList<Request>(requests); }

    public synchronized Request last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            String body = read(ex.getRequestBody());
            boolean get = "GET".equals(method), post = "POST".equals(method);
            boolean session = cookie != null && SESSION.matcher(cookie).find();
            int status = 200;
            String type = "application/json", answer = "";
            synchronized (this) {
                requests.add(new Request(method, path, ex.getRequestURI().getRawQuery(), cookie, body));
                if (get && path.equals("/api/v1/routing")) {
                    if (routing == null) status = 503; else answer = routing;
                } else if (get && path.equals("/api/mobile/products")) {
                    if (!session) status = 401; else answer = products;
                } else if (post && path.equals("/api/mobile/purchase")) {
                    answer = purchaseAnswer;
                } else if ((get || post) && path.equals("/api/mobile/push_settings")) {
                    if (!session) status = 401;
                    else answer = post ? (pushSettings = body) : pushSettings;
                } else if (get && path.equals("/api/mobile/video_rewards")) {
                    type = "text/html";
                    answer = "<html><body><p>No video rewards available.</p></body></html>";
                } else {
                    status = 404;
                }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
