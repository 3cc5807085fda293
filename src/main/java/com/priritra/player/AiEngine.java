/*
 * Runs a TensorFlow Lite object-detection model on Android camera frames and publishes the results
 * as flat float arrays for a caller to poll. init copies the model asset into the files dir,
 * memory-maps it, builds an interpreter with GPU, then NNAPI, then CPU, and records tensor shapes
 * and quantization before the engine counts as ready. startCamera opens a camera on a dedicated
 * handler thread. The ImageReader listener on that thread converts YUV frames to packed RGB,
 * throttles inference and stores the latest detections. Every use of the interpreter goes through
 * sItpLock, and each detection is six floats: normalized x0, y0, x1, y1, then score and class
 * index.
 */
package com.priritra.player;

import android.Manifest;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.gpu.GpuDelegateFactory;
import org.tensorflow.lite.nnapi.NnApiDelegate;

/**
 * All state is static, so the process has one engine, one interpreter and at most one open camera.
 */
public class AiEngine {

    private static final String TAG = "AiEngine";
    private static final String MODEL_ASSET = "rfdetr_nano_fp16.tflite";

    /**
     * Per-channel RGB mean and standard deviation on the 0..1 scale; preprocess applies them only
     * when the input tensor is FLOAT32.
     */
    private static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    private static final float[] STD  = {0.229f, 0.224f, 0.225f};

    /**
     * postprocess keeps at most MAX_DETS boxes and drops queries whose best sigmoid score is under
     * SCORE_THRESH. The frame listener starts an inference at most once per INFER_MIN_MS, which is
     * about 2.5 runs a second at 400 ms.
     */
    private static final int MAX_DETS = 12;
    private static final float SCORE_THRESH = 0.35f;
    private static final long INFER_MIN_MS = 400;
    /**
     * Requested reader size only; the frame listener takes the real size from each Image.
     */
    private static final int CAM_W = 640, CAM_H = 480;

    /**
     * Characteristic key probed in pickCamera: a camera that reports any value for it is chosen
     * over the first listed one.
     */
    private static final String KEY_CAMERA_SOURCE = "com.meta.extra_metadata.camera_source";

    /**
     * Written by the init thread and read by the camera and caller threads, hence volatile. sReady
     * becomes true only after the warm-up inference has succeeded.
     */
    private static volatile boolean sReady = false;
    private static volatile String sStatus = "idle";
    /**
     * Set by init and used for assets, the files dir, the camera service and the permission
     * request; openCamera and requestCameraPermission do nothing while it is null.
     */
    private static NativeActivity sActivity = null;

    /**
     * sItp and the tensor-layout fields below are filled by the init thread under sItpLock, and
     * detectLocked expects its caller to hold that lock.
     */
    private static Interpreter sItp = null;
    private static final Object sItpLock = new Object();
    /**
     * Input height, width and channel count taken from an input shape of [1, H, W, C]. The scale
     * and zero point keep their defaults unless the input is quantized.
     */
    private static int sInW, sInH, sInC;
    private static DataType sInType;
    private static float sInScale = 1f;
    private static int sInZero = 0;

    /**
     * Defaults that readIOInfo overwrites from output 0 (boxes, [1, queries, 4]) and output 1
     * (logits, [1, queries, classes]).
     */
    private static int sNumQueries = 300;
    private static int sNumClasses = 80;
    private static DataType sBoxType, sLogitType;
    private static float sBoxScale = 1f, sLogitScale = 1f;
    private static int sBoxZero = 0, sLogitZero = 0;

    /**
     * Name of the backend buildInterpreter settled on, shown in the ready status.
     */
    private static String sDelegateUsed = "none";

    /**
     * Camera objects are created and closed on sCamThread through sCamHandler. sCamWanted holds
     * the latest start or stop request and is checked again when the device finishes opening.
     */
    private static HandlerThread sCamThread = null;
    private static Handler sCamHandler = null;
    private static CameraDevice sCamera = null;
    private static CameraCaptureSession sSession = null;
    private static ImageReader sReader = null;
    private static volatile boolean sCamWanted = false;

    /**
     * Latest non-null detection result and the wall-clock time it was produced. sLastInferMs marks
     * the start of the last inference attempt and drives the throttle.
     */
    private static volatile float[] sLastDets = null;
    private static volatile long sLastDetsMs = 0;
    private static volatile long sLastInferMs = 0;
    private static volatile long sFramesSeen = 0;

    /**
     * Returns at once; the model load, interpreter build and warm-up run on a new thread, and
     * status() reports progress. Once sReady is true, further calls do nothing, while after a
     * failure a later call starts over from the copy step.
     */
    public static void init(final NativeActivity activity) {
        if (sReady) return;
        sActivity = activity;
        sStatus = "loading model";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Mapping happens outside the lock; only creating the interpreter and the
                    // warm-up touch shared interpreter state.
                    MappedByteBuffer buf = loadModel(sActivity);
                    synchronized (sItpLock) {
                        sItp = buildInterpreter(buf);
                        readIOInfo();
                        // warm-up run on a blank 64x64 RGB frame
                        byte[] warm = new byte[64 * 64 * 3];
                        // The warm-up runs the full preprocess, inference and postprocess path, so
                        // a model whose outputs do not fit the expected layout fails here and the
                        // engine never becomes ready.
                        detectLocked(warm, 64, 64);
                    }
                    // Readiness is published only after the warm-up has completed without
                    // throwing.
                    sReady = true;
                    sStatus = "ready (" + sDelegateUsed + ")";
                    Log.i(TAG, "ready, delegate=" + sDelegateUsed);
                } catch (Throwable t) {
                    Log.w(TAG, "init failed: " + t);
                    sStatus = "unavailable (" + t.getClass().getSimpleName() + ")";
                    // Any half-built interpreter is closed and cleared, so isReady stays false and
                    // a later init starts from nothing.
                    synchronized (sItpLock) {
                        if (sItp != null) {
                            try { sItp.close(); } catch (Throwable ignored) {}
                            sItp = null;
                        }
                    }
                    // The copy in the files dir may be broken (a copy cut short after 1 KB), so it
                    // is dropped and the retry copies the asset again.
                    try { new File(sActivity.getFilesDir(), MODEL_ASSET).delete(); }
                    catch (Throwable ignored) {}
                }
            }
        }, "AiEngine-init").start();
    }

    /**
     * True only after a successful init, and also requires the interpreter field to be set.
     */
    public static boolean isReady() { return sReady && sItp != null; }
    public static String status() { return sStatus; }

    /**
     * Expects packed RGB, 3 bytes per pixel in row-major order, at least w*h*3 bytes long. Returns
     * null when the engine is not ready, when the arguments are bad or when inference throws.
     * Otherwise it returns up to MAX_DETS six-float detections sorted by descending score, or an
     * empty array when none pass. Calls are serialized on sItpLock.
     */
    public static float[] detectFrame(byte[] rgb, int w, int h) {
        if (!isReady() || rgb == null || w <= 0 || h <= 0) return null;
        synchronized (sItpLock) {
            try {
                return detectLocked(rgb, w, h);
            } catch (Throwable t) {
                Log.w(TAG, "detect failed: " + t);
                return null;
            }
        }
    }

    /**
     * Returns the shared array itself; the frame listener replaces it rather than changing it. It
     * stays null until the first camera inference succeeds.
     */
    public static float[] pollDetections() { return sLastDets; }
    public static long lastDetectionsMs() { return sLastDetsMs; }

    /**
     * Does nothing while a start is already pending or active. The camera may open before the
     * model is ready: frames are then counted but not analysed until isReady turns true.
     */
    public static void startCamera() {
        if (sCamWanted) return;
        sCamWanted = true;
        if (!isReady()) {
            sStatus = "camera waiting for model";
        }
        ensureCamThread();
        sCamHandler.post(new Runnable() { @Override public void run() { openCamera(); } });
    }

    /**
     * Clears the request first, so an onOpened arriving later closes the device. The teardown runs
     * on the camera thread after any open that is already queued.
     */
    public static void stopCamera() {
        sCamWanted = false;
        if (sCamHandler != null) {
            sCamHandler.post(new Runnable() { @Override public void run() { closeCamera(); }});
        }
    }

    /**
     * True from the moment onOpened stores the device until closeCamera clears it.
     */
    public static boolean cameraActive() { return sCamera != null; }
    /**
     * Counts every acquired frame, including those skipped by the throttle or taken before the
     * model is ready.
     */
    public static long framesSeen() { return sFramesSeen; }

    /**
     * Copies the asset only when the files-dir copy is missing or smaller than 1024 bytes, then
     * maps the whole file read-only. A mapped buffer stays valid after its stream and channel are
     * closed, and the interpreter reads the model from that mapping.
     */
    private static MappedByteBuffer loadModel(NativeActivity activity) throws Exception {
        File out = new File(activity.getFilesDir(), MODEL_ASSET);
        if (!out.exists() || out.length() < 1024) {
            InputStream is = activity.getAssets().open(MODEL_ASSET);
            FileOutputStream os = new FileOutputStream(out);
            byte[] b = new byte[65536];
            int n;
            while ((n = is.read(b)) > 0) os.write(b, 0, n);
            os.close();
            is.close();
        }
        FileInputStream fis = new FileInputStream(out);
        MappedByteBuffer buf = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, out.length());
        fis.close();
        return buf;
    }

    /**
     * Tries each backend in turn and returns the first interpreter that constructs, recording its
     * name in sDelegateUsed. A delegate that failed is closed before the next try, while the
     * delegate that worked stays attached to the returned interpreter.
     */
    private static Interpreter buildInterpreter(MappedByteBuffer buf) {
        // Try GPU first
        GpuDelegate gpu = null;
        try {
            GpuDelegateFactory.Options gpuOptions = new GpuDelegate.Options()
                    .setPrecisionLossAllowed(true);
            gpu = new GpuDelegate(gpuOptions);
            Interpreter.Options opts = new Interpreter.Options()
                    .addDelegate(gpu)
                    .setNumThreads(4);
            Interpreter it = new Interpreter(buf, opts);
            sDelegateUsed = "gpu";
            return it;
        } catch (Throwable e) {
            Log.w(TAG, "gpu delegate failed: " + e);
            if (gpu != null) gpu.close();
        }
        
        // Fallback: NNAPI
        NnApiDelegate nnapi = null;
        try {
            nnapi = new NnApiDelegate();
            Interpreter.Options opts = new Interpreter.Options()
                    .addDelegate(nnapi)
                    .setNumThreads(4);
            Interpreter it = new Interpreter(buf, opts);
            sDelegateUsed = "nnapi";
            return it;
        } catch (Throwable e) {
            Log.w(TAG, "nnapi failed: " + e);
            if (nnapi != null) nnapi.close();
        }
        
        // Final fallback: CPU
        try {
            Interpreter.Options opts = new Interpreter.Options().setNumThreads(4);
            sDelegateUsed = "cpu";
            return new Interpreter(buf, opts);
        } catch (Throwable e) {
            // Only this last failure leaves the method, and init's catch turns it into an
            // "unavailable" status.
            throw new RuntimeException("no interpreter backend", e);
        }
    }

    /**
     * Reads one 4-D input of shape [1, H, W, C] and two outputs: boxes [1, queries, 4] at index 0
     * and class logits [1, queries, classes] at index 1. For every non-FLOAT32 tensor it stores
     * the scale and zero point that map stored integers to real values as real = (q - zero) *
     * scale.
     */
    private static void readIOInfo() {
        Tensor in0 = sItp.getInputTensor(0);
        int[] s = in0.shape();
        sInH = s[1]; sInW = s[2]; sInC = s[3];
        sInType = in0.dataType();
        if (sInType != DataType.FLOAT32) {
            Tensor.QuantizationParams q = in0.quantizationParams();
            sInScale = q.getScale();
            sInZero = q.getZeroPoint();
        }
        Tensor out0 = sItp.getOutputTensor(0);
        Tensor out1 = sItp.getOutputTensor(1);
        sNumQueries = out0.shape()[1];
        sNumClasses = out1.shape()[2];
        sBoxType = out0.dataType();
        sLogitType = out1.dataType();
        if (sBoxType != DataType.FLOAT32) {
            Tensor.QuantizationParams q = out0.quantizationParams();
            sBoxScale = q.getScale(); sBoxZero = q.getZeroPoint();
        }
        if (sLogitType != DataType.FLOAT32) {
            Tensor.QuantizationParams q = out1.quantizationParams();
            sLogitScale = q.getScale(); sLogitZero = q.getZeroPoint();
        }
        Log.i(TAG, "model in=" + sInW + "x" + sInH + "x" + sInC + " " + sInType
                + " queries=" + sNumQueries + " classes=" + sNumClasses);
    }

    /**
     * Requires sItpLock to be held. Allocates output arrays that match each output's type, runs
     * the model once, converts quantized outputs to floats and passes them to postprocess.
     */
    private static float[] detectLocked(byte[] rgb, int srcW, int srcH) {
        ByteBuffer input = preprocess(rgb, srcW, srcH);
        boolean boxFloat = sBoxType == DataType.FLOAT32;
        boolean logFloat = sLogitType == DataType.FLOAT32;

        // Any output type other than FLOAT32 is read into byte arrays.
        Object boxOut = boxFloat
                ? new float[1][sNumQueries][4]
                : new byte[1][sNumQueries][4];
        Object logOut = logFloat
                ? new float[1][sNumQueries][sNumClasses]
                : new byte[1][sNumQueries][sNumClasses];
        Map<Integer, Object> outs = new HashMap<Integer, Object>();
        outs.put(0, boxOut);
        outs.put(1, logOut);
        sItp.runForMultipleInputsOutputs(new Object[]{input}, outs);

        float[][][] boxF = new float[1][sNumQueries][4];
        float[][][] logF = new float[1][sNumQueries][sNumClasses];
        // UINT8 bytes are read unsigned (byte & 0xFF) and every other byte type as signed. For
        // example, a stored 200 with zero point 128 and scale 0.05 gives (200 - 128) * 0.05 = 3.6.
        boolean boxQuant = sBoxType == DataType.UINT8;
        boolean logQuant = sLogitType == DataType.UINT8;
        if (boxFloat) {
            boxF = (float[][][]) boxOut;
        } else {
            byte[][][] b = (byte[][][]) boxOut;
            for (int q = 0; q < sNumQueries; q++)
                for (int i = 0; i < 4; i++) {
                    int v = boxQuant ? (b[0][q][i] & 0xFF) : b[0][q][i];
                    boxF[0][q][i] = (v - sBoxZero) * sBoxScale;
                }
        }
        if (logFloat) {
            logF = (float[][][]) logOut;
        } else {
            byte[][][] l = (byte[][][]) logOut;
            for (int q = 0; q < sNumQueries; q++)
                for (int c = 0; c < sNumClasses; c++) {
                    int v = logQuant ? (l[0][q][c] & 0xFF) : l[0][q][c];
                    logF[0][q][c] = (v - sLogitZero) * sLogitScale;
                }
        }
        return postprocess(boxF[0], logF[0], sNumQueries, sNumClasses);
    }

    /**
     * Resizes the source RGB to the model's input size by bilinear sampling aligned on pixel
     * centres, then either normalizes each channel to floats or quantizes to bytes. The buffer is
     * direct and in native byte order for the interpreter. Exactly three values are written per
     * pixel, so the buffer fills completely only when the model's C is 3.
     */
    private static ByteBuffer preprocess(byte[] rgb, int srcW, int srcH) {
        boolean isFloat = sInType == DataType.FLOAT32;
        boolean isUint8 = sInType == DataType.UINT8;
        int bytes = isFloat ? 4 : 1;
        ByteBuffer buf = ByteBuffer.allocateDirect(sInH * sInW * sInC * bytes);
        buf.order(ByteOrder.nativeOrder());
        for (int y = 0; y < sInH; y++) {
            // Maps the centre of an output row to source coordinates. For example, scaling 480
            // rows down to 384, row 0 gives 0.5*480/384 - 0.5 = 0.125, so it blends source rows 0
            // and 1 with weight 0.125.
            float fy = (y + 0.5f) * srcH / sInH - 0.5f;
            // A slightly negative fy at the top edge truncates to 0 and its weight clamps to 0,
            // and y1 is clamped so the last row samples itself; columns follow the same rule.
            int y0 = clampi((int) fy, 0, srcH - 1);
            int y1 = Math.min(y0 + 1, srcH - 1);
            float wy = clamp01(fy - y0);
            for (int x = 0; x < sInW; x++) {
                float fx = (x + 0.5f) * srcW / sInW - 0.5f;
                int x0 = clampi((int) fx, 0, srcW - 1);
                int x1 = Math.min(x0 + 1, srcW - 1);
                float wx = clamp01(fx - x0);
                for (int c = 0; c < 3; c++) {
                    float p00 = rgb[(y0 * srcW + x0) * 3 + c] & 0xFF;
                    float p01 = rgb[(y0 * srcW + x1) * 3 + c] & 0xFF;
                    float p10 = rgb[(y1 * srcW + x0) * 3 + c] & 0xFF;
                    float p11 = rgb[(y1 * srcW + x1) * 3 + c] & 0xFF;
                    float top = p00 * (1 - wx) + p01 * wx;
                    float bot = p10 * (1 - wx) + p11 * wx;
                    // Divides by 255 to bring the blended value into 0..1 before normalization or
                    // quantization.
                    float v = (top * (1 - wy) + bot * wy) / 255.0f;
                    if (isFloat) {
                        // For example, a full red value of 1.0 becomes (1 - 0.485) / 0.229 ≈
                        // 2.249.
                        v = (v - MEAN[c]) / STD[c];
                        buf.putFloat(v);
                    } else {
                        // Quantized inputs skip mean and std and use the tensor's own scale and
                        // zero point; v = 1.0 with scale 1/255 and zero 0 gives 255. Results
                        // outside the type's byte range are clamped.
                        int q = Math.round(v / sInScale + sInZero);
                        int lo = isUint8 ? 0 : -128;
                        int hi = isUint8 ? 255 : 127;
                        q = clampi(q, lo, hi);
                        buf.put((byte) q);
                    }
                }
            }
        }
        // Rewinds so the interpreter reads from position 0 after the puts advanced the position.
        buf.rewind();
        return buf;
    }

    /**
     * For each query it takes the class with the highest sigmoid probability, keeps it if the
     * score reaches SCORE_THRESH, and turns the normalized centre-width-height box into clipped
     * corners. Boxes narrower or shorter than 0.01 of the frame after clipping are dropped.
     * Survivors are sorted by score, and at most MAX_DETS of them are flattened, six floats each.
     */
    private static float[] postprocess(float[][] boxes, float[][] logits, int nQ, int nC) {
        List<float[]> candidates = new ArrayList<float[]>();
        for (int q = 0; q < nQ; q++) {
            float bestScore = -1e9f;
            int bestCls = -1;
            for (int c = 0; c < nC; c++) {
                // The sigmoid maps each logit on its own, so the scores across classes need not
                // sum to 1. A logit of 0 gives 0.5, and the 0.35 threshold matches a logit of
                // about -0.62.
                float s = 1.0f / (1.0f + (float)Math.exp(-logits[q][c]));
                if (s > bestScore) { bestScore = s; bestCls = c; }
            }
            if (bestScore < SCORE_THRESH || bestCls < 0) continue;
            // For example, cx=0.5, cy=0.5, bw=0.2, bh=1.4 gives corners (0.4, 0, 0.6, 1) after
            // clipping.
            float cx = boxes[q][0], cy = boxes[q][1], bw = boxes[q][2], bh = boxes[q][3];
            float x0 = clamp01(cx - bw / 2);
            float y0 = clamp01(cy - bh / 2);
            float x1 = clamp01(cx + bw / 2);
            float y1 = clamp01(cy + bh / 2);
            if (x1 - x0 < 0.01f || y1 - y0 < 0.01f) continue;
            // The class index is stored as a float in slot 5.
            candidates.add(new float[]{x0, y0, x1, y1, bestScore, bestCls});
        }
        // Sorts in descending order of the score at index 4.
        Collections.sort(candidates, new Comparator<float[]>() {
            @Override public int compare(float[] a, float[] b) { return Float.compare(b[4], a[4]); }
        });
        int n = Math.min(candidates.size(), MAX_DETS);
        float[] flat = new float[n * 6];
        for (int i = 0; i < n; i++) System.arraycopy(candidates.get(i), 0, flat, i * 6, 6);
        return flat;
    }

    /**
     * Created on the first start; later starts reuse the same thread and handler.
     */
    private static void ensureCamThread() {
        if (sCamThread != null) return;
        sCamThread = new HandlerThread("AiEngine-cam");
        sCamThread.start();
        sCamHandler = new Handler(sCamThread.getLooper());
    }

    /**
     * Asks for the camera permission on the UI thread each time a camera is opened. The Activity
     * method is looked up by reflection and any failure is only logged. The result is not awaited,
     * so the open that follows can still end in a SecurityException.
     */
    private static void requestCameraPermission() {
        try {
            final NativeActivity act = sActivity;
            if (act == null) return;
            act.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        Method m = Activity.class.getMethod("requestPermissions",
                                String[].class, int.class);
                        m.invoke(act, new String[]{Manifest.permission.CAMERA}, 4242);
                    } catch (Throwable t) {
                        Log.w(TAG, "perm request failed: " + t);
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "perm: " + t);
        }
    }

    /**
     * Returns the first camera whose characteristics hold a value for KEY_CAMERA_SOURCE, otherwise
     * the first listed id, or null when the list is empty. An error while reading one camera moves
     * on to the next.
     */
    private static String pickCamera(CameraManager mgr) throws CameraAccessException {
        String[] ids = mgr.getCameraIdList();
        String first = null;
        for (String id : ids) {
            if (first == null) first = id;
            try {
                CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
                CameraCharacteristics.Key<Integer> k =
                        new CameraCharacteristics.Key<Integer>(KEY_CAMERA_SOURCE, Integer.class);
                Integer v = ch.get(k);
                if (v != null) return id;
            } catch (Throwable ignored) {}
        }
        return first;
    }

    /**
     * Runs on the camera thread. Creates a two-image YUV reader whose frames go to sFrameListener,
     * then asks the manager to open the device; the session is built later in sStateCb.onOpened.
     * It returns early when a device is already open or no activity has been stored.
     */
    private static void openCamera() {
        if (sCamera != null || sActivity == null) return;
        requestCameraPermission();
        try {
            CameraManager mgr = (CameraManager)
                    sActivity.getSystemService(Context.CAMERA_SERVICE);
            if (mgr == null) { sStatus = "no camera service"; return; }
            final String camId = pickCamera(mgr);
            if (camId == null) { sStatus = "no camera found"; return; }
            sReader = ImageReader.newInstance(CAM_W, CAM_H, ImageFormat.YUV_420_888, 2);
            sReader.setOnImageAvailableListener(sFrameListener, sCamHandler);
            try {
                mgr.openCamera(camId, sStateCb, sCamHandler);
            } catch (SecurityException se) {
                sStatus = "camera permission denied";
                Log.w(TAG, "camera denied");
                // Not wanted any more, so startCamera tries again once the permission is granted.
                sCamWanted = false;
                closeCamera(); return;
            }
        } catch (Throwable t) {
            sStatus = "camera error";
            Log.w(TAG, "openCamera: " + t);
        }
    }

    /**
     * Builds the repeating preview request aimed at the reader surface with automatic control
     * mode. It returns null on any failure, and then no frames are requested.
     */
    private static CaptureRequest buildReq() {
        try {
            CaptureRequest.Builder rb = sCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            rb.addTarget(sReader.getSurface());
            rb.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            return rb.build();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Every callback runs on sCamHandler, so it is ordered with the openCamera and closeCamera
     * posts.
     */
    private static final CameraDevice.StateCallback sStateCb = new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice cam) {
            // stopCamera ran while the device was opening: its reader is gone, so the device is
            // closed too.
            if (!sCamWanted) { cam.close(); return; }
            sCamera = cam;
            try {
                CaptureRequest.Builder rb = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                rb.addTarget(sReader.getSurface());
                rb.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                cam.createCaptureSession(Collections.singletonList(sReader.getSurface()),
                        new CameraCaptureSession.StateCallback() {
                            @Override public void onConfigured(CameraCaptureSession s) {
                                // Stored so closeCamera can close it; frames then reach
                                // sFrameListener until the camera is closed.
                                sSession = s;
                                try {
                                    CaptureRequest req = buildReq();
                                    if (req != null) s.setRepeatingRequest(req, null, sCamHandler);
                                } catch (Throwable t) { Log.w(TAG, "repeating: " + t); }
                            }
                            @Override public void onConfigureFailed(CameraCaptureSession s) {
                                // Only the status changes here; the device stays open until
                                // stopCamera, onDisconnected or onError.
                                sStatus = "camera session failed";
                            }
                        }, sCamHandler);
            } catch (Throwable t) { Log.w(TAG, "session: " + t); }
        }
        @Override public void onDisconnected(CameraDevice c) { closeCamera(); }
        @Override public void onError(CameraDevice c, int e) {
            sStatus = "camera error " + e; closeCamera();
        }
    };

    /**
     * Runs on the camera thread for each new frame. acquireLatestImage drops older queued frames,
     * and the image is closed in finally so the two-slot reader keeps free buffers. Inference
     * blocks this thread and runs at most once per INFER_MIN_MS, and only when the model is ready.
     */
    private static final ImageReader.OnImageAvailableListener sFrameListener =
            new ImageReader.OnImageAvailableListener() {
        @Override public void onImageAvailable(ImageReader r) {
            Image img = null;
            try {
                img = r.acquireLatestImage();
                if (img == null) return;
                sFramesSeen++;
                long now = System.currentTimeMillis();
                // The time is taken before inference, so a run started at t=1000 lets the next one
                // start at t=1400 however long it took. A failed inference leaves the previous
                // detections in place.
                if (isReady() && now - sLastInferMs >= INFER_MIN_MS) {
                    sLastInferMs = now;
                    byte[] rgb = yuvToRgb(img, img.getWidth(), img.getHeight());
                    float[] d = detectFrame(rgb, img.getWidth(), img.getHeight());
                    if (d != null) { sLastDets = d; sLastDetsMs = now; }
                }
            } catch (Throwable t) { Log.w(TAG, "frame: " + t);
            } finally { if (img != null) img.close(); }
        }
    };

    /**
     * Converts a YUV_420_888 image to packed RGB, following row and pixel strides, with one U/V
     * sample shared by each 2x2 block of pixels. It uses the integer BT.601 limited-range formula
     * scaled by 256. For example, Y=235 with U=V=128 gives (298*219+128)>>8 = 255 in every
     * channel, which is white.
     */
    private static byte[] yuvToRgb(Image img, int w, int h) {
        Image.Plane[] planes = img.getPlanes();
        ByteBuffer yB = planes[0].getBuffer();
        ByteBuffer uB = planes[1].getBuffer();
        ByteBuffer vB = planes[2].getBuffer();
        int yRow = planes[0].getRowStride();
        int uvRow = planes[1].getRowStride();
        int uvPix = planes[1].getPixelStride();
        byte[] out = new byte[w * h * 3];
        for (int y = 0; y < h; y++) {
            // uvOff halves the row index because chroma has half as many rows. The V plane is read
            // with the U plane's row and pixel strides.
            int yOff = y * yRow, uvOff = (y >> 1) * uvRow;
            for (int x = 0; x < w; x++) {
                int Y = yB.get(yOff + x) & 0xFF;
                int uvIdx = uvOff + (x >> 1) * uvPix;
                int U = (uB.get(uvIdx) & 0xFF) - 128;
                int V = (vB.get(uvIdx) & 0xFF) - 128;
                int yy = 298 * (Y - 16);
                int r = (yy + 409 * V + 128) >> 8;
                int g = (yy - 100 * U - 208 * V + 128) >> 8;
                int b = (yy + 516 * U + 128) >> 8;
                int idx = (y * w + x) * 3;
                out[idx]     = (byte) clampi(r, 0, 255);
                out[idx + 1] = (byte) clampi(g, 0, 255);
                out[idx + 2] = (byte) clampi(b, 0, 255);
            }
        }
        return out;
    }

    /**
     * Closes the session, the device and the reader in that order, each in its own try so one
     * failure does not stop the rest. It then clears the fields so openCamera can run again, and
     * it is fine to call when nothing is open.
     */
    private static void closeCamera() {
        try { if (sSession != null) sSession.close(); } catch (Throwable ignored) {}
        try { if (sCamera != null) sCamera.close(); } catch (Throwable ignored) {}
        try { if (sReader != null) sReader.close(); } catch (Throwable ignored) {}
        sSession = null; sCamera = null; sReader = null;
    }

    /**
     * Inclusive clamps used for sample indices, quantized values and normalized coordinates.
     */
    private static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
