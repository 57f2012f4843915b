/*
 * Answers Robolectric's equalizer parameter queries from fixed tables and leaves other queries
 * empty. Setting a valid current preset also writes that preset's band levels through the parent.
 */
package device;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Stand-in for a phone's equalizer under Robolectric: five bands from -1500 to 1500 millibels and
 * ten presets, each with band levels of its own that usePreset puts into the bands.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends DeviceAudioEffect {
    /**
     * These are fixed milliHertz centre frequencies, whereas a real device reports the frequencies
     * of its own bands.
     */
    static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESET_NAMES = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop",
            "Jazz", "Pop", "Rock"};
    static final short[][] PRESET_LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0}, {300, 0, 0, 200, -100}, {400, 100, 900, 300, 0}, {500, 300, 0, 100, 300},
            {400, 200, -200, 200, 500}, {-100, 200, 500, 100, -200}, {500, 300, -100, 300, 500}};

    protected static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        int which = key.getInt(0);
        int index = key.limit() >= 8 ? key.getInt(4) : 0;
        switch (which) {
            case Equalizer.PARAM_NUM_BANDS:
                return Optional.of(buffer(2).putShort(0, (short) CENTER_FREQS.length));
            case Equalizer.PARAM_LEVEL_RANGE:
                return Optional.of(buffer(4).putShort(0, (short) -1500).putShort(2, (short) 1500));
            case Equalizer.PARAM_CENTER_FREQ:
                return Optional.of(buffer(4).putInt(0, CENTER_FREQS[index]));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(buffer(2).putShort(0, (short) PRESET_NAMES.length));
            case Equalizer.PARAM_GET_PRESET_NAME:
                byte[] name = PRESET_NAMES[index].getBytes(StandardCharsets.ISO_8859_1);
                return Optional.of(buffer(name.length + 1).put(name).rewind());
            default:
                return Optional.empty();
        }
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int status = super.native_setParameter(psize, param, vsize, value);
        if (status != AudioEffect.SUCCESS
                || ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) != Equalizer.PARAM_CURRENT_PRESET) {
            return status;
        }
        short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
        if (preset < 0 || preset >= PRESET_LEVELS.length) {
            return AudioEffect.ERROR_BAD_VALUE;
        }
        for (int band = 0; band < PRESET_LEVELS[preset].length; band++) {
            byte[] key = buffer(8).putInt(0, Equalizer.PARAM_BAND_LEVEL).putInt(4, band).array();
            super.native_setParameter(key.length, key, 2, buffer(2).putShort(0, PRESET_LEVELS[preset][band]).array());
        }
        return status;
    }
}
