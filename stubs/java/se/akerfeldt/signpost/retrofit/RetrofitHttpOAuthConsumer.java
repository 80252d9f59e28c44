/*
 * Replacement for signpost-retrofit (se.akerfeldt.signpost.retrofit), which no registry serves.
 * Written from the app's callers (OAuthUtils, TelldusLiveService2); the signing itself is
 * signpost-core's.
 */
package se.akerfeldt.signpost.retrofit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.http.HttpRequest;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.mime.TypedOutput;

/**
 * An OAuth consumer that signs Retrofit requests. A Retrofit Request is immutable, so the signed
 * request is a new one: sign(request).unwrap() returns it, with the Authorization header added.
 */
public class RetrofitHttpOAuthConsumer extends AbstractOAuthConsumer {
	private static final long serialVersionUID = 1L;

	public RetrofitHttpOAuthConsumer(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}

	@Override
	protected HttpRequest wrap(Object request) {
		if (!(request instanceof Request)) {
			throw new IllegalArgumentException("This consumer expects requests of type " + Request.class.getName());
		}
		return new RequestAdapter((Request) request);
	}

	private static class RequestAdapter implements HttpRequest {
		private final Request request;
		private String url;
		private final List<Header> headers;

		RequestAdapter(Request request) {
			this.request = request;
			this.url = request.getUrl();
			this.headers = new ArrayList<Header>(request.getHeaders());
		}

		@Override
		public String getMethod() {
			return request.getMethod();
		}

		@Override
		public String getRequestUrl() {
			return url;
		}

		@Override
		public void setRequestUrl(String url) {
			this.url = url;
		}

		@Override
		public void setHeader(String name, String value) {
			for (int i = headers.size() - 1; i >= 0; i--) {
				if (name.equalsIgnoreCase(headers.get(i).getName())) {
					headers.remove(i);
				}
			}
			headers.add(new Header(name, value));
		}

		@Override
		public String getHeader(String name) {
			for (Header header : headers) {
				if (name.equalsIgnoreCase(header.getName())) {
					return header.getValue();
				}
			}
			return null;
		}

		@Override
		public Map<String, String> getAllHeaders() {
			Map<String, String> all = new HashMap<String, String>();
			for (Header header : headers) {
				all.put(header.getName(), header.getValue());
			}
			return all;
		}

		@Override
		public InputStream getMessagePayload() throws IOException {
			TypedOutput body = request.getBody();
			if (body == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			body.writeTo(out);
			return new ByteArrayInputStream(out.toByteArray());
		}

		@Override
		public String getContentType() {
			TypedOutput body = request.getBody();
			return body == null ? null : body.mimeType();
		}

		@Override
		public Object unwrap() {
			return new Request(request.getMethod(), url, headers, request.getBody());
		}
	}
}
