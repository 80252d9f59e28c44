package org.soldaria.oauth;

/**
 * Contract for credential storage implementations.
 */
public interface CredentialStore {
	/**
	 * Obtain credentials from the cache
	 * 
	 * @return An array of strings where the first index is the token and the second
	 *         index is the secret
	 */
	public abstract String[] read();
	
	/**
	 * Persist credentials in cache
	 * 
	 * @param credentials the credentials to store. The array should contain the
	 *        token in the first index and the secret in the second index.
	 */
	public abstract void write(String[] credentials);
	
	/**
	 * Eliminate all trace of OAuth credentials.
	 */
	public abstract void clearCredentials();
}
