package com.pelnorex.poseestimation.modeloutput;

import org.junit.Test;

/** Runs the checks KeypointTfLiteModelOutputTest (in the main code) holds. */
public class KeypointOutputDecodingTest {

    @Test
    public void heatmapAndArgmaxGiveTheGroundTruth() {
        KeypointTfLiteModelOutputTest checks = new KeypointTfLiteModelOutputTest();
        checks.testHeatMapInference();
        checks.testArgmaxInference();
    }
}
