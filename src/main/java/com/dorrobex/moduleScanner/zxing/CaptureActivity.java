/*
 * Shows the camera preview full screen and passes each preview frame to a reader limited to QR
 * codes until one decodes. onCreate builds the surface and the reader hints, onResume opens the
 * camera and attaches the frame callback, and surfaceCreated starts the preview once both exist.
 * onPause detaches and releases the camera. The first decoded text goes back as the "result" extra
 * and the activity finishes.
 */
package com.dorrobex.moduleScanner.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Full-screen camera preview that decodes QR codes from the preview frames (NV21) and returns the
 * first text found as the extra "result" with RESULT_OK. Backing out leaves RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SurfaceHolder holder;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		holder = preview.getHolder();
		holder.addCallback(this);
		// Listing only QR_CODE as a possible format means other barcode types in view are never
		// reported.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is cleared before the preview stops and the camera is released, and camera
		// is nulled, so a late frame or a later surfaceCreated sees null and returns.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// isFinishing prevents a second result, since frames can keep arriving between finish and
		// onPause.
		if (data == null || camera == null || isFinishing()) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the luminance plane is read: the first width*height bytes of the NV21 frame,
		// uncropped and not mirrored. For example, a 640x480 preview uses bytes 0 to 307199.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
			finish();
		} catch (NotFoundException e) {
			// No code in this frame: keep scanning.
		} finally {
			// This runs after a hit and after NotFoundException alike, so each frame starts from a
			// reset reader.
			reader.reset();
		}
	}
}
