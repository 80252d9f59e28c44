/*
 * Builds OAuth signers preloaded with the access token and token secret read from a
 * SharedPreferencesCredentialStore. One signer is for Commons HttpClient requests and one is for
 * Retrofit requests, and both use the same fixed consumer key and secret.
 */
package org.soldaria.tellduslive;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.soldaria.oauth.SharedPreferencesCredentialStore;

import se.akerfeldt.signpost.retrofit.RetrofitHttpOAuthConsumer;

public class OAuthUtils {
	
	public static OAuthConsumer getConsumer(SharedPreferencesCredentialStore credentialStore) 
  {
  	// read() must return at least two entries, with the token at index 0 and its secret at index
  	// 1; a shorter array throws ArrayIndexOutOfBoundsException.
  	String[] tokenAndSecret = credentialStore.read();
  	String token = tokenAndSecret[0];
  	String tokenSecret = tokenAndSecret[1];
          
  	OAuthConsumer c = new CommonsHttpOAuthConsumer("YOUR_CONSUMER_KEY",
                    "YOUR_CONSUMER_SECRET");
  	c.setTokenWithSecret(token, tokenSecret);
   
  	return c;
  }
	
	/**
	 * Follows the same steps, but returns the consumer type that SigningOkClient uses to sign each
	 * request.
	 */
	public static RetrofitHttpOAuthConsumer getRetrofitConsumer(SharedPreferencesCredentialStore credentialStore) 
  {
  	String[] tokenAndSecret = credentialStore.read();
  	String token = tokenAndSecret[0];
  	String tokenSecret = tokenAndSecret[1];
          
  	RetrofitHttpOAuthConsumer c = new RetrofitHttpOAuthConsumer("YOUR_CONSUMER_KEY",
                    "YOUR_CONSUMER_SECRET");
  	c.setTokenWithSecret(token, tokenSecret);
   
  	return c;
  }
}
