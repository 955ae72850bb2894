/*
 * Receives either the downloaded file or the failure for a URL.
 */
package com.obdaro.android.util.download;

import java.io.File;

public interface DownloadCallback {
	void downloadFinished(String url, File destination_path);
	void downloadFailed(String url, Exception e);	
}
