/*
 * Exception carrying an error message from a response, shown to the user through a string resource
 * that takes that message as its format argument. The detail message, cause and error message are
 * set independently; the one-argument constructor sets no detail message.
 */
package org.soldaria.exceptions;

import android.content.Context;

import org.soldaria.R;

public class ErrorResponseException extends StringedException {
    private static final long serialVersionUID = 6026286620041772231L;
    private final String errorMessage;

    public ErrorResponseException(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorResponseException(String errorMessage, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorMessage = errorMessage;
    }

    public ErrorResponseException(String errorMessage, String detailMessage) {
        super(detailMessage);
        this.errorMessage = errorMessage;
    }

    public ErrorResponseException(String errorMessage, Throwable throwable) {
        super(throwable);
        this.errorMessage = errorMessage;
    }

    @Override
    public int getStringResourceId() {
        return R.string.exception_error_response;
    }
    
    public String getErrorMessage() {
		return errorMessage;
	}
    
    /**
     * Overrides the base to pass the error message directly instead of getStringArgs, which stays
     * empty here.
     */
    @Override
    public String getString(Context context) {
    	return context.getString(getStringResourceId(), getErrorMessage());
    }
}
