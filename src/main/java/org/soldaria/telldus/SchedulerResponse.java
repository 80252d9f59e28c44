/*
 * Carries a scheduler reply's error, id and next run time. Success means an id is present; error
 * means an error string is present.
 */
package org.soldaria.telldus;

public class SchedulerResponse {
    
    private String error;
    private Integer id;
    private Long nextRunTime;

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return id != null;
    }
    
    public boolean isError() {
        return error != null;
    }

    public Integer getId() {
        return id;
    }

    public Long getNextRunTime() {
        return nextRunTime;
    }
}
