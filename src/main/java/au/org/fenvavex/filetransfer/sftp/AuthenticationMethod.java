/*
 * Supplies the j2ssh authentication client used to log in to the SSH server.
 */
package au.org.fenvavex.filetransfer.sftp;

import com.sshtools.j2ssh.authentication.SshAuthenticationClient;

public interface AuthenticationMethod {

    SshAuthenticationClient getMethod();

}
