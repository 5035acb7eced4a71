/*
 * Main-thread Handler that turns download progress messages into percentage text on a "look
 * source" button for a photo pager. A listener registered on PhotoModel keeps track of the
 * selected page. percentMap stores the latest percent for each page, keyed by the button's integer
 * tag. A message with what 1 carries bytes done in arg1 and the total in arg2. The button shows
 * progress only for the selected page, and the entry is dropped once it reaches 100.
 */
package com.uzmap.pkg.uzmodules.photoBrowser.progress;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

import com.uzmap.pkg.uzmodules.photoBrowser.PhotoModel;

import java.util.HashMap;

public class ProgressHandler extends Handler {
	private static final String TAG = "tag";
	private PhotoModel photoModel;
	private Button btnLookSource;

	private int selectedPagePosition = -1;
	private HashMap<Integer, Integer> percentMap;
	private int btnTag = -1;

	public ProgressHandler(PhotoModel photoModel, Button btnLookSource) {
		// The main looper lets handleMessage change the Button even when a download thread posts
		// the messages.
		super(Looper.getMainLooper());

		this.photoModel = photoModel;
		this.btnLookSource = btnLookSource;

		percentMap = new HashMap<Integer, Integer>();

		init();
	}

	private void init() {
		photoModel.setOnPageSelectedPositionListener(new PhotoModel.OnPageSelectedPosition() {
			@Override
			public void onPageSelectedPosition(int position) {
				selectedPagePosition = position;
			}
		});
	}

	/**
	 * Returns -1 when the page has no stored percent, including after an entry reaches 100 and is
	 * removed.
	 */
	public int getPercentById(int position) {
		int percentage = -1;
		if (percentMap != null) {
			Integer per = percentMap.get(position);
			if (per != null) {
				percentage = per;
			}
		}
		return percentage;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
			case 1:
				if (btnLookSource == null || btnLookSource.getTag() == null) {
					break;
				}

				// Until a page has been selected, messages are dropped and nothing is stored.
				if (selectedPagePosition == -1) {
					break;
				}

				btnTag = (int) btnLookSource.getTag();

				// Integer division truncates, so arg1 300 and arg2 1200 give 25. arg2 must be
				// nonzero, and arg1 times 100 must fit in an int.
				int percent = msg.arg1 * 100 / msg.arg2;
				percentMap.put(btnTag, percent);

				// The button is updated directly only when its tag is the page now on screen.
				if (btnTag != -1 && btnTag == selectedPagePosition) {
					btnLookSource.setVisibility(View.VISIBLE);
					Integer per = percentMap.get(selectedPagePosition);
					if (per != null) {
						btnLookSource.setText(per + " %");
						if (per == 100) {
							btnLookSource.setText("已完成");
							// Removing the entry at 100 makes getPercentById return -1 afterwards.
							percentMap.remove(btnTag);
							AlphaAnimation animation = new AlphaAnimation(1, 0);
							animation.setDuration(1200);
							btnLookSource.startAnimation(animation);
							btnLookSource.setVisibility(View.GONE);
						}
					}
				} else {
					// When the tag differs, the button shows the selected page's stored percent if
					// it has one, and hides once that entry is at 100.
					if (percentMap.containsKey(selectedPagePosition)) {
						Integer per = percentMap.get(selectedPagePosition);
						if (per != null) {
							btnLookSource.setText(per + " %");
							if (per == 100) {
								btnLookSource.setVisibility(View.GONE);
								percentMap.remove(selectedPagePosition);
							}
						}
					}
				}
					break;
		}
	}
}
