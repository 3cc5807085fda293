/*
 * Writes the placeholder detection model src/main/assets/rfdetr_nano_fp16.tflite. The real model
 * can't be had; this one keeps its contract (see AiEngine.readIOInfo) and computes its logits from
 * the picture, so that different pictures give different detections:
 *   input  [1,128,128,3] FLOAT32, ImageNet-normalised RGB
 *   AVERAGE_POOL_2D 16x16 -> [1,8,8,3], RESHAPE -> [1,64,3]: one query per cell of an 8x8 grid
 *   output 0 boxes  [1,64,4] FLOAT32: the cell itself (centre x, centre y, width, height)
 *   output 1 logits [1,64,3] FLOAT32: FULLY_CONNECTED, class 0 red, 1 green, 2 blue; with the
 *     cell's mean colour v in 0..1, logit(k) = 10 * (v[k] - (sum of the other two) / 2) - 3, so a
 *     grey, white or black cell stays under AiEngine's threshold and a coloured one passes.
 * Run: java -cp "$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)" tools/MakeModel.java
 */
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.tensorflow.lite.schema.*;

public class MakeModel {
    static final int SIZE = 128, GRID = 8, CELL = SIZE / GRID, QUERIES = GRID * GRID, CLASSES = 3;
    static final float[] MEAN = {0.485f, 0.456f, 0.406f};
    static final float[] STD = {0.229f, 0.224f, 0.225f};

    public static void main(String[] args) throws Exception {
        // The input arrives normalised, x = (v - MEAN) / STD; the weights undo that.
        float[] weights = new float[CLASSES * 3];
        float[] bias = new float[CLASSES];
        for (int k = 0; k < CLASSES; k++) {
            bias[k] = -3f;
            for (int c = 0; c < 3; c++) {
                float a = c == k ? 10f : -5f;
                weights[k * 3 + c] = a * STD[c];
                bias[k] += a * MEAN[c];
            }
        }
        float[] boxes = new float[QUERIES * 4];
        for (int q = 0; q < QUERIES; q++) {
            boxes[q * 4] = (q % GRID + 0.5f) / GRID;
            boxes[q * 4 + 1] = (q / GRID + 0.5f) / GRID;
            boxes[q * 4 + 2] = 1f / GRID;
            boxes[q * 4 + 3] = 1f / GRID;
        }

        ModelT model = new ModelT();
        model.setVersion(3);
        model.setDescription("placeholder detector: one box per cell of an 8x8 grid, red/green/blue");
        model.setOperatorCodes(new OperatorCodeT[]{opcode(BuiltinOperator.AVERAGE_POOL_2D),
                opcode(BuiltinOperator.RESHAPE), opcode(BuiltinOperator.FULLY_CONNECTED)});
        model.setBuffers(new BufferT[]{buffer(null), buffer(ints(1, QUERIES, 3)), buffer(floats(weights)),
                buffer(floats(bias)), buffer(floats(boxes)), buffer(ints(1, QUERIES, 4))});

        SubGraphT g = new SubGraphT();
        g.setName("main");
        g.setTensors(new TensorT[]{
                tensor("image", TensorType.FLOAT32, 0, 1, SIZE, SIZE, 3),
                tensor("pooled", TensorType.FLOAT32, 0, 1, GRID, GRID, 3),
                tensor("cells_shape", TensorType.INT32, 1, 3),
                tensor("cells", TensorType.FLOAT32, 0, 1, QUERIES, 3),
                tensor("class_weights", TensorType.FLOAT32, 2, CLASSES, 3),
                tensor("class_bias", TensorType.FLOAT32, 3, CLASSES),
                tensor("logits", TensorType.FLOAT32, 0, 1, QUERIES, CLASSES),
                tensor("cell_boxes", TensorType.FLOAT32, 4, QUERIES * 4),
                tensor("boxes_shape", TensorType.INT32, 5, 3),
                tensor("boxes", TensorType.FLOAT32, 0, 1, QUERIES, 4)});
        g.setInputs(new int[]{0});
        g.setOutputs(new int[]{9, 6});

        Pool2DOptionsT pool = new Pool2DOptionsT();
        pool.setPadding(Padding.VALID);
        pool.setStrideW(CELL);
        pool.setStrideH(CELL);
        pool.setFilterWidth(CELL);
        pool.setFilterHeight(CELL);
        FullyConnectedOptionsT fc = new FullyConnectedOptionsT();
        fc.setKeepNumDims(true);
        g.setOperators(new OperatorT[]{
                op(0, new int[]{0}, 1, BuiltinOptions.Pool2DOptions, pool),
                op(1, new int[]{1, 2}, 3, BuiltinOptions.ReshapeOptions, new ReshapeOptionsT()),
                op(2, new int[]{3, 4, 5}, 6, BuiltinOptions.FullyConnectedOptions, fc),
                op(1, new int[]{7, 8}, 9, BuiltinOptions.ReshapeOptions, new ReshapeOptionsT())});
        model.setSubgraphs(new SubGraphT[]{g});

        String out = args.length > 0 ? args[0] : "src/main/assets/rfdetr_nano_fp16.tflite";
        Files.write(Paths.get(out), model.serializeToBinary());
        System.out.println("wrote " + out);
    }

    static OperatorCodeT opcode(int code) {
        OperatorCodeT c = new OperatorCodeT();
        c.setDeprecatedBuiltinCode((byte) code);
        c.setBuiltinCode(code);
        c.setVersion(1);
        return c;
    }

    static BufferT buffer(ByteBuffer data) {
        BufferT b = new BufferT();
        if (data != null) {
            int[] bytes = new int[data.capacity()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = data.get(i) & 0xFF;
            b.setData(bytes);
        }
        return b;
    }

    static ByteBuffer floats(float[] v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : v) b.putFloat(f);
        return b;
    }

    static ByteBuffer ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : v) b.putInt(i);
        return b;
    }

    static TensorT tensor(String name, byte type, int buffer, int... shape) {
        TensorT t = new TensorT();
        t.setName(name);
        t.setType(type);
        t.setBuffer(buffer);
        t.setShape(shape);
        return t;
    }

    static OperatorT op(int opcode, int[] inputs, int output, byte optionsType, Object options) {
        OperatorT o = new OperatorT();
        o.setOpcodeIndex(opcode);
        o.setInputs(inputs);
        o.setOutputs(new int[]{output});
        BuiltinOptionsUnion u = new BuiltinOptionsUnion();
        u.setType(optionsType);
        u.setValue(options);
        o.setBuiltinOptions(u);
        return o;
    }
}
