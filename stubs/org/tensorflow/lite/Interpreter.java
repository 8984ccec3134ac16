/* Stand-in for TensorFlow Lite (a native engine): checks the model file and fills the outputs from the input, running no model. */
package org.tensorflow.lite;

import org.tensorflow.lite.gpu.GpuDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        int numThreads = -1;
        final List<GpuDelegate> delegates = new ArrayList<>();

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options addDelegate(GpuDelegate delegate) {
            delegates.add(delegate);
            return this;
        }
    }

    private boolean closed;

    public Interpreter(File modelFile) {
        this(modelFile, new Options());
    }

    /** Opens the model: a TensorFlow Lite model is a FlatBuffer whose bytes 4 to 8 are "TFL3". */
    public Interpreter(File modelFile, Options options) {
        // The options are never read, so the thread count and GPU delegates that TensorFlow Lite
        // applies change nothing here, and only the first 8 bytes of the model are checked.
        byte[] header = new byte[8];
        int read = 0;
        try (InputStream in = new FileInputStream(modelFile)) {
            while (read < 8) {
                int n = in.read(header, read, 8 - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open model file " + modelFile + ": " + e.getMessage(), e);
        }
        if (read < 8 || header[4] != 'T' || header[5] != 'F' || header[6] != 'L' || header[7] != '3') {
            throw new IllegalArgumentException("Contents of " + modelFile + " is not a valid TensorFlow Lite flatbuffer model");
        }
    }

    /**
     * Fills every output array, in the order of the output indices, element by element with the
     * input's values, wrapping around when they run out.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        float[] values = floats(inputs[0]);
        if (values.length == 0) {
            throw new IllegalArgumentException("Input is empty");
        }
        int[] next = {0};
        for (Object output : new TreeMap<>(outputs).values()) {
            fill(output, values, next);
        }
    }

    /**
     * Only float arrays, and ByteBuffers read from position 0 as native-order floats, are
     * accepted, while TensorFlow Lite also takes other primitive and multidimensional arrays
     * matched to the model's input tensor types.
     */
    private static float[] floats(Object input) {
        if (input instanceof float[]) {
            return (float[]) input;
        }
        if (input instanceof ByteBuffer) {
            ByteBuffer bytes = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder());
            bytes.rewind();
            FloatBuffer floats = bytes.asFloatBuffer();
            float[] values = new float[floats.remaining()];
            floats.get(values);
            return values;
        }
        throw new IllegalArgumentException("Unsupported input type " + input);
    }

    private static void fill(Object array, float[] values, int[] next) {
        if (array instanceof float[]) {
            float[] out = (float[]) array;
            for (int i = 0; i < out.length; i++) out[i] = values[next[0]++ % values.length];
        } else if (array instanceof long[]) {
            long[] out = (long[]) array;
            for (int i = 0; i < out.length; i++) out[i] = (long) values[next[0]++ % values.length];
        } else if (array instanceof Object[]) {
            for (Object item : (Object[]) array) fill(item, values, next);
        } else {
            throw new IllegalArgumentException("Unsupported output type " + array);
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
