/* Stand-in for Twilio Video (a server and native code): rooms live in this process. */
package com.twilio.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/** Captures from the front or back camera that Android's CameraManager lists. */
public class CameraCapturer implements VideoCapturer {
    public enum CameraSource {
        FRONT_CAMERA, BACK_CAMERA
    }

    private final Context context;
    private CameraSource cameraSource;

    public CameraCapturer(Context context, CameraSource cameraSource) {
        Video.remember(context);
        this.context = context;
        this.cameraSource = cameraSource;
    }

    public static boolean isSourceAvailable(CameraSource cameraSource) {
        return Video.context != null && cameraId(Video.context, cameraSource) != null;
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }

    /** Turns to the other camera, if the device has it. */
    public void switchCamera() {
        CameraSource other = cameraSource == CameraSource.FRONT_CAMERA ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
        if (cameraId(context, other) != null) {
            cameraSource = other;
        }
    }

    /** The camera's YUV output sizes; none without the camera. */
    @Override
    public List<VideoFormat> getSupportedFormats() {
        List<VideoFormat> formats = new ArrayList<>();
        String id = cameraId(context, cameraSource);
        if (id == null) {
            return formats;
        }
        try {
            StreamConfigurationMap map = manager(context).getCameraCharacteristics(id)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
            if (sizes != null) {
                for (Size size : sizes) {
                    formats.add(new VideoFormat(size.getWidth(), size.getHeight()));
                }
            }
        } catch (CameraAccessException e) {
            // The camera went away: no formats.
        }
        return formats;
    }

    private static CameraManager manager(Context context) {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private static String cameraId(Context context, CameraSource cameraSource) {
        int facing = cameraSource == CameraSource.FRONT_CAMERA
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            CameraManager manager = manager(context);
            for (String id : manager.getCameraIdList()) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            // No camera service: no cameras.
        }
        return null;
    }
}
