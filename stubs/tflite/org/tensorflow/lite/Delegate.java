/*
 * Stand-in for org.tensorflow.lite.Delegate of TensorFlow Lite's Java API (see Interpreter).
 */
package org.tensorflow.lite;

public interface Delegate {
}
