/*
 * Tests AiEngine's model loading and direct frame detection. The activity is built without
 * onCreate, and the frame is a synthetic 640x480 grey picture with chosen cells of an 8x8 grid
 * painted. Each detection is six floats: left, top, right and bottom in 0..1, a score, and a class
 * index (0 red, 1 green, 2 blue here). initAndWait, awaitLoaded, frame, W and H are reused by the
 * other test classes.
 */
package com.priritra.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the model is loaded from the assets, then frames are detected. */
@RunWith(RobolectricTestRunner.class)
public class AiEngineTest {

    static final int W = 640, H = 480;

    /** Builds the activity as the app does (attached, not created) and waits for init. */
    static NativeActivity initAndWait() throws InterruptedException {
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
        AiEngine.init(activity);
        awaitLoaded();
        return activity;
    }

    static void awaitLoaded() throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s while the status begins with "loading". It returns
        // quietly on timeout and leaves the checking to the caller's asserts.
        for (int i = 0; i < 200 && AiEngine.status().startsWith("loading"); i++) Thread.sleep(50);
    }

    /** A grey frame with the given cells (row, column) of the model's 8x8 grid filled. */
    static byte[] frame(int[][] cells, int[][] colours) {
        byte[] rgb = new byte[W * H * 3];
        // A grey background gives no detection, so only the painted cells are found.
        java.util.Arrays.fill(rgb, (byte) 128);
        for (int k = 0; k < cells.length; k++) {
            // Row r spans y from r*H/8 to (r+1)*H/8. With H=480 and W=640 a cell is 60 rows by 80
            // columns, so row 1, column 2 covers y 60..119 and x 160..239.
            for (int y = cells[k][0] * H / 8; y < (cells[k][0] + 1) * H / 8; y++)
                for (int x = cells[k][1] * W / 8; x < (cells[k][1] + 1) * W / 8; x++)
                    for (int c = 0; c < 3; c++) rgb[(y * W + x) * 3 + c] = (byte) colours[k][c];
        }
        return rgb;
    }

    @Test
    public void initLoadsTheModelOnTheCpu() throws Exception {
        initAndWait();
        assertEquals("ready (cpu)", AiEngine.status());
        assertTrue(AiEngine.isReady());
    }

    @Test
    public void detectFrameFindsColouredCellsStrongestFirst() throws Exception {
        initAndWait();
        // red at row 1, column 2; a darker blue at row 5, column 6
        float[] d = AiEngine.detectFrame(frame(new int[][]{{5, 6}, {1, 2}},
                new int[][]{{0, 0, 200}, {255, 0, 0}}), W, H);
        // 12 values = two detections × six floats.
        assertEquals(12, d.length);
        // The red cell at row 1, column 2 gives left 2/8=0.25, top 1/8=0.125, right 3/8=0.375,
        // bottom 2/8=0.25. It comes first although it was painted second, so results follow score,
        // not input order.
        assertArrayEquals(new float[]{0.25f, 0.125f, 0.375f, 0.25f}, java.util.Arrays.copyOfRange(d, 0, 4), 0.01f);
        assertEquals(0f, d[5], 0f);
        assertArrayEquals(new float[]{0.75f, 0.625f, 0.875f, 0.75f}, java.util.Arrays.copyOfRange(d, 6, 10), 0.01f);
        assertEquals(2f, d[11], 0f);
        // Red at 255 scores above blue at 200, and both score over 0.9.
        assertTrue(d[4] > d[10] && d[10] > 0.9f);
    }

    @Test
    public void detectFrameKeepsTheTwelveStrongest() throws Exception {
        initAndWait();
        int[][] cells = new int[64][];
        int[][] colours = new int[64][];
        for (int q = 0; q < 64; q++) {
            cells[q] = new int[]{q / 8, q % 8};
            // Green rises from 100 to 226 with q, so cell 63 (row 7, column 7) is the brightest.
            colours[q] = new int[]{0, 100 + 2 * q, 0};
        }
        float[] d = AiEngine.detectFrame(frame(cells, colours), W, H);
        // All 64 cells are coloured, yet only 72 values = 12 detections × 6 come back.
        assertEquals(72, d.length);
        // the brightest green cells are the last rows
        assertEquals(1f, d[5 * 6 + 0 + 5], 0f);
        // The strongest is cell 63, whose left and top are both 7/8 = 0.875.
        assertEquals(0.875f, d[0], 0.01f);
        assertEquals(0.875f, d[1], 0.01f);
    }

    @Test
    public void detectFrameRefusesBadFrames() throws Exception {
        initAndWait();
        assertNull(AiEngine.detectFrame(null, W, H));
        // A zero width is refused with null.
        assertNull(AiEngine.detectFrame(new byte[W * H * 3], 0, H));
        // An all-zero frame of the right size is accepted, and no detection gives an empty array
        // rather than null.
        assertEquals(0, AiEngine.detectFrame(new byte[W * H * 3], W, H).length);
    }
}
