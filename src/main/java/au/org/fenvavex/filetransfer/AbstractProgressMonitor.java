/*
 * Tracks progress through a batch of files. initialise marks every file NOT_STARTED and sums their
 * sizes; setCurrentFile and currentFileFinished then move one file at a time through IN_PROGRESS
 * to COMPLETED. createTransferStatus returns a snapshot at any point. Subclasses supply the byte
 * count for the current file. The methods that change progress state, and the snapshot, are
 * synchronized on the monitor, so a status reader never sees a half-applied step.
 */
package au.org.fenvavex.filetransfer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractProgressMonitor {

    private static final Logger LOG = Logger.getLogger(AbstractProgressMonitor.class);

    private Map<File, TransferStatus.STATUS> fileStatus = new HashMap<File, TransferStatus.STATUS>();

    protected File currentFile = null;

    private long totalToTransfer;

    private long completedFilesSize;

    TransferException exception;

    public void setException(TransferException exception) {
        this.exception = exception;
    }

    public synchronized void initialise(List<File> fileList) {
        LOG.debug("Initialising transfer");
        for (File file : fileList) {
            LOG.debug("File " + file.getAbsolutePath() + "size : " + file.length());
            // Lengths are summed without resetting first, so calling initialise twice on one
            // monitor adds the second list's sizes to the first.
            totalToTransfer += file.length();
            fileStatus.put(file, TransferStatus.STATUS.NOT_STARTED);
        }
        LOG.debug("totalToTransfer: "  + totalToTransfer);
    }

    public synchronized void setCurrentFile(File file) {
        LOG.debug("Current file changed to " + file.getAbsolutePath());
        fileStatus.put(file, TransferStatus.STATUS.IN_PROGRESS);
        currentFile = file;
    }

    public synchronized void currentFileFinished() {
        LOG.debug("Transfering " + currentFile.getAbsolutePath() + " finished");
        fileStatus.put(currentFile, TransferStatus.STATUS.COMPLETED);
        // The length is read again here rather than at initialise, so the two totals only agree if
        // the file did not change size in between.
        completedFilesSize += currentFile.length();
        currentFile = null;
        LOG.debug("Total lenght transferred " + completedFilesSize);
    }

    protected abstract long getCurrentFileTransferred();

    public synchronized TransferStatus createTransferStatus() {
        long currentFileTransferred = 0;
        if (currentFile != null) {
            currentFileTransferred = getCurrentFileTransferred();
        }
        // The map is copied so the snapshot stays fixed as the transfer goes on;
        // currentFileTransferred is 0 when no file is in progress.
        return new TransferStatusImpl(new HashMap<File, TransferStatus.STATUS>(fileStatus), totalToTransfer,
                completedFilesSize, currentFileTransferred, currentFile, exception);
    }

}
