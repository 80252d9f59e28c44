/*
 * Exception for communication failures of unknown kind; its user text is a fixed string resource
 * with no format arguments, because it keeps the base class's empty argument list.
 */
package org.soldaria.exceptions;

import org.soldaria.R;

public class UnknownCommunicationException extends StringedException{
	private static final long serialVersionUID = 2578691006404589884L;

	public UnknownCommunicationException() {
		super();
	}

	public UnknownCommunicationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UnknownCommunicationException(String detailMessage) {
		super(detailMessage);
	}

	public UnknownCommunicationException(Throwable throwable) {
		super(throwable);
	}

	@Override
	public int getStringResourceId() {
		return R.string.exception_communication_unknown;
	}

}
