package com.pelnorex.poseestimation.mlModel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnorex.poseestimation.KeypointModelConfig;
import com.pelnorex.poseestimation.PoseView;
import com.pelnorex.poseestimation.modeloutput.KeypointModelOutput;

import kotlin.Triple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;

// Instrumented, the model's System.currentTimeMillis() reads the clock the test runs.
@Config(instrumentedPackages = "com.pelnorex.poseestimation.mlModel")
@RunWith(RobolectricTestRunner.class)
public class KeypointModelTest {
    // The default map's keypoints on its 48 x 48 output: top, neck, right shoulder, elbow, wrist, left shoulder, ...
    final float[] x = {24, 24, 18, 14, 12, 30, 34, 36, 20, 20, 20, 28, 28, 28};
    final float[] y = {10, 20, 20, 28, 36, 20, 28, 36, 40, 44, 47, 40, 44, 47};
    final float[] score = {.9f, .9f, .9f, .9f, .9f, .9f, .9f, .9f, .9f, .9f, .9f, .9f, .9f, .9f};

    void frame(KeypointModel model, long afterMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        model.evaluateModelOutput();
    }

    @Test
    public void energyVisibilityAndScoreFollowTheKeypoints() {
        PoseView pose = new PoseView().open("modelConfig", Map.of("type", "KEYPOINT"));
        pose.close();
        KeypointModel model = new KeypointModel(pose.activity, (KeypointModelConfig) pose.view.getCurrentModelConfig(), pose.view);
        model.setModelOutput((KeypointModelOutput) part -> new Triple<>(x[part], y[part], score[part]));
        Map<String, Object> result = model.getInferenceAttributes();

        frame(model, 0);
        for (int i = 0; i < 14; i++) x[i] += 3;
        // Every group moves a body length (neck to top, times 3, halved) in 200 ms: energy 5 + 1 + 1 + 2 + 2.
        frame(model, 200);
        assertEquals(1.1, (Double) result.get("avgEnergy"), 1e-9);
        assertEquals(0.2, (Double) result.get("score"), 1e-9);
        assertEquals(0.0, (Double) result.get("energyValue"), 0);
        // Stopping changes the velocity as much again.
        frame(model, 200);
        assertEquals(2.09, (Double) result.get("avgEnergy"), 1e-9);
        assertEquals(0.6, (Double) result.get("score"), 1e-9);

        // Arms hidden: 6 of 10 parts seen, centred near the top; the fourth frame updates visibility.
        score[3] = score[4] = score[6] = score[7] = 0.05f;
        frame(model, 200);
        assertEquals(89, result.get("visibilityPercentage"));
        assertEquals(20, result.get("bodyProb"));
        assertEquals(1.881, (Double) result.get("avgEnergy"), 1e-9);
        assertEquals(0.8, (Double) result.get("score"), 1e-9);
        assertEquals(Math.log10(1.881 * 6.5 / 8), (Double) result.get("energyValue"), 1e-9);
        assertEquals(0.371952, (Double) result.get("poseScore"), 1e-6);

        model.setScoreEnabled(false);
        frame(model, 200);
        assertEquals(0.0, (Double) result.get("avgEnergy"), 0);
        assertEquals(0.8, (Double) result.get("score"), 1e-9);
    }
}
