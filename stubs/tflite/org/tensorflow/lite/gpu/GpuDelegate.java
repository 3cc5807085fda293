/*
 * Stand-in for org.tensorflow.lite.gpu.GpuDelegate. This machine has no GPU: an Interpreter asked
 * for with this delegate is refused (see org.tensorflow.lite.Interpreter).
 */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {

    public static final class Options extends GpuDelegateFactory.Options {
    }

    public GpuDelegate(GpuDelegateFactory.Options options) {
    }

    /** Holds nothing native here, so there is nothing to release. */
    public void close() {
    }
}
