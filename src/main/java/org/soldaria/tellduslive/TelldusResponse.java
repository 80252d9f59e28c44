/*
 * Empty response type; Gson skips every JSON field when decoding into it.
 */
package org.soldaria.tellduslive;

public class TelldusResponse {
}
