/*
 * Runs a one-screen controller for system-wide audio effects. It creates Equalizer, BassBoost,
 * Virtualizer and PresetReverb on audio session 0, plus LoudnessEnhancer on API 19+, and binds
 * preset tabs, reverb tabs, five band sliders and three circular sliders to them. User changes go
 * to the effects and are written to default SharedPreferences by saveSettings. restoreSettings
 * reads those preferences back into the effects, and applyEnabledState wraps it with the
 * foreground-service call and enabling or disabling the controls. The initialized flag gates every
 * listener: until onCreate's applyEnabledState succeeds, any slider or switch change routes to
 * disableControls.
 */
package com.music.equalizer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    TabLayout presetTabs;
    TabLayout.Tab presetTab;
    View relLayout;
    TabLayout reverbTabs;
    TabLayout.Tab reverbTab;
    SwitchCompat enableSwitch = null;
    Equalizer equalizer = null;
    BassBoost bassBoost = null;
    Virtualizer virtualizer = null;
    LoudnessEnhancer loudnessEnhancer = null;
    PresetReverb presetReverb = null;
    /**
     * Placeholder band range until onCreate replaces both ends with the equalizer's reported level
     * range, in millibels.
     */
    int minLevel = 0;
    int maxLevel = 100;
    /**
     * The layout has exactly five band sliders and labels, so bands beyond index 4 are never shown
     * or bound.
     */
    SeekBar[] bandSeekBars = new SeekBar[5];
    TextView[] centerFreqViews = new TextView[5];
    /**
     * Band count reported by the equalizer. Loops cap it at 5 when touching the view arrays.
     */
    int bandCount = 0;
    CircularSeekBar bassSeekBar;
    CircularSeekBar virtualSeekBar;
    CircularSeekBar loudnessSeekBar;
    LinearLayout loudnessView;
    ArrayList<String> presetNames;
    /**
     * Index into presetTabs. The last index (presetNames.size() - 1) is the appended "Custom"
     * entry, and the other indexes map one-to-one to equalizer preset numbers.
     */
    int presetIndex = 0;
    /**
     * Tab position, passed straight to PresetReverb.setPreset as the reverb preset number.
     */
    int reverbIndex = 0;
    ArrayList<String> reverbNames;
    /**
     * True while a tab listener saves and then restores. It makes saveSettings skip the band
     * slider keys so the stored custom values survive for restoreSettings to read.
     */
    boolean updatingCustom = false;
    /**
     * Set only after the first applyEnabledState succeeds and cleared by disableControls. Slider
     * and switch listeners act on the effects only while it is true.
     */
    boolean initialized;
    boolean presetChanged;

    /**
     * Pushes saved preferences into the effects and index fields. Missing effects are rebuilt with
     * priority 100 on session 0, and presetNames must already be filled because the Custom check
     * reads its size. It does not touch the UI sliders, so callers run the sync methods
     * afterwards.
     */
    public void restoreSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        presetIndex = prefs.getInt("tabPos", 0);
        reverbIndex = prefs.getInt("spinnerPos", 0);
        // Stored switch state overrides the true set in onCreate; it defaults to on when the key
        // is absent.
        enableSwitch.setChecked(prefs.getBoolean("eqswitch", true));
        try {
            if (bassBoost != null) {
                bassBoost.setStrength((short) prefs.getInt("bbslider", 0));
            } else {
                bassBoost = new BassBoost(100, 0);
                bassBoost.setStrength((short) prefs.getInt("bbslider", 0));
            }

            if (virtualizer != null) {
                virtualizer.setStrength((short) prefs.getInt("virslider", 0));
            } else {
                virtualizer = new Virtualizer(100, 0);
                virtualizer.setStrength((short) prefs.getInt("virslider", 0));
            }

            // LoudnessEnhancer exists only on API 19+, so on older versions this block leaves the
            // field null and sets nothing. The gain is stored as a float and truncated to int
            // here.
            if (loudnessEnhancer != null) {
                if (Build.VERSION.SDK_INT >= 19) {
                    loudnessEnhancer.setTargetGain((int) prefs.getFloat("loudslider", 0));
                }
            } else {
                if (Build.VERSION.SDK_INT >= 19) {
                    loudnessEnhancer = new LoudnessEnhancer(0);
                    loudnessEnhancer.setTargetGain((int) prefs.getFloat("loudslider", 0));
                }
            }
            // Last step in the try, so a failure here is only logged and none of the effect
            // strengths above are undone.
            presetReverb.setPreset((short) reverbIndex);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // Anything other than the final "Custom" index is a built-in preset number handed to
        // usePreset.
        if (presetIndex != presetNames.size() - 1) {
            try {
                equalizer.usePreset((short) presetIndex);
            } catch (Throwable ex) {
                onError();
                ex.printStackTrace();
            }
        } else {
            // Converts a stored 0–100 slider percentage to a band level. For a range of
            // -1500..1500, span 3000 and slider 70 give 3000*70/100 - 1500 = 600.
            equalizer.setBandLevel((short) 0, (short) ((maxLevel - minLevel) * (prefs.getInt("slider0", 0)) / 100 + minLevel));
            equalizer.setBandLevel((short) 1, (short) ((maxLevel - minLevel) * (prefs.getInt("slider1", 0)) / 100 + minLevel));
            equalizer.setBandLevel((short) 2, (short) ((maxLevel - minLevel) * (prefs.getInt("slider2", 0)) / 100 + minLevel));
            equalizer.setBandLevel((short) 3, (short) ((maxLevel - minLevel) * (prefs.getInt("slider3", 0)) / 100 + minLevel));
            equalizer.setBandLevel((short) 4, (short) ((maxLevel - minLevel) * (prefs.getInt("slider4", 0)) / 100 + minLevel));
        }
    }

    /**
     * Fallback when the effects cannot be driven: shows a toast, turns off every effect and
     * control, and clears initialized so later listener calls keep landing here. It assumes every
     * effect field is non-null.
     */
    public void disableControls() {
        Toast.makeText(this, R.string.disableOther, Toast.LENGTH_LONG).show();
        reverbTabs.setEnabled(false);
        presetTabs.setEnabled(false);
        enableSwitch.setChecked(false);
        initialized = false;
        if (Build.VERSION.SDK_INT >= 19) {
            // The guard matches the API level at which onCreate creates loudnessEnhancer.
            loudnessEnhancer.setEnabled(false);
        }
        loudnessSeekBar.setEnabled(false);
        loudnessSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
        virtualizer.setEnabled(false);
        virtualSeekBar.setEnabled(false);
        virtualSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
        bassSeekBar.setEnabled(false);
        bassSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
        bassBoost.setEnabled(false);
        for (int i = 0; i < 5; i++) {
            bandSeekBars[i].setEnabled(false);
        }
        equalizer.setEnabled(false);
        presetReverb.setEnabled(false);
    }

    /**
     * Failure paths for presets and reverbs call this. Its body is empty, so those failures are
     * only logged by the callers.
     */
    public void onError() {
    }

    /**
     * Runs once per install, keyed on the absence of "initial". It seeds preferences from the
     * effects' current values with every switch off. That means the first applyEnabledState starts
     * with the effects disabled.
     */
    public void initDefaultPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        if (!prefs.contains("initial")) {
            editor.putBoolean("initial", true);
            editor.putBoolean("eqswitch", false);
            editor.putBoolean("bbswitch", false);
            editor.putBoolean("virswitch", false);
            editor.putInt("bbslider", bassBoost.getRoundedStrength());
            editor.putBoolean("loudswitch", false);
            if (Build.VERSION.SDK_INT >= 19) {
                editor.putFloat("loudslider", loudnessEnhancer.getTargetGain());
            }
            editor.putInt("virslider", virtualizer.getRoundedStrength());
            // Inverse of the restore mapping, assuming a range centred on zero. Level 600 with
            // span 3000 gives 600*100/3000 + 50 = 70, and level 0 gives 50.
            editor.putInt("slider0", (equalizer.getBandLevel((short) 0) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("slider1", (equalizer.getBandLevel((short) 1) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("slider2", (equalizer.getBandLevel((short) 2) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("slider3", (equalizer.getBandLevel((short) 3) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("slider4", (equalizer.getBandLevel((short) 4) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("tabPos", 0);
            editor.putInt("spinnerPos", 0);
            editor.apply();
        }
    }

    /**
     * Takes a centre frequency in milliHertz, as Equalizer.getCenterFreq returns it, and truncates
     * to whole units. 60000 gives "60Hz", 3600000 gives "3kHz", and anything under 1000 gives an
     * empty label.
     */
    public String formatFrequency(int milliHertz) {
        if (milliHertz < 1000) return "";
        if (milliHertz < 1000000)
            return (milliHertz / 1000 + "Hz");
        return (milliHertz / 1000000 + "kHz");
    }

    /**
     * Writes the switch, the tab indexes and each effect's current strength. Missing effects are
     * created along the way, so this has the side effect of rebuilding them. apply() commits
     * asynchronously.
     */
    public void saveSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Marking "initial" on every save keeps initDefaultPrefs from reseeding after any save.
        editor.putBoolean("initial", true);
        editor.putBoolean("eqswitch", enableSwitch.isChecked());
        editor.putInt("tabPos", presetIndex);
        editor.putInt("spinnerPos", reverbIndex);
        try {
            if (bassBoost != null) {
                editor.putInt("bbslider", bassBoost.getRoundedStrength());
            } else {
                bassBoost = new BassBoost(100, 0);
                editor.putInt("bbslider", bassBoost.getRoundedStrength());
            }

            if (virtualizer != null) {
                editor.putInt("virslider", virtualizer.getRoundedStrength());
            } else {
                virtualizer = new Virtualizer(100, 0);
                editor.putInt("virslider", virtualizer.getRoundedStrength());
            }

            if (loudnessEnhancer != null) {
                if (Build.VERSION.SDK_INT >= 19) {
                    editor.putFloat("loudslider", loudnessEnhancer.getTargetGain());
                }
            } else {
                if (Build.VERSION.SDK_INT >= 19) {
                    loudnessEnhancer = new LoudnessEnhancer(0);
                    editor.putFloat("loudslider", loudnessEnhancer.getTargetGain());
                }
            }
        } catch (Throwable ex) {
            // Any failure while reading the effects replaces all three stored strengths with 0.
            editor.putInt("bbslider", 0);
            editor.putInt("virslider", 0);
            editor.putFloat("loudslider", (float) 0);
            ex.printStackTrace();
        }

        // Band levels are stored only for the Custom preset. While updatingCustom is set they are
        // left alone, so the earlier custom values are what restoreSettings then reads.
        if (presetIndex == presetNames.size() - 1 && !updatingCustom) {
            editor.putInt("slider0", (equalizer.getBandLevel((short) 0) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("slider1", (equalizer.getBandLevel((short) 1) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("slider2", (equalizer.getBandLevel((short) 2) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("slider3", (equalizer.getBandLevel((short) 3) * 100 / (maxLevel - minLevel) + 50));
            editor.putInt("slider4", (equalizer.getBandLevel((short) 4) * 100 / (maxLevel - minLevel) + 50));
        }

        editor.apply();
    }

    /**
     * Sends a start or stop action to ForegroundService that matches the switch. It is called on
     * every applyEnabledState and every switch toggle, so repeated start requests are possible.
     */
    public void updateForegroundService() {
        Intent notificationIntent;
        if (enableSwitch.isChecked()) {
            notificationIntent = new Intent(this, ForegroundService.class);
            notificationIntent.setAction("com.music.foregroundservice.action.startforeground");
        } else {
            notificationIntent = new Intent(this, ForegroundService.class);
            notificationIntent.setAction("com.music.foregroundservice.action.stopforeground");
        }
        startService(notificationIntent);
    }

    //Subrotina para atualizar o slider de Bass Boost
    public void syncBassSeekBar() {
            if (bassBoost != null) {
                bassSeekBar.setProgress(bassBoost.getRoundedStrength());
            } else {
                bassSeekBar.setProgress(0);
            }
    }

    //Subrotina para atualizar o slider de Loudness Enhancer
    public void syncLoudnessSeekBar() {
        if (loudnessEnhancer != null) {
            if (Build.VERSION.SDK_INT >= 19) {
                // Target gain is in millibels and is truncated to int for the slider. Below API 19
                // the enhancer is never created, so the null branch sets 0.
                loudnessSeekBar.setProgress((int) loudnessEnhancer.getTargetGain());
            }
        } else {
            loudnessSeekBar.setProgress(0);
        }
    }

    //Subrotina para atualizar o slider das 5 bandas.
    public void syncBandSliders() {
        //EQ SLIDERS
        for (int i = 0; (i < bandCount) && (i < 5); i++) {
            short progress;
            if (equalizer != null) {
                progress = equalizer.getBandLevel((short) i);
            } else {
                progress = 0;
            }
            // Same level-to-percentage mapping as saveSettings. Level -1500 on a -1500..1500 range
            // gives -50 + 50 = 0.
            bandSeekBars[i].setProgress((progress * 100 / (maxLevel - minLevel)) + 50);
        }
    }

    //Sub para habilitar ou desabilitar todos os efeitos e controles conforme o switch
    public void applyEnabledState() {
        // Order matters. Effects receive saved values before being enabled, and the sliders are
        // synced last so they show what restoreSettings applied. Any exception propagates to
        // onCreate, which then calls disableControls.
        restoreSettings();
        updateForegroundService();
        if (enableSwitch.isChecked()) {
            reverbTabs.setEnabled(true);
            presetTabs.setEnabled(true);
            presetTabs.setClickable(true);
            // A background colour of 0 is fully transparent, which clears the grey overlay applied
            // in the disabled branch.
            relLayout.setBackgroundColor(0);
            for (int i = 0; i < 5; i++) {
                bandSeekBars[i].setEnabled(true);
                bandSeekBars[i].setThumb(getResources().getDrawable(R.drawable.round));
            }
            equalizer.setEnabled(true);
            presetReverb.setEnabled(true);
            bassSeekBar.setEnabled(true);
            bassSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.colorAccent));
            bassBoost.setEnabled(true);
            virtualizer.setEnabled(true);
            virtualSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.colorAccent));
            virtualSeekBar.setEnabled(true);
            if (Build.VERSION.SDK_INT >= 19) {
                loudnessEnhancer.setEnabled(true);
            }
            loudnessSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.colorAccent));
            loudnessSeekBar.setEnabled(true);
        } else {
            reverbTabs.setEnabled(false);
            presetTabs.setEnabled(false);
            presetTabs.setClickable(false);
            relLayout.setBackgroundColor(getResources().getColor(R.color.rel));
            for (int i = 0; i < 5; i++) {
                bandSeekBars[i].setEnabled(false);
                bandSeekBars[i].setThumb(getResources().getDrawable(R.drawable.round_dis));
            }
            equalizer.setEnabled(false);
            presetReverb.setEnabled(false);
            bassSeekBar.setEnabled(false);
            bassSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
            bassBoost.setEnabled(false);
            virtualizer.setEnabled(false);
            virtualSeekBar.setEnabled(false);
            virtualSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
            if (Build.VERSION.SDK_INT >= 19) {
                loudnessEnhancer.setEnabled(false);
            }
            loudnessSeekBar.setEnabled(false);
            loudnessSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
        }
        // On the first call from onCreate the tab listeners are not yet attached, so these
        // selections do not trigger saves. An out-of-range stored index yields a null tab and
        // throws here.
        reverbTab = reverbTabs.getTabAt(reverbIndex);
        reverbTab.select();
        presetTab = presetTabs.getTabAt(presetIndex);
        presetTab.select();
        syncBandSliders();
        syncBassSeekBar();
        syncVirtualSeekBar();
        syncLoudnessSeekBar();
    }

    //Subrotina para atualizar o slider de Sonoridade Virtual
    public void syncVirtualSeekBar() {
        if (virtualizer != null) {
            virtualSeekBar.setProgress(virtualizer.getRoundedStrength());
        } else {
            virtualSeekBar.setProgress(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View lookups must follow setContentView. Every field below is later used without null
        // checks.
        setContentView(R.layout.activity_main);
        relLayout = findViewById(R.id.rel);
        presetTabs = findViewById(R.id.tabLayout);
        reverbTabs = findViewById(R.id.reverbTab);
        enableSwitch = findViewById(R.id.switchEnable);
        // Provisional value only; restoreSettings later overwrites it with the stored switch
        // state.
        enableSwitch.setChecked(true);
        bandSeekBars[0] = findViewById(R.id.mySeekBar0);
        centerFreqViews[0] = findViewById(R.id.centerFreq0);
        bandSeekBars[1] = findViewById(R.id.mySeekBar1);
        centerFreqViews[1] = findViewById(R.id.centerFreq1);
        bandSeekBars[2] = findViewById(R.id.mySeekBar2);
        centerFreqViews[2] = findViewById(R.id.centerFreq2);
        bandSeekBars[3] = findViewById(R.id.mySeekBar3);
        centerFreqViews[3] = findViewById(R.id.centerFreq3);
        bandSeekBars[4] = findViewById(R.id.mySeekBar4);
        centerFreqViews[4] = findViewById(R.id.centerFreq4);
        bassSeekBar = findViewById(R.id.bassSeekBar);
        virtualSeekBar = findViewById(R.id.virtualSeekBar);
        loudnessSeekBar = findViewById(R.id.volSeekBar);
        loudnessView = findViewById(R.id.loudnessView);
        presetNames = new ArrayList<>();
        reverbNames = new ArrayList<>();
        reverbNames.add("None");
        reverbNames.add("Small Room");
        reverbNames.add("Medium Room");
        reverbNames.add("Large Room");
        reverbNames.add("Medium Hall");
        reverbNames.add("Large Hall");
        reverbNames.add("Plate");
        // Priority 100 on session 0 attaches each effect to the global output mix. A construction
        // failure throws out of onCreate, because it is outside the try below.
        equalizer = new Equalizer(100, 0);
        bassBoost = new BassBoost(100, 0);
        presetReverb = new PresetReverb(100, 0);
        virtualizer = new Virtualizer(100, 0);

        // LoudnessEnhancer needs API 19, so older devices hide its panel instead, and every later
        // use is guarded by the same check.
        if (Build.VERSION.SDK_INT >= 19) {
            loudnessEnhancer = new LoudnessEnhancer(0);
        } else {
            loudnessView.setVisibility(View.GONE);
        }
        if (equalizer != null) {
            bandCount = equalizer.getNumberOfBands();
            short[] bandLevelRange = equalizer.getBandLevelRange();
            minLevel = bandLevelRange[0];
            // The range replaces the 0..100 placeholders. Every slider/level conversion divides by
            // maxLevel - minLevel.
            maxLevel = bandLevelRange[1];

            // Only existing bands, up to five, get this activity as their listener and a frequency
            // label. Sliders beyond bandCount stay unbound.
            for (short i = 0; (i < bandCount) && (i < 5); i++) {
                int centerFreq = equalizer.getCenterFreq(i);
                bandSeekBars[i].setOnSeekBarChangeListener(this);
                centerFreqViews[i].setText(formatFrequency(centerFreq));
            }

            // Preset names arrive in preset-number order, so a tab position equals the preset
            // number passed to usePreset.
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++)
                presetNames.add(equalizer.getPresetName(i));

            //Adiciona "Custom" ao fim da lista.
            presetNames.add("Custom");

            //Adiciona nomes das presets aos botoes.
            for (short i = 0; i < presetNames.size(); i++)
                presetTabs.addTab(presetTabs.newTab().setText(presetNames.get(i)));
        }

        //Adiciona nomes dos reverbs aos botoes
        reverbTabs.addTab(reverbTabs.newTab().setText("None"));
        // Tab order 0..6 matches PresetReverb's preset constants from PRESET_NONE to PRESET_PLATE,
        // so a tab position is used directly as the preset.
        reverbTabs.addTab(reverbTabs.newTab().setText("Small Room"));
        reverbTabs.addTab(reverbTabs.newTab().setText("Medium Room"));
        reverbTabs.addTab(reverbTabs.newTab().setText("Large Room"));
        reverbTabs.addTab(reverbTabs.newTab().setText("Medium Hall"));
        reverbTabs.addTab(reverbTabs.newTab().setText("Large Hall"));
        reverbTabs.addTab(reverbTabs.newTab().setText("Plate"));

        // Defaults must exist before applyEnabledState reads them. This call also reads the
        // effects, so it needs them constructed first.
        initDefaultPrefs();

        // initialized becomes true only if the whole restore, enable and select sequence succeeds.
        // Otherwise everything is switched off.
        try {
            applyEnabledState();
            initialized = true;
        } catch (Throwable ex) {
            disableControls();
            ex.printStackTrace();
        }

        // Registered after the initial tab selection, so restoring the saved reverb does not
        // immediately save it again.
        reverbTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position;
                position = tab.getPosition();

                if (position <= reverbNames.size()) {
                    try {
                        // Sets the effect before recording the index, so a failed setPreset leaves
                        // reverbIndex and the preferences unchanged.
                        presetReverb.setPreset((short) position);
                        reverbIndex = position;
                        saveSettings();
                    } catch (Throwable ex) {
                        onError();
                        ex.printStackTrace();
                    }
                } else {
                    updatingCustom = true;
                    reverbIndex = position;
                    saveSettings();
                    restoreSettings();
                    updatingCustom = false;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Preset tabs work in two modes. Built-in presets are applied directly, while the last tab
        // reapplies the stored custom band levels.
        presetTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position;
                position = tab.getPosition();
                if (position < presetNames.size() - 1) {
                    try {
                        // Applies the preset, syncs the sliders to the equalizer's new levels,
                        // then saves. Because presetIndex is no longer Custom, the stored custom
                        // band values are kept.
                        equalizer.usePreset((short) position);
                        presetChanged = true;
                        presetIndex = position;
                        syncBandSliders();
                        saveSettings();
                    } catch (Throwable ex) {
                        onError();
                        ex.printStackTrace();
                    }
                } else {
                    // The Custom path saves with updatingCustom set so the stored band values are
                    // not overwritten, then restoreSettings applies them to the equalizer and the
                    // sliders are synced.
                    updatingCustom = true;
                    presetIndex = position;
                    saveSettings();
                    restoreSettings();
                    syncBandSliders();
                    updatingCustom = false;
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The circular slider's progress goes straight into setStrength with no scaling, so the
        // slider's maximum determines the strength range used.
        virtualSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int i, boolean fromUser) {
                if (initialized) {
                    virtualizer.setStrength((short) i);
                    saveSettings();
                } else {
                    disableControls();
                }
            }
        });
        // Same pattern as the virtualizer slider: raw progress becomes the bass boost strength and
        // is saved at once.
        bassSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int i, boolean fromUser) {
                if (initialized) {
                    bassBoost.setStrength((short) i);
                    saveSettings();
                } else {
                    disableControls();
                }
            }
        });

        loudnessSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int i, boolean fromUser) {
                if (initialized) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        // Progress is used directly as target gain in millibels. Below API 19 only
                        // the save runs.
                        loudnessEnhancer.setTargetGain(i);
                    }
                    saveSettings();
                } else {
                    disableControls();
                }
            }
        });

        if (equalizer != null) {
            // Mirrors the enabled and disabled branches of applyEnabledState without calling
            // restoreSettings, so effects keep their current values. saveSettings runs mid-way to
            // persist the new switch state before the service is updated.
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (initialized) {
                        if (enableSwitch.isChecked()) {
                            reverbTabs.setEnabled(true);
                            presetTabs.setEnabled(true);
                            presetTabs.setClickable(true);
                            relLayout.setBackgroundColor(0);
                            equalizer.setEnabled(true);
                            presetReverb.setEnabled(true);
                            saveSettings();
                            for (int i = 0; i < 5; i++) {
                                bandSeekBars[i].setEnabled(true);
                                bandSeekBars[i].setThumb(getResources().getDrawable(R.drawable.round));
                            }
                            // The warning toast is shown only when the switch is turned on.
                            Toast.makeText(getApplicationContext(), R.string.warning, Toast.LENGTH_SHORT).show();
                            if (Build.VERSION.SDK_INT >= 19) {
                                loudnessEnhancer.setEnabled(true);
                            }
                            loudnessSeekBar.setEnabled(true);
                            loudnessSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.colorAccent));
                            bassBoost.setEnabled(true);
                            bassSeekBar.setEnabled(true);
                            bassSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.colorAccent));
                            virtualizer.setEnabled(true);
                            virtualSeekBar.setEnabled(true);
                            virtualSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.colorAccent));
                        } else {
                            reverbTabs.setEnabled(false);
                            presetTabs.setEnabled(false);
                            presetTabs.setClickable(false);
                            presetReverb.setEnabled(false);
                            relLayout.setBackgroundColor(getResources().getColor(R.color.rel));
                            equalizer.setEnabled(false);
                            saveSettings();
                            for (int i = 0; i < 5; i++) {
                                bandSeekBars[i].setEnabled(false);
                                bandSeekBars[i].setThumb(getResources().getDrawable(R.drawable.round_dis));
                            }
                            if (Build.VERSION.SDK_INT >= 19) {
                                loudnessEnhancer.setEnabled(false);
                            }
                            loudnessSeekBar.setEnabled(false);
                            loudnessSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
                            bassBoost.setEnabled(false);
                            bassSeekBar.setEnabled(false);
                            bassSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
                            virtualizer.setEnabled(false);
                            virtualSeekBar.setEnabled(false);
                            virtualSeekBar.setCircleProgressColor(ContextCompat.getColor(getBaseContext(),R.color.progress_gray));
                        }
                        updateForegroundService();
                    } else {
                        disableControls();
                    }
                }
            });
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Band moves are ignored until setup has succeeded.
        if (equalizer == null || !initialized)
            return;
        // Percentage to level. With range -1500..1500, progress 70 gives -1500 + 3000*70/100 =
        // 600. fromUser is not checked, so progress set by syncBandSliders also writes back
        // through here.
        int level = minLevel + (maxLevel - minLevel) * progress / 100;

        for (int i = 0; i < bandCount; i++) {
            if (bandSeekBars[i] == seekBar) {
                equalizer.setBandLevel((short) i, (short) level);
                // Band levels reach preferences only when presetIndex is Custom, which
                // onStartTrackingTouch arranges before a drag begins.
                saveSettings();
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Selecting the Custom tab runs the preset listener's Custom branch, which reapplies the
        // stored custom levels before the drag's changes arrive. If Custom is already selected,
        // only the empty reselect callback fires.
        presetTab = presetTabs.getTabAt(presetNames.size() - 1);
        presetTab.select();
        presetIndex = presetNames.size() - 1;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
