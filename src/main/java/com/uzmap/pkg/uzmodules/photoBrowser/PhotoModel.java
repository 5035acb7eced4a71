/*
 * Shows a list of image URLs one page at a time, in a full-screen black panel over the current
 * activity, with a button that downloads the shown page's image. open reads the list and builds
 * the views. open and setIndex both go through select, which sets the view and button for a page.
 * A button click runs download for the page index tagged on the button. Downloaded bitmaps are
 * kept in originals by page index, so a revisited page shows its image again.
 */
package com.uzmap.pkg.uzmodules.photoBrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.photoBrowser.progress.ProgressHandler;
import com.uzmap.pkg.uzmodules.photoBrowser.progress.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Photo browser module: open shows the images full screen over the activity, one page at a time,
 * with a look-source button that downloads the shown page's original image and reports its
 * progress through ProgressHandler.
 */
public class PhotoModel extends UZModule {

	/** Told the position of each page the browser turns to. */
	public interface OnPageSelectedPosition {
		void onPageSelectedPosition(int position);
	}

	private OnPageSelectedPosition onPageSelectedPosition;
	private String[] images = new String[0];
	/**
	 * Maps a page index to its downloaded bitmap. Only download fills it and select reads it.
	 */
	private final Map<Integer, Bitmap> originals = new HashMap<Integer, Bitmap>();
	private ImageView imageView;
	private Button btnLookSource;
	private ProgressHandler progressHandler;
	/**
	 * This is -1 before the first select. A finished download updates the view only while this
	 * still equals its page.
	 */
	private int current = -1;

	public PhotoModel(UZWebView webView) {
		super(webView);
	}

	public void setOnPageSelectedPositionListener(OnPageSelectedPosition listener) {
		onPageSelectedPosition = listener;
	}

	public void jsmethod_open(UZModuleContext moduleContext) {
		JSONArray list = moduleContext.optJSONArray("images");
		// A missing images array gives zero pages, and then no page is selected.
		images = new String[list == null ? 0 : list.length()];
		for (int i = 0; i < images.length; i++) {
			images[i] = list.optString(i);
		}
		Activity activity = (Activity) mContext;
		FrameLayout browser = new FrameLayout(activity);
		browser.setBackgroundColor(Color.BLACK);
		imageView = new ImageView(activity);
		browser.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		btnLookSource = new Button(activity);
		btnLookSource.setText("查看原图");
		btnLookSource.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				download((Integer) v.getTag());
			}
		});
		browser.addView(btnLookSource, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		activity.addContentView(browser, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		progressHandler = new ProgressHandler(this, btnLookSource);
		if (images.length > 0) {
			select(0);
		}
	}

	public void jsmethod_setIndex(UZModuleContext moduleContext) {
		int index = moduleContext.optInt("index");
		// The call is ignored before open, while the button is still null, and for an index
		// outside 0 to images.length-1.
		if (btnLookSource != null && index >= 0 && index < images.length) {
			select(index);
		}
	}

	private void select(int index) {
		current = index;
		if (onPageSelectedPosition != null) {
			onPageSelectedPosition.onPageSelectedPosition(index);
		}
		// The tag carries the page index to the click listener, so a click downloads the page that
		// was shown when it was tapped.
		btnLookSource.setTag(index);
		// With nothing cached, get returns null and the view is cleared.
		imageView.setImageBitmap(originals.get(index));
		btnLookSource.setText("查看原图");
		// The button hides once that page's image is in originals.
		btnLookSource.setVisibility(originals.containsKey(index) ? View.GONE : View.VISIBLE);
	}

	private void download(final int index) {
		final String url = images[index];
		final ProgressListener listener = new ProgressListener() {
			@Override
			public void progress(long bytesRead, long contentLength, boolean done) {
				// Message what 1 carries bytes read in arg1 and the total length in arg2.
				// getContentLengthLong gives -1 when the response has no length, and then done is
				// never true.
				progressHandler.obtainMessage(1, (int) bytesRead, (int) contentLength).sendToTarget();
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					long length = conn.getContentLengthLong();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					try (InputStream in = conn.getInputStream()) {
						byte[] buffer = new byte[2048];
						int len;
						while ((len = in.read(buffer)) != -1) {
							body.write(buffer, 0, len);
							listener.progress(body.size(), length, body.size() == length);
						}
					}
					final byte[] bytes = body.toByteArray();
					// Decoding and storing are posted through progressHandler, so originals and
					// the image view are changed on the handler's thread, not on the download
					// thread.
					progressHandler.post(new Runnable() {
						@Override
						public void run() {
							originals.put(index, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
							if (current == index) {
								imageView.setImageBitmap(originals.get(index));
							}
						}
					});
				} catch (Exception e) {
					// Any failure is only printed, so no page state changes.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
