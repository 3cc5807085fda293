/*
 * Stand-in for org.tensorflow.lite.Tensor of TensorFlow Lite's Java API (see Interpreter): reads
 * shape, type and quantization of a tensor of the TensorFlow Lite runtime.
 */
package org.tensorflow.lite;

import static org.bytedeco.tensorflowlite.global.tensorflowlite.*;

import org.bytedeco.tensorflowlite.TfLiteQuantizationParams;
import org.bytedeco.tensorflowlite.TfLiteTensor;

public final class Tensor {

    public static final class QuantizationParams {
        private final float scale;
        private final int zeroPoint;

        QuantizationParams(float scale, int zeroPoint) {
            this.scale = scale;
            this.zeroPoint = zeroPoint;
        }

        public float getScale() { return scale; }
        public int getZeroPoint() { return zeroPoint; }
    }

    private final TfLiteTensor tensor;

    Tensor(TfLiteTensor tensor) { this.tensor = tensor; }

    public int[] shape() {
        int[] shape = new int[TfLiteTensorNumDims(tensor)];
        for (int i = 0; i < shape.length; i++) shape[i] = TfLiteTensorDim(tensor, i);
        return shape;
    }

    /**
     * This stub knows only FLOAT32, UINT8 and INT8, and any other type throws. TensorFlow Lite's
     * DataType covers more types.
     */
    public DataType dataType() { return DataType.fromC(TfLiteTensorType(tensor)); }

    public QuantizationParams quantizationParams() {
        TfLiteQuantizationParams q = TfLiteTensorQuantizationParams(tensor);
        return new QuantizationParams(q.scale(), q.zero_point());
    }
}
