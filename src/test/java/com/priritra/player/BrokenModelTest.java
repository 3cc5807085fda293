/*
 * Checks how AiEngine.init treats a copy of the model already in the files dir under the asset's
 * name. A 2048-byte all-zero copy fails to load: the engine reports the exception's type, refuses
 * frames, and deletes the file. A 1000-byte copy is then overwritten from the asset and loads on
 * the CPU.
 */
package com.priritra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.NativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The copy of the model in the files dir: dropped when broken, copied again when short. */
@RunWith(RobolectricTestRunner.class)
public class BrokenModelTest {

    static void write(File f, int bytes) throws Exception {
        FileOutputStream os = new FileOutputStream(f);
        os.write(new byte[bytes]);
        os.close();
    }

    @Test
    public void aBrokenCopyIsUnavailableAndDroppedAndAShortOneIsReplaced() throws Exception {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
        File copy = new File(activity.getFilesDir(), "rfdetr_nano_fp16.tflite");
        write(copy, 2048);
        AiEngine.init(activity);
        AiEngineTest.awaitLoaded();
        // The status names the exception's simple class name after "unavailable".
        assertEquals("unavailable (RuntimeException)", AiEngine.status());
        assertFalse(AiEngine.isReady());
        // Frames are refused with null while the engine is not ready.
        assertNull(AiEngine.detectFrame(new byte[64 * 64 * 3], 64, 64));
        assertFalse(copy.exists());

        write(copy, 1000);
        // init runs again on the same activity after the failed load.
        AiEngine.init(activity);
        AiEngineTest.awaitLoaded();
        assertEquals("ready (cpu)", AiEngine.status());
        InputStream asset = activity.getAssets().open("rfdetr_nano_fp16.tflite");
        // The copy now has the asset's full length, so it was rewritten rather than kept.
        assertEquals(asset.available(), copy.length());
        asset.close();
    }
}
