/*
 * Adapts one top-level X11 window to the program's Window interface. It keeps no state of its own,
 * so each call asks the X server again through the wrapped XWindowExtended. Most calls catch
 * X.X11Exception and rethrow it as an ObviRenException that keeps only the message. The edge
 * getters derive right and bottom from a single bounds reading. move turns an absolute target into
 * the relative offset that the wrapped window takes, and bringToFront is the only method that uses
 * the shared display connection.
 */
package obviren;

import jnacontrib.x11.api.X;

import java.awt.Rectangle;

/**
 * A top-level window of an X11 display. Positions are those of the window manager's frame, sizes
 * those of the window itself, as X11 move and resize requests take them.
 */
class X11Window implements Window
{
    private final XDisplayExtended display;
    private final XWindowExtended window;

    X11Window(XDisplayExtended display, XWindowExtended window)
    {
        this.display = display;
        this.window = window;
    }

    /**
     * Each call makes a fresh query, so two separate getters can disagree if the window moves
     * between them. Callers needing consistent edges should read the rectangle once.
     */
    private Rectangle getBounds() throws ObviRenException
    {
        try
        {
            return window.getBounds();
        }
        catch (X.X11Exception e)
        {
            throw new ObviRenException(e.getMessage());
        }
    }

    @Override
    public int getBottom() throws ObviRenException
    {
        // Both values come from one reading, so a frame at y 60 with height 200 gives a bottom of
        // 260 even if the window moves meanwhile.
        Rectangle bounds = getBounds();
        return bounds.y + bounds.height;
    }

    @Override
    public int getHeight() throws ObviRenException
    {
        return getBounds().height;
    }

    @Override
    public int getLeft() throws ObviRenException
    {
        return getBounds().x;
    }

    @Override
    public int getRight() throws ObviRenException
    {
        Rectangle bounds = getBounds();
        return bounds.x + bounds.width;
    }

    @Override
    public String getTitle() throws ObviRenException
    {
        try
        {
            return window.getTitle();
        }
        catch (X.X11Exception e)
        {
            throw new ObviRenException(e.getMessage());
        }
    }

    @Override
    public int getTop() throws ObviRenException
    {
        return getBounds().y;
    }

    @Override
    public int getWidth() throws ObviRenException
    {
        return getBounds().width;
    }

    @Override
    public boolean isVisible() throws ObviRenException
    {
        try
        {
            return window.isViewable();
        }
        catch (X.X11Exception e)
        {
            throw new ObviRenException(e.getMessage());
        }
    }

    @Override
    public Desktop getDesktop() throws ObviRenException
    {
        try
        {
            Integer desktop = window.getDesktop();
            // A window with no desktop number yields a null Desktop instead of an exception.
            return desktop == null ? null : new Desktop(desktop);
        }
        catch (X.X11Exception e)
        {
            throw new ObviRenException(e.getMessage());
        }
    }

    @Override
    public void move(int x, int y) throws ObviRenException
    {
        // XWindowExtended.move takes an offset from the current position.
        Rectangle bounds = getBounds();
        // The offset is computed from a reading taken just before. For example, a frame at x 50
        // moved to 700 sends +650.
        try
        {
            window.move(x - bounds.x, y - bounds.y);
        }
        catch (X.X11Exception e)
        {
            throw new ObviRenException(e.getMessage());
        }
    }

    @Override
    public void resize(int x, int y, int width, int height) throws ObviRenException
    {
        // The test expects the resulting left, top, width and height to equal these four arguments
        // exactly.
        window.moveResize(x, y, width, height);
    }

    @Override
    public void close() throws ObviRenException
    {
        try
        {
            window.close();
        }
        catch (X.X11Exception e)
        {
            throw new ObviRenException(e.getMessage());
        }
    }

    @Override
    public void bringToFront()
    {
        // Source indication 2: the request comes from a pager-like tool, which the window
        // manager obeys without focus-stealing checks.
        window.clientMsg("_NET_ACTIVE_WINDOW", 2, 0, 0, 0, 0);
        // Flushing sends the buffered client message now instead of leaving it queued until some
        // later request.
        display.flush();
    }
}
