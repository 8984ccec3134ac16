/*
 * Wraps one Twilio CameraCapturer for a call, hands it out as a VideoCapturer, and logs its
 * creation and each camera switch through the given helper.
 */
package fit.cure.android.twilio;

import android.content.Context;

import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

/**
 * The camera capturer of the call, logging through the call view what it does.
 */
public class CameraCapturerCompat {
    /**
     * The helper must be non-null, since the constructor calls it at once.
     */
    public interface ISendLogHelper {
        void sendLogDebugMessage(String message);
    }

    private final CameraCapturer cameraCapturer;
    private final ISendLogHelper sendLogHelper;

    public CameraCapturerCompat(Context context, CameraCapturer.CameraSource cameraSource, ISendLogHelper sendLogHelper) {
        this.sendLogHelper = sendLogHelper;
        this.cameraCapturer = new CameraCapturer(context, cameraSource);
        sendLogHelper.sendLogDebugMessage("CameraCapturerCompat " + cameraSource);
    }

    public VideoCapturer getVideoCapturer() {
        return cameraCapturer;
    }

    public void switchCamera() {
        cameraCapturer.switchCamera();
        // The message names the source that getCameraSource reports right after the switch call.
        sendLogHelper.sendLogDebugMessage("CameraCapturerCompat switchCamera " + cameraCapturer.getCameraSource());
    }

    public CameraCapturer.CameraSource getCameraSource() {
        return cameraCapturer.getCameraSource();
    }
}
