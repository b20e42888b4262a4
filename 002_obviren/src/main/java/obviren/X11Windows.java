package obviren;

import jnacontrib.x11.api.X;

import java.util.ArrayList;
import java.util.List;

/**
 * The windows of an X11 display, as its EWMH window manager lists them.
 */
class X11Windows implements Windows
{
    /**
     * One connection, shared by every window this returns.
     */
    private final XDisplayExtended display;

    /**
     * Opens the default display (the DISPLAY environment variable).
     *
     * @throws ObviRenException daemon exception
     */
    X11Windows() throws ObviRenException
    {
        try
        {
            display = new XDisplayExtended();
        }
        catch (X.X11Exception e)
        {
            throw new ObviRenException(e.getMessage());
        }
    }

    @Override
    public List<Window> getWindows() throws ObviRenException
    {
        X.Window[] xWindows;
        try
        {
            // A failed listing, such as when no window manager list exists, propagates. Failures
            // of single windows do not.
            xWindows = display.getWindows();
        }
        catch (X.X11Exception e)
        {
            throw new ObviRenException(e.getMessage());
        }
        List<Window> windows = new ArrayList<>();
        // Keeps the display's order, so getWindowByTitle returns the first one listed.
        for (X.Window xWindow : xWindows)
        {
            // The cast needs XDisplayExtended to list XWindowExtended instances; anything else
            // throws ClassCastException.
            windows.add(new X11Window(display, (XWindowExtended) xWindow));
        }
        return windows;
    }

    @Override
    public List<Window> getVisibleWindows() throws ObviRenException
    {
        return select(null, true);
    }

    @Override
    public Window getWindowByTitle(String title) throws ObviRenException
    {
        List<Window> found = select(title, false);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<Window> getWindowsByTitle(String title) throws ObviRenException
    {
        return select(title, false);
    }

    /**
     * Returns the windows whose title equals the given one exactly (any title if null), only the
     * visible ones if asked; a window that closes meanwhile is left out.
     */
    private List<Window> select(String title, boolean visibleOnly) throws ObviRenException
    {
        List<Window> selected = new ArrayList<>();
        for (Window w : getWindows())
        {
            try
            {
                // The match is exact: case and spaces count. Visibility is only queried when the
                // title matches or no title is given.
                if ((title == null || title.equals(w.getTitle())) && (!visibleOnly || w.isVisible()))
                {
                    selected.add(w);
                }
            }
            catch (ObviRenException e)
            {
                // the window was closed while the list was being read
            }
        }
        return selected;
    }
}
