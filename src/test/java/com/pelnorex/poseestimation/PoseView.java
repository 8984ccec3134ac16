/*
 * Mounts the pose estimation view the way the app does: it builds MainActivity, takes the view
 * manager registered as PoseEstimationCameraView from the host's managers, and adds a front camera
 * to the shadow camera service. Tests open the view with props, put frames in its bitmap field,
 * advance the main looper until a condition holds, and count the events JsSide records. Opening
 * and closing go through the activity's pause and resume, so each open pauses first and each close
 * is a pause.
 */
package com.pelnorex.poseestimation;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.TextureView;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The pose view as the app shows it: made by the host's view manager in MainActivity, with a front camera. */
public class PoseView {
    /**
     * setup() drives the activity through create, start and resume, so the first open has to pause
     * it before adding the view.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final JsSide js = new JsSide();
    public RNPoseEstimationCameraViewManager manager;
    public RNPoseEstimationCameraView view;

    public PoseView() {
        // The manager is taken from the host's own list, so the test uses the instance the app
        // registers; if no manager has that name it stays null and open fails.
        for (ViewManager candidate : js.host.getViewManagers()) {
            if (candidate.getName().equals("PoseEstimationCameraView")) manager = (RNPoseEstimationCameraViewManager) candidate;
        }
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // Both output entries offer 640 by 480, the size open lays the view out at.
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* JPEG, as the HAL names it */, new Size(640, 480)).addOutputSize(new Size(640, 480)).build());
        // Registered as camera "1", which withoutAFrontCameraNothingHoldsTheCameraLock turns to
        // face back.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("1", camera);
    }

    /** Creates the view with the props (name, value pairs) while the app is paused, shows it and resumes the app. */
    public PoseView open(Object... props) {
        controller.pause();
        // The view is created and given its props while paused, and the texture view gets a
        // surface, so the resume below is what starts its camera or video.
        view = manager.createView(new ThemedReactContext(js.host.getCurrentReactContext(), activity));
        // Tag 7 becomes the targetTag of every event the view sends.
        view.setId(7);
        props(props);
        activity.addContentView(view, new ViewGroup.LayoutParams(640, 480));
        ((TextureView) view.findViewById(R.id.texture)).setSurfaceTexture(new SurfaceTexture(0));
        controller.resume();
        return this;
    }

    /** With the app paused: sets props and resumes (the view takes a new model config on resume). */
    public void reopen(Object... props) {
        props(props);
        controller.resume();
    }

    public void props(Object... props) {
        for (int i = 0; i < props.length; i += 2) {
            // Props come as name and value pairs and go through the manager's updateProp, the path
            // React Native uses for each prop.
            manager.updateProp(view, (String) props[i], JsSide.readable(props[i + 1]));
        }
    }

    public static Map<String, Object> with(Map<String, Object> map, Object... keysAndValues) {
        // Copies first, so a shared constant such as KEYPOINT, which Map.of makes immutable, is
        // left unchanged; later pairs override its entries.
        Map<String, Object> copy = new HashMap<>(map);
        for (int i = 0; i < keysAndValues.length; i += 2) copy.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return copy;
    }

    /** Runs the app's clock in 100 ms steps (a frame each) until the condition holds. */
    public void until(BooleanSupplier condition) {
        // At most 300 steps, 30 s of app clock, before timing out; the short real sleep gives
        // background threads time to act on what the looper ran.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs anything the final step posted before the condition is checked once
        // more.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public void run(long ms) {
        // Waits by app clock, which until advances 100 ms per step.
        long end = SystemClock.uptimeMillis() + ms;
        until(() -> SystemClock.uptimeMillis() >= end);
    }

    public int count(String event) {
        return js.events(event).size();
    }

    /** Hands the view a camera frame, as its image reader does. */
    public void frame(Bitmap bitmap) {
        try {
            // The field is set by reflection, so the frame stays in the view until something
            // replaces it.
            Field field = RNPoseEstimationCameraView.class.getDeclaredField("bitmap");
            field.setAccessible(true);
            field.set(view, bitmap);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public ImageClassifier classifier() {
        return (ImageClassifier) field(view, "classifier");
    }

    public void close() {
        // Only a pause, so the same view can be given new props and resumed with reopen.
        controller.pause();
    }

    public static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, so the
            // field must be declared there.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
