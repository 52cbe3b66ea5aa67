package common.web.tools.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parts of a request that the token filter matches and logs.
 */
public class HttpTools {

    /**
     * The path after the context path, without its leading "/", as excluded paths are written:
     * "/ctx/api/ping2" under the context path "/ctx" gives "api/ping2".
     */
    public static String getApiPath(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Returns the address the container reports, which is the last proxy's when one is in front;
     * no name lookup is made.
     */
    public static String getRemoteHost(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
