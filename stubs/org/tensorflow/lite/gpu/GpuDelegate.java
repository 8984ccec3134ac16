/* Stand-in for TensorFlow Lite's GPU delegate (a native engine): the interpreter stand-in runs without it. */
package org.tensorflow.lite.gpu;

public class GpuDelegate implements AutoCloseable {
    @Override
    public void close() {
    }
}
