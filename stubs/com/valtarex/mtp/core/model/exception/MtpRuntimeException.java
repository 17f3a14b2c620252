/* Stand-in for the MTP platform's runtime exception: an HTTP status, a message code and its arguments. */
package com.valtarex.mtp.core.model.exception;

import java.util.Arrays;

import org.springframework.http.HttpStatus;

public class MtpRuntimeException extends RuntimeException {

    public MtpRuntimeException(Throwable cause, HttpStatus status, String messageCode, Object... arguments) {
        super(status.value() + " " + messageCode + (arguments.length == 0 ? "" : " " + Arrays.toString(arguments)),
                cause);
    }
}
