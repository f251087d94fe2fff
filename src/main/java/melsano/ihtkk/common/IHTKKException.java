package melsano.ihtkk.common;

/**
 * A rule of the signing or upload process was not met; the message is shown to the user.
 */
public class IHTKKException extends Exception {

    /**
     * The message reaches the user unchanged, so write it for them.
     */
    public IHTKKException(String message) {
        super(message);
    }
}
