package com.texfilter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Part of the com.texfilter replacement. The library's GL preview is a renderer, which is not
 * rebuilt here: this stand-in hands the camera a preview texture, keeps the chosen filter, and its
 * renderer only clears the view. No camera frame is drawn.
 */
public class TexImage {
	private GLSurfaceView glView = null;
	private TexFilter filter = new TexFilter();

	private final GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}
	};

	public TexImage(Context context) {
	}

	public void setGLSurfaceView(GLSurfaceView view) {
		glView = view;
		view.setEGLContextClientVersion(2);
		view.setRenderer(renderer);
		view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	public void setFilter(TexFilter texFilter) {
		filter = texFilter;
	}

	public void setRenderMode(int renderMode) {
		glView.setRenderMode(renderMode);
	}

	/** Starts the camera's preview into this view's texture. */
	public void setUpCamera(Camera camera) throws Exception {
		camera.setPreviewTexture(new SurfaceTexture(0));
		camera.startPreview();
	}
}
