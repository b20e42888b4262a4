package obviren;

import java.util.List;

/**
 * This class represents a listing of windows.
 */
interface Windows
{
    /**
     * Returns all visible windows available on the desktop at the moment of executing the function.
     * The window list is not refreshed once created.
     *
     * @throws ObviRenException daemon exception
     */
    List<Window> getVisibleWindows() throws ObviRenException;

    /**
     * Returns all windows available on the desktop at the moment of executing the function.
     * The window list is not refreshed once created.
     *
     * @throws ObviRenException daemon exception
     */
    List<Window> getWindows() throws ObviRenException;

    /**
     * Gets the first window that matches the title.
     *
     * @throws ObviRenException daemon exception
     */
    Window getWindowByTitle(String title) throws ObviRenException;

    /**
     * Gets all windows that match the title.
     *
     * @throws ObviRenException daemon exception
     */
    List<Window> getWindowsByTitle(String title) throws ObviRenException;
}
