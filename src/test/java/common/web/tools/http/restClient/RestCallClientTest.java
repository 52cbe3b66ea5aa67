/*
 * Checks the clients built by RestCallClient against a JDK HttpServer on a free local port. The
 * sync client with RestErrorHandler must hand back any status with its body and retry a request
 * whose connection was dropped, and the async client must read a body. The server is started once
 * for the class and stopped after all tests. flakyCalls counts calls to /flaky across the whole
 * class, so only one test may use that path.
 */
package common.web.tools.http.restClient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

class RestCallClientTest {
    private static HttpServer server;
    private static String base;
    /**
     * Static because the handler lambda and the test share it for the whole class.
     */
    private static final AtomicInteger flakyCalls = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers /<status> with that status and the body "status <status>"
        server.createContext("/", exchange -> {
            // The path without its slash is the status, so /404 gives 404 and the body "status
            // 404".
            String status = exchange.getRequestURI().getPath().substring(1);
            byte[] body = ("status " + status).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(status), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // drops the connection on its first call, as a failing server does
        server.createContext("/flaky", exchange -> {
            // The first call raises the count to 1 and throws; the retry raises it to 2 and gets a
            // 204.
            if (flakyCalls.incrementAndGet() == 1) {
                throw new IllegalStateException("dropped");
            }
            // A length of -1 sends no body, since a 204 carries none.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private RestTemplate restTemplate() {
        RestTemplate rest = new RestTemplate(RestCallClient.syncHttpFactory());
        rest.setErrorHandler(new RestErrorHandler());
        return rest;
    }

    @Test
    void syncClientHandsBackEveryStatus() {
        RestTemplate rest = restTemplate();
        // Thanks to RestErrorHandler, 404 and 500 come back as entities with their bodies instead
        // of as exceptions.
        for (int status : new int[] {200, 404, 500}) {
            ResponseEntity<String> answer = rest.getForEntity(base + status, String.class);
            assertEquals(status, answer.getStatusCodeValue());
            assertEquals("status " + status, answer.getBody());
        }
    }

    @Test
    void syncClientRetriesADroppedRequestOnce() {
        assertEquals(204, restTemplate().getForEntity(base + "flaky", String.class).getStatusCodeValue());
        // Two calls: the dropped one plus exactly one retry.
        assertEquals(2, flakyCalls.get());
    }

    @Test
    void asyncClientGetsTheBody() throws Exception {
        AsyncRestTemplate async = new AsyncRestTemplate(RestCallClient.asyncHttpFactory());
        // No error handler is set here, and a 200 needs none.
        assertEquals("status 200", async.getForEntity(base + "200", String.class).get().getBody());
    }
}
