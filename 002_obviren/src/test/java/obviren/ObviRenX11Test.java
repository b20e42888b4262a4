/*
 * Integration tests that open real Swing frames and drive them through ObviRen against a live X
 * display. Window manager requests take effect asynchronously, so each check polls until it holds
 * or five seconds pass. The ObviRen instance is static and shared by all tests. Each test records
 * its frames in the per-instance list, and those frames are disposed after the test.
 */
package obviren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jnacontrib.x11.api.X;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the X display of DISPLAY with an EWMH window manager (.ci/run starts Xvfb and
 * openbox); skipped without one.
 */
class ObviRenX11Test {

    static ObviRen obviRen;
    final List<JFrame> frames = new ArrayList<>();
    /**
     * The nanosecond timestamp keeps these titles distinct from any other window on the display,
     * including windows left by earlier runs that may still be listed.
     */
    final String prefix = "ObviRen test " + System.nanoTime() + " ";

    @BeforeAll
    static void display() {
        assumeTrue(System.getenv("DISPLAY") != null, "no X display");
        try {
            obviRen = new ObviRen();
            // This listing probes for a working window manager. If it fails, the assumption below
            // skips the whole class instead of failing it.
            obviRen.getWindows();
        } catch (ObviRenException e) {
            assumeTrue(false, e.getMessage());
        }
    }

    /** Opens Swing frames with the given titles at the given x (y 60, 300x200) and waits till they are listed. */
    void open(final String[] titles, final int[] xs) throws Exception {
        // invokeAndWait builds the frames on the Swing event thread and returns only once all are
        // shown. That makes the frames list complete before the polling starts.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < titles.length; i++) {
                    JFrame frame = new JFrame(titles[i]);
                    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    frame.setBounds(xs[i], 60, 300, 200);
                    frame.setVisible(true);
                    frames.add(frame);
                }
            }
        });
        for (final String title : titles) {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Window w = obviRen.getWindowByTitle(title);
                    // The wait also requires a desktop number, which the window manager sets once
                    // it manages the window. Later assertions read getDesktop.
                    return w != null && w.isVisible() && w.getDesktop() != null;
                }
            });
        }
    }

    @AfterEach
    void dispose() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                for (JFrame frame : frames) {
                    frame.dispose();
                }
            }
        });
    }

    /** Window managers answer requests asynchronously: polls for up to five seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            // A missed deadline fails the test through this assertion. With 50 ms sleeps, the
            // condition is tried roughly a hundred times.
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(50);
        }
    }

    static void waitForBounds(final Window w, final int left, final int top, final int width, final int height) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return w.getLeft() == left && w.getTop() == top && w.getWidth() == width && w.getHeight() == height;
            }
        });
        // Once the four core values match, right and bottom must equal left plus width and top
        // plus height.
        assertEquals(left + width, w.getRight());
        assertEquals(top + height, w.getBottom());
    }

    List<String> titles(List<Window> windows) throws ObviRenException {
        List<String> titles = new ArrayList<>();
        for (Window w : windows) {
            titles.add(w.getTitle());
        }
        return titles;
    }

    XWindowExtended xWindow(String title) {
        // A separate display connection reaches the raw window so the test can call moveToDesktop.
        // Null comes back when no title matches.
        for (X.Window w : new XDisplayExtended().getWindows()) {
            if (w.getTitle().equals(title)) {
                return (XWindowExtended) w;
            }
        }
        return null;
    }

    @Test
    void listsFindsMovesResizesRaisesAndClosesWindows() throws Exception {
        final String one = prefix + "one", two = prefix + "two";
        // The frames are 300 wide and placed at x 50 and 400, so they do not overlap.
        open(new String[] {one, two}, new int[] {50, 400});
        assertTrue(titles(obviRen.getWindows()).containsAll(List.of(one, two)));
        final Window w = obviRen.getWindowByTitle(two);
        assertEquals(400, w.getLeft());
        assertEquals(60, w.getTop());
        assertNull(obviRen.getWindowByTitle(prefix + "nobody"));

        w.move(700, 300);
        // move must keep the size, so the current width and height are the expected ones.
        waitForBounds(w, 700, 300, w.getWidth(), w.getHeight());
        w.resize(120, 140, 420, 260);
        waitForBounds(w, 120, 140, 420, 260);

        // Raising the first window and then the second proves that the second activation really
        // moves focus. Focus is read from Swing's own frame state.
        obviRen.getWindowByTitle(one).bringToFront();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return frames.get(0).isFocused();
            }
        });
        w.bringToFront();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return frames.get(1).isFocused();
            }
        });
        assertEquals(0, w.getDesktop().getNumber());

        // Closing goes through the window manager. Because of DISPOSE_ON_CLOSE, the frame must
        // become undisplayable while the other window stays listed.
        w.close();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return obviRen.getWindowByTitle(two) == null;
            }
        });
        assertFalse(frames.get(1).isDisplayable());
        assertTrue(titles(obviRen.getWindows()).contains(one));
    }

    @Test
    void titlesMatchExactlyAndTheFirstListedWins() throws Exception {
        String same = prefix + "same";
        open(new String[] {same, same, prefix + "other"}, new int[] {50, 400, 750});
        assertEquals(2, obviRen.getWindowsByTitle(same).size());
        // The frame opened first, at x 50, is expected to win among equal titles.
        assertEquals(50, obviRen.getWindowByTitle(same).getLeft());
        // Matching is exact: different case, a shorter prefix and a trailing space all find
        // nothing.
        assertNull(obviRen.getWindowByTitle(same.toUpperCase()));
        assertNull(obviRen.getWindowByTitle(prefix + "sam"));
        assertTrue(obviRen.getWindowsByTitle(same + " ").isEmpty());
    }

    @Test
    void windowsOnAnotherDesktopAreListedButNotVisible() throws Exception {
        final String shown = prefix + "shown", away = prefix + "away";
        open(new String[] {shown, away}, new int[] {50, 400});
        // After the switch, the window stops counting as visible but is still listed and reports
        // desktop 1.
        xWindow(away).moveToDesktop(1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !titles(obviRen.getVisibleWindows()).contains(away);
            }
        });
        assertTrue(titles(obviRen.getVisibleWindows()).contains(shown));
        assertTrue(titles(obviRen.getWindows()).contains(away));
        assertEquals(1, obviRen.getWindowByTitle(away).getDesktop().getNumber());
    }
}
