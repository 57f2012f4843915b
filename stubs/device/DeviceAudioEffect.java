package device;

import android.media.audiofx.AudioEffect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Stand-in for a phone's audio effects under Robolectric: each effect keeps what is set, and a
 * value never set reads as 0 in the size the caller asks for.
 */
@Implements(AudioEffect.class)
public class DeviceAudioEffect extends ShadowAudioEffect {
    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        byte[] scratch = new byte[Math.max(vsize, 4)];
        int size = super.native_getParameter(psize, param, scratch.length, scratch);
        if (size < 0) {
            return size;
        }
        size = Math.min(size, vsize);
        System.arraycopy(scratch, 0, value, 0, size);
        return size;
    }
}
