/*
 * Drives a PoseView through a comparison-type model: it opens the model with inline embeddings and
 * exercise definitions, picks an exercise by in-session command, then feeds single-colour frames.
 * After each frame it waits until the classifier reports the expected pose, so a later frame
 * cannot overtake an earlier one. Reps and held poses are read back from the events the view's JS
 * side records. The squat part checks that a rep completes, that the closing up starts the next
 * rep, and that a half-done rep left past the timeout starts over; the plank part checks counting
 * after switching exercise.
 */
package com.pelnorex.poseestimation.mlModel;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.bridge.ReadableMap;
import com.pelnorex.poseestimation.PoseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ComparisonModelTest {
    /**
     * Six-value embeddings per pose name, laid out like the (r, g, b, 0, 0, 0) read from a frame;
     * "up" has one front variant and "down" has a front and a side variant.
     */
    static final String EMBEDDINGS = "{\"up\": [{\"variant\": \"front\", \"embedding\": [1, 0, 0, 0, 0, 0]}],"
            + " \"down\": [{\"variant\": \"front\", \"embedding\": [0, 1, 0, 0, 0, 0]}, {\"variant\": \"side\", \"embedding\": [0, 1, 1, 0, 0, 0]}]}";
    /**
     * Squat cycles through pose indices 0, 1, 0 (up, down, up) with timeout 5, minDuration 1,
     * repThreshold 0.9 and effortScore 3. Plank lists the single pose "down" and gives no timing
     * fields.
     */
    static final String EXERCISES = "{\"squat\": {\"poses\": [\"up\", \"down\"], \"order\": [0, 1, 0], \"timeout\": 5, \"minDuration\": 1,"
            + " \"repThreshold\": 0.9, \"effortScore\": 3}, \"plank\": {\"poses\": [\"down\"], \"order\": [0]}}";
    /**
     * UP reads as (255, 0, 0, …), lying along "up". DOWN reads as (0, 200, 0, …), along the front
     * "down". NEITHER reads as (0, 0, 255, …), along no embedding, which the classifier reports as
     * pose "".
     */
    static final int UP = Color.rgb(255, 0, 0), DOWN = Color.rgb(0, 200, 0), NEITHER = Color.rgb(0, 0, 255);

    /** Hands the view a frame whose first pixel the model stand-in reads as the embedding (r, g, b, 0, 0, 0). */
    static void show(PoseView pose, int color, String matched) {
        // Its 2 x 2 size matches the inputW and inputH given to the model.
        Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        frame.setPixel(0, 0, color);
        pose.frame(frame);
        // Waiting on the reported pose proves this frame was classified; passing "" waits for a
        // frame that matched nothing.
        pose.until(() -> pose.classifier().getInferenceAttributes() != null && matched.equals(pose.classifier().getInferenceAttributes().get("pose")));
    }

    @Test
    public void countsRepsAndHeldPosesOfTheChosenExercise() {
        PoseView pose = new PoseView().open("modelConfig", Map.of("type", "COMPARISON", "tfliteModelPath", "model.tflite", "inputW", 2, "inputH", 2,
                "embeddingSize", 6, "inputFormat", "RGB", "ghostThreshold", 0.8, "embeddings", EMBEDDINGS, "exercises", EXERCISES));
        // The model loads in the background, so the exercise command waits until the classifier
        // holds a model.
        pose.until(() -> pose.classifier() != null && pose.classifier().getCurrentModel() != null);
        pose.props("inSessionCommand", "SET_TRAINER_POSE squat");
        show(pose, NEITHER, "");
        show(pose, UP, "up");
        show(pose, DOWN, "down");
        // The held-pose event may arrive after the down frame is classified, so the test waits for
        // it rather than asserting at once.
        pose.until(() -> pose.count("onPoseComplete") == 1);
        show(pose, UP, "up");
        pose.until(() -> pose.count("onRepComplete") == 1);
        ReadableMap rep = (ReadableMap) pose.js.events("onRepComplete").get(0);
        assertEquals("squat 1 3", rep.getString("exercise") + " " + rep.getInt("repCount") + " " + rep.getInt("effortScore"));
        ReadableMap held = (ReadableMap) pose.js.events("onPoseComplete").get(0);
        assertEquals("squat down 1", held.getString("exercise") + " " + held.getString("pose") + " " + held.getInt("poseCount"));

        // The up that ended the rep starts the next one; left unfinished past the timeout, it starts over.
        show(pose, DOWN, "down");
        // Runs 6000 ms with only "down" seen, beyond the squat timeout. The up that follows
        // therefore starts a new rep instead of finishing one, which the count still being 1 after
        // 300 ms shows.
        pose.run(6000);
        show(pose, UP, "up");
        pose.run(300);
        assertEquals(1, pose.count("onRepComplete"));
        show(pose, DOWN, "down");
        show(pose, UP, "up");
        pose.until(() -> pose.count("onRepComplete") == 2);
        // The classifier's own repCount agrees with the second event.
        assertEquals(2, pose.classifier().getInferenceAttributes().get("repCount"));

        // Held, the one pose of a plank counts once.
        pose.props("inSessionCommand", "SET_TRAINER_POSE plank");
        // "up" is not one of the plank's poses, so this frame matches nothing.
        show(pose, UP, "");
        show(pose, DOWN, "down");
        // Holding "down" for 500 ms completes the plank's single-pose rep; close then stops the
        // view before the counts are read.
        pose.run(500);
        pose.close();
        assertEquals(3, pose.count("onRepComplete"));
        // The plank's rep reports repCount 1, so counting restarted with the new exercise rather
        // than continuing the squat's 2.
        assertEquals(1, ((ReadableMap) pose.js.events("onRepComplete").get(2)).getInt("repCount"));
    }
}
