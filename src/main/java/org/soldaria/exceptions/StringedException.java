/*
 * Base for exceptions that can describe themselves through a string resource: subclasses name the
 * resource and may supply format arguments, and getString formats them with a Context.
 */
package org.soldaria.exceptions;

import android.content.Context;

public abstract class StringedException extends Exception{
	private static final long serialVersionUID = -1934688929419628944L;

	/**
	 * By default there are no arguments; the array fills the varargs of getString whole, so the
	 * resource is formatted with zero arguments.
	 */
	public Object[] getStringArgs() {
		return new String[0];
	}

	public abstract int getStringResourceId();
	
	public String getString(Context context) {
		return context.getString(getStringResourceId(), getStringArgs());
	}

	public StringedException() {
		super();
	}

	public StringedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public StringedException(String detailMessage) {
		super(detailMessage);
	}

	public StringedException(Throwable throwable) {
		super(throwable);
	}
}
