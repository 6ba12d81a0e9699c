// Stand-in for the remote endpoints (recording upload, event report, campaign request): one small
// HTTP server on this machine. It answers every request with 200 and the body its caller sets, and
// keeps each request (method, path with query, body) for its caller to read.
package endpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LocalHttpServer
{
    public static class Request
    {
        public final String method;
        public final String path;
        public final byte[] body;

        Request(String method, String path, byte[] body)
        {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public String bodyText()
        {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<Request>();
    private volatile String response = "";

    public LocalHttpServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of a path on this server, e.g. url("/upload"). */
    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setResponse(String body)
    {
        response = body;
    }

    /** Waits up to timeoutMillis for at least count requests, then returns all received so far. */
    public List<Request> awaitRequests(int count, long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end) {
                requests.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<Request>(requests);
        }
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        byte[] answer = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        synchronized (requests) {
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body.toByteArray()));
            requests.notifyAll();
        }
    }
}
