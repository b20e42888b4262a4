package obviren;

import com.sun.jna.Platform;

import java.util.List;

/**
 * The library's entry: lists the windows of the user's desktop through the platform's
 * implementation (X11 on Linux and other X11 systems, User32 on Windows).
 */
public class ObviRen implements Windows
{
    private final Windows windows;

    /**
     * @throws ObviRenException if the platform is not supported or its display cannot be opened
     */
    public ObviRen() throws ObviRenException
    {
        // The implementation is chosen once here; every method below passes its call on to it
        // unchanged.
        if (Platform.isWindows())
        {
            // Only the Windows implementation receives this object.
            windows = new WinWindows(this);
        }
        else if (Platform.isX11())
        {
            windows = new X11Windows();
        }
        else
        {
            // The message names the operating system as the JVM reports it.
            throw new ObviRenException("Unsupported platform: " + System.getProperty("os.name"));
        }
    }

    @Override
    public List<Window> getVisibleWindows() throws ObviRenException
    {
        return windows.getVisibleWindows();
    }

    @Override
    public List<Window> getWindows() throws ObviRenException
    {
        return windows.getWindows();
    }

    @Override
    public Window getWindowByTitle(String title) throws ObviRenException
    {
        return windows.getWindowByTitle(title);
    }

    @Override
    public List<Window> getWindowsByTitle(String title) throws ObviRenException
    {
        return windows.getWindowsByTitle(title);
    }
}
