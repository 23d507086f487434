/*
 * Read-only view of a transfer: the state of each file, byte totals, the current file's progress,
 * and the failure, if there was one.
 */
package au.org.fenvavex.filetransfer;

import java.io.File;
import java.util.Map;

public interface TransferStatus {

    enum STATUS {
        NOT_STARTED, IN_PROGRESS, COMPLETED
    }

    Map<File, STATUS> getTransferStatus();

    long getTotalToTransfer();

    long getTotalTransferred();

    long getCurrentFileSize();

    long getCurrentFileTransferedSize();

    boolean isCompleted();

    boolean isFailed();

    TransferException faliure();
}
