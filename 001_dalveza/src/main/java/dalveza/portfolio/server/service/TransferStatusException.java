/*
 * Defines a checked exception that carries an HTTP status code along with an optional message and
 * root cause.
 */
package dalveza.portfolio.server.service;

/**
 * Convenience exception class to provide http status codes.
 */
public class TransferStatusException extends Exception {

    private static final long serialVersionUID = -3907362881310436205L;

    /**
     * Not final, so the setter can change the code after construction.
     */
    private int httpStatusCode;

    /**
     * Message and cause stay null here.
     */
    public TransferStatusException(int httpStatusCode) {
        super();
        this.httpStatusCode = httpStatusCode;
    }

    public TransferStatusException(int httpStatusCode, String message, Throwable rootCause) {
        super(message, rootCause);
        this.httpStatusCode = httpStatusCode;
    }

    public TransferStatusException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * The inherited message becomes the cause's toString(), or null when the cause is null.
     */
    public TransferStatusException(int httpStatusCode, Throwable rootCause) {
        super(rootCause);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

}
