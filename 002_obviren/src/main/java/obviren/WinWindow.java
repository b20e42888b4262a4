/*
 * Wraps a User32 window handle and answers each query with a fresh native call, so nothing is
 * cached and each getter reflects the window at the moment of the call. Position and size come
 * from GetWindowRect, with width as right minus left and height as bottom minus top. A failed
 * rectangle read, move or resize throws ObviRenException, while close and bringToFront only send
 * their request.
 */
package obviren;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

/**
 * A top-level window on Windows, handled through User32. Coordinates are those of the whole
 * window, frame included, in screen pixels.
 */
class WinWindow implements Window
{
    private final WinDef.HWND hwnd;

    public WinWindow(WinDef.HWND hwnd, ObviRen windowsHandler)
    {
        this.hwnd = hwnd;
    }

    /**
     * Fills a new RECT on each call; when GetWindowRect returns false an exception is thrown
     * instead of returning zeros.
     */
    private WinDef.RECT getRect() throws ObviRenException
    {
        WinDef.RECT rect = new WinDef.RECT();
        if (!User32.INSTANCE.GetWindowRect(hwnd, rect))
        {
            throw new ObviRenException("Could not get the window rectangle.");
        }
        return rect;
    }

    @Override
    public int getBottom() throws ObviRenException
    {
        return getRect().bottom;
    }

    @Override
    public int getHeight() throws ObviRenException
    {
        WinDef.RECT rect = getRect();
        // For example, top 100 and bottom 400 give a height of 300, frame included.
        return rect.bottom - rect.top;
    }

    @Override
    public int getLeft() throws ObviRenException
    {
        return getRect().left;
    }

    @Override
    public int getRight() throws ObviRenException
    {
        return getRect().right;
    }

    @Override
    public String getTitle() throws ObviRenException
    {
        // The buffer is the text length plus one for the terminating NUL that GetWindowText
        // writes, and Native.toString stops at that NUL; an untitled window gives a buffer of one
        // and an empty string.
        char[] title = new char[User32.INSTANCE.GetWindowTextLength(hwnd) + 1];
        User32.INSTANCE.GetWindowText(hwnd, title, title.length);
        return Native.toString(title);
    }

    @Override
    public int getTop() throws ObviRenException
    {
        return getRect().top;
    }

    @Override
    public int getWidth() throws ObviRenException
    {
        WinDef.RECT rect = getRect();
        return rect.right - rect.left;
    }

    @Override
    public boolean isVisible() throws ObviRenException
    {
        return User32.INSTANCE.IsWindowVisible(hwnd);
    }

    /**
     * A session's windows all live on its one interactive desktop (number 0); a hidden window is
     * on none.
     */
    @Override
    public Desktop getDesktop() throws ObviRenException
    {
        return isVisible() ? new Desktop(0) : null;
    }

    @Override
    public void move(int x, int y) throws ObviRenException
    {
        // SWP_NOSIZE makes the zero width and height be ignored, and SWP_NOZORDER keeps the
        // stacking order and ignores the null insert-after handle, so only the position changes.
        if (!User32.INSTANCE.SetWindowPos(hwnd, null, x, y, 0, 0,
                WinUser.SWP_NOSIZE | WinUser.SWP_NOZORDER))
        {
            throw new ObviRenException("Could not move the window.");
        }
    }

    @Override
    public void resize(int x, int y, int width, int height) throws ObviRenException
    {
        // MoveWindow sets position and size in one call, and the true argument asks for the window
        // to be repainted.
        if (!User32.INSTANCE.MoveWindow(hwnd, x, y, width, height, true))
        {
            throw new ObviRenException("Could not resize the window.");
        }
    }

    @Override
    public void close() throws ObviRenException
    {
        // Asks the window to close, as its close button does; the window may still refuse.
        User32.INSTANCE.PostMessage(hwnd, WinUser.WM_CLOSE, null, null);
    }

    @Override
    public void bringToFront()
    {
        // Returns without checking whether Windows granted the foreground change.
        User32.INSTANCE.SetForegroundWindow(hwnd);
    }
}
