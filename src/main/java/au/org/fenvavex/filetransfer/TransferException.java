/*
 * Unchecked exception for a failed transfer, carrying a message and, when there is one, the
 * exception that caused it.
 */
package au.org.fenvavex.filetransfer;

public class TransferException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransferException(String message) {
        super(message);
    }

    public TransferException(String message, Exception cause) {
        super(message, cause);
    }
}
