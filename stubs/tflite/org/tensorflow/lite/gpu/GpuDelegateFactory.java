/*
 * Stand-in for org.tensorflow.lite.gpu.GpuDelegateFactory of TensorFlow Lite's GPU delegate, with
 * only its Options (see org.tensorflow.lite.Interpreter).
 */
package org.tensorflow.lite.gpu;

public class GpuDelegateFactory {

    public static class Options {
        // No GPU here, so the setting has nothing to act on.
        public Options setPrecisionLossAllowed(boolean precisionLossAllowed) {
            return this;
        }
    }
}
