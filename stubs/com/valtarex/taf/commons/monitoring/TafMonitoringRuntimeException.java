/* Stand-in for the TAF monitoring commons' exception: an HTTP status, an error code and a programmatic code. */
package com.valtarex.taf.commons.monitoring;

import org.springframework.http.HttpStatus;

public class TafMonitoringRuntimeException extends RuntimeException {

    public enum MonitoringErrorCode {
        ENGINE_NOT_RESPONDING,
        FAILURE
    }

    public TafMonitoringRuntimeException(HttpStatus status, MonitoringErrorCode errorCode, String message,
                                         String programmaticCode) {
        super(status.value() + " " + errorCode + " " + programmaticCode + ": " + message);
    }
}
