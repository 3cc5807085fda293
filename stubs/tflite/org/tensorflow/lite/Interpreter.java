/*
 * Stand-in for org.tensorflow.lite.Interpreter of TensorFlow Lite's Java API, with only the members
 * that AiEngine calls. The real org.tensorflow:tensorflow-lite is an Android AAR whose native
 * library does not load on this machine's JVM; this one hands on to the TensorFlow Lite runtime of
 * org.bytedeco:tensorflow-lite, which really loads and runs the model. GPU and NNAPI are devices
 * this machine lacks: an interpreter asked for with a delegate is refused, as TensorFlow Lite
 * refuses a delegate that it can't apply.
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.TfLiteInterpreter;
import org.bytedeco.tensorflowlite.TfLiteInterpreterOptions;
import org.bytedeco.tensorflowlite.TfLiteModel;
import org.bytedeco.tensorflowlite.TfLiteTensor;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        private int numThreads = -1;
        private final List<Delegate> delegates = new ArrayList<Delegate>();

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }

    // The runtime reads the model from this buffer for as long as the interpreter lives.
    private final ByteBuffer modelBuffer;
    private TfLiteModel model;
    private TfLiteInterpreterOptions options;
    private TfLiteInterpreter interpreter;

    public Interpreter(ByteBuffer modelBuffer, Options opts) {
        if (!opts.delegates.isEmpty()) {
            throw new IllegalArgumentException("Internal error: Failed to apply delegate: "
                    + opts.delegates.get(0).getClass().getSimpleName() + " needs a device that this machine lacks");
        }
        this.modelBuffer = modelBuffer;
        model = TfLiteModelCreate(new Pointer(modelBuffer), modelBuffer.capacity());
        if (model == null || model.isNull()) {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
        options = TfLiteInterpreterOptionsCreate();
        if (opts.numThreads > 0) TfLiteInterpreterOptionsSetNumThreads(options, opts.numThreads);
        interpreter = TfLiteInterpreterCreate(model, options);
        if (interpreter == null || interpreter.isNull()) {
            close();
            throw new IllegalArgumentException("Internal error: Cannot create interpreter");
        }
        if (TfLiteInterpreterAllocateTensors(interpreter) != kTfLiteOk) {
            close();
            throw new IllegalStateException("Internal error: Unexpected failure when preparing tensor allocations");
        }
    }

    public Tensor getInputTensor(int index) {
        return new Tensor(TfLiteInterpreterGetInputTensor(interpreter, index));
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(TfLiteInterpreterGetOutputTensor(interpreter, index));
    }

    /**
     * Copies each input ByteBuffer into its tensor, runs the model and fills each output array
     * (float[]... or byte[]... as deep as the tensor's shape) from its tensor.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        for (int i = 0; i < inputs.length; i++) {
            ByteBuffer in = (ByteBuffer) inputs[i];
            TfLiteTensor t = TfLiteInterpreterGetInputTensor(interpreter, i);
            long size = TfLiteTensorByteSize(t);
            if (in.remaining() != size) {
                throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor with "
                        + size + " bytes from a Java Buffer with " + in.remaining() + " bytes.");
            }
            TfLiteTensorCopyFromBuffer(t, new BytePointer(in), size);
        }
        if (TfLiteInterpreterInvoke(interpreter) != kTfLiteOk) {
            throw new IllegalStateException("Internal error: Failed to run on the given Interpreter");
        }
        for (Map.Entry<Integer, Object> e : outputs.entrySet()) {
            TfLiteTensor t = TfLiteInterpreterGetOutputTensor(interpreter, e.getKey());
            ByteBuffer out = ByteBuffer.allocateDirect((int) TfLiteTensorByteSize(t)).order(ByteOrder.nativeOrder());
            TfLiteTensorCopyToBuffer(t, new Pointer(out), out.capacity());
            fill(e.getValue(), out);
            if (out.hasRemaining()) {
                throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor with "
                        + out.capacity() + " bytes to a smaller Java object");
            }
        }
    }

    private static void fill(Object dst, ByteBuffer src) {
        if (dst instanceof float[]) {
            float[] f = (float[]) dst;
            for (int i = 0; i < f.length; i++) f[i] = src.getFloat();
        } else if (dst instanceof byte[]) {
            src.get((byte[]) dst);
        } else {
            for (Object row : (Object[]) dst) fill(row, src);
        }
    }

    @Override
    public void close() {
        if (interpreter != null) TfLiteInterpreterDelete(interpreter);
        if (options != null) TfLiteInterpreterOptionsDelete(options);
        if (model != null) TfLiteModelDelete(model);
        interpreter = null;
        options = null;
        model = null;
    }
}
