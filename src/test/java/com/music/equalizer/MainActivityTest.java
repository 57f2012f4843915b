/*
 * Robolectric tests that open MainActivity through its full lifecycle, then drive its switch,
 * tabs, sliders and knobs. They check the effect objects, the default shared preferences, the
 * toasts and the services started. Each test starts with empty preferences. Tests that simulate an
 * earlier run write keys such as initial, eqswitch or slider0 before calling open, so that
 * onCreate reads them. The equalizer answers from DeviceEqualizer's tables, or from
 * SixBandsFourPresets where a test configures that shadow.
 */
package com.music.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import device.DeviceEqualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the same default preferences the activity writes, so tests can seed them and read
     * back what was stored.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static MainActivity open() {
        // setup runs create through resume and makes the window visible, so views are laid out and
        // have the sizes that touch needs.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity openSwitchedOn() {
        MainActivity activity = open();
        // setChecked calls the activity's switch listener at once, so the effects are on when this
        // returns.
        activity.enableSwitch.setChecked(true);
        return activity;
    }

    /** Presses the knob at its right edge, three o'clock: a quarter of the way round, 250. */
    private static void touch(CircularSeekBar knob) {
        // Using width - 1 keeps the point inside the view. y at the exact centre makes the
        // vertical offset zero, so the knob's atan2 gives exactly 90 degrees, which is 250.
        float x = knob.getWidth() - 1, y = knob.getHeight() / 2f;
        // DOWN alone sets the progress through the knob's fall-through; UP ends the gesture.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    /**
     * Resolves a colour resource to ARGB so it compares with Paint.getColor.
     */
    private int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    @Test
    public void opensWithBandsPresetsReverbsAndTheSwitchOff() {
        MainActivity activity = open();
        // Ten preset names from the equalizer plus Custom appended last. Index 5 is the sixth
        // name, Heavy Metal.
        assertEquals(11, activity.presetTabs.getTabCount());
        assertEquals("Heavy Metal", activity.presetTabs.getTabAt(5).getText());
        assertEquals("Custom", activity.presetTabs.getTabAt(10).getText());
        assertEquals(7, activity.reverbTabs.getTabCount());
        // Centre frequencies arrive in milliHertz. 3600000 shows as 3kHz, so the fraction is
        // dropped.
        String[] labels = {"60Hz", "230Hz", "910Hz", "3kHz", "14kHz"};
        for (int i = 0; i < 5; i++) {
            assertEquals(labels[i], activity.centerFreqViews[i].getText().toString());
        }
        // A first launch marks itself initialised and stores the switch as off.
        assertTrue(prefs.getBoolean("initial", false));
        assertFalse(prefs.getBoolean("eqswitch", true));
        assertFalse(activity.enableSwitch.isChecked());
        assertFalse(activity.equalizer.getEnabled());
    }

    @Test
    public void masterSwitchTurnsEverythingOnAndOff() {
        MainActivity activity = open();
        // Clearing what open started means the next queue read sees only the toggle's intents.
        shadowOf(activity.getApplication()).clearStartedServices();
        activity.enableSwitch.setChecked(true);
        assertTrue(activity.equalizer.getEnabled() && activity.bassBoost.getEnabled()
                && activity.virtualizer.getEnabled() && activity.loudnessEnhancer.getEnabled()
                && activity.presetReverb.getEnabled() && activity.bandSeekBars[4].isEnabled());
        assertEquals(color(R.color.colorAccent), activity.bassSeekBar.progressPaint.getColor());
        assertEquals(R.drawable.round, shadowOf(activity.bandSeekBars[0].getThumb()).getCreatedFromResId());
        // Colour 0 is transparent; when switched off the background becomes R.color.rel instead.
        assertEquals(0, ((ColorDrawable) activity.relLayout.getBackground()).getColor());
        assertEquals(activity.getString(R.string.warning), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("eqswitch", false));
        // Each read takes the oldest queued intent, so the later read gets the stop intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.START, started.getAction());

        activity.enableSwitch.setChecked(false);
        assertFalse(activity.equalizer.getEnabled() || activity.bassBoost.getEnabled()
                || activity.loudnessSeekBar.isEnabled() || activity.bandSeekBars[4].isEnabled());
        assertEquals(color(R.color.progress_gray), activity.loudnessSeekBar.progressPaint.getColor());
        assertEquals(R.drawable.round_dis, shadowOf(activity.bandSeekBars[0].getThumb()).getCreatedFromResId());
        assertEquals(color(R.color.rel), ((ColorDrawable) activity.relLayout.getBackground()).getColor());
        assertFalse(prefs.getBoolean("eqswitch", true));
        assertEquals(ForegroundService.STOP,
                shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    /** A phone whose equalizer has six bands and four presets. */
    @Implements(Equalizer.class)
    public static class SixBandsFourPresets extends DeviceEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // duplicate lets this read in native order without changing the caller's buffer. The
            // first int is the parameter id.
            switch (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS:
                    return Optional.of(buffer(2).putShort(0, (short) 6));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(buffer(2).putShort(0, (short) 4));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }
    }

    @Test
    @Config(shadows = SixBandsFourPresets.class)
    public void otherBandAndPresetCountsOpenWithCustomLast() {
        MainActivity activity = openSwitchedOn();
        // Four presets plus Custom give five tabs, so Custom's position follows the reported count
        // rather than being fixed at 10.
        assertEquals(5, activity.presetTabs.getTabCount());
        assertEquals("Custom", activity.presetTabs.getTabAt(4).getText());
        activity.presetTabs.getTabAt(4).select();
        // Selecting Custom with six bands must leave the activity initialised and the equalizer
        // on.
        assertTrue(activity.initialized && activity.equalizer.getEnabled());
    }

    @Test
    public void devicePresetShowsItsLevelsAndKeepsTheCustomCurve() {
        MainActivity activity = openSwitchedOn();
        // This read records the custom curve before a device preset is picked, to show that
        // picking one does not overwrite it.
        int storedCustom = prefs.getInt("slider0", -1);
        activity.presetTabs.getTabAt(2).select();
        assertEquals(2, activity.equalizer.getCurrentPreset());
        // Dance boosts 60 Hz by 600 of the 3000 millibel range: 50 + 20.
        assertEquals(70, activity.bandSeekBars[0].getProgress());
        assertEquals(2, prefs.getInt("tabPos", -1));
        assertEquals(storedCustom, prefs.getInt("slider0", -1));
    }

    @Test
    public void customPutsTheStoredCurveBackOverADevicePreset() {
        // initial is seeded so the activity treats this as a later run and keeps these values. A
        // slider's 0..100 maps onto -1500..1500 at 30 millibels a step, so 25 gives -750.
        prefs.edit().putBoolean("initial", true).putInt("slider0", 0).putInt("slider1", 25).putInt("slider2", 50).putInt("slider3", 75)
                .putInt("slider4", 100).apply();
        MainActivity activity = openSwitchedOn();
        activity.presetTabs.getTabAt(10).select();
        int[] levels = {-1500, -750, 0, 750, 1500};
        for (int i = 0; i < 5; i++) {
            assertEquals(levels[i], activity.equalizer.getBandLevel((short) i));
            assertEquals(i * 25, activity.bandSeekBars[i].getProgress());
            assertEquals(i * 25, prefs.getInt("slider" + i, -1));
        }
    }

    @Test
    public void draggingABandSliderSelectsCustomAndStoresTheCurve() {
        MainActivity activity = openSwitchedOn();
        // A SeekBar changed from code reports fromUser as false. The test therefore calls the
        // activity's start-tracking callback first, as a real drag would.
        activity.onStartTrackingTouch(activity.bandSeekBars[1]);
        activity.bandSeekBars[1].setProgress(25);
        // 10 is Custom's tab with ten device presets.
        assertEquals(10, activity.presetTabs.getSelectedTabPosition());
        assertEquals(-750, activity.equalizer.getBandLevel((short) 1));
        assertEquals(25, prefs.getInt("slider1", -1));
        assertEquals(10, prefs.getInt("tabPos", -1));
    }

    @Test
    public void reverbTabSetsThePreset() {
        MainActivity activity = openSwitchedOn();
        // The reverb tab index is used as the preset number and is stored as spinnerPos.
        activity.reverbTabs.getTabAt(3).select();
        assertEquals(3, activity.presetReverb.getPreset());
        assertEquals(3, prefs.getInt("spinnerPos", -1));
    }

    @Test
    public void bassKnobSetsTheStrengthOnlyWhileSwitchedOn() {
        // While switched off the knob is disabled, so the first touch leaves the strength at 0.
        MainActivity activity = open();
        touch(activity.bassSeekBar);
        assertEquals(0, activity.bassBoost.getRoundedStrength());
        activity.enableSwitch.setChecked(true);
        touch(activity.bassSeekBar);
        assertEquals(250, activity.bassBoost.getRoundedStrength());
        assertEquals(250, prefs.getInt("bbslider", -1));
    }

    @Test
    public void virtualizerKnobSetsTheStrength() {
        MainActivity activity = openSwitchedOn();
        touch(activity.virtualSeekBar);
        assertEquals(250, activity.virtualizer.getRoundedStrength());
        assertEquals(250, prefs.getInt("virslider", -1));
    }

    @Test
    public void loudnessKnobSetsTheTargetGain() {
        MainActivity activity = openSwitchedOn();
        touch(activity.loudnessSeekBar);
        // The loudness gain is set to the knob's progress, 250, and stored as a float.
        assertEquals(250, (int) activity.loudnessEnhancer.getTargetGain());
        assertEquals(250, (int) prefs.getFloat("loudslider", -1));
    }

    @Test
    public void reopeningRestoresWhatWasSaved() {
        MainActivity first = openSwitchedOn();
        first.presetTabs.getTabAt(7).select();
        first.reverbTabs.getTabAt(5).select();
        touch(first.bassSeekBar);
        touch(first.virtualSeekBar);
        touch(first.loudnessSeekBar);

        // A second activity reads the preferences the first one left, which is all that carries
        // over.
        MainActivity again = open();
        assertTrue(again.enableSwitch.isChecked() && again.equalizer.getEnabled());
        assertEquals(7, again.equalizer.getCurrentPreset());
        assertEquals(7, again.presetTabs.getSelectedTabPosition());
        assertEquals(5, again.presetReverb.getPreset());
        assertEquals(5, again.reverbTabs.getSelectedTabPosition());
        assertEquals(250, again.bassBoost.getRoundedStrength());
        assertEquals(250, again.virtualizer.getRoundedStrength());
        assertEquals(250, (int) again.loudnessEnhancer.getTargetGain());
        // progress is package-private, so the test reads the restored knob value directly.
        assertEquals(250, again.loudnessSeekBar.progress);
    }

    @Test
    public void serviceRunsInTheForegroundUntilTold() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ForegroundService.class)
                .setAction(ForegroundService.START);
        // startCommand with flags 0 and start id 1 runs onStartCommand with the START intent.
        ServiceController<ForegroundService> running = Robolectric.buildService(ForegroundService.class, start)
                .create().startCommand(0, 1);
        Notification notification = shadowOf(running.get()).getLastForegroundNotification();
        // setOngoing(true) is what sets this flag.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // withIntent keeps the same service instance and sends STOP with start id 2.
        ServiceController<ForegroundService> stopping = running.withIntent(
                new Intent(start).setAction(ForegroundService.STOP)).startCommand(0, 2);
        assertTrue(shadowOf(stopping.get()).isForegroundStopped());
        assertNull(shadowOf(stopping.get()).getLastForegroundNotification());
        assertTrue(shadowOf(stopping.get()).isStoppedBySelf());
    }

    @Test
    public void failedSetUpDisablesEverythingAndStaysThere() {
        // The switch is stored on together with a tab position of 20, past the eleven tabs. For
        // this input the test expects set-up to fail.
        prefs.edit().putBoolean("initial", true).putBoolean("eqswitch", true).putInt("tabPos", 20).apply();
        MainActivity activity = open();
        assertEquals(activity.getString(R.string.disableOther), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.enableSwitch.isChecked() || activity.equalizer.getEnabled()
                || activity.presetReverb.getEnabled() || activity.bassSeekBar.isEnabled()
                || activity.bandSeekBars[2].isEnabled());
        assertEquals(color(R.color.progress_gray), activity.virtualSeekBar.progressPaint.getColor());

        ShadowToast.reset();
        // Turning the switch on after a failed set-up is refused: the switch unchecks itself and
        // the toast appears again.
        activity.enableSwitch.setChecked(true);
        assertFalse(activity.enableSwitch.isChecked() || activity.equalizer.getEnabled());
        assertEquals(activity.getString(R.string.disableOther), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatFrequencyCoversItsThreeRanges() {
        // No lifecycle is run, so formatFrequency works without views.
        MainActivity activity = new MainActivity();
        // The input is in milliHertz. Under 1 Hz gives an empty string, 999999 gives 999Hz and
        // 1000000 gives 1kHz.
        assertEquals("", activity.formatFrequency(999));
        assertEquals("999Hz", activity.formatFrequency(999999));
        assertEquals("1kHz", activity.formatFrequency(1000000));
    }
}
