package callback;

/**
 * Told when a step the user started has finished: the message of the step (null when there is
 * none) and the exception it failed with (null on success).
 */
public interface ActionCallback {

    void onResult(String message, Exception exception);
}
