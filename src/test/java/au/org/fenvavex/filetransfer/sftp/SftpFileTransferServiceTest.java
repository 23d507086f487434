/*
 * Each test drives SftpFileTransferService end to end against one server that is started once for
 * the whole class. Per test, setUp points the server's file system at a fresh root folder, clears
 * the recorded renames and builds a service that logs in as alice with a password. Tests share
 * static state with the server's threads: the rename log written by the SFTP listener, and
 * authorizedKey, which newKeyFile sets and the public key authenticator reads. Uploads are checked
 * by comparing bytes under the root; failures are checked through TransferStatus, and
 * assertFailure also waits until the server has closed every session.
 */
package au.org.fenvavex.filetransfer.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.org.fenvavex.filetransfer.TransferStatus;

import com.sshtools.j2ssh.transport.publickey.SshKeyPair;
import com.sshtools.j2ssh.transport.publickey.SshKeyPairFactory;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;
import com.sshtools.j2ssh.transport.publickey.SshtoolsPrivateKeyFormat;

import java.io.File;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the service against an Apache MINA SSHD server on 127.0.0.1 port 22 that speaks the
 * algorithms of j2ssh and roots its SFTP subsystem in a temporary folder for each test.
 */
public class SftpFileTransferServiceTest {

    /**
     * Shared by all tests; created in startServer and stopped in stopServer.
     */
    private static SshServer server;
    /**
     * One factory whose default home folder is re-pointed in each setUp, so relative remote paths
     * of every later session resolve under the current test's root.
     */
    private static VirtualFileSystemFactory fileSystem = new VirtualFileSystemFactory();
    /**
     * Written on the test thread and read on the server's threads, hence volatile; while it is
     * null every public key login is refused.
     */
    private static volatile PublicKey authorizedKey;
    /**
     * Filled by the server-side listener and read by tests, so a copy-on-write list; entries look
     * like "from>to" with bare file names.
     */
    private static List<String> renames = new CopyOnWriteArrayList<String>();

    /**
     * Fresh per test and deleted afterwards; it holds the server root, the local files and the key
     * files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path serverRoot;
    private SftpFileTransferService service;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(22);
        // Each factory list has one entry, so negotiation can only settle on exactly these
        // algorithms or fail.
        server.setKeyExchangeFactories(Collections.singletonList(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1)));
        server.setCipherFactories(Collections.singletonList(BuiltinCiphers.tripledescbc));
        server.setMacFactories(Collections.singletonList(BuiltinMacs.hmacsha1));
        server.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
        // The generated host key is RSA, to match the single rsa signature allowed above.
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm("RSA");
        server.setKeyPairProvider(hostKey);
        // Only alice with password secret gets in; the wrong-password test relies on this.
        server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        // Key login works only for alice and only with the key made by the most recent newKeyFile
        // call.
        server.setPublickeyAuthenticator((user, key, session) -> "alice".equals(user)
                && authorizedKey != null && KeyUtils.compareKeys(authorizedKey, key));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        // The rename callback records just the file names; it ignores thrown, so a rename is
        // logged whether or not it succeeded.
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void moved(ServerSession session, Path from, Path to, Collection<CopyOption> options,
                    Throwable thrown) {
                renames.add(from.getFileName() + ">" + to.getFileName());
            }
        });
        server.setSubsystemFactories(Collections.singletonList(sftp));
        server.setFileSystemFactory(fileSystem);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Passing true stops the server at once instead of waiting for sessions to end.
        server.stop(true);
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own root, so files from earlier tests never show up in the list
        // counts below.
        serverRoot = folder.newFolder("server").toPath();
        fileSystem.setDefaultHomeDir(serverRoot);
        // The list is static and outlives each test, so it is emptied before every run.
        renames.clear();
        // A new service keeps settings changed by earlier tests, such as the temp prefix, host or
        // login, from carrying over.
        service = newService();
    }

    @Test
    public void uploadsOneFileToLoginFolderAndReportsStatus() throws Exception {
        File file = localFile("one.txt", "first file");
        // Before the first transfer there is no status at all.
        assertNull(service.getTransferStatus());

        // With no destination the file lands in the login folder, which is serverRoot.
        service.transfer(file);

        assertUploaded("one.txt", file);
        TransferStatus status = service.getTransferStatus();
        assertEquals(Collections.singletonMap(file, TransferStatus.STATUS.COMPLETED), status.getTransferStatus());
        assertEquals(file.length(), status.getTotalToTransfer());
        assertEquals(file.length(), status.getTotalTransferred());
        assertTrue(status.isCompleted());
        assertFalse(status.isFailed());
        // Once the transfer is over, the current file size goes back to 0.
        assertEquals(0, status.getCurrentFileSize());
        // "first file" has 10 characters, each one UTF-8 byte, hence 10 bytes.
        assertTrue(status.toString().contains(file.getAbsolutePath() + ": COMPLETED (10 bytes)"));
        assertTrue(status.toString().contains("Is completed: true"));
    }

    @Test
    public void uploadsIntoDestinationFolder() throws Exception {
        // The destination folder must already exist; a missing one fails, as
        // reportsConnectionAndFileFailuresInStatus shows.
        Files.createDirectory(serverRoot.resolve("in"));
        File first = localFile("a.txt", "aaa");
        File second = localFile("b.txt", "bbbb");

        // The destination ends with a slash, and the file arrives as in/a.txt.
        service.transfer(first, "in/");
        assertUploaded("in/a.txt", first);
        service.transfer(Collections.singletonList(second), "in/");
        assertUploaded("in/b.txt", second);
    }

    @Test
    public void uploadsSeveralFiles() throws Exception {
        File first = localFile("a.txt", "aaa");
        File second = localFile("b.txt", "bbbb");

        service.transfer(Arrays.asList(first, second));

        assertUploaded("a.txt", first);
        assertUploaded("b.txt", second);
        TransferStatus status = service.getTransferStatus();
        // 3 bytes of "aaa" plus 4 of "bbbb" give 7.
        assertEquals(7, status.getTotalTransferred());
        assertEquals(TransferStatus.STATUS.COMPLETED, status.getTransferStatus().get(second));
        assertTrue(status.isCompleted());
    }

    @Test
    public void uploadsUnderTemporaryNameThenRenames() throws Exception {
        File file = localFile("a.txt", "aaa");
        // With a prefix the file is written as tmp_a.txt and then renamed to a.txt.
        service.setTempPrefix("tmp_");
        service.transfer(file);
        assertUploaded("a.txt", file);
        assertEquals(Collections.singletonList("tmp_a.txt>a.txt"), renames);

        // A second service is needed because one service may not hold both a prefix and a postfix.
        SftpFileTransferService postfixService = newService();
        postfixService.setTempPostfix(".part");
        // An empty destination puts the file in the login folder, as no destination does.
        postfixService.transfer(localFile("b.txt", "bb"), "");
        assertEquals(Arrays.asList("tmp_a.txt>a.txt", "b.txt.part>b.txt"), renames);
        // Only a.txt and b.txt remain, so neither temporary name was left behind.
        assertEquals(2, serverRoot.toFile().list().length);
    }

    @Test
    public void allowsOnlyOneOfTempPrefixAndPostfix() {
        service.setTempPrefix("tmp_");
        try {
            service.setTempPostfix(".part");
            fail();
        } catch (IllegalStateException expected) {
        }
        // The first service already has a prefix, so the reverse order is checked on a fresh one.
        SftpFileTransferService other = new SftpFileTransferService();
        other.setTempPostfix(".part");
        try {
            other.setTempPrefix("tmp_");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void reportsPasswordFailuresInStatus() throws Exception {
        File file = localFile("a.txt", "aaa");
        service.setAuthenticationMethod(password("alice", "wrong"));
        service.transfer(file);
        // The server refuses the password; null skips the cause check.
        assertFailure("Cannot authenticate against the SSH server", null);

        // A null password fails while the authentication method is being built, with its own cause
        // message.
        service.setAuthenticationMethod(password("alice", null));
        service.transfer(file);
        assertFailure("Cannot get authentication method", "Password Authentication Method not configured");
        // Neither attempt wrote anything to the server.
        assertEquals(0, serverRoot.toFile().list().length);
    }

    @Test
    public void logsInWithPrivateKeyWithOrWithoutPassphrase() throws Exception {
        File file = localFile("a.txt", "aaa");
        // Each newKeyFile call replaces authorizedKey, so the second login must use the second
        // key.
        service.setAuthenticationMethod(privateKey(newKeyFile(null), null));
        service.transfer(file);
        assertUploaded("a.txt", file);

        File other = localFile("b.txt", "bb");
        service.setAuthenticationMethod(privateKey(newKeyFile("pass phrase"), "pass phrase"));
        service.transfer(other);
        assertUploaded("b.txt", other);
    }

    @Test
    public void reportsPrivateKeyErrorsInStatus() throws Exception {
        File file = localFile("a.txt", "aaa");
        // Every case below fails with this same message and differs only in the cause.
        String cannot = "Cannot get authentication method";

        service.setAuthenticationMethod(privateKey(null, null));
        service.transfer(file);
        assertFailure(cannot, "Public Key Authentication Method not configured");

        // The path points to a file that does not exist.
        service.setAuthenticationMethod(privateKey(new File(folder.getRoot(), "missing"), null));
        service.transfer(file);
        assertFailure(cannot, "Public Key Authentication Method error: Path to private key incorrect");

        File protectedKey = newKeyFile("pass phrase");
        service.setAuthenticationMethod(privateKey(protectedKey, null));
        service.transfer(file);
        assertFailure(cannot, "Public Key Authentication Method error: private key is passphrase protected,"
                + " and passphrase not provided");

        // A wrong passphrase gives the same cause as a file that is not a key at all.
        service.setAuthenticationMethod(privateKey(protectedKey, "wrong"));
        service.transfer(file);
        assertFailure(cannot, "Invalid SSH key");

        service.setAuthenticationMethod(privateKey(localFile("garbage", "not a key"), null));
        service.transfer(file);
        assertFailure(cannot, "Invalid SSH key");
        assertEquals(0, serverRoot.toFile().list().length);
    }

    @Test
    public void refusedHostKeyStopsTransfer() throws Exception {
        // This verifier rejects every host key, so the connection fails before any file is
        // written.
        service.setHostsKeyVerification((host, key) -> false);
        service.transfer(localFile("a.txt", "aaa"));
        assertFailure("Cannot connect to the ssh server", null);
        assertEquals(0, serverRoot.toFile().list().length);
    }

    @Test
    public void reportsConnectionAndFileFailuresInStatus() throws Exception {
        File file = localFile("a.txt", "aaa");
        // The remote folder does not exist; the message names the local absolute path, and the
        // entry for the file stays IN_PROGRESS, so the status is not completed.
        service.transfer(file, "missing/");
        assertFailure("Failure transfering file " + file.getAbsolutePath(), null);
        assertEquals(TransferStatus.STATUS.IN_PROGRESS, service.getTransferStatus().getTransferStatus().get(file));
        assertFalse(service.getTransferStatus().isCompleted());

        service.setHost("127.0.0.2");
        service.transfer(file);
        assertFailure("Cannot connect to the ssh server", null);
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 seconds, for the server to have no open sessions, so
     * a failed transfer must close its connection. The message is compared exactly; the cause is
     * checked only when causeMessage is not null.
     */
    private void assertFailure(String message, String causeMessage) throws Exception {
        TransferStatus status = service.getTransferStatus();
        for (int i = 0; i < 50 && !server.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue("connection left open", server.getActiveSessions().isEmpty());
        assertTrue(status.isFailed());
        assertEquals(message, status.faliure().getMessage());
        if (causeMessage != null) {
            assertEquals(causeMessage, status.faliure().getCause().getMessage());
        }
    }

    /**
     * Compares the whole byte content; remoteName is resolved against the current test's server
     * root.
     */
    private void assertUploaded(String remoteName, File local) throws Exception {
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(serverRoot.resolve(remoteName)));
    }

    private File localFile(String name, String content) throws Exception {
        // A new subfolder for each call lets a test reuse a file name while the file keeps exactly
        // that name.
        File file = new File(folder.newFolder(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * Makes a 1024-bit RSA pair with j2ssh and stores its public key, converted from its encoded
     * form to a Java key, as the one the server accepts. The private key is written in SSHTools
     * format, protected by passphrase; with null it opens without one, as the key login test
     * shows.
     */
    private File newKeyFile(String passphrase) throws Exception {
        SshKeyPair pair = SshKeyPairFactory.newInstance("ssh-rsa");
        pair.generate(1024);
        authorizedKey = new ByteArrayBuffer(pair.getPublicKey().getEncoded()).getRawPublicKey();
        File file = folder.newFile();
        Files.write(file.toPath(),
                SshPrivateKeyFile.create(pair.getPrivateKey(), passphrase, new SshtoolsPrivateKeyFormat()).getBytes());
        return file;
    }

    /**
     * The default setup for every test: the local server, any host key accepted, and the password
     * alice/secret.
     */
    private static SftpFileTransferService newService() {
        SftpFileTransferService newService = new SftpFileTransferService();
        newService.setHost("127.0.0.1");
        newService.setHostsKeyVerification(new AlwaysAllowHostKeyVerification());
        newService.setAuthenticationMethod(password("alice", "secret"));
        return newService;
    }

    private static PasswordAuthenticationMethod password(String user, String password) {
        PasswordAuthenticationMethod method = new PasswordAuthenticationMethod();
        method.setUsername(user);
        method.setPassword(password);
        return method;
    }

    private static PublicKeyAuthenticationMethod privateKey(File keyFile, String passphrase) {
        PublicKeyAuthenticationMethod method = new PublicKeyAuthenticationMethod();
        method.setUsername("alice");
        // With a null keyFile no path is set, which gives the "not configured" cause.
        if (keyFile != null) {
            method.setPathToPrivateKey(keyFile.getAbsolutePath());
        }
        method.setPassphrase(passphrase);
        return method;
    }
}
