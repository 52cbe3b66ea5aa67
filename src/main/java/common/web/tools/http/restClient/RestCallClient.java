/*
 * Builds Spring request factories backed by Apache HttpClient, one blocking and one asynchronous,
 * from static pool and timeout settings. Each factory call builds a new client with its own
 * connection pool, so init only affects factories created after it runs. One timeout in
 * milliseconds is used for connecting, for socket reads and for waiting on a pooled connection.
 * Only the blocking client has a retry handler.
 */
package common.web.tools.http.restClient;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class RestCallClient {
	private static Logger logger = LoggerFactory.getLogger(RestCallClient.class);
	private static int maxHttpConnectionTotal = 1000;
	private static int maxHttpConnectionPerRoute = 1000;
	private static int timeout = 1000;
	/**
	 * Number of retries after the first failed attempt, read by the blocking client's retry
	 * handler; init does not change it, so it stays 1.
	 */
	private static int failbackRetry = 1;
	
	/**
	 * Values take effect only for clients built later; a timeout of 0 is replaced when the request
	 * config is built.
	 */
	public static void init(int maxHttpConnectionTotal, int maxHttpConnectionPerRoute, int timeout) {
		RestCallClient.maxHttpConnectionTotal = maxHttpConnectionTotal;
		RestCallClient.maxHttpConnectionPerRoute = maxHttpConnectionPerRoute;
		RestCallClient.timeout = timeout;
	}

	public static ClientHttpRequestFactory syncHttpFactory() {
		return new HttpComponentsClientHttpRequestFactory(getHttpSyncClient());
	}
	
	public static HttpComponentsAsyncClientHttpRequestFactory asyncHttpFactory() {
		return new HttpComponentsAsyncClientHttpRequestFactory(getHttpAsyncClient());
	}

	private static RequestConfig getRequestConfig() {
		// A zero timeout is replaced by 1000 ms and written back to the field; nonzero values pass
		// through unchanged.
		if (timeout == 0) timeout = 1000;
		return RequestConfig.custom()
				.setSocketTimeout(timeout)
				.setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.build();
	}

	private static PoolingHttpClientConnectionManager getConnectionManager() {
		// Only the "http" scheme is registered, so the pooled blocking client has no socket
		// factory for https URLs.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
		// The total cap applies to the whole pool and the per-route cap to each host; both default
		// to 1000, so one route can take the entire pool.
		connectionManager.setMaxTotal(maxHttpConnectionTotal);
		connectionManager.setDefaultMaxPerRoute(maxHttpConnectionPerRoute);
		return connectionManager;
	}

	private static HttpClient getHttpSyncClient() {
		return HttpClientBuilder.create()
				.setDefaultRequestConfig(getRequestConfig())
				.setConnectionManager(getConnectionManager())
				.setRetryHandler(new HttpRequestRetryHandler() {
					@Override
					public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
						// Logs every decision, including the final refused one, with the attempt
						// count and the exception.
						logger.info("HttpClient failback Retry:{}:{}", executionCount, exception);
						// executionCount starts at 1, so a failed request is retried failbackRetry
						// times.
						if (executionCount <= failbackRetry) return true;
						return false;
					}
				})
				.build();
	}
	
	private static CloseableHttpAsyncClient getHttpAsyncClient() {
		// No custom retry handler or connection manager here; the builder's own pool gets the same
		// size limits.
		return HttpAsyncClientBuilder.create()
				.setDefaultRequestConfig(getRequestConfig())
				.setMaxConnTotal(maxHttpConnectionTotal)
				.setMaxConnPerRoute(maxHttpConnectionPerRoute)
				.build();
	}
}
