package obviren;

/**
 * This interface represents the windows available on the user's computer.
 *
 */
public interface Window
{

    /**
     * Returns the highest Y coordinate of the window.
     *
     * @throws ObviRenException daemon exception
     */
    public int getBottom() throws ObviRenException;

    /**
     * Returns the height of the window.
     *
     * @throws ObviRenException daemon exception
     */
    public int getHeight() throws ObviRenException;

    /**
     * Returns the lowest X coordinate of the window.
     *
     * @throws ObviRenException daemon exception
     */
    public int getLeft() throws ObviRenException;

    /**
     * Returns the highest X coordinate of the window.
     *
     * @throws ObviRenException daemon exception
     */
    public int getRight() throws ObviRenException;

    /**
     * Returns the window title.
     *
     * @throws ObviRenException daemon exception
     */
    public String getTitle() throws ObviRenException;

    /**
     * Returns the upper left Y coordinate of the window.
     *
     * @throws ObviRenException daemon exception
     */
    public int getTop() throws ObviRenException;

    /**
     * Returns window's width.
     *
     * @throws ObviRenException daemon exception
     */
    public int getWidth() throws ObviRenException;

    /**
     * Returns true if the window is visible at the moment of calling this
     * function.
     *
     * @throws ObviRenException daemon exception
     */
    public boolean isVisible() throws ObviRenException;

    /**
     * Returns the desktop on which this window occurs. Returns {@code null} if
     * desktop not found, most likely if the window is not on any desktop (hidden
     * window).
     *
     * @throws ObviRenException daemon exception
     */
    public Desktop getDesktop() throws ObviRenException;

    /**
     * Moves the window.
     *
     * @param x new x
     * @param y new y
     * @throws ObviRenException daemon exception
     */
    public void move(int x, int y) throws ObviRenException;

    /**
     * Moves and resizes the window.
     *
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     * @throws ObviRenException daemon exception
     */
    public void resize(int x, int y, int width, int height) throws ObviRenException;

    /**
     * Closes the window.
     *
     * @throws ObviRenException daemon exception
     */
    public void close() throws ObviRenException;

    /**
     * Sets the window on top of other windows.
     */
    public void bringToFront();
}
