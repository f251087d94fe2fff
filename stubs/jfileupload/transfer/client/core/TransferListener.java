/*
 * Stand-in for the upload client library (not served by any registry): what a transfer reports.
 */
package jfileupload.transfer.client.core;

import java.util.List;

public interface TransferListener {

    void transferTriggered(List files, int type);

    void transferStarted(Object transfer, long totaldata);

    void dataRead(long read);

    void transferCompleted(Object transfer, byte[] response);

    void transferCancelled();

    void transferFailed(ClientException ex);

    void transferDone(List fileNames);
}
