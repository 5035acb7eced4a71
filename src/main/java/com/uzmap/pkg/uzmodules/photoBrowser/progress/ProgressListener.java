/*
 * Callback for download progress: bytes read, total length, finished flag.
 */
package com.uzmap.pkg.uzmodules.photoBrowser.progress;

public interface ProgressListener {
	void progress(long bytesRead, long contentLength, boolean done);
}
