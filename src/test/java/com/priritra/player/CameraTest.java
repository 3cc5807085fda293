package com.priritra.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NativeActivity;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.priritra.player.camera.ShadowCameraImageReader;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Job 3: live detection on the frames of the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraImageReader.class, ShadowCameraImageReader.ShadowCameraImage.class})
public class CameraTest {

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 100 × 50 ms = 5 s and returns quietly on timeout, so callers assert
        // afterwards.
        for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(50);
    }

    /** Shows the picture, a frame at a time, until detections come back. */
    static void showUntilDetected(byte[] picture) throws Exception {
        long before = AiEngine.lastDetectionsMs();
        // Up to 50 frames, 100 ms apart, until lastDetectionsMs changes.
        for (int i = 0; i < 50 && AiEngine.lastDetectionsMs() == before; i++) {
            ShadowCameraImageReader.show(picture, AiEngineTest.W, AiEngineTest.H);
            Thread.sleep(100);
        }
    }

    @Test
    public void theCameraDetectsWhatItIsShownUntilStopped() throws Exception {
        NativeActivity activity = AiEngineTest.initAndWait();
        CameraManager mgr = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(mgr).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        AiEngine.startCamera();
        waitFor(AiEngine::cameraActive);
        assertTrue(AiEngine.cameraActive());
        showUntilDetected(AiEngineTest.frame(new int[][]{{1, 2}}, new int[][]{{255, 0, 0}}));
        assertTrue(AiEngine.framesSeen() > 0);
        assertTrue(AiEngine.lastDetectionsMs() > 0);
        float[] d = AiEngine.pollDetections();
        // One red cell gives exactly one detection of six floats.
        assertEquals(6, d.length);
        // The frame went through the shadow's YUV conversion, yet it gives the same box as
        // detectFrame on the raw RGB.
        assertArrayEquals(new float[]{0.25f, 0.125f, 0.375f, 0.25f}, java.util.Arrays.copyOf(d, 4), 0.01f);
        assertEquals(0f, d[5], 0f);
        // Runs pending main-looper tasks before the last permission request is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        AiEngine.stopCamera();
        waitFor(() -> !AiEngine.cameraActive());
        assertFalse(AiEngine.cameraActive());
        // A stopped camera can be started again.
        AiEngine.startCamera();
        waitFor(AiEngine::cameraActive);
        assertTrue(AiEngine.cameraActive());
    }
}
