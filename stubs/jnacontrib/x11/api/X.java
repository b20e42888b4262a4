/*
 * Stand-in for the X11 helper class jnacontrib.x11.api.X of JNA's contrib tree, which Maven
 * Central does not serve. Written for this project from its callers (obviren.XDisplayExtended,
 * obviren.XWindowExtended, obviren.X11Window), with only the members they call, over
 * jna-platform's com.sun.jna.platform.unix.X11.
 */
package jnacontrib.x11.api;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Object view of an X11 display and its top-level windows (EWMH window manager assumed).
 */
public class X
{
    /**
     * Turns X protocol errors into failed calls instead of Xlib's default exit of the process.
     */
    private static final X11.XErrorHandler ERROR_HANDLER = new X11.XErrorHandler()
    {
        @Override
        public int apply(X11.Display display, X11.XErrorEvent errorEvent)
        {
            return 0;
        }
    };

    /**
     * Failure of an X11 call.
     */
    public static class X11Exception extends RuntimeException
    {
        public X11Exception(String message)
        {
            super(message);
        }
    }

    /**
     * Connection to the default X display (the DISPLAY environment variable).
     */
    public static class Display
    {
        private final X11.Display x11Display;

        public Display()
        {
            x11Display = X11.INSTANCE.XOpenDisplay(null);
            if (x11Display == null)
            {
                throw new X11Exception("Cannot open display " + System.getenv("DISPLAY"));
            }
            X11.INSTANCE.XSetErrorHandler(ERROR_HANDLER);
        }

        public X11.Display getX11Display()
        {
            return x11Display;
        }

        X11.Window getRootWindow()
        {
            return X11.INSTANCE.XDefaultRootWindow(x11Display);
        }

        X11.Atom getAtom(String name)
        {
            return X11.INSTANCE.XInternAtom(x11Display, name, false);
        }

        /**
         * Sends the buffered requests to the X server.
         */
        public void flush()
        {
            X11.INSTANCE.XFlush(x11Display);
        }

        /**
         * Returns the windows the window manager manages (its _NET_CLIENT_LIST), oldest first.
         */
        public Window[] getWindows() throws X11Exception
        {
            long[] ids = getLongs(getProperty(this, getRootWindow(), "_NET_CLIENT_LIST"));
            if (ids == null)
            {
                throw new X11Exception("No _NET_CLIENT_LIST on the root window: no EWMH window manager runs");
            }
            Window[] windows = new Window[ids.length];
            for (int i = 0; i < ids.length; i++)
            {
                windows[i] = new Window(this, new X11.Window(ids[i]));
            }
            return windows;
        }
    }

    /**
     * A top-level window of a display.
     */
    public static class Window
    {
        private final Display display;
        private final X11.Window x11Window;

        public Window(Display display, X11.Window x11Window)
        {
            this.display = display;
            this.x11Window = x11Window;
        }

        public X11.Window getX11Window()
        {
            return x11Window;
        }

        /**
         * Returns the position of the window's frame on the root window (the point XMoveWindow
         * places) and the size of the window itself (what XResizeWindow sets).
         */
        public Rectangle getBounds() throws X11Exception
        {
            X11.XWindowAttributes attributes = getAttributes(x11Window);
            X11.XWindowAttributes frame = getAttributes(getFrame());
            return new Rectangle(frame.x, frame.y, attributes.width, attributes.height);
        }

        /**
         * Returns the window's title: _NET_WM_NAME (UTF-8), else WM_NAME, else "".
         */
        public String getTitle() throws X11Exception
        {
            byte[] name = getProperty(display, x11Window, "_NET_WM_NAME");
            if (name != null)
            {
                return new String(name, StandardCharsets.UTF_8);
            }
            name = getProperty(display, x11Window, "WM_NAME");
            return name == null ? "" : new String(name, StandardCharsets.ISO_8859_1);
        }

        /**
         * Returns true if the window is mapped and all its ancestors are mapped.
         */
        public boolean isViewable() throws X11Exception
        {
            return getAttributes(x11Window).map_state == X11.IsViewable;
        }

        /**
         * Returns the window's _NET_WM_DESKTOP number (-1 for all desktops), null if it has none.
         */
        public Integer getDesktop() throws X11Exception
        {
            long[] desktop = getLongs(getProperty(display, x11Window, "_NET_WM_DESKTOP"));
            return desktop == null || desktop.length == 0 ? null : Integer.valueOf((int) desktop[0]);
        }

        /**
         * Sends an EWMH client message about this window to the root window, where the window
         * manager reads it.
         */
        public int clientMsg(String msg, int data0, int data1, int data2, int data3, int data4)
                throws X11Exception
        {
            X11.XClientMessageEvent message = new X11.XClientMessageEvent();
            message.type = X11.ClientMessage;
            message.send_event = 1;
            message.display = display.getX11Display();
            message.window = x11Window;
            message.message_type = display.getAtom(msg);
            message.format = 32;
            message.data.setType(NativeLong[].class);
            int[] data = {data0, data1, data2, data3, data4};
            for (int i = 0; i < data.length; i++)
            {
                message.data.l[i] = new NativeLong(data[i]);
            }
            X11.XEvent event = new X11.XEvent();
            event.type = X11.ClientMessage;
            event.setType(X11.XClientMessageEvent.class);
            event.xclient = message;
            int status = X11.INSTANCE.XSendEvent(display.getX11Display(), display.getRootWindow(), 0,
                    new NativeLong(X11.SubstructureRedirectMask | X11.SubstructureNotifyMask), event);
            if (status == 0)
            {
                throw new X11Exception("Cannot send " + msg);
            }
            return status;
        }

        /**
         * Asks the window manager to move the window to the given desktop.
         */
        public int moveToDesktop(int desktopNr) throws X11Exception
        {
            return clientMsg("_NET_WM_DESKTOP", desktopNr, 0, 0, 0, 0);
        }

        /**
         * Asks the window manager to close the window.
         */
        public int close() throws X11Exception
        {
            return clientMsg("_NET_CLOSE_WINDOW", 0, 0, 0, 0, 0);
        }

        private X11.XWindowAttributes getAttributes(X11.Window window)
        {
            X11.XWindowAttributes attributes = new X11.XWindowAttributes();
            if (X11.INSTANCE.XGetWindowAttributes(display.getX11Display(), window, attributes) == 0)
            {
                throw new X11Exception("Cannot read the attributes of window " + window);
            }
            return attributes;
        }

        /**
         * Returns the child of the root window that holds this window: the window manager's
         * frame, or the window itself when it is not reparented.
         */
        private X11.Window getFrame()
        {
            X11.Window root = display.getRootWindow();
            X11.Window window = x11Window;
            while (true)
            {
                X11.WindowByReference rootReturn = new X11.WindowByReference();
                X11.WindowByReference parent = new X11.WindowByReference();
                PointerByReference children = new PointerByReference();
                if (X11.INSTANCE.XQueryTree(display.getX11Display(), window, rootReturn, parent,
                        children, new IntByReference()) == 0)
                {
                    throw new X11Exception("Cannot query the tree of window " + window);
                }
                if (children.getValue() != null)
                {
                    X11.INSTANCE.XFree(children.getValue());
                }
                if (parent.getValue().equals(root))
                {
                    return window;
                }
                window = parent.getValue();
            }
        }
    }

    /**
     * Reads a property of a window; returns null if the window has no such property. Items of
     * format 32 come as C longs, as Xlib hands them.
     */
    private static byte[] getProperty(Display display, X11.Window window, String name)
    {
        X11.AtomByReference type = new X11.AtomByReference();
        IntByReference format = new IntByReference();
        NativeLongByReference items = new NativeLongByReference();
        PointerByReference data = new PointerByReference();
        if (X11.INSTANCE.XGetWindowProperty(display.getX11Display(), window, display.getAtom(name),
                new NativeLong(0), new NativeLong(Integer.MAX_VALUE / 4), false,
                new X11.Atom(X11.AnyPropertyType), type, format, items, new NativeLongByReference(),
                data) != X11.Success)
        {
            throw new X11Exception("Cannot read " + name + " of window " + window);
        }
        Pointer value = data.getValue();
        try
        {
            if (format.getValue() == 0)
            {
                return null;
            }
            int size = format.getValue() == 32 ? Native.LONG_SIZE : format.getValue() / 8;
            return value.getByteArray(0, items.getValue().intValue() * size);
        }
        finally
        {
            if (value != null)
            {
                X11.INSTANCE.XFree(value);
            }
        }
    }

    /**
     * Reads a format-32 property value as longs; null stays null.
     */
    private static long[] getLongs(byte[] property)
    {
        if (property == null)
        {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(property).order(ByteOrder.nativeOrder());
        long[] values = new long[property.length / Native.LONG_SIZE];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = Native.LONG_SIZE == 8 ? buffer.getLong() : buffer.getInt() & 0xFFFFFFFFL;
        }
        return values;
    }
}
