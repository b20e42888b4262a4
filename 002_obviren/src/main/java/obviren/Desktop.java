package obviren;

/**
 * A desktop (workspace) on which windows are shown.
 */
public class Desktop
{
    /**
     * Kept as given; nothing checks the range.
     */
    private final int number;

    /**
     * @param number the desktop's number, counted from 0; -1 stands for all desktops
     */
    public Desktop(int number)
    {
        this.number = number;
    }

    /**
     * Returns the desktop's number, counted from 0; -1 if the window is shown on all desktops.
     */
    public int getNumber()
    {
        return number;
    }
}
