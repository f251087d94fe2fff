/*
 * Stand-in for the upload client library (not served by any registry): the failure of a transfer.
 */
package jfileupload.transfer.client.core;

public class ClientException extends Exception {

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
