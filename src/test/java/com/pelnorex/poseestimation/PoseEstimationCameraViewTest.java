/*
 * Robolectric tests of the pose estimation camera view, mounted through PoseView the way the app
 * mounts it. They check how props build model configs and fill in defaults, and how one keypoint
 * frame becomes result and keypoint events, skeleton points and a recording file. They also cover
 * the periodic validity run reopening the model, model download and load error reporting, and
 * video mode playback. Last, they check that the view frees its camera lock, its player and its
 * background thread.
 */
package com.pelnorex.poseestimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelnorex.poseestimation.view.DrawView;
import com.sun.net.httpserver.HttpServer;

import fit.cure.android.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class PoseEstimationCameraViewTest {
    /**
     * A keypoint model with 8 by 8 input and output read from the bundled model file; tests copy
     * it with PoseView.with to change single entries.
     */
    static final Map<String, Object> KEYPOINT = Map.of("type", "KEYPOINT", "identifier", "pose", "tfliteModelPath", "model.tflite",
            "inputW", 8, "inputH", 8, "outputW", 8, "outputH", 8, "outputType", "ARGMAX", "inputFormat", "RGB");

    /** A frame the model stand-in reads as keypoint k at ((k + 1) % 8, (k + 1) / 2) with score 200, the left wrist (7) hidden. */
    static Bitmap keypointFrame() {
        int[] values = new int[30];
        for (int k = 0; k < 14; k++) {
            // values[k] holds keypoint k's flattened position x + 8y and values[14 + k] its score;
            // for k = 9, x = 10 % 8 = 2 and y = 10 / 2 = 5, so values[9] = 42, which the test
            // later reads back as the right knee at (2, 5).
            values[k] = (k + 1) % 8 + (k + 1) / 2 * 8;
            values[14 + k] = k == 7 ? 0 : 200;
        }
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The 30 values fill the RGB channels of the first 10 pixels in order, eight in row 0 and
        // two in row 1; values 28 and 29 stay 0.
        for (int p = 0; p < 10; p++) frame.setPixel(p % 8, p / 8, Color.rgb(values[3 * p], values[3 * p + 1], values[3 * p + 2]));
        return frame;
    }

    @Test
    public void propsAndConfigs() {
        // The keypoint config leaves sizes unset so that their defaults can be checked.
        PoseView pose = new PoseView().open("enableSkeleton", false, "previewType", "DISABLE_PREVIEW", "keypointLogInterval", 250,
                "modelConfig", Map.of("type", "KEYPOINT", "outputType", "ARGMAX", "normalizationType", "RANGE_0_1", "inputFormat", "RGB",
                        "tfliteUrl", "http://localhost/m", "threshold", 0.3));
        RNPoseEstimationCameraView view = pose.view;
        pose.close();
        // Visibility 8 is View.GONE, so DISABLE_PREVIEW hides the preview image.
        assertEquals("false 8 250", view.getEnableSkeleton() + " " + view.getPreviewImage().getVisibility() + " " + view.getKeypointLogInterval());
        KeypointModelConfig keypoint = (KeypointModelConfig) view.getCurrentModelConfig();
        // Sizes not given fall back to defaults, here an output width of 48 and an input height of
        // 192.
        assertEquals("KEYPOINT ARGMAX RANGE_0_1 RGB http://localhost/m 48 192 0.3", keypoint.getType() + " " + keypoint.getOutputType() + " "
                + keypoint.getNormalizationType() + " " + keypoint.getInputFormat() + " " + keypoint.getTfLiteDownloadUrl() + " "
                + keypoint.getOutputW() + " " + keypoint.getInputH() + " " + keypoint.getThreshold());
        // The keypoint map places leftShoulder at index 5.
        assertTrue(keypoint.getKeypointMap().contains("\"leftShoulder\":5"));

        // A comparison config takes the embedding size as its output size and, with no format or
        // threshold given, falls back to BGR and 0.15.
        pose.props("isCameraMode", false, "modelConfig", Map.of("type", "COMPARISON", "embeddingSize", 6, "normalizationType", "RANGE_1_1"));
        ComparatorModelConfig comparison = (ComparatorModelConfig) view.getCurrentModelConfig();
        assertEquals("false 6 RANGE_1_1 BGR 0.15", view.isCameraMode() + " " + comparison.getModelOutputSize() + " "
                + comparison.getNormalizationType() + " " + comparison.getInputFormat() + " " + comparison.getThreshold());

        // With no type and an unknown normalization, the view keeps a plain ModelConfig and the
        // normalization falls back to RANGE_O_255.
        pose.props("modelConfig", Map.of("normalizationType", "RANGE_9"));
        assertEquals(ModelConfig.class, view.getCurrentModelConfig().getClass());
        assertEquals(NORMALIZATION_TYPE.RANGE_O_255, view.getCurrentModelConfig().getNormalizationType());
    }

    @Test
    public void keypointFramesIntoEventsSkeletonRecordingAndValidityRuns() throws Exception {
        // The frame is set once and stays in the view's field, so it is read again on each
        // inference pass that the until loops below advance.
        PoseView pose = new PoseView().open("modelConfig", PoseView.with(KEYPOINT, "testRuns", true), "logKeypointOutput", true);
        pose.frame(keypointFrame());
        pose.until(() -> pose.classifier() != null && pose.classifier().getCurrentModel() != null);
        // Recording runs while at least two of each event arrive, which writes the data file
        // checked at the end.
        pose.props("inSessionCommand", "RECORD true");
        pose.until(() -> pose.count("onResult") > 1 && pose.count("onKeypointOutput") > 1);
        pose.props("inSessionCommand", "RECORD false");
        // Every 10 s the test image is classified; the model fails the check and is opened afresh.
        Object interpreter = PoseView.field(pose.classifier().getCurrentFramework(), "tflite");
        // Together with the interpreter captured above, the last test time lets the checks below
        // see that the model was opened again.
        long tested = pose.classifier().getLastValidityTestTime();
        pose.until(() -> pose.classifier().getLastValidityTestTime() > tested);
        assertNotSame(interpreter, PoseView.field(pose.classifier().getCurrentFramework(), "tflite"));
        pose.close();

        // Every event targets tag 7, the id PoseView.open gives the view.
        for (JsSide.Event event : pose.js.events) assertEquals(7, event.targetTag);
        ReadableMap result = (ReadableMap) pose.js.events("onResult").get(1);
        assertEquals("TFLITE", result.getString("engine"));
        assertEquals("pose", result.getString("model"));
        for (String key : List.of("fps", "inferenceTime", "score", "avgEnergy", "energyValue", "visibilityPercentage", "bodyProb", "poseScore")) assertTrue(key, result.hasKey(key));
        List<Object> outputs = pose.js.events("onKeypointOutput");
        ReadableArray output = ((ReadableMap) outputs.get(outputs.size() - 1)).getArray("output");
        int top = BodyPartEnum.top.ordinal(), rightKnee = BodyPartEnum.rightKnee.ordinal(), leftWrist = BodyPartEnum.leftWrist.ordinal();
        // The output holds x, y and score arrays indexed by body part; top is keypoint 0, at (1,
        // 0) with score 200 as keypointFrame packs it.
        assertEquals("1.0,0.0,200.0", output.getArray(0).getDouble(top) + "," + output.getArray(1).getDouble(top) + "," + output.getArray(2).getDouble(top));
        assertEquals("2.0,5.0", output.getArray(0).getDouble(rightKnee) + "," + output.getArray(1).getDouble(rightKnee));
        // The hidden left wrist, whose score is 0, is reported at (0, 0).
        assertEquals("0.0,0.0", output.getArray(0).getDouble(leftWrist) + "," + output.getArray(2).getDouble(leftWrist));

        DrawView drawView = pose.view.findViewById(R.id.drawview);
        // Only visible points are drawn: the right knee sits at its keypoint while the left
        // wrist's slot is null.
        assertEquals(new PointF(2, 5), drawView.getDrawPoints()[rightKnee]);
        assertNull(drawView.getDrawPoints()[leftWrist]);

        // The recording goes under the app's external data directory, one line per part with its
        // x, y and score.
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example/dataFiles/data_1.txt");
        assertTrue(Files.readString(data.toPath()).contains("rightKnee,2.0,5.0,200.0\n"));
    }

    @Test
    public void modelFromDownloadAndLoadErrors() throws Exception {
        byte[] model = Files.readAllBytes(new File("src/main/assets/model.tflite").toPath());
        // Port 0 takes a free port; paths ending in .tflite get the model bytes and any other path
        // plain text, which makes a load fail.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".tflite") ? model : "not a model".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            PoseView pose = new PoseView().open("modelConfig", PoseView.with(KEYPOINT, "tfliteModelPath", "", "identifier", "dl", "tfliteUrl", base + "m.tflite"));
            pose.frame(keypointFrame());
            // The downloaded model runs and gives results with no load error.
            pose.until(() -> pose.count("onResult") > 0 && pose.classifier().getInferenceAttributes() != null);
            pose.close();
            assertEquals(0, pose.count("onLoadError"));

            pose.reopen("modelConfig", PoseView.with(KEYPOINT, "tfliteModelPath", "", "identifier", "bad", "tfliteUrl", base + "m.bin"));
            // A text download is not a model, so one onLoadError is sent.
            pose.until(() -> pose.count("onLoadError") == 1);
            pose.close();
            // A video asset as the model path gives the second error, whose description says the
            // file is not a valid model.
            pose.reopen("modelConfig", PoseView.with(KEYPOINT, "tfliteModelPath", "42SvoGdhmBM_cropped.mp4"));
            pose.until(() -> pose.count("onLoadError") == 2);
            pose.close();
            assertTrue(((ReadableMap) pose.js.events("onLoadError").get(1)).getString("description").contains("not a valid"));

            server.stop(0);
            // With the server down, the identifier of the first download is expected to become
            // ready and add no error, as the checks below assert.
            pose.reopen("modelConfig", PoseView.with(KEYPOINT, "tfliteModelPath", "", "identifier", "dl", "tfliteUrl", base + "m.tflite"));
            pose.until(() -> pose.classifier().getCurrentFramework() != null && pose.classifier().getCurrentFramework().isReady());
            pose.close();
            assertEquals(2, pose.count("onLoadError"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void videoModePlaysTheAssetAndClassifiesItsFrames() {
        PoseView pose = new PoseView().open("isCameraMode", false, "modelConfig", KEYPOINT);
        // In video mode the view sets up a player that is ready and repeats the video.
        Player player = ((PlayerView) pose.view.findViewById(R.id.video_view)).getPlayer();
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        pose.until(() -> pose.count("onResult") > 0 && pose.classifier().getInferenceAttributes() != null);
        pose.close();
        // The camera texture stays hidden while the video plays.
        assertEquals(View.GONE, pose.view.findViewById(R.id.texture).getVisibility());
    }

    @Test
    public void withoutAFrontCameraNothingHoldsTheCameraLock() throws Exception {
        PoseView pose = new PoseView();
        CameraManager cameras = pose.activity.getSystemService(CameraManager.class);
        // Camera 1, which PoseView adds facing front, is turned to face back, so the view finds no
        // front camera.
        shadowOf(cameras.getCameraCharacteristics("1")).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        pose.open("modelConfig", KEYPOINT);
        // Else the pause below waits forever for the lock.
        assertEquals(1, ((Semaphore) PoseView.field(pose.view, "cameraOpenCloseLock")).availablePermits());
        pose.close();
    }

    @Test
    public void anUnmountedViewLetsGoOfItsPlayerAndTheHost() {
        PoseView pose = new PoseView().open("isCameraMode", false, "modelConfig", KEYPOINT);
        PlayerView playerView = pose.view.findViewById(R.id.video_view);
        Player player = playerView.getPlayer();
        ((ViewGroup) pose.view.getParent()).removeView(pose.view);
        // React Native calls onDropViewInstance on unmount; after it the player view is detached
        // and its player has gone back to idle.
        pose.manager.onDropViewInstance(pose.view);
        assertNull(playerView.getPlayer());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        pose.close();
        // Resuming the host afterwards must not start a background thread for the dropped view.
        pose.controller.resume();
        assertNull(PoseView.field(pose.view, "backgroundThread"));
    }
}
