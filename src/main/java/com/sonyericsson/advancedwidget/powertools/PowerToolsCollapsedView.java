/*
 * Draws a collapsed plate with eight setting icons (Wi-Fi, Bluetooth, brightness, mobile data,
 * ringer, GPS, auto-sync, airplane mode), each showing an on or off bitmap that matches the system
 * state, and opens PowerToolsActivity with a snapshot when pressed. getStates reads all states
 * into the static STATE_ON array. The icon grid is built on the first layout and repainted later
 * by updateImages, which re-reads everything, or by updateImage, which redraws one slot. From
 * onFocus to onPause, a broadcast receiver and a phone service-state listener feed changes in, and
 * mobile data is polled a few times after each data or connectivity change.
 */
package com.sonyericsson.advancedwidget.powertools;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sonyericsson.advancedwidget.onoff.AirplaneMode;
import com.sonyericsson.advancedwidget.onoff.OnOffView;
import com.sonyericsson.advancedwidget.onoff.R;
import com.sonyericsson.bidi.BidiUtils;
import com.sonyericsson.expandablewidget.CollapsedWidget;
import com.sonyericsson.uicomponents.ButtonRectangle;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.NinePatchImage;
import com.sonyericsson.uicomponents.util.BitmapCache;

import java.lang.reflect.Method;

/**
 * Present the Power Tools collapsed view. Contains the widget icons which is also
 * a button.
 */
public class PowerToolsCollapsedView extends OnOffView {

    /**
     * Slot indices shared by STATE_ON, TOOL_ON, TOOL_OFF and the child order of mContent; with
     * four per row, slots 0 to 3 form the first grid row and 4 to 7 the second.
     */
    private static final int WIFI = 0;
    private static final int BLUETOOTH = 1;
    private static final int BRIGHTNESS = 2;
    private static final int DATA_TRAFFIC = 3;
    private static final int SOUND = 4;
    private static final int GPS = 5;
    private static final int AUTO_SYNC = 6;
    private static final int AIRPLANE = 7;

    /**
     * Static, so every instance of this view reads and writes the same states, as does the static
     * listener class below. One entry per slot, indexed by the constants above.
     */
    private static final boolean[] STATE_ON = new boolean[8];
    /**
     * Must stay in the same order and length as TOOL_OFF and the slot constants; mNbrTools is
     * taken from this length.
     */
    private static final int[] TOOL_ON = { R.drawable.minimised_wifi_on,
            R.drawable.minimised_bluetooth_on, R.drawable.minimised_brightness_on,
            R.drawable.minimised_data_on, R.drawable.minimised_sound_on,
            R.drawable.minimised_gps_on, R.drawable.minimised_autosync_on,
            R.drawable.minimised_flight_on };
    private static final int[] TOOL_OFF = { R.drawable.minimised_wifi_off,
            R.drawable.minimised_bluetooth_off, R.drawable.minimised_brightness_off,
            R.drawable.minimised_data_off, R.drawable.minimised_sound_off,
            R.drawable.minimised_gps_off, R.drawable.minimised_autosync_off,
            R.drawable.minimised_flight_off };

    private final CollapsedWidget mCollapsedWidget;
    private WifiManager mWifiManager;
    private BluetoothAdapter mBluetoothAdapter;
    private ConnectivityManager mConnectivityManager;
    private AudioManager mAudioManager;
    private LocationManager mLocationManager;
    private TelephonyManager mTelephonyManager;
    private AirplaneServiceStateListener mPhoneStateListener;

    /**
     * Ringer mode from the last getStates call. When the sound slot is off, it picks the vibrate
     * bitmap instead of the plain off bitmap.
     */
    private int mRingerMode;
    /**
     * Counts the re-posts of mRunnable; updateDataTrafficState resets it to 0.
     */
    private int mNumberOfTries;
    private int mNbrTools;

    private Image mBackground;
    private Container mContent;
    /**
     * Set once createLayout has built mBackground and mContent. Paths that touch those fields
     * check it first, because they are null until then.
     */
    private boolean mLayoutCreated;
    private boolean mIsRegistered;

    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is read again on each run, so four reads happen at about 0, 500, 1000
            // and 1500 ms, giving the new data setting time to show.
            updateImage(DATA_TRAFFIC);
            // With the counter starting at 0, the run at 0 posts a run with count 1, and so on; at
            // count 3 nothing more is posted.
            if (mNumberOfTries < 3) {
                mNumberOfTries++;
                mHandler.postDelayed(mRunnable, 500);
            }
        }
    };

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // For intermediate Wi-Fi states (enabling, disabling, unknown), STATE_ON keeps its old
            // value, but the icon is still redrawn.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    STATE_ON[WIFI] = true;
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    STATE_ON[WIFI] = false;
                }
                updateImage(WIFI);

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    STATE_ON[BLUETOOTH] = true;
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    STATE_ON[BLUETOOTH] = false;
                }
                updateImage(BLUETOOTH);

            } else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {

                int state = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
                // Any of these three modes triggers a full refresh, so getStates re-reads
                // mRingerMode and the sound icon can switch between on, vibrate and off.
                if (state == AudioManager.RINGER_MODE_NORMAL
                        || state == AudioManager.RINGER_MODE_VIBRATE
                        || state == AudioManager.RINGER_MODE_SILENT) {
                    updateImages();
                }

            } else if (action.equals("com.android.phone.intent.ACTION_DATA_TRAFFIC_SWITCH")
                    || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The data setting is read several times, not once, because the new value can show
                // up only after the broadcast.
                updateDataTrafficState();
            } else {
                // Brightness, location provider and sync broadcasts have no cheap single-slot
                // path, so every state is re-read.
                updateImages();
            }

        }
    };

    /**
     * @param collapsedWidget The widget host
     */
    public PowerToolsCollapsedView(CollapsedWidget collapsedWidget) {
        super(collapsedWidget.getContext());
        mCollapsedWidget = collapsedWidget;
        // Eight tools, from the length of the TOOL_ON table.
        mNbrTools = TOOL_ON.length;
        init();
    }

    @Override
    protected void onOnOffClick() {
        Intent intent = new Intent();
        intent.putExtra("NEXT_CLICK_TIME", AirplaneMode.getNextClickTime());
        // Passes a snapshot of the whole view so the expanded activity can start from the
        // collapsed look.
        mCollapsedWidget.startExpandedActivity(PowerToolsActivity.class, intent,
                createSnapshot(this));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // getStates and createLayout run only on the first layout. createLayout sizes borders and
        // positions from getWidth and getHeight, which are only meaningful once the view has been
        // laid out.
        if (!mLayoutCreated) {
            mLayoutCreated = true;
            // Gets the initial states of the tools
            getStates();
            // Creates the widget layout and it's content
            createLayout();
        }
    }

    private void init() {
        // Gets the manager references to later get tools States
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        // Only Bluetooth is allowed to be null here; getStates checks for that, while the other
        // managers are used without checks.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mConnectivityManager =
            (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mAudioManager =
            (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void getStates() {

        // Each slot is overwritten only when its read succeeds; a failed brightness or data read
        // leaves the previous value in STATE_ON.
        STATE_ON[WIFI] = mWifiManager.isWifiEnabled();
        // A device without Bluetooth has no adapter; it shows as off.
        STATE_ON[BLUETOOTH] = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();

        try {
            // Brightness counts as on only when the stored level is above 150; for example, 150
            // shows off and 151 shows on.
            STATE_ON[BRIGHTNESS] =
                Settings.System
                        .getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) > 150;
        } catch (Settings.SettingNotFoundException doh) {
            doh.printStackTrace();
        }

        // The data switch is read by reflection, by name, over the manager's declared methods. If
        // no method has that name, the data slot keeps its previous value.
        Method[] cmMethods = mConnectivityManager.getClass().getDeclaredMethods();
        for (Method method : cmMethods) {
            if (method.getName().equals("getMobileDataEnabled")) {
                try {
                    STATE_ON[DATA_TRAFFIC] = ((Boolean)method.invoke(mConnectivityManager))
                            .booleanValue();
                } catch (Exception doh) {
                    doh.printStackTrace();
                }
            }
        }

        mRingerMode = mAudioManager.getRingerMode();
        // Only normal ringing counts as on; vibrate and silent both show as off here, and the
        // vibrate bitmap is chosen later from mRingerMode.
        if (mRingerMode == AudioManager.RINGER_MODE_NORMAL) {
            STATE_ON[SOUND] = true;
        } else {
            STATE_ON[SOUND] = false;
        }

        STATE_ON[GPS] = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        STATE_ON[AUTO_SYNC] = isAutoSyncEnabled();
        STATE_ON[AIRPLANE] = isAirplaneModeOn();
    }

    /**
     * @return if Airplane mode is on.
     */
    public boolean isAirplaneModeOn() {
        // A missing setting defaults to 0, which reads as off.
        return Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    private boolean isAutoSyncEnabled() {
        // Auto-sync shows as on only when master sync and the background data setting are both
        // enabled.
        boolean isAutoSyncEnabled = ContentResolver.getMasterSyncAutomatically();
        if (isAutoSyncEnabled) {
            if (!mConnectivityManager.getBackgroundDataSetting()) {
                isAutoSyncEnabled = false;
            }
        }
        return isAutoSyncEnabled;
    }

    private void createLayout() {
        Resources res = mContext.getResources();

        mBackground = new Image(res, R.drawable.minimised_plate);
        mBackground.setPosition(getWidth() * 0.5f, getHeight() * 0.5f);
        // The inherited mButton is taken out of mContainer; touches reach the plate's own
        // ButtonRectangle through onTouchEvent and mBackground instead.
        mContainer.removeChild(mButton);
        NinePatchImage collapsedHighlight = new NinePatchImage("OnOffHighLightImage", res,
                R.drawable.focus_highlight);
        collapsedHighlight.setContentSize(mBackground.getWidth() * 0.97f,
                mBackground.getHeight() * 0.91f);
        mBackground.addChild(collapsedHighlight);
        // The highlight is created hidden, sized to 97% of the plate's width and 91% of its
        // height.
        collapsedHighlight.setVisible(false);
        mContainer.addChild(collapsedHighlight);

        ButtonRectangle button = new ButtonRectangle(mBackground.getWidth(),
                mBackground.getHeight(), ViewConfiguration.get(mContext).getScaledTouchSlop()) {

            // Captured on press, before the pressed tint is applied, so the expanded activity gets
            // the unpressed look.
            private Bitmap snapshot;

            @Override
            public void onClick(float x, float y) {
                Intent intent = new Intent();
                intent.putExtra("NEXT_CLICK_TIME", AirplaneMode.getNextClickTime());
                mCollapsedWidget.startExpandedActivity(PowerToolsActivity.class, intent, snapshot);
            }

            @Override
            public void onPress(float x, float y) {
                snapshot = createSnapshot(PowerToolsCollapsedView.this);
                // Darkens the plate while pressed; onRelease removes the filter again.
                mBackground.getPaint().setColorFilter(
                        new LightingColorFilter(0x00998888, 0x00000000));
                invalidate();
            }

            @Override
            public void onRelease(float x, float y) {
                snapshot = null;
                mBackground.getPaint().setColorFilter(null);
                invalidate();
            }

        };
        // The button is fully transparent: it serves only as the touch area over the plate, and
        // the icons and background provide the visuals.
        button.setAlpha(0);

        mContent = new Container();
        mBackground.addChild(button);
        mBackground.addChild(mContent);

        // Setup toolbar dimensions
        int borderX = (int)(0.04f * (float)Math.sqrt(getWidth() * getHeight()));
        // Both borders scale with the square root of the view's area. For a 400 by 200 view,
        // sqrt(80000) is about 282.8, so borderX is 11 and borderY is 8.
        int borderY = (int)(0.03f * (float)Math.sqrt(getWidth() * getHeight()));
        int toolsPerRow = 4;
        float toolSpacingX = (mBackground.getWidth() - borderX) / toolsPerRow;
        float toolSpacingY = (mBackground.getHeight() - borderY) / 2f;
        // Grid is centred on the plate's middle. With a column spacing of 95, the start is -142.5,
        // so the four columns land at Math.round of -142.5, -47.5, 47.5 and 142.5, which gives
        // -142, -47, 48 and 143.
        float toolStartX = -(toolSpacingX / 2f) * 3;
        // With 8 tools and 4 per row, this gives -0.5 times the row spacing, so the two rows sit
        // half a spacing on either side of the centre.
        float toolStartY = -(toolSpacingY / 2f) * ((mNbrTools / toolsPerRow) - 1);
        Image image;

        for (int i = 0; i < mNbrTools; i++) {
            Bitmap on = BitmapCache.load(res, TOOL_ON[i]);
            Bitmap off = BitmapCache.load(res, TOOL_OFF[i]);

            // Creates the tool image with the according
            // initial state
            if (STATE_ON[i]) {
                image = new Image(on);
            } else {
                image = new Image(off);
            }

            int col = i % toolsPerRow;
            int row = i / toolsPerRow;

            int x = Math.round(col * toolSpacingX + toolStartX);
            int y = Math.round(row * toolSpacingY + toolStartY);

            // For right-to-left locales, each x is mirrored around the plate centre, so slot 0
            // ends up on the right.
            if (BidiUtils.isRtlAlphabet(getContext())) {
                x = -x;
            }
            image.setPosition(x, y);
            // Images are added in slot order, which lets the update methods find a slot's image
            // with mContent.getChild(index).
            mContent.addChild(image);
        }
    }

    private void updateImages() {

        if (mLayoutCreated) {
            // Re-reads every state before redrawing, unlike updateImage, which trusts STATE_ON as
            // already set by its caller.
            getStates();
            Resources res = mContext.getResources();
            for (int i = 0; i < mNbrTools; i++) {
                Bitmap on = BitmapCache.load(res, TOOL_ON[i]);
                Bitmap off = BitmapCache.load(res, TOOL_OFF[i]);
                Image image = (Image)mContent.getChild(i);
                if (STATE_ON[i]) {
                    image.setBitmap(on);
                } else if (i == SOUND && mRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    image.setBitmap(BitmapCache.load(res, R.drawable.minimised_sound_vibrate));
                } else {
                    image.setBitmap(off);
                }
            }
        }
        // Invalidates even before the layout exists; the first layout builds the icons from fresh
        // states anyway.
        invalidate();
    }

    private void updateImage(int index) {
        // The data slot is the only one this method re-reads itself, so the polling runnable can
        // call it without any other state work.
        if (index == DATA_TRAFFIC) {
            Method[] cmMethods = mConnectivityManager.getClass().getDeclaredMethods();
            for (Method method : cmMethods) {
                if (method.getName().equals("getMobileDataEnabled")) {
                    try {
                        STATE_ON[DATA_TRAFFIC] = ((Boolean)method.invoke(mConnectivityManager))
                                .booleanValue();
                    } catch (Exception doh) {
                        doh.printStackTrace();
                    }
                }
            }
        }

        if (mLayoutCreated) {
            Resources res = mContext.getResources();
            Bitmap on = BitmapCache.load(res, TOOL_ON[index]);
            Bitmap off = BitmapCache.load(res, TOOL_OFF[index]);
            Image image = (Image)mContent.getChild(index);
            if (STATE_ON[index]) {
                image.setBitmap(on);
            } else if (index == SOUND && mRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                image.setBitmap(BitmapCache.load(res, R.drawable.minimised_sound_vibrate));
            } else {
                image.setBitmap(off);
            }
        }
        invalidate();
    }

    private void updateDataTrafficState() {
        // Cancels any polling chain already pending before restarting the count; without this, two
        // chains could run interleaved, each with its own count.
        mHandler.removeCallbacks(mRunnable);
        mNumberOfTries = 0;
        mHandler.post(mRunnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // mBackground exists only after the first layout, so a touch before then would fail here.
        return mBackground.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBackground.draw(canvas);
        // Tells the widget host that this frame has been drawn.
        mCollapsedWidget.notifyDrawFinished();
    }

    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onFocus() {
        // Focus starts listening, refreshes every icon, then starts data polling, because the data
        // setting may have changed while no receiver was registered.
        registerListeners();
        updateImages();
        updateDataTrafficState();
    }

    @Override
    public void onDefocus() {
        // Feeds a cancel event into the same touch path as real touches; skipped before layout
        // because that path needs mBackground.
        if (mLayoutCreated) {
            dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }
    }

    @Override
    public void onPause() {
        // Listeners are active only between onFocus and onPause.
        unregisterListeners();
    }

    public void onStop() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BitmapCache.clear();
        // Stops pending data polls, so no update is posted to this view after it is destroyed.
        mHandler.removeCallbacks(mRunnable);
    }

    /**
     * Used to operate the registering of needed listeners.
     */
    public void registerListeners() {
        // The flag blocks double registration, and lets unregisterListeners skip unregistering a
        // receiver that is not registered, which Android rejects with an exception.
        if (!mIsRegistered) {
            mIsRegistered = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction("com.sonyericsson.advancedwidget.onoff.ACTION_BRIGHTNESS_SWITCH");
            intentFilter.addAction("com.android.phone.intent.ACTION_DATA_TRAFFIC_SWITCH");
            intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            intentFilter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
            // The listener object is reused across focus cycles; only its host is re-attached.
            if (mPhoneStateListener == null) {
                mPhoneStateListener = new AirplaneServiceStateListener(this);
            } else {
                mPhoneStateListener.setHost(this);
            }
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    /**
     * Used to operate the unregistering of needed listeners.
     */
    public void unregisterListeners() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            // Detaches the view from the listener, which then ignores any late callbacks because
            // of its null check.
            mPhoneStateListener.setHost(null);
            mIsRegistered = false;
        }
    }
    
    /**
     * Takes a snapshot of the supplied view.
     * @param view To create the snapshot of.
     * @return A bitmap snapshot of the view.
     */
    protected static Bitmap createSnapshot(View view) {
        Bitmap bitmap = null;
        if (view != null) {
            // The bitmap has the view's current size in ARGB_8888; passing a null view returns
            // null.
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Static nested class holding an explicit, detachable reference to its view, so
     * unregisterListeners can clear the reference with setHost(null).
     */
    static class AirplaneServiceStateListener extends PhoneStateListener {

        private PowerToolsCollapsedView mHost;

        public AirplaneServiceStateListener(PowerToolsCollapsedView host) {
            super();
            mHost = host;
        }

        public void setHost(PowerToolsCollapsedView host) {
            mHost = host;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            int state = serviceState.getState();
            // On these three service states, the airplane setting is re-read; other states, such
            // as emergency-only, are ignored.
            if (state == ServiceState.STATE_IN_SERVICE
                    || state == ServiceState.STATE_OUT_OF_SERVICE
                    || state == ServiceState.STATE_POWER_OFF) {
                if (mHost != null) {
                    // Writes the shared static state first, because updateImage only draws what
                    // STATE_ON already holds for the airplane slot.
                    STATE_ON[AIRPLANE] = mHost.isAirplaneModeOn();
                    mHost.updateImage(AIRPLANE);
                }
            }
        }
    }
}
