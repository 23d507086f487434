/*
 * Command-line demo that logs in with a password, accepts any host key, uploads the listed files
 * to one remote destination, then prints the resulting status. Failures come back through the
 * status object instead of being thrown, so the program inspects it and exits with code 1 when the
 * transfer failed.
 */
package au.org.fenvavex.filetransfer.example;

import au.org.fenvavex.filetransfer.TransferStatus;
import au.org.fenvavex.filetransfer.sftp.AlwaysAllowHostKeyVerification;
import au.org.fenvavex.filetransfer.sftp.PasswordAuthenticationMethod;
import au.org.fenvavex.filetransfer.sftp.SftpFileTransferService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads files with a password over SFTP and prints the transfer status.
 * Arguments: host user password destination file...
 */
public class TransferExample {

    public static void main(String[] args) {
        PasswordAuthenticationMethod authenticationMethod = new PasswordAuthenticationMethod();
        authenticationMethod.setUsername(args[1]);
        authenticationMethod.setPassword(args[2]);

        SftpFileTransferService service = new SftpFileTransferService();
        service.setHost(args[0]);
        service.setAuthenticationMethod(authenticationMethod);
        // Every host key is accepted, so the server's identity is not checked.
        service.setHostsKeyVerification(new AlwaysAllowHostKeyVerification());

        List<File> fileList = new ArrayList<File>();
        // Arguments from index 4 onward are local files; index 3 is the destination, so fewer than
        // four arguments ends in ArrayIndexOutOfBoundsException.
        for (int i = 4; i < args.length; i++) {
            fileList.add(new File(args[i]));
        }
        service.transfer(fileList, args[3]);

        TransferStatus status = service.getTransferStatus();
        System.out.println(status);
        // A failure can carry a cause, such as the reason an authentication method could not be
        // built, so both are printed.
        if (status.isFailed()) {
            System.out.println("Transfer failed: " + status.faliure().getMessage());
            if (status.faliure().getCause() != null) {
                System.out.println("Cause: " + status.faliure().getCause());
            }
            System.exit(1);
        }
    }
}
