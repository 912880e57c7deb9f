/*
 * Sends single GET or form POST requests, each through a new client built with the shared timeouts
 * and closed when the call ends; failures come back as -1 or null rather than thrown.
 */
package weaver.monitor.robot.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 请求工具
 */
public class UtilHttpClient {

	/**
	 * Connecting gives up after 5 seconds, and reading after 30 seconds without data.
	 */
	private static final RequestConfig config = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();

	/**
	 * GET 请求的状态码，失败返回 -1
	 */
	public static int getStautsForGet(String url, String charset) {
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
				CloseableHttpResponse response = client.execute(new HttpGet(url))) {
			EntityUtils.consumeQuietly(response.getEntity());
			// Any response, 4xx and 5xx included, returns its code; only an exception, such as a
			// timeout or malformed URL, gives -1.
			return response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * POST 表单，返回 code（Integer）与 body；失败返回 null
	 */
	public static Map<String, Object> doPostAndCode(String url, Map<String, Object> params, String charset) {
		HttpPost post = new HttpPost(url);
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
			if (params != null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					// Each value becomes text via String.valueOf, so a null value is sent as
					// "null".
					pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
				}
				// The charset encodes the form here and decodes the reply below; an unknown
				// charset name throws, and the method returns null.
				post.setEntity(new UrlEncodedFormEntity(pairs, charset));
			}
			try (CloseableHttpResponse response = client.execute(post)) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("code", Integer.valueOf(response.getStatusLine().getStatusCode()));
				// A non-2xx reply still returns its code and body; a response without an entity
				// gives an empty body.
				result.put("body", response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), charset));
				return result;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
