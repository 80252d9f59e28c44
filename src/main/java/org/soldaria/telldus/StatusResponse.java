/*
 * Holds a reply's status string, error text and id. Success requires the status to equal exactly
 * "success", regardless of whether an error is set.
 */
package org.soldaria.telldus;

public class StatusResponse {
    
    private String status, error;
    private Integer id;
    
    public StatusResponse() {
        super();
    }
    
    public StatusResponse(String status, String error, Integer id) {
        super();
        this.status = status;
        this.error = error;
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return "success".equals(status);
    }
    
    public boolean isError() {
        return error != null;
    }

    public Integer getId() {
        return id;
    }
}
