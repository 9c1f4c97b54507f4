package dalveza.esp.deployer;

/**
 * A deployment step failed, such as running an SQL script against the server database.
 */
public class DeployerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeployerException(String message) {
        super(message);
    }

    public DeployerException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeployerException(Throwable cause) {
        super(cause);
    }
}
