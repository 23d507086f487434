/*
 * Builds a j2ssh public-key authentication client from a username and a private key file path,
 * decrypting the key with an optional passphrase. getMethod creates the client once, through
 * createPrivateKey. That method checks the settings, parses the file through getPrivateKeyFile and
 * converts it to a key. Later calls return the cached client. Each failure goes through error,
 * which logs and throws a TransferException.
 */
package au.org.fenvavex.filetransfer.sftp;

import au.org.fenvavex.filetransfer.TransferException;

import com.sshtools.j2ssh.authentication.PublicKeyAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClient;
import com.sshtools.j2ssh.transport.publickey.InvalidSshKeyException;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKey;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PublicKeyAuthenticationMethod implements AuthenticationMethod {

    private static final Logger LOG = Logger.getLogger(PublicKeyAuthenticationMethod.class);

    PublicKeyAuthenticationClient authenticationClient;

    String pathToPrivateKey;
    String username;

    String passphrase;

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setPathToPrivateKey(String pathToPrivateKey) {
        this.pathToPrivateKey = pathToPrivateKey;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Get the <code>SshAuthenticationClient</code> for the configured
     * private key, creating it on first use.
     *
     * @return The <code>SshAuthenticationClient</code> instance
     * @throws TransferException if the client cannot be created
     */
    @Override
    public SshAuthenticationClient getMethod() {
        // Settings changed after the first successful call are ignored, because the client is
        // reused.
        if (authenticationClient != null) {
            return authenticationClient;
        }
        SshPrivateKey key = createPrivateKey();
        authenticationClient = new PublicKeyAuthenticationClient();
        authenticationClient.setUsername(username);
        authenticationClient.setKey(key);
        return authenticationClient;
    }

    SshPrivateKey createPrivateKey() {
        // Because error always throws, the code below never runs with a null path or a missing
        // file.
        if (username == null || pathToPrivateKey == null) {
            error("Public Key Authentication Method not configured");
        }
        File privateKey = new File(pathToPrivateKey);
        if (!privateKey.exists()) {
            error("Public Key Authentication Method error: Path to private key incorrect");
        }
        SshPrivateKeyFile pk = getPrivateKeyFile(privateKey);
        // A protected key must have a passphrase. An unprotected key is converted with whatever
        // passphrase is set, possibly null.
        if (pk.isPassphraseProtected()){
            if (passphrase == null) {
                error("Public Key Authentication Method error: private key is passphrase protected," +
                		" and passphrase not provided");
            }
        }
        // The null initialiser only satisfies definite assignment; if conversion fails, error
        // throws before the return is reached.
        SshPrivateKey key = null;
        try {
            key = pk.toPrivateKey(passphrase);
        } catch (InvalidSshKeyException e) {
            error("Invalid SSH key", e);
        }
        return key;
    }

    SshPrivateKeyFile getPrivateKeyFile(File privateKey) {
        // As above, pk is never returned null, because both catch clauses end in a throw.
        SshPrivateKeyFile pk = null;
        try {
            pk = SshPrivateKeyFile.parse(privateKey);
        } catch (InvalidSshKeyException e) {
            error("Invalid SSH key", e);
        } catch (IOException e) {
            error("Cannot open SSH key file", e);
        }
        return pk;
    }


    void error(String errorMessage) {
        TransferException te = new TransferException(errorMessage);
        LOG.error(errorMessage, te);
        throw te;
    }

    /**
     * Same as the one-argument form, but the cause is kept on the thrown exception.
     */
    void error(String errorMessage, Exception e) {
        TransferException te = new TransferException(errorMessage, e);
        LOG.error(errorMessage, te);
        throw te;
    }



}
