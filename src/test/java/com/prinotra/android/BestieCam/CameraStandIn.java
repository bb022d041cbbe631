package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The camera stand-in: no camera device exists here, so this shadow of android.hardware.Camera adds
 * a back and a front camera and hands takePicture the bytes of the JPEG file named by the system
 * property "bestiecam.picture", else a plain 320x240 frame that it encodes: grey, with a red
 * top-left quarter, so that a turn or a mirror shows where that quarter went.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	@RealObject
	private Camera camera;

	public static void addCameras() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		addCameraInfo(0, back);
		addCameraInfo(1, front);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (shutter != null)
			shutter.onShutter();
		if (jpeg != null)
			jpeg.onPictureTaken(pictureBytes(), camera);
	}

	static byte[] pictureBytes() {
		try {
			String path = System.getProperty("bestiecam.picture");
			if (path != null && !path.isEmpty())
				return Files.readAllBytes(Paths.get(path));
			Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.rgb(128, 128, 128));
			Paint red = new Paint();
			red.setColor(Color.rgb(220, 30, 30));
			new Canvas(frame).drawRect(0, 0, 160, 120, red);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
