package common.web.tools.example;

import common.web.tools.filter.token.AbstractTokenFilter;
import common.web.tools.filter.token.AuthTokenConstants;
import common.web.tools.http.restClient.RestCallClient;
import common.web.tools.http.restClient.RestErrorHandler;
import common.web.tools.spring.ApplicationContextHolder;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Serves one servlet behind the token filter on 127.0.0.1 and calls it through the HTTP client
 * factories.
 */
public class Example {
    /**
     * The only token verifyToken accepts; the test class also sends it to get a request through.
     */
    public static final String TOKEN = "example-token";

    /** Reads the token and uid from headers and answers a refused request with 401. */
    public static class TokenFilter extends AbstractTokenFilter {
        @Override
        public String getToken(HttpServletRequest httpRequest) {
            // A request without this header gives null here, and the tests expect such a request
            // to be refused with error code 1, apart from the code verifyToken returns for a wrong
            // token.
            return httpRequest.getHeader("X-Token");
        }

        @Override
        public String getUid(HttpServletRequest httpRequest) {
            return httpRequest.getHeader("X-Uid");
        }

        @Override
        public int verifyToken(HttpServletRequest httpRequest, String token) {
            // Returns 0 for the matching token, which the tests show lets the request down the
            // chain, and the verify-failed code for anything else, including a token that differs
            // only in case.
            return TOKEN.equals(token) ? 0 : AuthTokenConstants.ERR_TOKEN_VERIFY_FAILED;
        }

        @Override
        public void errorHandler(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, int modelCode, int errCode) {
            try {
                httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                // The two codes are joined by one space, so a request without a token produces the
                // body "9000 1" in the tests.
                httpServletResponse.getWriter().print(modelCode + " " + errCode);
            } catch (IOException e) {
                // The overriding signature declares no checked exception, so a write failure is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // ApplicationContextHolder is registered here so that the static getBean below can find
        // the filter, and this constructor refreshes the context, so the beans exist once it
        // returns.
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(ApplicationContextHolder.class, TokenFilter.class);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so Jetty binds a free one, which getLocalPort reads back after start.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(server, "/ctx");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Echoes the full request URI, context path included, so the printed body shows
                // which path got through the filter.
                resp.getWriter().print("served " + req.getRequestURI());
            }
        }), "/*");
        TokenFilter filter = ApplicationContextHolder.getBean(TokenFilter.class);
        // The filter applies only to REQUEST dispatches, so forwards and error dispatches inside
        // the server do not pass through it again.
        context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.start();
        // getLocalPort is only known after start, so the URL is built here; the trailing slash
        // lets the calls append paths such as api/hello.
        String base = "http://127.0.0.1:" + connector.getLocalPort() + "/ctx/";
        try {
            RestTemplate rest = new RestTemplate(RestCallClient.syncHttpFactory());
            // With RestErrorHandler, non-2xx answers are expected to come back as entities rather
            // than exceptions, as RestCallClientTest shows for 404 and 500, so the refused call
            // below still reaches print.
            rest.setErrorHandler(new RestErrorHandler());
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-Token", TOKEN);
            headers.set("X-Uid", "example-user");
            // api/ping2 passes without any headers, as an excluded path in
            // AbstractTokenFilterTest.
            print("api/ping2", rest.getForEntity(base + "api/ping2", String.class));
            // No token is sent, so the filter answers 401 with its codes and the servlet is never
            // reached.
            print("api/hello", rest.getForEntity(base + "api/hello", String.class));
            print("api/hello with token", rest.exchange(base + "api/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class));
            AsyncRestTemplate async = new AsyncRestTemplate(RestCallClient.asyncHttpFactory());
            // The async template has no error handler set, but this call carries the token; get
            // blocks until the answer arrives.
            print("api/hello async", async.exchange(base + "api/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class).get());
        } finally {
            server.stop();
            spring.close();
        }
        System.exit(0);
    }

    private static void print(String path, ResponseEntity<String> answer) {
        // getStatusCodeValue gives the raw integer status, such as 401 for the refused call.
        System.out.println(path + " -> " + answer.getStatusCodeValue() + " " + answer.getBody());
    }
}
