/*
 * Opens one camera at a time and hands it to the TexImage preview. startCamera releases any open
 * camera and looks up the first one that faces the chosen side. It turns on continuous-picture
 * focus when the camera supports it, then passes the camera to texImage. switchCamera flips the
 * chosen side only when the device has a camera there. restartPreview resumes the preview after a
 * capture and later puts rendering back to continuous on the main thread.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.texfilter.TexImage;

/** Opens the back or the front camera and hands it to TexImage for the preview. */
public class CameraHelper {
	/**
	 * Null while no camera is open.
	 */
	public Camera camera = null;
	private final TexImage texImage;
	private boolean frontCamera = false;
	/**
	 * Bound to the main looper, so the delayed render-mode change in restartPreview runs on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CameraHelper(Activity activity, TexImage texImage) {
		this.texImage = texImage;
	}

	/**
	 * Returns the first camera id with the given facing, or -1 when none has it.
	 */
	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing)
				return id;
		}
		return -1;
	}

	public void startCamera() {
		releaseCamera();
		int id = findCamera(frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		// With no camera on the chosen side, nothing is opened and camera stays null.
		if (id < 0)
			return;
		try {
			camera = Camera.open(id);
			Camera.Parameters parameters = camera.getParameters();
			// The focus mode is set only when the supported list exists and contains it.
			if (parameters.getSupportedFocusModes() != null
					&& parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
			texImage.setUpCamera(camera);
		} catch (Exception e) {
			// Errors from open, the parameters or the TexImage setup are only printed.
			e.printStackTrace();
		}
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Reopens the other camera, when this device has one. */
	public void switchCamera() {
		int other = frontCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Checking first keeps frontCamera from pointing at a side the device lacks.
		if (findCamera(other) < 0)
			return;
		frontCamera = !frontCamera;
		startCamera();
	}

	public boolean isFrontCamera() {
		return frontCamera;
	}

	/** Restarts the preview after a capture, and the continuous rendering after the delay. */
	public void restartPreview(int delayMillis) {
		if (camera != null)
			camera.startPreview();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				texImage.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}
		}, delayMillis);
	}
}
