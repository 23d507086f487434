/*
 * Sends files over SFTP using j2ssh. Each batch connects and authenticates to the configured host,
 * opens an SFTP channel, uploads the files in list order, then quits and disconnects. An upload
 * can go to a temporary name, built from a prefix or postfix, and is renamed once it is sent.
 * Progress is kept by a new inner monitor for each batch; j2ssh updates it as bytes go out, and
 * getTransferStatus takes snapshots of it. Failures are logged and thrown as TransferException,
 * then caught at batch level and stored on the monitor instead of being passed to the caller.
 */
package au.org.fenvavex.filetransfer.sftp;

import au.org.fenvavex.filetransfer.AbstractProgressMonitor;
import au.org.fenvavex.filetransfer.TransferException;
import au.org.fenvavex.filetransfer.TransferService;
import au.org.fenvavex.filetransfer.TransferStatus;

import com.sshtools.j2ssh.FileTransferProgress;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.transport.HostKeyVerification;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SftpFileTransferService implements TransferService {

    private static final Logger LOG = Logger.getLogger(SftpFileTransferService.class);

    /**
     * Volatile so a status reader on another thread sees the monitor created by the latest batch;
     * getTransferStatus is not synchronized, unlike the batch transfer.
     */
    private volatile SftpProgressMonitor progressMonitor = null;

    /**
     * When null, createSshClient calls connect with the host alone and passes no verifier.
     */
    private HostKeyVerification hostKeyVerification = null;

    private String host;

    private AuthenticationMethod authenticationMethod;

    /**
     * At most one of these may be set; each setter rejects a value if the other is already set.
     */
    private String tempPrefix;
    private String tempPostfix;

    public void setHostsKeyVerification(HostKeyVerification hostsKeyVerification) {
        this.hostKeyVerification = hostsKeyVerification;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public void setTempPrefix(String tempPrefix) {
        if (tempPostfix != null) {
            throw new IllegalStateException("Only one of prefix/postfix allowed");
        }
        this.tempPrefix = tempPrefix;
    }

    public void setTempPostfix(String tempPostfix) {
        if (tempPrefix != null) {
            throw new IllegalStateException("Only one of prefix/postfix allowed");
        }
        this.tempPostfix = tempPostfix;
    }


    @Override
    public void transfer(File file) {
        transfer(file, null);
    }

    @Override
    public void transfer(File file, String destination) {
        List<File> fileList = new ArrayList<File>();
        fileList.add(file);
        transfer(fileList, destination);
    }

    @Override
    public void transfer(List<File> fileList) {
        transfer(fileList, null);
    }

    @Override
    public synchronized void transfer(List<File> fileList, String destination) {
        SshClient ssh = null;
        try {
            // A fresh monitor is created before connecting, so a connection or authentication
            // failure is still recorded and visible through getTransferStatus.
            progressMonitor = new SftpProgressMonitor();
            progressMonitor.initialise(fileList);
            ssh = createSshClient();
            SftpClient sftp = openSftpClient(ssh);
            for (File file : fileList) {
                transferFile(sftp, file, destination);
            }
            quitSftpConnection(sftp);
            ssh.disconnect();
        } catch (TransferException e) {
            progressMonitor.setException(e);
            // ssh is still null when the failure happened inside createSshClient, since its client
            // is not returned in that case.
            if (ssh != null) {
                ssh.disconnect();
            }
        }
    }

    private void quitSftpConnection(SftpClient sftp) {
        try {
            sftp.quit();
        } catch (IOException e) {
            error("File transfer completed, but cannot close SFTP connection ", e);
        }
    }

    private void transferFile(SftpClient sftp, File file, String destination) {
        try {
            progressMonitor.setCurrentFile(file);
            // Only the file's name is used, so local directories are not reproduced on the server.
            String destinationFilename = file.getName();
            String tempFilename;
            // With postfix ".part", report.csv is uploaded as report.csv.part; with prefix "tmp_",
            // it is uploaded as tmp_report.csv.
            if (tempPostfix != null) {
                tempFilename = destinationFilename + tempPostfix;
            } else if (tempPrefix != null) {
                tempFilename = tempPrefix + destinationFilename;
            } else {
                tempFilename = destinationFilename;
            }

            // The destination is prepended as given, with no separator added. For example, "in/"
            // gives "in/report.csv", while "in" gives "inreport.csv".
            String destinationDirectory = "";
            if (destination != null) {
                destinationDirectory = destination;
            }
            // The monitor is passed as the j2ssh progress callback, which drives progressed().
            sftp.put(file.getAbsolutePath(), destinationDirectory + tempFilename, progressMonitor);
            // The file is marked finished before the rename, so a failing rename leaves it
            // COMPLETED while the batch records the error.
            progressMonitor.currentFileFinished();
            if (tempPostfix != null || tempPrefix != null) {
                sftp.rename(destinationDirectory + tempFilename, destinationDirectory + destinationFilename);
            }
        } catch (IOException e) {
            error("Failure transfering file " + file.getAbsolutePath(), e);
        }
    }

    private SftpClient openSftpClient(SshClient ssh) {
        SftpClient sftp = null;
        try {
            sftp = ssh.openSftpClient();
        } catch (IOException e) {
            error("Authenticated agaist the SSH server, but cannot open SFTP connection", e);
        }
        return sftp;
    }

    private SshClient createSshClient() {
        SshClient ssh = new SshClient();
        try {
            if (hostKeyVerification != null) {
                ssh.connect(host, hostKeyVerification);
            } else {
                ssh.connect(host);
            }
        } catch (IOException e) {
            error("Cannot connect to the ssh server", e);
        }
        // If authenticate is never reached, error has already thrown, so the check below only sees
        // a real result.
        int result = 0;
        try {
            // getMethod can throw a TransferException for missing settings; the general clause
            // catches it, disconnects and wraps it again.
            result = ssh.authenticate(authenticationMethod.getMethod());
        } catch (IOException e) {
            ssh.disconnect();
            error("IO Exception during authentication towards the SSH server", e);
        } catch (Exception e) {
            ssh.disconnect();
            error("Cannot get authentication method", e);
        }
        // Any state other than COMPLETE, such as partial or failed authentication, drops the
        // connection and fails the batch.
        if (result != AuthenticationProtocolState.COMPLETE) {
            ssh.disconnect();
            error("Cannot authenticate against the SSH server");
        }
        return ssh;
    }

    void error(String errorMessage) {
        TransferException te = new TransferException(errorMessage);
        LOG.error(errorMessage, te);
        throw te;
    }


    void error(String errorMessage, Exception e) {
        TransferException te = new TransferException(errorMessage, e);
        LOG.error(errorMessage, te);
        throw te;
    }

    @Override
    public TransferStatus getTransferStatus() {
        // Null until the first transfer call; after that, it reflects the latest batch, even once
        // the batch has ended.
        if (progressMonitor != null) {
            return progressMonitor.createTransferStatus();
        } else {
            return null;
        }
    }


    /**
     * Stores the byte count that j2ssh reports for the current file. started and completed do
     * nothing, and isCancelled always returns false, so uploads are never cancelled from here.
     */
    class SftpProgressMonitor extends AbstractProgressMonitor implements FileTransferProgress {

        long currentFileTransferred;

        @Override
        public synchronized void setCurrentFile(File file) {
            // Reset before the file is marked in progress, so a snapshot never pairs the new file
            // with the previous file's count.
            currentFileTransferred = 0;
            super.setCurrentFile(file);
        }

        @Override
        public void completed() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public synchronized void progressed(long bytesSoFar) {
            // The reported count replaces the stored value rather than being added to it, so it is
            // treated as the running total for the current file.
            currentFileTransferred = bytesSoFar;
            LOG.debug("Current file transferred " + currentFileTransferred );
        }

        @Override
        public void started(long bytesTotal, String remoteFile) {

        }

        @Override
        protected long getCurrentFileTransferred() {
            return currentFileTransferred;
        }
    }

}
