/*
 * Holds a snapshot of transfer counters given once to the constructor, with no setters. The
 * getters and toString derive totals, completion and failure from those values.
 */
package au.org.fenvavex.filetransfer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TransferStatusImpl implements TransferStatus {

    private Map<File, STATUS> fileStatus;
    private long totalToTransfer;
    private long completedFilesSize;
    private long currentFileTransferred;
    private File currentFile;

    TransferException transferException;

    public TransferStatusImpl(Map<File, STATUS> fileStatus, long totalToTransfer, long completedFilesSize,
            long currentFileTransferred, File currentFile, TransferException exception) {
        this.fileStatus = fileStatus;
        this.totalToTransfer = totalToTransfer;
        this.completedFilesSize = completedFilesSize;
        this.currentFileTransferred = currentFileTransferred;
        this.currentFile = currentFile;
        this.transferException = exception;
    }

    @Override
    public String toString() {
        StringBuilder status = new StringBuilder("File transfer status");
        for (File file : fileStatus.keySet()) {
            status.append("\n\t" + file.getAbsolutePath() + ": " + fileStatus.get(file) + " (");
            // Only the in-progress file shows a partial count, printed as for example "40/100
            // bytes".
            if (fileStatus.get(file) == STATUS.IN_PROGRESS) {
                status.append(currentFileTransferred + "/");
            }
            status.append(file.length() + " bytes) ");
        }
        status.append("\nTotal to transfer: "  + totalToTransfer);
        // Finished files plus the partial count of the current one; e.g. 300 completed bytes and
        // 40 of the current file give 340.
        status.append("\nTotal transferred: "  + (completedFilesSize + currentFileTransferred));
        status.append("\nIs completed: " + isCompleted());
        return status.toString();
    }

    public Map<File, STATUS> getTransferStatus() {
        // Returns a copy, so callers cannot change the snapshot's map.
        return new HashMap<File, STATUS>(fileStatus);
    }

    public long getCurrentFileSize() {
        // Reads the file's length at call time; 0 when no file was in progress when the snapshot
        // was taken.
        return currentFile == null ? 0 : currentFile.length();
    }

    public long getTotalToTransfer() {
        return totalToTransfer;
    }

    public long getCurrentFileTransferedSize() {
        return currentFileTransferred;
    }

    public long getTotalTransferred() {
        return (currentFileTransferred + completedFilesSize);
    }

    public boolean isCompleted() {
        // True when no file is IN_PROGRESS or NOT_STARTED, so an empty map counts as completed.
        // Failure is reported separately by isFailed.
        return !(fileStatus.containsValue(STATUS.IN_PROGRESS) || fileStatus.containsValue(STATUS.NOT_STARTED));
    }

    public TransferException faliure() {
        return transferException;
    }

    public boolean isFailed() {
        if (transferException != null) {
            return true;
        } else {
            return false;
        }
    }

}
