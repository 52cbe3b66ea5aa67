/*
 * Servlet filter base that lets a request through only when its API path matches an exclusion
 * entry or token verification returns 0. Subclasses decide how the token and uid are read and
 * checked. verify records the caller's host and uid in thread-local state, rejects an empty token
 * with ERR_TOKEN_IS_EMPTY, and otherwise returns the subclass result. On failure, onError either
 * passes the code to the subclass errorHandler or, when errorUrl is set, stores the code and
 * request path as request attributes and forwards to errorUrl.
 */
package common.web.tools.filter.token;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import common.web.tools.http.HttpTools;

import java.io.IOException;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public abstract class AbstractTokenFilter extends OncePerRequestFilter {
    private static final Logger logger = LoggerFactory.getLogger(AbstractTokenFilter.class);
    
	/**
	 * Null or empty selects errorHandler in onError; any other value is used as a dispatcher path
	 * to forward to.
	 */
	protected String errorUrl = "";
    /**
     * Entries match as path prefixes, so "api/ns" also lets "api/nsx" through; an entry that is ""
     * or starts with "*" excludes every path.
     */
    protected Set<String> excludedSet = Sets.newHashSet("api/ping2", "api/ns");

    /**
     * Held per thread, since one filter instance serves concurrent requests and each must keep its
     * own code, host and uid between verify and onError.
     */
    protected final ThreadLocal<Integer> errCode = ThreadLocal.withInitial(() -> 0);
    private final ThreadLocal<String> host = new ThreadLocal<>();
    private final ThreadLocal<String> uid = new ThreadLocal<>();

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest,
                                    HttpServletResponse httpServletResponse,
                                    FilterChain filterChain) throws ServletException, IOException {
        boolean isAllowRequest = false;

        String apiPath = HttpTools.getApiPath(httpServletRequest);
        if (isExclude(apiPath)) {
            isAllowRequest = true;
        } else {
            // Stored so onError can read it; excluded requests skip this, but they never reach
            // onError.
            errCode.set(verify(httpServletRequest));
            if (errCode.get() == 0) {
                isAllowRequest = true;
            }
        }

        // On rejection the chain is not called, so nothing downstream runs and the response is
        // whatever onError produces.
        if (!isAllowRequest) {
            onError(httpServletRequest, httpServletResponse);
        } else {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
        }
    }

    /**
     * 获得当前业务模块的代码，主要用于产生错误代码
     *
     * @return 模块代码
     */
    public int getModuleCode() {
        // Subclasses may override this; the value reaches errorHandler as modelCode.
        return AuthTokenConstants.TOKEN_MODEL_CODE;
    }

    public abstract String getToken(HttpServletRequest httpRequest);

    public abstract String getUid(HttpServletRequest httpRequest);

    public abstract int verifyToken(HttpServletRequest httpRequest, String token);

    // 这个函数会在未提供errorUrl时被onError调用
    // 因此如果没有提供路径来调用相应的controller方法处理错误的话
    // 返回错误必须在这个函数中设置httpServletResponse
    // 否则系统默认不会返回错误
    public abstract void errorHandler(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, int modelCode, int errCode);

    public void onError(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        if (Strings.isNullOrEmpty(errorUrl)) {
            // 不提供errorUrl，直接调用错误处理函数执行自己定义的错误处理
            errorHandler(httpServletRequest, httpServletResponse, getModuleCode(), errCode.get());
        } else {
            // 如果提供了errorUrl，则转到相应的Controller方法处理
            // 这里设定了下面两个属性，就可以了
            httpServletRequest.setAttribute(AuthTokenConstants.TOKEN_ATTR_ERR_CODE, errCode.get());
            httpServletRequest.setAttribute(AuthTokenConstants.TOKEN_ATTR_ERR_REFER, HttpTools.getApiPath(httpServletRequest));
            // ServletContext dispatch needs a context-relative path beginning with "/", so
            // errorUrl must have that form.
            httpServletRequest.getServletContext().getRequestDispatcher(errorUrl).forward(httpServletRequest, httpServletResponse);
        }
    }

    /**
     * 进行token的验证
     *
     * @return 结果代码, 0:成功，非0：失败
     */
    public int verify(HttpServletRequest httpRequest) {
        // Host and uid are recorded before the token check so both error logs carry them, even for
        // an empty token; a null uid is stored as "".
        setHost(HttpTools.getRemoteHost(httpRequest));
        setUid(Strings.nullToEmpty(getUid(httpRequest)));
        String token = getToken(httpRequest);

        if (Strings.isNullOrEmpty(token)) {
            logger.error("[AUTH-TOKEN][{}][{}]ERR_TOKEN_IS_EMPTY", host.get(), uid.get());
            return AuthTokenConstants.ERR_TOKEN_IS_EMPTY;
        }

        // A nonzero subclass result is returned unchanged, so the subclass chooses the code, for
        // example ERR_TOKEN_EXPIRED.
        int ret = verifyToken(httpRequest, token);
        if (ret != 0) {
            logger.error("[AUTH-TOKEN][{}][{}]ERR_TOKEN_VERIFY_FAILED", host.get(), uid.get());
        }

        return ret;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    public void setErrorUrl(String errorUrl) {
        this.errorUrl = errorUrl;
    }

    /**
     * Null or empty values are ignored, because an empty entry would exclude every path.
     */
    public void addExcluded(String excluded) {
        if (!Strings.isNullOrEmpty(excluded)) {
            excludedSet.add(excluded);
        }
    }

    public Set<String> getExcludedSet() {
        return excludedSet;
    }

    public void setExcludedSet(Set<String> excludedSet) {
        // The set must not be null, because isExclude iterates it on every request.
        this.excludedSet = excludedSet;
    }

    public String getHost() {
        return host.get();
    }

    public void setHost(String host) {
        this.host.set(host);
    }

    public String getUid() {
        return uid.get();
    }

    public void setUid(String uid) {
        this.uid.set(uid);
    }

    /**
     * The first matching entry ends the search, so entry order does not matter.
     */
    private boolean isExclude(String apiPath) {
        for (String e : getExcludedSet()) {
            if (isExclude(e, apiPath)) {
                return true;
            }
        }

        return false;
    }

    public boolean isExclude(String excludedPath, String apiPath) {
        // find the position of the *
        int pos = excludedPath.indexOf("*");
        String excludePrefix = excludedPath;
        // if there's any *
        if (pos >= 0) {
            excludePrefix = excludedPath.substring(0, pos);
        }

        // 如果没有提供excludePrefix，则直接返回，跳过验证部分
        if (Strings.isNullOrEmpty(excludePrefix)) {
            return true;
        }

        // 否则检查apiPath是否以excludePrefix开头
        return apiPath.startsWith(excludePrefix);
    }

}
