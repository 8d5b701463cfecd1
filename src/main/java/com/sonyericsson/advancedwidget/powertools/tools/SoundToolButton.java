/*
 * Ringer tool whose icon has three states: normal, vibrate, and anything else as off. A click
 * switches only between normal and silent. Ringer mode broadcasts refresh the icon while the tool
 * is active.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches the ringer between normal and silent; vibrate shows its own icon.
 */
public class SoundToolButton extends ToolButton {

    private final AudioManager mAudioManager;

    public SoundToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
    }

    @Override
    protected int getImageId() {
        switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                return R.drawable.minimised_sound_on;
            case AudioManager.RINGER_MODE_VIBRATE:
                return R.drawable.minimised_sound_vibrate;
            // Silent and any other mode show the off icon.
            default:
                return R.drawable.minimised_sound_off;
        }
    }

    @Override
    protected void toggle() {
        // Only normal goes to silent; vibrate and silent both go to normal, so a tap from vibrate
        // turns the sound on.
        boolean isNormal = mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        mAudioManager.setRingerMode(isNormal ? AudioManager.RINGER_MODE_SILENT
                : AudioManager.RINGER_MODE_NORMAL);
    }
}
