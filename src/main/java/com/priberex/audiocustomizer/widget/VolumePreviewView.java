/*
 * Previews a profile's six stream volumes as progress bars: ring, notification, alarm, media,
 * voice call and system. Each bar's maximum comes from AudioManager at construction, so a level
 * passed to setLevels fills its bar in proportion to that stream's own range. setLevels empties
 * the ring, notification and system bars when the ringer mode is not normal. setEnabled fades the
 * bars and setActive bolds the labels; the two are independent.
 */
package com.priberex.audiocustomizer.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberex.audiocustomizer.R;

public class VolumePreviewView extends LinearLayout {

    /**
     * There is one bar and one label per stream. The bars carry the levels, and the labels only
     * change weight.
     */
    private ProgressBar ringBar;
    private ProgressBar alertBar;
    private ProgressBar alarmBar;
    private ProgressBar mediaBar;
    private ProgressBar voiceBar;
    private ProgressBar systemBar;
    private TextView ringText;
    private TextView alertText;
    private TextView alarmText;
    private TextView mediaText;
    private TextView voiceText;
    private TextView systemText;
    
    public VolumePreviewView(Context context) {
        this(context, null);
    }

    public VolumePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.volume_preview, this);
        ringBar = (ProgressBar) findViewById(R.id.volume_preview_ring);
        alertBar = (ProgressBar) findViewById(R.id.volume_preview_alert);
        alarmBar = (ProgressBar) findViewById(R.id.volume_preview_alarm);
        mediaBar = (ProgressBar) findViewById(R.id.volume_preview_media);
        voiceBar = (ProgressBar) findViewById(R.id.volume_preview_voice);
        systemBar = (ProgressBar) findViewById(R.id.volume_preview_system);
        ringText = (TextView)findViewById(R.id.volume_preview_ring_text);
        alertText = (TextView)findViewById(R.id.volume_preview_alert_text);
        alarmText = (TextView)findViewById(R.id.volume_preview_alarm_text);
        mediaText = (TextView)findViewById(R.id.volume_preview_media_text);
        voiceText = (TextView)findViewById(R.id.volume_preview_voice_text);
        systemText = (TextView)findViewById(R.id.volume_preview_system_text);
        // The maximums must be set before any levels, because ProgressBar clamps progress to its
        // max. With the default max of 100, a ring level of 7 would fill only 7% of the bar.
        initMaxVolumes(context);
    }

    public void setLevels(int ring, int alert, int alarm, int media, int voice, int system, int ringerMode) {
        // In any ringer mode other than normal, the ring, notification and system bars show empty
        // whatever levels are passed. For example, setLevels(5,5,5,5,5,5,RINGER_MODE_VIBRATE)
        // leaves alarm, media and voice at 5 and the other three at 0.
        if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            ring = 0;
            system = 0;
            alert = 0;
        }
        ringBar.setProgress(ring);
        alertBar.setProgress(alert);
        alarmBar.setProgress(alarm);
        mediaBar.setProgress(media);
        voiceBar.setProgress(voice);
        systemBar.setProgress(system);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // The alpha is applied to the progress drawable, so the bar graphic fades to 127 out
            // of 255 while the labels keep full color.
            ringBar.getProgressDrawable().setAlpha(255);
            alertBar.getProgressDrawable().setAlpha(255);
            alarmBar.getProgressDrawable().setAlpha(255);
            mediaBar.getProgressDrawable().setAlpha(255);
            voiceBar.getProgressDrawable().setAlpha(255);
            systemBar.getProgressDrawable().setAlpha(255);
        } else {
            ringBar.getProgressDrawable().setAlpha(127);
            alertBar.getProgressDrawable().setAlpha(127);
            alarmBar.getProgressDrawable().setAlpha(127);
            mediaBar.getProgressDrawable().setAlpha(127);
            voiceBar.getProgressDrawable().setAlpha(127);
            systemBar.getProgressDrawable().setAlpha(127);
        }        
    }
    
    /**
     * Only the six labels change weight, using the default font family; the bars are untouched.
     */
    public void setActive(boolean active) {
        if (active) {
            ringText.setTypeface(null, Typeface.BOLD);
            alertText.setTypeface(null, Typeface.BOLD);
            alarmText.setTypeface(null, Typeface.BOLD);
            mediaText.setTypeface(null, Typeface.BOLD);
            voiceText.setTypeface(null, Typeface.BOLD);
            systemText.setTypeface(null, Typeface.BOLD);
        } else {
            ringText.setTypeface(null, Typeface.NORMAL);
            alertText.setTypeface(null, Typeface.NORMAL);
            alarmText.setTypeface(null, Typeface.NORMAL);
            mediaText.setTypeface(null, Typeface.NORMAL);
            voiceText.setTypeface(null, Typeface.NORMAL);
            systemText.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void initMaxVolumes(Context context) {
        AudioManager audman = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // getStreamMaxVolume returns each stream's device-specific number of steps. For example,
        // on a ring stream with 7 steps, a level of 7 fills the bar and a level of 3 fills a
        // little under half.
        ringBar.setMax(audman.getStreamMaxVolume(AudioManager.STREAM_RING));
        alertBar.setMax(audman.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        alarmBar.setMax(audman.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        mediaBar.setMax(audman.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        voiceBar.setMax(audman.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        systemBar.setMax(audman.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
    }
}
