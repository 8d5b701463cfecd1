/*
 * Shows a Wi-Fi hotspot on/off switch that reads and toggles the hotspot through WifiManager
 * methods found by name with reflection, and opens the system tethering settings screen when that
 * fails. A click, unless airplane mode is on, starts a four-frame animation and requests the
 * opposite of the cached hotspot state. The hotspot state broadcast then stops the animation, and
 * stopAnimation refreshes the icon. The receiver is registered in onFocus and unregistered in
 * onPause, and onFocus rereads the state because broadcasts sent in between are missed. The
 * animation runnable reposts itself every 333 ms until stopAnimation or onDestroy removes it.
 */
package com.sonyericsson.advancedwidget.onoff;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wifi Hotspot switch view.
 */
public class WifiHotspot extends OnOffView {

    /**
     * Current state of the animation.
     */
    private int mCurrentAnimState = 0;
    /**
     * Holds the four stage images as children 0 to 3; startAnimation builds it and stopAnimation
     * drops it, so the runnable checks it for null.
     */
    private Container mAnimationContainer;
    private Handler mHandler = new Handler();
    /**
     * Uptime in milliseconds of the next frame, advanced by 333 from the previous target rather
     * than from the current time, so delays in running a frame do not add up.
     */
    private long mNextTick;
    /**
     * True from startAnimation until stopAnimation; while set, clicks and new animation requests
     * are ignored.
     */
    private boolean mIsAnimating;
    /**
     * Set on the first layout; until then updateImages only refreshes the cached state and sets no
     * bitmap.
     */
    private boolean mLayoutCreated;
    /**
     * Picks the branch in the runnable: frames step forward 0 to 3 when true and backward 3 to 0
     * when false.
     */
    private boolean mIsTurningOn;
    /**
     * Cached result of isWifiHotspotEnabled, refreshed only by updateImages; toggleWifiHotspot
     * requests the opposite of this value.
     */
    private boolean mIsWifiHotspotEnabled;
    /**
     * Keeps onFocus from registering the receiver twice and onPause from unregistering it when it
     * is not registered.
     */
    private boolean mIsRegistered;
    private WifiManager mWifiManager;

    /**
     * Constructor.
     * 
     * @param context
     *            The context.
     */
    public WifiHotspot(Context context) {
        super(context);
        mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The first layout is where mIcon first gets a bitmap, so the icon is drawn once here.
        if (!mLayoutCreated) {
            mLayoutCreated = true;
            updateImages();
        }
    }

    @Override
    protected void onOnOffClick() {
        // Ignoring clicks during an animation also blocks a second toggle request before the
        // broadcast for the first arrives.
        if (!mIsAnimating) {
            ContentResolver contentResolver = mContext.getContentResolver();
            // A missing setting reads as 0, which counts as airplane mode off.
            boolean isAirplaneModeOn = Settings.System.getInt(contentResolver,
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;

            if (isAirplaneModeOn) {
                Resources resource = mContext.getResources();
                String message = resource.getString(R.string.toast_message_not_allow_turn_on_hotspot);
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            } else {
                // Both the animation direction and the toggle below follow the cached state, which
                // is not refreshed until stopAnimation calls updateImages.
                if (mIsWifiHotspotEnabled) {
                    startDisableAnimation();
                } else {
                    startEnableAnimation();
                }
                toggleWifiHotspot();
            }
        }
    }

    /**
     * Try to start the enable animation.
     */
    private void startEnableAnimation() {
        if (!mIsAnimating) {
            mCurrentAnimState = 0;
            mIsTurningOn = true;
            startAnimation();
        }
    }

    /**
     * Try to start the disable animation.
     */
    private void startDisableAnimation() {
        if (!mIsAnimating) {
            // Frame index 3 is where the disable sequence begins before stepping down to 0.
            mCurrentAnimState = 3;
            mIsTurningOn = false;
            startAnimation();
        }
    }

    /**
     * Start the animation.
     */
    private void startAnimation() {
        Resources resources = mContext.getResources();

        // Built on first use; stopAnimation nulls it, so each new animation rebuilds it and
        // decodes the four bitmaps again.
        if (mAnimationContainer == null) {
            mAnimationContainer = new Container();
            Image stage1 = new Image(
                    BitmapFactory.decodeResource(resources, R.drawable.hotspot_stage01));
            Image stage2 = new Image(
                    BitmapFactory.decodeResource(resources, R.drawable.hotspot_stage02));
            Image stage3 = new Image(
                    BitmapFactory.decodeResource(resources, R.drawable.hotspot_stage03));
            Image stage4 = new Image(
                    BitmapFactory.decodeResource(resources, R.drawable.hotspot_stage04));

            // All stages start hidden; the runnable shows one at a time by child index, which
            // depends on this add order.
            stage1.setVisible(false);
            stage2.setVisible(false);
            stage3.setVisible(false);
            stage4.setVisible(false);

            mAnimationContainer.addChild(stage1);
            mAnimationContainer.addChild(stage2);
            mAnimationContainer.addChild(stage3);
            mAnimationContainer.addChild(stage4);

            mButton.addChild(mAnimationContainer);
        }

        // The direction finally used comes from the cached hotspot flag, replacing the values the
        // callers set.
        if (mIsWifiHotspotEnabled) {
            mCurrentAnimState = 3;
            mIsTurningOn = false;
        } else {
            mCurrentAnimState = 0;
            mIsTurningOn = true;
        }

        // The static icon is hidden so only the stage frame shows; stopAnimation makes it visible
        // again.
        mIcon.setVisible(false);
        // The first frame runs as soon as the handler gets to it, and later frames are timed from
        // this value.
        mNextTick = SystemClock.uptimeMillis();
        mHandler.post(mRunnable);
        mIsAnimating = true;
    }

    /**
     * Stop the animation.
     */
    private void stopAnimation() {
        // Removing the pending callback ends the self-reposting loop before the container it draws
        // into is detached.
        mHandler.removeCallbacks(mRunnable);
        if (mAnimationContainer != null) {
            mButton.removeChild(mAnimationContainer);
            mAnimationContainer = null;
        }

        mIsAnimating = false;
        mIcon.setVisible(true);
        // Refreshes the cached flag and the icon, so the state reached after the broadcast is what
        // gets shown.
        updateImages();
    }

    /**
     * Update the images to match the current state.
     */
    private void updateImages() {
        // Read on every call, even before layout, so a click before the first layout still sees a
        // fresh state.
        mIsWifiHotspotEnabled = isWifiHotspotEnabled();
        if (mLayoutCreated) {
            Resources res = mContext.getResources();

            if (mIsWifiHotspotEnabled) {
                mIcon.setBitmap(BitmapFactory.decodeResource(res, R.drawable.hotspot_on));
            } else {
                mIcon.setBitmap(BitmapFactory.decodeResource(res, R.drawable.hotspot_off));
            }

            invalidate();
        }
    }

    /**
     * Check if the Wifi Hotspot is enabled.
     * 
     * @return true if enabled, otherwise false.
     */
    public boolean isWifiHotspotEnabled() {
        // Only state 13 counts as enabled; any other value, including the 0 returned when the
        // method is missing, reads as disabled.
        return getWifiHotspotState() == 13;
    }

    private int getWifiHotspotState() {
        // WifiManager#getWifiApState()
        int state = 0;
        // The method is looked up by name among the runtime class's declared methods; if none
        // matches or the call throws, state stays 0.
        Method[] wmMethods = mWifiManager.getClass().getDeclaredMethods();
        for (Method method : wmMethods) {
            if (method.getName().equals("getWifiApState")) {
                try {
                    state = (Integer)method.invoke(mWifiManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return state;
    }

    private void toggleWifiHotspot() {
        // WifiManager#getWifiApConfiguration()
        Method[] wmMethods = mWifiManager.getClass().getDeclaredMethods();
        // Stays null when no getWifiApConfiguration method is found or the call throws, which
        // leads to the settings screen below.
        WifiConfiguration wifiConfig = null;
        for (Method method : wmMethods) {
            if (method.getName().equals("getWifiApConfiguration")) {
                try {
                    wifiConfig = (WifiConfiguration)method.invoke(mWifiManager);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        if (wifiConfig == null) {
            // No hotspot configuration available, open the tethering settings.
            launchSettings();
        } else {
            // WifiManager#setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled)
            if (!mIsWifiHotspotEnabled && mWifiManager.isWifiEnabled()) {
                // When turning the hotspot on, station Wi-Fi is switched off first if it is on.
                mWifiManager.setWifiEnabled(false);
            }

            for (Method method : wmMethods) {
                if (method.getName().equals("setWifiApEnabled")) {
                    try {
                        // Requests the opposite of the cached state: with mIsWifiHotspotEnabled
                        // false this passes true.
                        boolean success = (Boolean)method.invoke(mWifiManager, wifiConfig,
                                !mIsWifiHotspotEnabled);
                        // A false result or a thrown exception opens the tethering settings.
                        if (!success) {
                            launchSettings();
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        launchSettings();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        launchSettings();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        launchSettings();
                    }
                }
            }
        }
    }

    private void launchSettings() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the activity start from a non-activity context, and NO_HISTORY keeps the
        // settings screen out of the back stack once the user leaves it.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY;

        intent.setFlags(flags);
        // Names the tethering settings activity in the system settings package directly.
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        mContext.startActivity(intent);
    }

    /**
     * Each run shows the next stage image and reposts itself for mNextTick, so it loops until its
     * callback is removed.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Do the enable animation:
            if (mAnimationContainer != null && mIsTurningOn) {
                // Enable sequence: state 0 hides child 3 and shows child 0, states 1 and 2 show
                // their own index, and 3 shows child 3 and wraps to 0, so frames run 0, 1, 2, 3,
                // 0.
                switch (mCurrentAnimState) {
                    case 0:
                        mAnimationContainer.getChild(3).setVisible(false);
                        mAnimationContainer.getChild(0).setVisible(true);
                        mCurrentAnimState++;
                        break;

                    case 1:
                        mAnimationContainer.getChild(0).setVisible(false);
                        mAnimationContainer.getChild(1).setVisible(true);
                        mCurrentAnimState++;
                        break;

                    case 2:
                        mAnimationContainer.getChild(1).setVisible(false);
                        mAnimationContainer.getChild(2).setVisible(true);
                        mCurrentAnimState++;
                        break;

                    case 3:
                        mAnimationContainer.getChild(2).setVisible(false);
                        mAnimationContainer.getChild(3).setVisible(true);
                        mCurrentAnimState = 0;
                        break;

                    default:
                        break;
                }
                invalidate();
            } else if (mAnimationContainer != null && !mIsTurningOn) { // Do the disable animation:
                // Disable sequence from 3: state 3 hides child 0 and shows child 3, states 2 and 1
                // show their own index, and 0 shows child 0 and wraps to 3, so frames run 3, 2, 1,
                // 0, 3.
                switch (mCurrentAnimState) {
                    case 0:
                        mAnimationContainer.getChild(1).setVisible(false);
                        mAnimationContainer.getChild(0).setVisible(true);
                        mCurrentAnimState = 3;
                        break;

                    case 1:
                        mAnimationContainer.getChild(2).setVisible(false);
                        mAnimationContainer.getChild(1).setVisible(true);
                        mCurrentAnimState--;
                        break;

                    case 2:
                        mAnimationContainer.getChild(3).setVisible(false);
                        mAnimationContainer.getChild(2).setVisible(true);
                        mCurrentAnimState--;
                        break;

                    case 3:
                        mAnimationContainer.getChild(0).setVisible(false);
                        mAnimationContainer.getChild(3).setVisible(true);
                        mCurrentAnimState--;
                        break;

                    default:
                        break;
                }
                invalidate();
            }

            // 333 ms per frame, so a full four-frame cycle takes 1332 ms.
            mNextTick += 333;
            mHandler.postAtTime(mRunnable, mNextTick);
        }
    };

    /**
     * Broadcast receiver to listen for Wi-Fi hotspot state changes.
     */
    private final BroadcastReceiver mWifiApListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which falls to the default case and is ignored.
            int state = intent.getIntExtra("wifi_state", -1);
            // States 11, 13 and 14 end the animation; 10 and 12 start the disable or enable
            // animation, which does nothing if one is already running.
            switch (state) {
                case 11:
                case 13:
                case 14:
                    stopAnimation();
                    break;

                case 10:
                    startDisableAnimation();
                    break;

                case 12:
                    startEnableAnimation();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the runnable would keep reposting itself after the view is destroyed.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onFocus() {
        if (!mIsRegistered) {
            mIsRegistered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            mContext.registerReceiver(mWifiApListener, filter);
        }

        // Broadcasts sent while unregistered are lost, so the state is read again here, and a
        // running animation stops if the hotspot already reports 11, 13 or 14.
        updateImages();
        if (mIsAnimating) {
            // The state is read fresh rather than from the cached flag, so states 11 and 14 are
            // seen too.
            int hotspotState = getWifiHotspotState();

            if (hotspotState == 11
                    || hotspotState == 13
                    || hotspotState == 14) {
                stopAnimation();
            }
        }

    }

    @Override
    public void onDefocus() {
        // Nothing to do
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag is checked first.
        if (mIsRegistered) {
            mContext.unregisterReceiver(mWifiApListener);
            mIsRegistered = false;
        }
    }
}
