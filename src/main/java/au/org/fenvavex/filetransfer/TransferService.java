/*
 * Contract for sending one file or a list, optionally to a destination, and for reading progress
 * through getTransferStatus.
 */
package au.org.fenvavex.filetransfer;

import java.io.File;
import java.util.List;

public interface TransferService {

    void transfer(File file);

    void transfer(List<File> fileList);

    void transfer(File file, String destination);

    void transfer(List<File> fileList, String destination);

    TransferStatus getTransferStatus();
}
