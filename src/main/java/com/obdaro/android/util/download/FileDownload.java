/*
 * Fetches one request through Apache HttpClient and streams the response body into a local file.
 * download gets the request from the ReadableUrlRequest and runs it through
 * NetworkUtils.executeHttpRequest with the caller's connection manager and any credentials.
 * createFile then copies the response entity's stream into outputFile. Each failure surfaces as a
 * FileDownloadException, and a failed copy deletes the partial file.
 */
package com.obdaro.android.util.download;

import android.content.Context;

import com.obdaro.android.util.Log;
import com.obdaro.android.util.NetworkUtils;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.download.HTTPWebServiceUrl.HttpMethod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;

public class FileDownload {
	
	public static final String FILE_DOWNLOAD_TAG = "FileDownload";
	public static final int TIMEOUT_IN_SECONDS = 30;		

	/** The URL of the file to be downloaded. */
	private ReadableUrlRequest wsUrl = null;

	/** The destination file to read to */
	private File outputFile = null;
	
	/** The amount of time in seconds to wait for a connection.  */
	private int timeoutInSeconds = TIMEOUT_IN_SECONDS;	
	
	/**
	 * Only cancel sets this flag, and only isCancelled reads it.
	 */
	private boolean isCancelled = false;
	
	private Credentials credentials;
	
	/**
	 * Credentials may be null; the two-argument ReadableUrlRequest constructor passes null here.
	 */
	public FileDownload(final ReadableUrlRequest wsUrl, File outputFile, Credentials credentials) {
		this.wsUrl = wsUrl;
		this.outputFile = outputFile;
		this.credentials = credentials;
	}

	/**
	 * Wraps a plain URL string in a GET request; credentials stay null and the timeout stays at
	 * TIMEOUT_IN_SECONDS.
	 */
	public FileDownload(String url, File outputFile) {
		this.wsUrl = new HTTPWebServiceUrl(url, HttpMethod.GET);
		this.outputFile = outputFile;
	}

	public FileDownload(String url, File outputFile, int timeout) {
		this(url, outputFile);
		timeoutInSeconds = timeout;
	}
	
	/**
	 * Names the output file by Utils.md5 of the URL inside the context's private files directory.
	 */
	public FileDownload(Context context, String url) {
		this(url, context.getFileStreamPath(Utils.md5(url)));
	}
	
	public FileDownload(String url, File outputFile, Credentials credentials) {
		this(url, outputFile);
		this.credentials = credentials;
	}
	
	public FileDownload(final ReadableUrlRequest wsUrl, File outputFile) {
		this(wsUrl, outputFile, null);
	}

	private void log(String message) {
		if (message != null) {
			Log.d(FILE_DOWNLOAD_TAG, message);
		}
	}
	
	@Override
	public String toString() {		
		// FileDownloadException.getMessage embeds this url-->file text to name the failing
		// transfer.
		return wsUrl.getUrl() + "-->" + outputFile;
	}
	
	public File download(ClientConnectionManager ccm) throws FileDownloadException {
	
		try {
			HttpUriRequest request = wsUrl.getHttpRequest(); 
			
			// Takes the second element of the returned pair, which is the response entity.
			HttpEntity httpEnt = NetworkUtils.executeHttpRequest(request, ccm, credentials).second;
			
			// createFile writes and closes the stream, then returns outputFile on success.
			return createFile(httpEnt.getContent());

		} catch (Exception httpe) {
			// Every exception is wrapped again with this message, including a
			// FileDownloadException thrown by createFile.
			throw new FileDownloadException("Error using HttpClient", httpe);
		}
	}

	/**
	 * Creates the file on disk.
	 * 
	 * @param is
	 *            an InputStream of the HTTP response.
	 * @return the File that was downloaded.
	 * @throws FileDownloadException
	 * @throws FileNotFoundException
	 */
	private File createFile(InputStream is)
		throws FileDownloadException, FileNotFoundException {

		BufferedInputStream bis = null;
		FileOutputStream fos = null;

		log("Writing data to file: " + outputFile);
		// The file is opened before the try block. A FileNotFoundException here therefore
		// propagates directly, with nothing to close or delete.
		fos = new FileOutputStream(outputFile);

		try {
			// The 8192-byte buffered stream is drained 1024 bytes at a time until read returns -1
			// at end of stream.
			bis = new BufferedInputStream(is, 8192);

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			while ((bufferLength = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, bufferLength);
			}
		} catch (Exception e) {
			// Removes the partial file. Otherwise a later exists() check, such as
			// DownloadManager's cache test, would treat a truncated body as complete.
			outputFile.delete();
			throw new FileDownloadException(this, e);
		} finally {
			// Close failures are swallowed so they cannot replace the copy's own exception or a
			// successful result.
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}

		return outputFile;
	}

	public String getUrl() {
		return wsUrl.getUrl();
	}

	public File getOutputFile() {
		return outputFile;
	}

	public int getTimeout() {
		return timeoutInSeconds;
	}
	
	public void cancel() {
		isCancelled = true;
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}
}
