package obviren;

/**
 * Failure of a window operation of the library.
 */
public class ObviRenException extends Exception
{
    /**
     * Carries only a message; no cause is chained.
     */
    public ObviRenException(String message)
    {
        super(message);
    }
}
