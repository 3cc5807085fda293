/*
 * Camera stand-in: this machine has no camera. Robolectric's camera shadows open a camera and take
 * its session and repeating request, but deliver no frames. This shadow of ImageReader, named in
 * @Config by the example and the camera tests, does: show() hands it a picture (packed RGB), which
 * it delivers to each reader whose surface was handed out, as the camera would: a YUV_420_888
 * image at the reader's size (BT.601 limited range, chroma shared by each 2x2 block and
 * interleaved, pixel stride 2), onImageAvailable firing on the reader's handler.
 */
package com.priritra.player.camera;

import android.graphics.Canvas;
import android.media.ImageReader;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageReader.class)
public class ShadowCameraImageReader extends ShadowImageReader {

    private static final List<ImageReader> sReaders = new CopyOnWriteArrayList<ImageReader>();
    private static volatile byte[] sPicture;
    private static volatile int sPictureW, sPictureH;

    @RealObject private ImageReader reader;

    /** Puts the picture in front of the camera and delivers one frame of it. */
    public static void show(byte[] rgb, int w, int h) {
        sPictureW = w;
        sPictureH = h;
        sPicture = rgb;
        for (ImageReader r : sReaders) {
            Surface s = r.getSurface();
            Canvas c = s.lockCanvas(null);
            s.unlockCanvasAndPost(c);
        }
    }

    @Resetter
    public static void reset() {
        sReaders.clear();
        sPicture = null;
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        if (!sReaders.contains(reader)) sReaders.add(reader);
        return super.nativeGetSurface();
    }

    @Implementation
    @Override
    protected void close() {
        sReaders.remove(reader);
        super.close();
    }

    /** The images of the reader: their planes hold the picture shown. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowCameraImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage)
                throws Exception {
            ImageReader r = ReflectionHelpers.getField(image, "this$0");
            int w = r.getWidth(), h = r.getHeight();
            byte[] rgb = sPicture;
            int pw = sPictureW, ph = sPictureH;
            byte[] y = new byte[w * h];
            byte[] vu = new byte[w * h / 2];
            for (int row = 0; row < h; row += 2) {
                for (int col = 0; col < w; col += 2) {
                    int rs = 0, gs = 0, bs = 0;
                    for (int k = 0; k < 4; k++) {
                        int x = col + (k & 1), yy = row + (k >> 1);
                        int p = ((yy * ph / h) * pw + x * pw / w) * 3;
                        int red = rgb[p] & 0xFF, green = rgb[p + 1] & 0xFF, blue = rgb[p + 2] & 0xFF;
                        y[yy * w + x] = (byte) (((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16);
                        rs += red; gs += green; bs += blue;
                    }
                    rs /= 4; gs /= 4; bs /= 4;
                    vu[row / 2 * w + col] = (byte) (((112 * rs - 94 * gs - 18 * bs + 128) >> 8) + 128);
                    vu[row / 2 * w + col + 1] = (byte) (((-38 * rs - 74 * gs + 112 * bs + 128) >> 8) + 128);
                }
            }
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false,
                    image.getClass().getClassLoader());
            Constructor<?> plane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class,
                    ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(planeClass, 3);
            Array.set(planes, 0, plane.newInstance(image, w, 1, ByteBuffer.wrap(y)));
            Array.set(planes, 1, plane.newInstance(image, w, 2, ByteBuffer.wrap(vu, 1, vu.length - 1).slice()));
            Array.set(planes, 2, plane.newInstance(image, w, 2, ByteBuffer.wrap(vu, 0, vu.length - 1).slice()));
            return planes;
        }
    }
}
