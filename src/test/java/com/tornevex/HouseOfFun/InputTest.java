/*
 * Drives the launched activity with synthetic touch, key, mouse and gamepad events and compares
 * what the engine received. Each event is built with MotionEvent.obtain or the KeyEvent
 * constructor and dispatched through the activity. AndroidHost.frame() then runs before the
 * assertions, so the engine calls the dispatch queued have been made. touches() turns each
 * recorded nativeTouch into a short string that can be compared.
 */
package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tornevex.HouseOfFun.host.AndroidHost;
import com.tornevex.HouseOfFun.host.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Touches, keys, mouse and gamepad reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /** A recorded nativeTouch as "action count ids xs ys", each array cut to the pointer count. */
    private static List<String> touches() {
        List<String> out = new ArrayList<>();
        for (String call : Engine.calls("nativeTouch")) {
            // A call reads "nativeTouch action count [ids] [xs] [ys]", so splitting at each " ["
            // leaves the name, action and count in part 0 and the three arrays in parts 1 to 3.
            String[] part = call.split(" \\[");
            String[] head = part[0].split(" ");
            int count = Integer.parseInt(head[2]);
            StringBuilder sb = new StringBuilder(head[1] + " " + count);
            // Only the first count entries of each array are kept, so slots past the pointer count
            // never enter the comparison. With count 2, an id array that starts "1, 4" becomes
            // "[1, 4]".
            for (int i = 1; i <= 3; i++) {
                List<String> values = Arrays.asList(part[i].replace("]", "").split(", "));
                sb.append(' ').append(values.subList(0, count));
            }
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * Each row is {id, x, y}. The row's position is the pointer index, which is what
     * ACTION_POINTER_DOWN and ACTION_POINTER_UP encode in their shifted bits.
     */
    private static MotionEvent touch(int action, float[][] pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) pointers[i][0];
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers.length, props, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Runs one frame after each event, so an event's engine call is made before the next event is
     * dispatched.
     */
    private static void send(HOFActivity activity, MotionEvent event) {
        activity.dispatchTouchEvent(event);
        AndroidHost.frame();
    }

    @Test
    public void touchReachesTheEngine() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        send(activity, touch(MotionEvent.ACTION_DOWN, new float[][] {{0, 40, 60}}));
        // The reported id is one more than the pointer id: pointer 0 arrives as 1.
        assertEquals(Arrays.asList("0 1 [1] [40] [60]"), touches());
        // several touches before the render thread runs reach it each as it was
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][] {{0, 150, 160}}));
        send(activity, touch(MotionEvent.ACTION_UP, new float[][] {{0, 200, 220}}));
        assertEquals(Arrays.asList("0 1 [1] [40] [60]", "1 1 [1] [150] [160]", "2 1 [1] [200] [220]"), touches());
    }

    @Test
    public void touchActionsAndPointers() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        float[][] one = {{0, 10, 20}};
        float[][] two = {{0, 10, 20}, {3, 100, 200}};
        send(activity, touch(MotionEvent.ACTION_DOWN, one));
        // Pointer index 1 (id 3) goes down. The engine gets action 0 with both pointers, ids 1 and
        // 4.
        send(activity, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
        send(activity, touch(MotionEvent.ACTION_MOVE, two));
        // Only the lifted pointer is reported.
        send(activity, touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), two));
        send(activity, touch(MotionEvent.ACTION_UP, one));
        send(activity, touch(MotionEvent.ACTION_DOWN, one));
        send(activity, touch(MotionEvent.ACTION_CANCEL, one));
        // Actions arrive as 0 down, 1 move, 2 up and 3 cancel. The POINTER_UP at index 1 reports
        // only id 4 at (100, 200) with count 1.
        assertEquals(Arrays.asList(
                "0 1 [1] [10] [20]",
                "0 2 [1, 4] [10, 100] [20, 200]",
                "1 2 [1, 4] [10, 100] [20, 200]",
                "2 1 [4] [100] [200]",
                "2 1 [1] [10] [20]",
                "0 1 [1] [10] [20]",
                "3 1 [1] [10] [20]"), touches());
    }

    /**
     * Sends a down and an up with the same time; the repeat count goes only on the down. A null
     * device means keyboard source and device id 0; otherwise the event has gamepad source and the
     * device's id, and the shadow attaches the device so getDevice returns it. One frame runs
     * after the pair.
     */
    private static void key(HOFActivity activity, int keyCode, int metaState, int repeat, InputDevice device) {
        long now = SystemClock.uptimeMillis();
        int source = device == null ? InputDevice.SOURCE_KEYBOARD : InputDevice.SOURCE_GAMEPAD;
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, action, keyCode, action == KeyEvent.ACTION_DOWN ? repeat : 0, metaState,
                    device == null ? 0 : device.getId(), 0, 0, source);
            shadowOf(event).setDevice(device);
            activity.dispatchKeyEvent(event);
        }
        AndroidHost.frame();
    }

    @Test
    public void keyMapping() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        int[] keys = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_BUTTON_START,
                KeyEvent.KEYCODE_BUTTON_SELECT};
        // Each mapped key gives a single call for its down/up pair. BUTTON_START arrives as Space
        // and BUTTON_SELECT as Escape.
        for (int code : keys) key(activity, code, 0, 0, null);
        // Not sent: a letter without a mapping (outside Google Play PC), Ctrl shortcuts, auto-repeats.
        key(activity, KeyEvent.KEYCODE_A, 0, 0, null);
        key(activity, KeyEvent.KEYCODE_ENTER, KeyEvent.META_CTRL_ON, 0, null);
        key(activity, KeyEvent.KEYCODE_ENTER, 0, 1, null);
        assertEquals(Arrays.asList("nativeHardwareKeyboardCode Enter", "nativeHardwareKeyboardCode Enter",
                "nativeHardwareKeyboardCode Tab", "nativeHardwareKeyboardCode Backspace", "nativeHardwareKeyboardCode Delete",
                "nativeHardwareKeyboardCode Escape", "nativeHardwareKeyboardCode Space", "nativeHardwareKeyboardCode Space",
                "nativeHardwareKeyboardCode Escape"), Engine.calls("nativeHardwareKeyboardCode"));
    }

    /**
     * A gamepad-only device with the given id and vendor id, named "pad" plus the id.
     */
    private static InputDevice gamepad(int id, int vendor) {
        return InputDeviceBuilder.newBuilder().setId(id).setName("pad" + id).setVendorId(vendor)
                .setSources(InputDevice.SOURCE_GAMEPAD).build();
    }

    @Test
    public void gamepadCursorButtonsAndSonySwap() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        android.view.View game = activity.findViewById(R.id.OpenGL_View);
        // The virtual cursor starts at the view's centre, rounded down: a 481-pixel-wide view
        // gives cx 240.
        int cx = game.getWidth() / 2;
        int cy = game.getHeight() / 2;
        InputDevice pad = gamepad(7, 0x45E);
        // The d-pad moves the virtual cursor (from the view's centre), A clicks at it, B is Escape, X nothing.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, pad);
        key(activity, KeyEvent.KEYCODE_BUTTON_A, 0, 0, pad);
        key(activity, KeyEvent.KEYCODE_BUTTON_B, 0, 0, pad);
        key(activity, KeyEvent.KEYCODE_BUTTON_X, 0, 0, pad);
        // One DPAD_RIGHT press moves the cursor 24 pixels right with y unchanged: cx 240 becomes
        // 264, reported through nativeMouseMove.
        assertEquals(Arrays.asList("nativeMouseMove " + (cx + 24) + " " + cy), Engine.calls("nativeMouseMove"));
        String at = "[" + (cx + 24) + "] [" + cy + "]";
        // A click is a down then an up touch at the cursor, with pointer id 1. B only sends
        // Escape, and X adds nothing to either list.
        assertEquals(Arrays.asList("0 1 [1] " + at, "2 1 [1] " + at), touches());
        assertEquals(Arrays.asList("nativeHardwareKeyboardCode Escape"), Engine.calls("nativeHardwareKeyboardCode"));

        // A Sony pad on ChromeOS has its face buttons swapped: B clicks, A does nothing, X and C are Escape.
        shadowOf(activity.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        InputDevice sony = gamepad(8, 0x54C);
        // Clearing Engine's calls leaves the cursor where it was: the expected clicks reuse the
        // same `at` as before.
        Engine.reset();
        key(activity, KeyEvent.KEYCODE_BUTTON_B, 0, 0, sony);
        key(activity, KeyEvent.KEYCODE_BUTTON_A, 0, 0, sony);
        key(activity, KeyEvent.KEYCODE_BUTTON_X, 0, 0, sony);
        key(activity, KeyEvent.KEYCODE_BUTTON_C, 0, 0, sony);
        // On the Sony pad, B gives the single click and A is ignored.
        assertEquals(Arrays.asList("0 1 [1] " + at, "2 1 [1] " + at), touches());
        // Two Escapes, one from X and one from C.
        assertEquals(Arrays.asList("nativeHardwareKeyboardCode Escape", "nativeHardwareKeyboardCode Escape"),
                Engine.calls("nativeHardwareKeyboardCode"));
    }

    /**
     * Builds a single pointer with the mouse tool type. The source is a parameter, so the same
     * helper also makes the stylus event. Both scroll axes are set on the coordinates.
     */
    private static MotionEvent mouse(int action, int source, float x, float y, float vscroll, float hscroll) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, hscroll);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, source, 0);
    }

    @Test
    public void mouseHoverAndWheel() throws Exception {
        HOFActivity activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
        int mouse = InputDevice.SOURCE_MOUSE;
        // Hover move reports its position; hover exit reports -1 -1.
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, mouse, 30, 40, 0, 0));
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_EXIT, mouse, 30, 40, 0, 0));
        // A stylus hovering over the touchscreen is not the mouse.
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_STYLUS, 50, 60, 0, 0));
        AndroidHost.frame();
        // One notch is 100 units, sign inverted; the horizontal axis counts only without a vertical one.
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, mouse, 30, 40, 1, 0));
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, mouse, 30, 40, 0, -2));
        activity.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, mouse, 30, 40, 0, 0));
        AndroidHost.frame();
        assertEquals(Arrays.asList("nativeMouseMove 30 40", "nativeMouseMove -1 -1"), Engine.calls("nativeMouseMove"));
        assertEquals(Arrays.asList("nativeMouseWheel -100.0", "nativeMouseWheel 200.0"), Engine.calls("nativeMouseWheel"));
    }
}
