/*
 * Checks how the camera is chosen and how often frames are inferred. With no camera, startCamera
 * reports "no camera found". With a plain camera "0" and a camera "1" whose camera-source metadata
 * key is set to 1, camera "1" is opened. A blue frame shown right after a red detection is counted
 * in framesSeen but not inferred, so the red result stays. Showing blue repeatedly later yields
 * class 2.
 */
package com.priritra.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import com.priritra.player.camera.ShadowCameraImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

/** How the camera is picked, and how often its frames are inferred. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraImageReader.class, ShadowCameraImageReader.ShadowCameraImage.class})
public class CameraRulesTest {

    @Test
    public void theSourceCameraIsPickedAndFramesWithin400MsAreOnlyCounted() throws Exception {
        NativeActivity activity = AiEngineTest.initAndWait();
        AiEngine.startCamera();
        CameraTest.waitFor(() -> AiEngine.status().equals("no camera found"));
        assertEquals("no camera found", AiEngine.status());
        // Stops the first attempt so the next startCamera runs afresh with the cameras added
        // below.
        AiEngine.stopCamera();

        CameraManager mgr = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(mgr).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraCharacteristics source = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(source).set(new CameraCharacteristics.Key<Integer>(
                "com.meta.extra_metadata.camera_source", Integer.class), 1);
        shadowOf(mgr).addCamera("1", source);
        AiEngine.startCamera();
        CameraTest.waitFor(AiEngine::cameraActive);
        // Reads which device Robolectric's camera shadow opened last.
        CameraDevice opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertEquals("1", opened.getId());

        CameraTest.showUntilDetected(AiEngineTest.frame(new int[][]{{1, 2}}, new int[][]{{255, 0, 0}}));
        long inferredMs = AiEngine.lastDetectionsMs();
        float[] red = AiEngine.pollDetections();
        long frames = AiEngine.framesSeen();
        byte[] blue = AiEngineTest.frame(new int[][]{{6, 6}}, new int[][]{{0, 0, 255}});
        ShadowCameraImageReader.show(blue, AiEngineTest.W, AiEngineTest.H);
        // Waits for just the next frame to be counted.
        CameraTest.waitFor(() -> AiEngine.framesSeen() > frames);
        // Exactly one frame was counted for one show.
        assertEquals(frames + 1, AiEngine.framesSeen());
        // The timestamp is unchanged, so this frame was not inferred; it came within 400 ms of the
        // last inference.
        assertEquals(inferredMs, AiEngine.lastDetectionsMs());
        assertArrayEquals(red, AiEngine.pollDetections(), 0f);

        // Repeated frames 100 ms apart eventually get past the 400 ms window and are inferred.
        CameraTest.showUntilDetected(blue);
        // The class of the first detection is now 2 (blue).
        assertEquals(2f, AiEngine.pollDetections()[5], 0f);
    }
}
