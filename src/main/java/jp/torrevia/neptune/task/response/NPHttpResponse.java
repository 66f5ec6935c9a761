/*
 * Serializable holder for the result of an HTTP request: the HTTP status code, a separate
 * venusStatus integer and a detail string. Each is set and read through a plain getter and setter
 * with no checks.
 */
package jp.torrevia.neptune.task.response;

import java.io.Serializable;

public class NPHttpResponse implements Serializable {

    private int httpCode;

    private int venusStatus;

    private String responseDetail;

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getVenusStatus() {
        return venusStatus;
    }

    public void setVenusStatus(int code) {
        this.venusStatus = code;
    }

    @SuppressWarnings("unused")
    public String getResponseDetail() {
        return responseDetail;
    }

    @SuppressWarnings("unused")
    public void setResponseDetail(String detail) {
        this.responseDetail = detail;
    }

}
