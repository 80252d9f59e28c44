/*
 * Replacement for signpost-retrofit (se.akerfeldt.signpost.retrofit), which no registry serves.
 * Written from the app's caller (TelldusLiveService2).
 */
package se.akerfeldt.signpost.retrofit;

import java.io.IOException;

import oauth.signpost.exception.OAuthException;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * Retrofit's OkHttp client that signs every request with the consumer before it is sent.
 */
public class SigningOkClient extends OkClient {
	private final RetrofitHttpOAuthConsumer consumer;

	public SigningOkClient(RetrofitHttpOAuthConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public Response execute(Request request) throws IOException {
		Request signed;
		try {
			signed = (Request) consumer.sign(request).unwrap();
		} catch (OAuthException e) {
			throw new IOException("Could not sign the request", e);
		}
		return super.execute(signed);
	}
}
