/* Stand-in for the MTP platform's business logic exception. */
package com.valtarex.mtp.core.model.exception;

public class MtpBusinessLogicException extends RuntimeException {

    public MtpBusinessLogicException(Throwable cause, String message) {
        super(message, cause);
    }
}
