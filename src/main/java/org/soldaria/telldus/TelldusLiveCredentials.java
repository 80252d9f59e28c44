/*
 * Holds the consumer key and consumer secret as public string constants.
 */
package org.soldaria.telldus;

public class TelldusLiveCredentials {
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
}
