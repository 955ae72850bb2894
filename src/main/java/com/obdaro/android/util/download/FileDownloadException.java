/*
 * Reports a failed download, optionally tied to the FileDownload that failed. The class keeps its
 * own cause and message fields and overrides getCause and getMessage to return them. Constructors
 * that set only these local fields still report their text and cause this way.
 */
package com.obdaro.android.util.download;

public class FileDownloadException extends Exception {	

	private static final long serialVersionUID = -8067135945461249540L;
	
	private FileDownload fileDownload = null;
	private Throwable cause = null;
	private String message = null;

	public FileDownloadException(FileDownload fileDownload) {
		this.fileDownload = fileDownload;
	}

	public FileDownloadException(FileDownload fileDownload, String message) {
		super(message);
		this.fileDownload = fileDownload;
	}

	public FileDownloadException(FileDownload fileDownload, Throwable cause) {
		super(cause);
		this.cause = cause;
		this.fileDownload = fileDownload;
	}

	public FileDownloadException(String message) {
		this.message = message;
	}

	public FileDownloadException(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}
	
	public FileDownloadException(Throwable cause) {
		super(cause);
		this.cause = cause;
	}
	
	/**
	 * Needs one of the FileDownload-based constructors; the others leave fileDownload null.
	 */
	public String getUrl() {
		return fileDownload.getUrl();
	}

	/**
	 * Only the FileDownload constructors and the cause-only constructor pass text to super; e.g.
	 * new FileDownloadException(cause) reads "Error downloading " followed by the cause.
	 */
	@Override
	public String getMessage() {
		// A FileDownload takes precedence, then the local message, then the superclass text. For
		// example, the FileDownload-only constructor reads "Error downloading url-->file: null",
		// because super received no message.
		return fileDownload != null		
			? "Error downloading " + fileDownload.toString() + ": " +
				super.getMessage()
			: message != null 
					? message
					: "Error downloading " + super.getMessage();
	}

	@Override
	public Throwable getCause() {
		return cause;
	}
}
