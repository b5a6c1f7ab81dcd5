/*
 * Shares one OkHttp 2 client with 15-second connect and read timeouts for asynchronous requests.
 * It also builds GET URLs by appending UTF-8-encoded query parameters in map order.
 */
package com.zalvavex.powerplate.network;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** OkHttp 2 的共用客户端（健康报告页用） */
public class OkHttpUtil {

	private static final OkHttpClient client = new OkHttpClient();

	static {
		client.setConnectTimeout(15, TimeUnit.SECONDS);
		client.setReadTimeout(15, TimeUnit.SECONDS);
	}

	/** 异步发出请求，结果交给 callback（在 OkHttp 的线程上） */
	public static void get(Request request, Callback callback) {
		client.newCall(request).enqueue(callback);
	}

	/** 把参数按顺序编码成查询串接到 url 后面，例如 url?a=1&b=x+y（空格编码为 +） */
	public static String attachHttpGetParams(String url, LinkedHashMap<String, String> params) {
		StringBuilder sb = new StringBuilder(url);
		// Starts with & when the url already has a query, so attachHttpGetParams("path?x=1", {a=1,
		// b="x y"}) gives path?x=1&a=1&b=x+y. An empty map returns the url unchanged.
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			sep = '&';
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			// A null key or value becomes an empty string, giving a=. Java always supports UTF-8,
			// so the AssertionError is not expected in practice.
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
