/*
 * Declares extra Xlib calls beyond JNA's X11 binding, mapped by name onto the native X11 library
 * that is loaded once into INSTANCE. Each method takes display and window handles from JNA's X11
 * types and returns the raw int result of the Xlib call.
 */
package obviren;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.platform.unix.X11;

import java.util.List;

/**
* Extended X API.
*/
interface X11Ext extends Library
{
    /**
     * Loading happens when the interface is first initialized; if the X11 library cannot be found,
     * that load fails.
     */
    X11Ext INSTANCE = Native.loadLibrary("X11", X11Ext.class);

    public int XConfigureWindow( X11.Display d,  X11.Window w,  int value_mask, XWindowChanges values);
    public int XMoveWindow( X11.Display d,  X11.Window w,  int x,  int y);
    public int XResizeWindow( X11.Display d,  X11.Window w,  int width,  int height);
    public int XMoveResizeWindow( X11.Display d,  X11.Window w,  int x,  int y,  int width,  int height);
    public int XUnmapWindow( X11.Display d,  X11.Window w);
    public int XIconifyWindow( X11.Display d,  X11.Window w,  int s);

    public int XDisplayWidth(X11.Display d, int screenNum);
    public int XDisplayHeight(X11.Display d, int screenNum);
    public int XDisplayWidthMM(X11.Display d, int screenNum);
    public int XDisplayHeightMM(X11.Display d, int screenNum);
    public int XScreenCount(X11.Display d);

    /**
     * Mirrors Xlib's XWindowChanges record used by XConfigureWindow, which reads only the members
     * selected in value_mask.
     */
    public static class XWindowChanges extends Structure
    {

        public int x;
        public int y;
        public int width;
        public int height;
        public int border_width;
        public X11.Window sibling;
        public int stack_mode;

        @Override
        protected List getFieldOrder()
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
