/*
 * Shows a grid of tool buttons on a plate that flips out of the widget's on-screen position to the
 * view centre and back again. The component tree is built once, on the first layout, and the
 * widget snapshot and the tool plate are rendered into bitmaps that the 3D plate swaps between
 * mid-flip. Spring-driven open and timed close animations run as Scheduler tasks, which advance
 * once per onDraw. A single state field (opening, opened, closing, closed) gates key, touch, focus
 * and lifecycle handling, and the public lifecycle hooks refresh, deactivate or finish
 * accordingly.
 */
package com.sonyericsson.advancedwidget.powertools;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.sonyericsson.advancedwidget.nfc.NfcController;
import com.sonyericsson.advancedwidget.onoff.R;
import com.sonyericsson.advancedwidget.powertools.tools.AirplaneModeToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.AutoSyncToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.BluetoothToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.BrightnessToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.DataTrafficToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.GpsToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.NfcToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.RoamingToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.SoundToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.ToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.WifiHotspotToolButton;
import com.sonyericsson.advancedwidget.powertools.tools.WifiToolButton;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.expandablewidget.ExpandedActivity;
import com.sonyericsson.expandablewidget.RequestCallback;
import com.sonyericsson.uicomponents.ButtonRectangle;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image3d;
import com.sonyericsson.uicomponents.Label;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.Animation;
import com.sonyericsson.uicomponents.util.BitmapCache;
import com.sonyericsson.uicomponents.util.Scheduler;
import com.sonyericsson.uicomponents.util.SpringDynamics;

/**
 * Implements the rendering and animation of the Expanded Tools within the expanded activity.
 */
public class PowerToolsExpandedView extends View {

    private static final String TAG = PowerToolsExpandedView.class.getSimpleName();
    private static final boolean DEBUG_PRINT = false;

    /**
     * Margin between tools as a fraction of the tool size derived in createLayout.
     */
    private static final float TOOL_MARGIN_SIZE = 0.1f;
    private static final float TOOL_TEXT_SIZE = 0.16f;
    /**
     * Count of live instances, raised in the constructor and lowered in onDestroy; onStop reads it
     * to decide whether to show the widget again.
     */
    private static int sInstances = 0;
    /**
     * Grid width; createLayout and the D-pad handling both use it, so row and column maths stay
     * consistent.
     */
    private static int TOOLS_PER_ROW = 4;

    /**
     * Both tolerances are passed to SpringDynamics.isAtRest to decide when the open springs have
     * settled.
     */
    public static final float VELOCITY_TOLERANCE = 0.02f;
    public static final float POSITION_TOLERANCE = 0.01f;

    private static final int STATE_OPENING = 0;
    private static final int STATE_OPENED = 1;
    private static final int STATE_CLOSING = 2;
    private static final int STATE_CLOSED = 3;

    /**
     * Tool ids are both indexes into mTitles and the order of children in mTools. NFC is last so
     * that it can be left out by shortening the title array to ten entries.
     */
    private static final int WIFI = 0;
    private static final int BLUETOOTH = 1;
    private static final int BRIGHTNESS = 2;
    private static final int DATA_TRAFFIC = 3;
    private static final int SOUND = 4;
    private static final int GPS = 5;
    private static final int AUTO_SYNC = 6;
    private static final int AIRPLANE = 7;
    private static final int WIFI_HOTSPOT = 8;
    private static final int ROAMING = 9;
    private static final int NFC = 10;

    private ExpandedActivity mActivity;
    /**
     * Moves OPENING, then OPENED (set at the end of onOpened), then CLOSING (set in close), then
     * CLOSED (set in onStop); other code reads it to ignore input at the wrong time.
     */
    private int mState;
    /**
     * Equals mTitles.length, so 10 or 11 depending on NFC support.
     */
    private int mNbrTools;

    private Container mContent;
    private Scheduler mScheduler;
    private NinePatchImage mNinePatchBackground;
    private Container mTools;
    private Image3d mBackPlate;
    /**
     * The front bitmap is the widget snapshot; the back bitmap is the plate with the tools drawn
     * on it.
     */
    private Bitmap mFrontBitmap;
    private Bitmap mBackBitmap;
    private String[] mTitles;
    /**
     * Centre of the widget in this view's coordinates, which is where the open animation starts
     * and the close animation ends.
     */
    private float mWidgetX;
    private float mWidgetY;

    /**
     * Last focus state, kept so that onOpened can show the highlight if focus arrived while the
     * plate was still opening.
     */
    private boolean mHasHighlightFocus;
    private boolean mLayoutCreated;
    private static String TOOLS_HIGHLIGHT_IMAGE = "ExpandedHighLightImage";
    private NinePatchImage mExpandedHighlight;
    /**
     * Index of the highlighted tool in mTools; kept in the range 0 to mNbrTools - 1 by the key
     * handler.
     */
    private int mCurrentSelection = 0;

    public PowerToolsExpandedView(ExpandedActivity activity) {
        super(activity);
        sInstances++;
        mActivity = activity;
        mScheduler = new Scheduler();

        Resources res = getContext().getResources();

        // The title array length decides how many tools createLayout builds, so NFC gets a slot
        // only when the device reports the feature.
        boolean useNfc = false;
        PackageManager pm = getContext().getPackageManager();
        if (pm != null) {
            useNfc = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
        }
        if (useNfc) {
            mTitles = new String[NFC + 1];
        } else {
            mTitles = new String[NFC];
        }
        mTitles[WIFI] = res.getString(R.string.subtitle_expanded_wifi);
        mTitles[BLUETOOTH] = res.getString(R.string.subtitle_expanded_bluetooth);
        mTitles[BRIGHTNESS] = res.getString(R.string.subtitle_expanded_brightness);
        mTitles[DATA_TRAFFIC] = res.getString(R.string.subtitle_expanded_data);
        mTitles[SOUND] = res.getString(R.string.subtitle_expanded_sound);
        mTitles[GPS] = res.getString(R.string.subtitle_expanded_gps);
        mTitles[AUTO_SYNC] = res.getString(R.string.subtitle_expanded_auto_sync);
        mTitles[AIRPLANE] = res.getString(R.string.subtitle_expanded_airplane);
        mTitles[WIFI_HOTSPOT] = res.getString(R.string.subtitle_expanded_hotspot);
        mTitles[ROAMING] = res.getString(R.string.subtitle_expanded_roaming);
        if (useNfc) {
            mTitles[NFC] = res.getString(R.string.subtitle_expanded_nfc);
        }
        mNbrTools = mTitles.length;

        // Stays OPENING until OpenTask finishes and onOpened runs, so keys are swallowed and
        // close() does nothing during the flip.
        mState = STATE_OPENING;

        setFocusable(true);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows the highlight only once opened; losing focus always hides
                // it.
                if (hasFocus) {
                    if (mState == STATE_OPENED) {
                        mExpandedHighlight.setVisible(true);
                    }
                } else {
                    mExpandedHighlight.setVisible(false);
                }
                mHasHighlightFocus = hasFocus;
            }
        });

        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Keys are swallowed while the open animation runs
                if (mState == STATE_OPENING) {
                    return true;
                }
                if (mState == STATE_OPENED) {
                    boolean consumed = true;
                    // For each handled key, only ACTION_DOWN changes anything, but the matching
                    // ACTION_UP is still reported as consumed.
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Activating a tool by key reuses its touch click path, passing its
                            // own position as the click point.
                            ToolButton selectedTool = (ToolButton)mTools.getChild(mCurrentSelection);
                            selectedTool.onClick(selectedTool.getX(), selectedTool.getY());
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Right wraps from the last tool to the first; with 11 tools, 10 goes
                            // to 0.
                            mCurrentSelection = (mCurrentSelection + 1) % getNbrTools();
                            moveHighlight(mCurrentSelection);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            mCurrentSelection = mCurrentSelection - 1;
                            if (mCurrentSelection < 0) {
                                mCurrentSelection = getNbrTools() - 1;
                            }
                            moveHighlight(mCurrentSelection);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Up from the top row wraps to the same column on the bottom row, or
                            // to the row above it when the bottom row is short. With 11 tools the
                            // bottom row holds 8 to 10 (11 % 4 = 3). From 1: 1 < 3, so 11 - 3 + 1
                            // = 9. From 3: 3 >= 3, so 11 - 3 - 4 + 3 = 7.
                            if (mCurrentSelection >= TOOLS_PER_ROW) {
                                mCurrentSelection = mCurrentSelection - TOOLS_PER_ROW;
                            } else {
                                int toolsOnLastRow = (getNbrTools() % TOOLS_PER_ROW);
                                if (mCurrentSelection < toolsOnLastRow) {
                                    mCurrentSelection = (getNbrTools() - toolsOnLastRow) + mCurrentSelection;
                                } else {
                                    mCurrentSelection = (getNbrTools() - toolsOnLastRow - TOOLS_PER_ROW) + mCurrentSelection;
                                }
                            }
                            moveHighlight(mCurrentSelection);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Down moves one row unless no full row lies below, in which case it
                            // wraps to the same column on the top row. With 11 tools, 9 is not
                            // below 7, so 9 % 4 = 1. From 7, 7 is not below 7, so it goes to 3,
                            // because index 11 does not exist.
                            if (mCurrentSelection < getNbrTools() - TOOLS_PER_ROW) {
                                mCurrentSelection = mCurrentSelection + TOOLS_PER_ROW;
                            } else {
                                mCurrentSelection = mCurrentSelection % TOOLS_PER_ROW;
                            }
                            moveHighlight(mCurrentSelection);
                        }
                    } else {
                        consumed = false;
                    }
                    return consumed;
                }
                return false;
            }
        });

    }

    /**
     * Lays the highlight over the tool at pos; an index with no child leaves the highlight where
     * it was.
     */
    private void moveHighlight(int pos) {
        Component toolContainer = mTools.getChild(pos);
        if (toolContainer != null) {
            mExpandedHighlight.layout(toolContainer);
            postInvalidate();
        }
    }

    public void onBackPressed(){
       close();
    }

    public void onStart() {
    }

    /**
     * Resuming while closing ends the activity at once. Once opened, each tool is refreshed to
     * pick up changes made while paused; before the layout exists there is nothing to refresh.
     */
    public void onResume() {
        if (mState == STATE_CLOSING) {
            mActivity.finish();
        } else if (mLayoutCreated && mState == STATE_OPENED){
            int n = getNbrTools();

            for (int i = 0; i < n; i++) {
                ToolButton toolButton = getToolButton(i);
                toolButton.refresh();
            }
        }
    }

    public void onPause() {
        // A pause during the close animation finishes the activity rather than leaving it
        // half-closed.
        if (mState == STATE_CLOSING) {
            mActivity.finish();
        }
    }

    public void onStop() {
        // The early return makes repeated calls harmless, so the widget is re-shown and the tools
        // are deactivated only once.
        if (mState == STATE_CLOSED) {
            return;
        }
        mState = STATE_CLOSED;

        // Any count below 2 means this is the only live expanded view.
        if (sInstances < 2) { // show the widget again when no other expanded view is left
            mActivity.requestShowWidget(null);
        }

        if (mLayoutCreated){
            int n = getNbrTools();
            for (int i = 0; i < n; i++) {
                ToolButton toolButton = getToolButton(i);
                toolButton.deactivate();
            }
        }
    }

    public void onDestroy() {
        sInstances--;
        // Clears the shared cache that createLayout loaded the plate bitmaps into.
        BitmapCache.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout is built only once, here rather than in the constructor, because it needs the
        // activity's widget bounds and the view's laid-out size.
        if (!mLayoutCreated) {
            createLayout();
            mLayoutCreated = true;
        }
    }

    private void createLayout() {
        Resources res = mActivity.getResources();

        /* Widget position and size */
        Rect screenRect = mActivity.getWidgetScreenBounds();
        // Widget bounds are in screen coordinates; subtracting the status bar height converts them
        // to this view's coordinates, assuming the view sits just below the status bar.
        screenRect.offset(0, -mActivity.getStatusBarHeight());
        mWidgetX = screenRect.centerX();
        mWidgetY = screenRect.centerY();

        mContent = new Container();
        mTools = new Container();

        int count = getNbrTools();

        Bitmap pressedBitmap = BitmapCache.load(res, R.drawable.plate_pressed);
        Bitmap normalBitmap = BitmapCache.load(res, R.drawable.plate);

        // Tool size is the geometric mean of the plate bitmap's sides, so for a 100x64 bitmap
        // sqrt(6400) = 80, and the margin is 10% of that, 8.
        float toolWidth = (float)Math.sqrt(pressedBitmap.getWidth() * pressedBitmap.getHeight());
        float textSize = res.getDimension(R.dimen.text_size);
        float margin = toolWidth * TOOL_MARGIN_SIZE;

        // Press, release and image updates only repaint; the view's own state does not change on
        // clicks.
        ToolButton.Listener listener = new ToolButton.Listener() {

            @Override
            public void onToolRelease(ToolButton button) {
                invalidate();
            }

            @Override
            public void onToolPress(ToolButton button) {
                invalidate();
            }

            @Override
            public void onToolImageUpdated(ToolButton button) {
                invalidate();
            }

            @Override
            public void onToolDataUpdated(ToolButton button) {
            }

            @Override
            public void onToolClick(ToolButton button) {
            }
        };

        int touchslop = ViewConfiguration.get(mActivity).getScaledTouchSlop();

        for (int id = 0; id < count; id++) {
            ToolButton tool;
            switch (id) {
                case WIFI:
                    tool = new WifiToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case BLUETOOTH:
                    tool = new BluetoothToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case BRIGHTNESS:
                    tool = new BrightnessToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case DATA_TRAFFIC:
                    tool = new DataTrafficToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case SOUND:
                    tool = new SoundToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case GPS:
                    tool = new GpsToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case AUTO_SYNC:
                    tool = new AutoSyncToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case AIRPLANE:
                    tool = new AirplaneModeToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case WIFI_HOTSPOT:
                    tool = new WifiHotspotToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
                case NFC:
                    NfcController nfc = new NfcController(mActivity, mActivity);
                    tool = new NfcToolButton(normalBitmap, pressedBitmap, touchslop, mActivity, nfc, nfc);
                    break;
                // The only id left over is ROAMING (9), so it is the default.
                default:
                    tool = new RoamingToolButton(normalBitmap, pressedBitmap, touchslop, mActivity);
                    break;
            }
            tool.setListener(listener);
            tool.setFiltering(true);
            // Touch area grows by 5% of the tool's size on each side.
            int tx = (int)(tool.getWidth() * 0.05f);
            int ty = (int)(tool.getHeight() * 0.05f);
            tool.setTouchPadding(tx, ty, tx, ty);
            int row = id / TOOLS_PER_ROW;
            int col = id % TOOLS_PER_ROW;

            // Each grid cell is the plate bitmap plus the margin, and also plus the text size
            // vertically so that the label fits below the plate.
            int expandedWidth = (int) (pressedBitmap.getWidth() + margin);
            int expandedHeight = (int) (pressedBitmap.getHeight() + margin + textSize);

            float x = col * expandedWidth;
            // Right-to-left scripts mirror the column order: with 4 per row, column 0 goes to x =
            // 3 * cell and column 3 goes to 0.
            if(BidiUtils.isRtlAlphabet(getContext())) {
                x = (TOOLS_PER_ROW * expandedWidth) - expandedWidth - x;
            }
            tool.setPosition(x, row * expandedHeight);

            Label label = new Label();
            label.setTextTypeface(Typeface.create("SoMa", Typeface.NORMAL));
            label.setTextSize(textSize);
            label.setText(mTitles[id]);
            label.setPosition(0, tool.getHeight() * 0.49f, 0.5f, 0);

            // onOpened later reads each tool's label back as child index 1, so the order of
            // children added to a tool must be kept.
            mTools.addChild(tool);
            tool.addChild(label);
        }

        RectF toolBounds = mTools.measureBounds();
        // Shifting by the negated centre puts the grid's centre at the origin, which keeps it
        // centred on the plate that it is drawn onto.
        mTools.setPosition(-toolBounds.centerX(), -toolBounds.centerY());

        /* Back plate */
        mFrontBitmap = mActivity.getWidgetSnapshot();
        // Create the background nine patch
        mNinePatchBackground = new NinePatchImage(res, R.drawable.expanded_plate);
        // Plate content is the grid plus one margin on every side.
        mNinePatchBackground.setContentSize(Math.round(toolBounds.width() + 2 * margin),
                Math.round(toolBounds.height() + 2 * margin));
        // Tools are attached only long enough to render them into the back bitmap, then detached
        // so that onOpened can move them under mBackPlate.
        mNinePatchBackground.addChild(mTools);
        mBackBitmap = mNinePatchBackground.createBitmap();
        mNinePatchBackground.removeChild(mTools);

        // The plate first shows the widget snapshot at the widget's centre, so the opening flip
        // starts from what the widget already looked like.
        mBackPlate = new Image3d(mFrontBitmap);
        mContent.addChild(mBackPlate);

        mBackPlate.setPosition(mWidgetX, mWidgetY);

        // Add the highlight image
        mCurrentSelection = 0;
        Component toolContainer = mTools.getChild(mCurrentSelection);
        mExpandedHighlight = new NinePatchImage(TOOLS_HIGHLIGHT_IMAGE, res, R.drawable.focus_highlight);
        // Highlight is sized to 92% of the first tool and hidden until focus and the OPENED state
        // both hold.
        mExpandedHighlight.setContentSize(toolContainer.getWidth() * 0.92f, toolContainer.getHeight() * 0.92f);
        mExpandedHighlight.setVisible(false);
        mContent.addChild(mExpandedHighlight);

        /*
         * Schedule a task that will be executed on the first onDraw(), so that the open
         * animation starts once the view is drawn.
         */
        mScheduler.scheduleRunningTask(new Scheduler.Task() {
            // Returning false makes this a one-shot task; it runs inside the first onDraw, so
            // getWidth and getHeight are valid when OpenTask reads them.
            @Override
            public boolean onUpdate(long t) {
                onFirstDraw(t);
                return false;
            }
        });
    }

    /** Called from the first call to onDraw(Canvas) */
    private void onFirstDraw(long t) {
        // Hides the real widget only once the plate that replaces it is about to be drawn.
        mActivity.requestHideWidget(null);
        mScheduler.scheduleRunningTask(new OpenTask());
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches during closing are consumed and ignored.
        if (mState == STATE_CLOSING) {
            return true;
        }
        // A press that no component handles starts the close animation; close() itself ignores it
        // unless the state is OPENED.
        if (!mContent.dispatchTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                close();
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Animation tasks advance before each draw, so every running task updates once per frame.
        mScheduler.update();
        mContent.draw(canvas);
    }

    /**
     * Returns the tool that has the id number
     */
    private ToolButton getToolButton(int id) {
        return (ToolButton)mTools.getChild(id);
    }

    private int getNbrTools() {
        return mNbrTools;
    }

    private void close() {
        // Only an opened plate can close; taps, Back presses and repeats during opening, closing
        // or after closing do nothing.
        if (mState == STATE_OPENED) {
            mState = STATE_CLOSING;
            ((PowerToolsActivity)mActivity).dimBackground(0.0f);
            // Snapshotting the plate with its live tools, then hiding them, lets the flip run on a
            // single flat bitmap.
            mBackBitmap = mBackPlate.createBitmap();
            mBackPlate.setBitmap(mBackBitmap);
            mTools.setVisible(false);
            // Clears any running task, such as the label fade, so only the close animation is
            // left.
            mScheduler.unscheduleAllRunningTasks();
            mScheduler.scheduleRunningTask(new CloseTask());
            invalidate();
        }
    }

    /**
     * Reverses the open flip over 250 ms with ease-in-out: the plate travels from the view centre
     * back to the widget centre while turning 180 degrees around Y.
     */
    private class CloseTask extends Animation {
        private static final int ANIMATION_DURATION = 250;
        private float mDistToTargetX;
        private float mDistToTargetY;
        private boolean front;

        public CloseTask() {
            super(ANIMATION_DURATION);
            mExpandedHighlight.setVisible(false);
            front = true;
            setInterpolator(new AccelerateDecelerateInterpolator());
            // Offset from the widget centre to the view centre; at k = 0 the plate is at the
            // centre, and at k = 1 it is back on the widget.
            mDistToTargetX = getWidth() * 0.5f - mWidgetX;
            mDistToTargetY = getHeight() * 0.5f - mWidgetY;
        }

        @Override
        public void onUpdate(float k, float f) {
            mBackPlate.setPosition(mWidgetX + (1 - k) * mDistToTargetX, mWidgetY + (1 - k) * mDistToTargetY);
            if (front) {
                // Rotation goes from 0 to 180 until it passes 90; then the front snapshot is
                // swapped in and the angle is rewritten as -180 + 180k, which ends at 0. At k =
                // 0.6 the angle is 108 and triggers the swap; at k = 0.7 it becomes -54.
                mBackPlate.setRotation(0, 180 * k, 0);
            } else {
                mBackPlate.setRotation(0, -180 + 180 * k, 0);
            }
            if (front && mBackPlate.getRotationY() > 90) {
                front = false;
                mBackPlate.setBitmap(mFrontBitmap);
            }
            invalidate();
        }

        @Override
        public void onFinish() {
            // After the flip, a 30 ms task fades the plate out while the widget is asked to
            // reappear. The activity finishes only in that request's callback.
            mScheduler.scheduleRunningTask(new Animation(30) {
                @Override
                public void onUpdate(float k, float f) {
                    mBackPlate.setAlpha(255 - (int)(k * 255));
                    invalidate();
                }
            });
            mActivity.requestShowWidget(new RequestCallback() {
                @Override
                public void onCallback(Object result) {
                    mActivity.finish();
                }
            }, 30);
            invalidate();
        }
    }

    /**
     * Flips the plate from the widget to the view centre, using two springs that each run from 0
     * towards 1: one for position and one for rotation.
     */
    private class OpenTask implements Scheduler.Task {
        private static final float ROTATE_SPRING_STIFFNESS = 250;
        private static final float ROTATE_SPRING_DAMPING = 0.9f;
        private static final float MOVE_SPRING_STIFFNESS = 300;
        private static final float MOVE_SPRING_DAMPING = 0.9f;
        private static final int FADE_DURATION = 200;
        private boolean front = true;
        private float mDistToTargetX;
        private float mDistToTargetY;
        private SpringDynamics mMoveDynamics;
        private SpringDynamics mRotateDynamics;

        public OpenTask() {
            mDistToTargetX = (getWidth() * 0.5f) - mWidgetX;
            mDistToTargetY = (getHeight() * 0.5f) - mWidgetY;
            mMoveDynamics = new SpringDynamics();
            mMoveDynamics.setSpring(MOVE_SPRING_STIFFNESS, MOVE_SPRING_DAMPING);
            mMoveDynamics.setTargetPosition(1);
            mRotateDynamics = new SpringDynamics();
            mRotateDynamics.setSpring(ROTATE_SPRING_STIFFNESS, ROTATE_SPRING_DAMPING);
            mRotateDynamics.setTargetPosition(1);
            long t = Scheduler.now();
            mMoveDynamics.start(t);
            mRotateDynamics.start(t);
        }

        @Override
        public boolean onUpdate(long t) {
            boolean keepRunning = true;
            mMoveDynamics.update(t);
            mRotateDynamics.update(t);
            float k = mMoveDynamics.getPosition();
            float l = mRotateDynamics.getPosition();
            // Squaring each spring position gives a slow start; a spring position of 0.5 maps to
            // 0.25 of the travel or turn.
            k *= k;
            l *= l;
            mBackPlate.setPosition(mWidgetX + mDistToTargetX * k, mWidgetY + mDistToTargetY * k);
            if (front) {
                // Rotation goes from 0 towards -180. Past -90 the plate's back bitmap is swapped
                // in and the angle is rewritten as 180 - 180l, which ends at 0. At l = 0.6 the
                // angle is -108 and triggers the swap; at l = 0.7 it becomes 54.
                mBackPlate.setRotation(0, -180 * l, 0);
            } else {
                mBackPlate.setRotation(0, 180 - 180 * l, 0);
            }
            if (front && mBackPlate.getRotationY() < -90) {
                front = false;
                mBackPlate.setBitmap(mBackBitmap);
            }
            // Snaps to the exact target once the move spring settles, removing any leftover spring
            // error.
            if (mMoveDynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE)) {
                mBackPlate.setPosition(mWidgetX + mDistToTargetX , mWidgetY + mDistToTargetY);
            }

            // The rotation spring alone decides when the opening ends: rotation is reset to 0 and
            // onOpened is queued as its own one-shot task.
            if (mRotateDynamics.isAtRest(VELOCITY_TOLERANCE, POSITION_TOLERANCE)) {
                mBackPlate.setRotation(0, 0, 0);
                mScheduler.scheduleRunningTask(new Scheduler.Task() {
                    @Override
                    public boolean onUpdate(long t) {
                        onOpened();
                        return false;
                    }
                });
                keepRunning = false;
            }
            postInvalidate();
            return keepRunning;
        }

        /** Called immediately after this task stops running */
        private void onOpened() {
            // Replaces the pre-rendered plate with a fresh render of the background alone, because
            // the live tools are attached as children next.
            mBackPlate.setBitmap(mNinePatchBackground.createBitmap());
            // Transparent plate-sized button with an empty click; its draw override records its
            // screen position in mScreenX and mScreenY. If it reports touches as handled, presses
            // on bare plate do not reach onTouchEvent's close path.
            ButtonRectangle empty = new ButtonRectangle() {

                @Override
                public void onClick(float x, float y) {
                }

                @Override
                public void draw(Canvas canvas, float offsetX, float offsetY) {
                    super.draw(canvas, offsetX, offsetY);
                    float x = offsetX + getLeft();
                    float y = offsetY + getTop();
                    mScreenX = (int)x;
                    mScreenY = (int)y;
                }
            };
            empty.setSize(mBackPlate.getWidth(), mBackPlate.getHeight());
            empty.setAlpha(0);
            mBackPlate.addChild(empty);
            // mTools is added after the empty button, so the tools sit above it.
            mBackPlate.addChild(mTools);

            int n = getNbrTools();
            for (int i = 0; i < n; i++) {
                ToolButton tool = getToolButton(i);
                // Tools are activated only now and deactivated in onStop. Each label starts
                // invisible so that it can fade in.
                tool.activate();
                tool.getChild(1).setAlpha(0);
            }
            mExpandedHighlight.layout(mTools.getChild(mCurrentSelection));
            if (mHasHighlightFocus) {
                mExpandedHighlight.setVisible(true);
            }
            // Labels fade from 0 to 255 alpha over 200 ms; at k = 0.5 the alpha is 127.
            mScheduler.scheduleRunningTask(new Animation(FADE_DURATION) {
                @Override
                public void onUpdate(float k, float f) {
                    int alpha = (int)(k * 255);
                    int n = getNbrTools();
                    for (int i = 0; i < n; i++) {
                        ToolButton tool = getToolButton(i);
                        Component label = tool.getChild(1);
                        label.setAlpha(alpha);
                    }
                    postInvalidate();
                }
            });
            postInvalidate();
            // OPENED is set last, after the tools are live, so keys, focus and close() act only on
            // a complete layout.
            mState = STATE_OPENED;
        }
    }

}
