/*
 * Stand-in for org.tensorflow.lite.nnapi.NnApiDelegate. This machine has no NNAPI accelerator: an
 * Interpreter asked for with this delegate is refused (see org.tensorflow.lite.Interpreter).
 */
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

public class NnApiDelegate implements Delegate {
    /** Holds nothing native here, so there is nothing to release. */
    public void close() {
    }
}
