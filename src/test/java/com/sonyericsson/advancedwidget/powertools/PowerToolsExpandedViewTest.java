/*
 * Robolectric tests of PowerToolsActivity, the expanded view opened from the widget. They follow
 * the opening frame by frame against the widget's snapshot and screen place. They also check the
 * count and labels of the tools with and without NFC, and DPAD navigation with wrap-around.
 * Finally, a back press or a touch outside the plate must close the activity and show the widget
 * again.
 */
package com.sonyericsson.advancedwidget.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.Host;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerToolsExpandedViewTest {

    /**
     * A new, already started Host for each test, since JUnit makes a new instance per test.
     */
    private final Host host = new Host().start();

    @Test
    public void opensFromTheWidgetWithLabelledTools() throws Exception {
        int plate = Host.draw(host.powerTools).getPixel(150, 60);
        int[] widget = new int[2];
        host.powerTools.getLocationOnScreen(widget);
        PowerToolsActivity activity = host.launch();
        Host.frames(activity, 1);
        // The first frame shows the widget's snapshot where the widget was, and hides the widget.
        assertEquals(plate, Host.draw(activity.getWindow().getDecorView())
                .getPixel(widget[0] + 150, widget[1] + 60));
        assertEquals(View.INVISIBLE, host.powerTools.getVisibility());
        Host.frames(activity, 60);
        Bitmap screen = Host.draw(activity.getWindow().getDecorView());
        // The top of the widget's place is empty; the plate stands at the centre.
        assertEquals(0, screen.getPixel(widget[0] + 150, widget[1] + 14) >>> 24);
        assertEquals(0xff, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2) >>> 24);
        Container tools = Host.tools(activity);
        // getChild gives null past the last child, so this proves exactly ten tools when the
        // device has no NFC.
        assertNull(tools.getChild(10));
        for (int i = 0; i < 10; i++) {
            assertTrue(tools.getChild(i).getChild(1) instanceof Label);
        }

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The NFC feature counts only for tools opened after it is set, and it then adds an
        // eleventh labelled tool.
        assertTrue(Host.tools(host.open()).getChild(10).getChild(1) instanceof Label);
    }

    @Test
    public void dpadMovesTheSelectionAndEnterClicksIt() {
        ContentResolver resolver = host.home.getContentResolver();
        WifiManager wifi = host.home.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        View view = Host.expandedView(host.open());
        // Of 10 tools, 4 a row: LEFT 0 -> 9, UP -> 5, DOWN -> 9, DOWN -> 1, UP -> 9.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP}) {
            Host.key(view, key);
        }
        Host.key(view, KeyEvent.KEYCODE_ENTER);
        // The selection ended on tool 9, roaming, so ENTER turns data roaming on and leaves Wi-Fi
        // as it was.
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DATA_ROAMING, 0));
        assertTrue(wifi.isWifiEnabled());
        // RIGHT 9 -> 0.
        Host.key(view, KeyEvent.KEYCODE_DPAD_RIGHT);
        // DPAD centre clicks like ENTER; tool 0 is Wi-Fi, which goes off.
        Host.key(view, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void backOrATouchOutsideThePlateCloses() {
        PowerToolsActivity activity = host.open();
        // After 20 frames the closing must be over and the widget shown again.
        activity.onBackPressed();
        Host.frames(activity, 20);
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, host.powerTools.getVisibility());

        activity = host.open();
        // The point (2, 2) lies outside the plate, and a down event alone must be enough to close.
        Host.touch(Host.expandedView(activity), MotionEvent.ACTION_DOWN, 2, 2);
        Host.frames(activity, 20);
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, host.powerTools.getVisibility());
    }
}
