/*
 * Carries a message or a cause like any StringedException, and names the string resource that
 * describes the failure to the user.
 */
package org.soldaria.exceptions;

import org.soldaria.R;

/**
 * Communication with the server failed: a network, signing or parse error.
 */
public class CommunicationException extends StringedException {
	private static final long serialVersionUID = 3318652540716293175L;

	public CommunicationException(String detailMessage) {
		super(detailMessage);
	}

	public CommunicationException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public int getStringResourceId() {
		// The same resource is returned whatever the message or the cause.
		return R.string.exception_communication;
	}
}
