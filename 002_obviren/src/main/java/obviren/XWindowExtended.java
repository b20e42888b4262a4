/*
 * Adds native move and move-resize calls to the contrib X window, and sends desktop changes and
 * close requests as EWMH client messages. Every operation flushes the display so the request
 * reaches the X server immediately instead of waiting in Xlib's output buffer.
 */
package obviren;

import com.sun.jna.platform.unix.X11;

import jnacontrib.x11.api.X;

/**
 *
 * Extended class Window. Implements functions that are missing from the parent
 * class.
 *
 */
class XWindowExtended extends X.Window {
    private X.Display display;

    public XWindowExtended(X.Display display, X11.Window x11Window) {
        super(display, x11Window);
        this.display = display;
    }

    @Override
    public int moveToDesktop(int desktopNr) throws X.X11Exception {
        // The target desktop number goes in the first data slot of the message.
        int clientMsg = clientMsg("_NET_WM_DESKTOP", desktopNr, 0, 0, 0, 0);
        display.flush();
        return clientMsg;
    }

    public int move(int x, int y) {
        // Moves relative to the current position: the offsets are added to the bounds, so a window
        // at (100, 50) given move(10, -5) is sent to (110, 45).
        int XMoveWindow = X11Ext.INSTANCE.XMoveWindow(display.getX11Display(), getX11Window(), getBounds().x+x, getBounds().y+y);
        display.flush();
        return XMoveWindow;
    }

    public int moveResize(int x, int y, int width, int height) {
        // Unlike move, these coordinates are absolute and passed straight to Xlib.
        int XMoveResizeWindow = X11Ext.INSTANCE.XMoveResizeWindow(display.getX11Display(), getX11Window(), x, y, width, height);
        display.flush();
        return XMoveResizeWindow;
    }

    @Override
    public int close() throws X.X11Exception {
        // Asks the window manager to close the window rather than destroying it directly; every
        // data field is zero.
        int clientMsg = clientMsg("_NET_CLOSE_WINDOW", 0, 0, 0, 0, 0);
        display.flush();
        return clientMsg;
    }
}
