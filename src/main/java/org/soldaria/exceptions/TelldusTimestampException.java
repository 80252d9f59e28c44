/*
 * Exception whose user text comes from a string resource formatted with the exception's detail
 * message.
 */
package org.soldaria.exceptions;

import org.soldaria.R;

public class TelldusTimestampException extends StringedException {
    private static final long serialVersionUID = -8768371477692741328L;

    public TelldusTimestampException() {
        super();
    }

    public TelldusTimestampException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TelldusTimestampException(String detailMessage) {
        super(detailMessage);
    }

    public TelldusTimestampException(Throwable throwable) {
        super(throwable);
    }

    @Override
    public int getStringResourceId() {
        return R.string.exception_authentication_null;
    }
    
    @Override
    public String[] getStringArgs() {
    	// The detail message is the single format argument; the no-argument constructor leaves it
    	// null, and the cause-only constructor takes it from the cause's text.
    	return new String[] { getMessage() };
    }
}
