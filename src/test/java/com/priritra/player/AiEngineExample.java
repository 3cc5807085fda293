/*
 * Runs AiEngine end to end and prints what it finds instead of asserting. It waits for the model
 * to load, then runs detectFrame once on each named picture. After that it registers a camera,
 * starts it, and feeds each picture through the ImageReader shadow until a new detection timestamp
 * appears. The RGB bytes are built once per picture and reused on both paths, so the direct
 * results and the camera results can be compared in the output.
 */
package com.priritra.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.priritra.player.camera.ShadowCameraImageReader;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Does the native side's part: builds the NativeActivity (attached, not created: its onCreate
 * loads the native library), calls AiEngine on the pictures named by -Dpictures=a.png,b.png and
 * prints what comes back, then shows them to the stand-in camera. Left out of the default test run:
 * mvn -q test -Dtest=AiEngineExample -Dpictures=pictures/red-and-blue.png,pictures/green.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraImageReader.class, ShadowCameraImageReader.ShadowCameraImage.class})
public class AiEngineExample {

    @Test
    public void run() throws Exception {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
        AiEngine.init(activity);
        String status = null;
        // Waits up to 200 × 50 ms = 10 s and stops early once the engine is ready or its status
        // begins with "unavailable".
        for (int i = 0; i < 200 && !AiEngine.isReady() && !AiEngine.status().startsWith("unavailable"); i++) {
            // Prints the status only when it differs from the last one printed, so a long
            // "loading" shows once.
            if (!AiEngine.status().equals(status)) System.out.println("status: " + (status = AiEngine.status()));
            Thread.sleep(50);
        }
        System.out.println("status: " + AiEngine.status());
        // If the model never became ready, the run ends here without failing.
        if (!AiEngine.isReady()) return;

        // Each comma-separated name is a file path, read relative to the working directory.
        String[] names = System.getProperty("pictures", "").split(",");
        BufferedImage[] imgs = new BufferedImage[names.length];
        byte[][] rgbs = new byte[names.length][];
        for (int n = 0; n < names.length; n++) {
            imgs[n] = ImageIO.read(new File(names[n]));
            rgbs[n] = rgb(imgs[n]);
            print(names[n], AiEngine.detectFrame(rgbs[n], imgs[n].getWidth(), imgs[n].getHeight()));
        }

        CameraManager mgr = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Without a registered camera, startCamera finds none and reports "no camera found".
        shadowOf(mgr).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        AiEngine.startCamera();
        for (int n = 0; n < names.length; n++) {
            long before = AiEngine.lastDetectionsMs();
            // Not every frame is inferred, so the same picture is shown up to 50 times, 100 ms
            // apart (5 s). It stops as soon as lastDetectionsMs moves past the value taken before.
            for (int i = 0; i < 50 && AiEngine.lastDetectionsMs() == before; i++) {
                ShadowCameraImageReader.show(rgbs[n], imgs[n].getWidth(), imgs[n].getHeight());
                Thread.sleep(100);
            }
            System.out.println("camera shows " + names[n] + ": framesSeen " + AiEngine.framesSeen()
                    + ", cameraActive " + AiEngine.cameraActive()
                    + ", lastDetectionsMs " + AiEngine.lastDetectionsMs());
            print(names[n], AiEngine.pollDetections());
        }
        AiEngine.stopCamera();
        // cameraActive may stay true for a while after stopCamera returns, so it is polled for up
        // to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && AiEngine.cameraActive(); i++) Thread.sleep(50);
        System.out.println("camera stopped: cameraActive " + AiEngine.cameraActive());
    }

    // Packs pixels row by row into R, G, B bytes and drops alpha. For example, getRGB 0xFF336699
    // gives 0x33, 0x66, 0x99, and a 640x480 picture gives 921600 bytes.
    static byte[] rgb(BufferedImage img) {
        byte[] rgb = new byte[img.getWidth() * img.getHeight() * 3];
        for (int y = 0, i = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++, i += 3) {
                int p = img.getRGB(x, y);
                rgb[i] = (byte) (p >> 16);
                rgb[i + 1] = (byte) (p >> 8);
                rgb[i + 2] = (byte) p;
            }
        return rgb;
    }

    // Each detection is six floats: four box values, a score, and a class index printed as an int.
    // A null array and an empty array both print "no detections".
    static void print(String name, float[] d) {
        if (d == null || d.length == 0) System.out.println(name + ": no detections");
        for (int i = 0; d != null && i < d.length; i += 6)
            System.out.printf("%s: %.3f %.3f %.3f %.3f %.3f %d%n", name, d[i], d[i + 1], d[i + 2], d[i + 3],
                    d[i + 4], (int) d[i + 5]);
    }
}
