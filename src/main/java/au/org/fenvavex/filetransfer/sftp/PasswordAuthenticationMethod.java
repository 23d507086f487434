/*
 * Builds a j2ssh password authentication client from a username and password that must be set
 * first. The client is created on the first getMethod call and reused afterwards. Missing settings
 * raise a logged TransferException.
 */
package au.org.fenvavex.filetransfer.sftp;

import au.org.fenvavex.filetransfer.TransferException;

import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClient;

import org.apache.log4j.Logger;

public class PasswordAuthenticationMethod implements AuthenticationMethod {

    private static final Logger LOG = Logger.getLogger(PasswordAuthenticationMethod.class);

    PasswordAuthenticationClient authenticationClient;

    String username;
    String password;

    public void setUsername(String user) {
        this.username = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    @Override
    public SshAuthenticationClient getMethod() {
        // Cached after the first call, so changing the username or password later does not affect
        // the returned client.
        if (authenticationClient != null) {
            return authenticationClient;
        }
        validate();
        authenticationClient = new PasswordAuthenticationClient();
        authenticationClient.setUsername(username);
        authenticationClient.setPassword(password);
        return authenticationClient;
    }

    void validate() {
        // Both values must be set before the first getMethod call; if either is null, a
        // TransferException is thrown.
        if (username == null || password == null) {
            error("Password Authentication Method not configured");
        }
    }

    /**
     * Logs the exception with its stack trace and then throws it, so this never returns normally.
     */
    void error(String errorMessage) {
        TransferException te = new TransferException(errorMessage);
        LOG.error(errorMessage, te);
        throw te;
    }

}
