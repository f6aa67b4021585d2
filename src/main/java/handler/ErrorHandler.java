package handler;

/**
 * Receives a message to show the user about a failed step, with the exception behind it when
 * there is one.
 */
public interface ErrorHandler {
    void onError(String message, Exception e);
}
