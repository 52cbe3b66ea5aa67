/*
 * Drives Example's TokenFilter directly with Spring mock requests under the context path /ctx. The
 * tests check which paths pass, how refusals are reported through errorHandler or a forward to the
 * error URL, and that a refusal keeps its own code while another request passes on another thread.
 * Each call replaces the request and chain fields, so assertions read the state of the most recent
 * call; a chain whose getRequest is null was never invoked, meaning the filter stopped the
 * request.
 */
package common.web.tools.filter.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import common.web.tools.example.Example;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class AbstractTokenFilterTest {
    /**
     * Not final, because one test replaces it with a subclass before calling call; JUnit creates a
     * new test instance per method, so addExcluded and setErrorUrl in one test do not carry over
     * to another.
     */
    private Example.TokenFilter filter = new Example.TokenFilter();
    private MockHttpServletRequest request;
    private MockFilterChain chain;

    private MockHttpServletResponse call(String path, String token) throws Exception {
        // The URI includes the context path, so the path the filter matches, taken after /ctx
        // without its leading slash, reads like api/ping2.
        request = new MockHttpServletRequest("GET", "/ctx/" + path);
        request.setContextPath("/ctx");
        // A null token means no X-Token header at all, not an empty one.
        if (token != null) {
            request.addHeader("X-Token", token);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void excludedPathsPassWithoutToken() throws Exception {
        // api/ping2 is excluded without any setup, so the chain runs with no token.
        call("api/ping2", null);
        assertNotNull(chain.getRequest());
        filter.addExcluded("open/*");
        call("open/any/thing", null);
        assertNotNull(chain.getRequest());
    }

    @Test
    void refusedRequestsReachErrorHandlerWithTheirCode() throws Exception {
        MockHttpServletResponse noToken = call("api/hello", null);
        assertNull(chain.getRequest());
        assertEquals(401, noToken.getStatus());
        // Model code 9000 and error code 1 for a missing token, as written by Example's
        // errorHandler.
        assertEquals("9000 1", noToken.getContentAsString());

        MockHttpServletResponse wrongToken = call("api/hello", "wrong");
        assertNull(chain.getRequest());
        assertEquals("9000 " + AuthTokenConstants.ERR_TOKEN_VERIFY_FAILED, wrongToken.getContentAsString());
    }

    @Test
    void refusedRequestKeepsItsCodeWhileAnotherPassesOnAnotherThread() throws Exception {
        // onError is overridden to run a passing request through the same filter instance on
        // another thread while the refused one is being handled; join waits for that pass to
        // finish before super.onError runs.
        filter = new Example.TokenFilter() {
            @Override
            public void onError(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
                // This request has no context path set, so its path is the whole URI; the right
                // token lets it through either way.
                MockHttpServletRequest passing = new MockHttpServletRequest("GET", "/api/hello");
                passing.addHeader("X-Token", Example.TOKEN);
                CompletableFuture.runAsync(() -> {
                    try {
                        doFilter(passing, new MockHttpServletResponse(), new MockFilterChain());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }).join();
                super.onError(httpServletRequest, httpServletResponse);
            }
        };
        // This still reads "9000 1" only if the passing request did not overwrite the error code
        // the shared filter keeps for the refused one.
        assertEquals("9000 1", call("api/hello", null).getContentAsString());
    }

    @Test
    void rightTokenGoesDownTheChain() throws Exception {
        call("api/hello", Example.TOKEN);
        assertNotNull(chain.getRequest());
    }

    @Test
    void refusedRequestIsForwardedToErrorUrl() throws Exception {
        // With an error URL set, a refusal is forwarded there instead of being written through
        // errorHandler, and the reason travels as request attributes.
        filter.setErrorUrl("/error");
        MockHttpServletResponse response = call("api/hello", null);
        assertNull(chain.getRequest());
        assertEquals("/error", response.getForwardedUrl());
        assertEquals(AuthTokenConstants.ERR_TOKEN_IS_EMPTY, request.getAttribute(AuthTokenConstants.TOKEN_ATTR_ERR_CODE));
        // The refused path is stored as the filter sees it, without the context path.
        assertEquals("api/hello", request.getAttribute(AuthTokenConstants.TOKEN_ATTR_ERR_REFER));
    }
}
