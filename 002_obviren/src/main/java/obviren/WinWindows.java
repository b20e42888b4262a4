/*
 * Lists the desktop's top-level windows on Windows through JNA's User32 binding, wrapping each
 * native handle in a WinWindow that shares the same handler. Every query first rebuilds the
 * internal list with a fresh enumeration and then copies or filters it, so each result reflects
 * the windows present at the moment of that call, not at construction.
 */
package obviren;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a listing of windows.
 */
class WinWindows implements Windows
{

    /**
     * Scratch list cleared and refilled by every refresh; callers receive only new lists or single
     * elements from it, never this list itself.
     */
    private List<Window> windows = new ArrayList<>();
    private ObviRen windowsHandler;

    public WinWindows(ObviRen windowsHandler)
    {
        this.windowsHandler = windowsHandler;
    }

    /**
     * Refreshes the windows list.
     *
     * @throws ObviRenException daemon exception
     */
    private void refreshWindows() throws ObviRenException
    {
        // Clearing first keeps windows from an earlier call from appearing twice.
        windows.clear();
        boolean enumWindowsSucceded = User32.INSTANCE.
                EnumWindows(
                        new WinUser.WNDENUMPROC()
                                {
                                    @Override
                                    public boolean callback(WinDef.HWND hwnd, Pointer pointer)
                                    {
                                        windows.add(new WinWindow(hwnd, windowsHandler));
                                        // Returning true tells EnumWindows to continue to the next
                                        // window; false would stop after the first one.
                                        return true;
                                    }
                                },
                        Pointer.NULL);
        // A false result aborts with an exception, and whatever windows were gathered before the
        // failure remain in the list.
        if (!enumWindowsSucceded)
        {
            throw new ObviRenException("Could not enum windows.");
        }
    }

    @Override
    public List<Window> getWindows() throws ObviRenException
    {
        refreshWindows();
        return new ArrayList<>(windows);
    }

    @Override
    public List<Window> getVisibleWindows() throws ObviRenException
    {
        refreshWindows();
        List<Window> wins = new ArrayList<>();
        for (Window w : windows)
        {
            if (w.isVisible())
            {
                wins.add(w);
            }
        }
        return wins;
    }

    @Override
    public Window getWindowByTitle(String title) throws ObviRenException
    {
        refreshWindows();
        for (Window w : windows)
        {
            if (w.getTitle().equals(title))
            {
                return w;
            }
        }
        // No title matched, including a null argument since equals then fails, so the caller gets
        // null rather than an exception.
        return null;
    }

    @Override
    public List<Window> getWindowsByTitle(String title) throws ObviRenException
    {
        List<Window> wins = new ArrayList<>();
        refreshWindows();
        for (Window w : windows)
        {
            if (w.getTitle().equals(title))
            {
                wins.add(w);
            }
        }
        return wins;
    }
}
