/*
 * Host key check for the j2ssh client that accepts every host and key without comparing them
 * against any known key.
 */
package au.org.fenvavex.filetransfer.sftp;

import com.sshtools.j2ssh.transport.HostKeyVerification;
import com.sshtools.j2ssh.transport.TransportProtocolException;
import com.sshtools.j2ssh.transport.publickey.SshPublicKey;

public class AlwaysAllowHostKeyVerification implements HostKeyVerification {

    public boolean verifyHost(String host, SshPublicKey publicKey)
            throws TransportProtocolException {
        return true;
    }

}
