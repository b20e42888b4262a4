/*
 * Makes the display return XWindowExtended objects: it takes the parent's window array and rewraps
 * each native handle, in the same order, bound to this display.
 */
package obviren;

import jnacontrib.x11.api.X;

/**
 *
 * Extended class Display, returns instances of extended class XWindowExtended
 *
 */
class XDisplayExtended extends X.Display
{
    @Override
    public X.Window[] getWindows() throws X.X11Exception {
        X.Window windows[] = super.getWindows();
        XWindowExtended returnWindows[] = new XWindowExtended[windows.length];
        for(int i=0; i<windows.length; i++) {
            returnWindows[i] = new XWindowExtended(this, windows[i].getX11Window());
        }
        return returnWindows;
    }
}
