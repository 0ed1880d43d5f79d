/*
 * Registers itself as its own holder's callback, so the surface's lifecycle drives the camera:
 * creation starts the preview, and a size or format change stops it and starts it again on the
 * same holder. Destruction does nothing, which leaves stopping and releasing the camera to the
 * code that opened it.
 */
package com.norvabex.androidsdk.surveys;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera's live preview for BarcodeQuestion: once its surface exists it shows the camera's
 * preview, hands each frame to the preview callback and starts auto-focus. Without a camera it is
 * an empty surface.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;
	private Camera.PreviewCallback previewCallback;
	private Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null || holder.getSurface() == null)
			return;
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// the preview was not running
		}
		startPreview(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		// setPreviewDisplay must come before startPreview. Any failure, including one from
		// autoFocus, is printed and leaves the preview as far as it got.
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
