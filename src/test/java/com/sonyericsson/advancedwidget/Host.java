/*
 * Robolectric helper that plays the home screen: it builds an activity holding the Power Tools
 * collapsed view and a hotspot widget. It also gives tests small tools to advance the main looper,
 * draw, tap, press keys and compare drawn components with drawables. A test builds a Host, calls
 * start before anything that needs the widgets, then calls launch or open to get the expanded
 * activity. The expanded view's private tool grid is reached by reflection.
 */
package com.sonyericsson.advancedwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sonyericsson.advancedwidget.onoff.WifiHotspot;
import com.sonyericsson.advancedwidget.powertools.PowerToolsActivity;
import com.sonyericsson.advancedwidget.powertools.PowerToolsCollapsedView;
import com.sonyericsson.advancedwidget.powertools.tools.ToolButton;
import com.sonyericsson.expandablewidget.CollapsedWidget;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** The home-screen host's part: a home screen holding both widgets, which it starts. */
public class Host {

    public final Activity home = Robolectric.buildActivity(Activity.class).setup().get();
    public final CollapsedWidget widget = new CollapsedWidget(home);
    public PowerToolsCollapsedView powerTools;
    public WifiHotspot hotspot;

    public Host() {
        // The phone's data connection, which this host has.
        TelephonyManager phone = home.getSystemService(TelephonyManager.class);
        // Registering the manager under the default subscription id makes createForSubscriptionId
        // with that id return this same manager.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultSubscriptionId(), phone);
    }

    /** Puts both widgets on the home screen, lays them out, draws them and gives them focus. */
    public Host start() {
        powerTools = new PowerToolsCollapsedView(widget);
        widget.setView(powerTools);
        hotspot = new WifiHotspot(home);
        LinearLayout screen = new LinearLayout(home);
        screen.setOrientation(LinearLayout.VERTICAL);
        // Fixed sizes give known tap points: the widget's centre is (150, 60) and the hotspot's is
        // (50, 50).
        screen.addView(powerTools, new LinearLayout.LayoutParams(300, 120));
        screen.addView(hotspot, new LinearLayout.LayoutParams(100, 100));
        home.setContentView(screen);
        // Runs the work already posted to the main looper, such as the layout pass, so both views
        // have sizes before they are drawn.
        idle(0);
        powerTools.onResume();
        powerTools.onFocus();
        hotspot.onResume();
        hotspot.onFocus();
        // requestFocusFromTouch takes focus even in touch mode, where a plain requestFocus may be
        // refused.
        powerTools.requestFocusFromTouch();
        draw(screen);
        return this;
    }

    /** Taps the Power Tools widget and starts the activity that it asks for. */
    public PowerToolsActivity launch() {
        // This is the centre of the 300×120 widget, so the tap lands on its button.
        tap(powerTools, 150, 60);
        // The intent that the tap started is taken from the home activity's shadow and used to
        // build and set up the expanded activity.
        return Robolectric.buildActivity(PowerToolsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Launches the Power Tools and draws frames until they are open. */
    public PowerToolsActivity open() {
        PowerToolsActivity activity = launch();
        // 60 frames at 20 ms each advance 1200 ms of looper time, with a draw at each step.
        frames(activity, 60);
        return activity;
    }

    public static void idle(long ms) {
        // Moves the main looper's clock ahead by ms and runs every task due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws a frame of the activity each 20 ms. */
    public static void frames(Activity activity, int count) {
        for (int i = 0; i < count; i++) {
            draw(activity.getWindow().getDecorView());
            idle(20);
        }
    }

    public static Bitmap draw(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void key(View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Whether the component, drawn alone, shows exactly the drawable. */
    public static boolean shows(Component component, int drawable) {
        // sameAs compares size, config and every pixel, so any scaling or tint makes the result
        // false.
        return component.createBitmap().sameAs(BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), drawable));
    }

    public static View expandedView(Activity activity) {
        return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The grid of tools, which the expanded view keeps to itself. */
    public static Container tools(Activity activity) throws Exception {
        View view = expandedView(activity);
        // getDeclaredField looks only at the view's own class, so the field must be declared
        // there.
        Field field = view.getClass().getDeclaredField("mTools");
        field.setAccessible(true);
        return (Container)field.get(view);
    }

    public static ToolButton tool(Activity activity, int id) throws Exception {
        // id is the child index in the grid, not a view id.
        return (ToolButton)tools(activity).getChild(id);
    }
}
