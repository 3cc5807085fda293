/*
 * Stand-in for org.tensorflow.lite.DataType of TensorFlow Lite's Java API (see Interpreter).
 * Each value keeps the type code of TensorFlow Lite's C API.
 */
package org.tensorflow.lite;

public enum DataType {
    FLOAT32(1),
    UINT8(3),
    INT8(9);

    private final int code;

    DataType(int code) { this.code = code; }

    static DataType fromC(int code) {
        for (DataType t : values()) {
            if (t.code == code) return t;
        }
        throw new IllegalArgumentException("DataType error: TensorFlow Lite type " + code + " is not supported");
    }
}
