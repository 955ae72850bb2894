package com.obdaro.android.util.download;

import com.obdaro.android.util.Utils;
import com.obdaro.android.util.download.HTTPWebServiceUrl.HttpMethod;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.auth.Credentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * This singleton class is utilized to manage the creation 
 * of threads for download and in-memory cache.
 * 
 * url_dl_futures is utilized as a map of in-progress downloads and also serves
 * as the lock for operations spanning both it and url_dl_callbacks.
 */
public class DownloadManager {

	static class DMHolder {
		static final DownloadManager INSTANCE = new DownloadManager();
	}
	
	/**
	 * @return a singleton object of this class
	 */
	public static DownloadManager getInstance() { return DMHolder.INSTANCE; }

	private static File cacheDir = null;
	
	private final static int DOWNLOAD_POOL_CORE_SIZE = 5;
	private final static int DOWNLOAD_POOL_MAX_SIZE = 5;
	private final static int DOWNLOAD_POOL_THREAD_TTD = 10;
	
	private final static LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	
	private static ExecutorService download_thread_executor;	
	private static ExecutorService notifier_thread_executor;
	
	/**
	 * Structure utilized to contain in-progress downloads
	 */
	private final static ConcurrentHashMap<String,Future<File>> url_dl_futures = new ConcurrentHashMap<String,Future<File>>();
	private final static ConcurrentHashMap<String,ConcurrentLinkedQueue<DownloadCallback>> url_dl_callbacks = new ConcurrentHashMap<String,ConcurrentLinkedQueue<DownloadCallback>>();
	
	private static ClientConnectionManager http_client_mgr = null;
	
	/**
	 * The executors and connection manager are static but assigned only here, so every download
	 * first calls getInstance to initialize DMHolder.
	 */
	private DownloadManager() {
		// Core and max are both 5, so at most five downloads run at once; extra tasks wait in the
		// unbounded queue, which never refuses them for lack of room.
		download_thread_executor = new ThreadPoolExecutor(
				DOWNLOAD_POOL_CORE_SIZE, DOWNLOAD_POOL_MAX_SIZE,
				DOWNLOAD_POOL_THREAD_TTD, TimeUnit.SECONDS, queue);
		// One notifier thread delivers callbacks in order, off the download threads and outside
		// any lock; a slow callback delays every later notification.
		notifier_thread_executor = Executors.newSingleThreadExecutor();
		
		HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 30);
        // The per-route limit equals the total, so one host may take all 30 connections.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        
        // Register for port 80 and 443
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A thread-safe connection manager is required since several
        // download threads share it.
        http_client_mgr = new ThreadSafeClientConnManager(params, schemeRegistry);		
	}
	
	private static void _internalDownload(final ReadableUrlRequest wsUrl, final boolean use_cache, 
		final DownloadCallback caller, final Credentials user_creds, final File destination_file) {
		
		getInstance();
		/* Perform some synchronized checks on our url list */
		synchronized (url_dl_futures) {
			final String uniqueUrl = wsUrl.getUniqueRequestId();			
			// An id already in progress only gains another listener; this call's use_cache,
			// credentials and destination are ignored.
			if (url_dl_futures.containsKey(uniqueUrl)) {
				synchronized (url_dl_callbacks) {
					if (caller != null) {
						registerDownloadCallback(caller, uniqueUrl);
					}						
				}				
			} else {
				Callable<File> dl_call = _buildDownloadCallableToFile(wsUrl, use_cache, caller, user_creds, destination_file);
				synchronized (url_dl_callbacks) {					
					// Drop callbacks still registered for this id so only listeners of the new
					// download are notified.
					url_dl_callbacks.remove(uniqueUrl);
					if (caller != null) {
						registerDownloadCallback(caller, uniqueUrl);
					}
				}
				
				// If the task is refused, the callback stays registered, no future is recorded and
				// the caller hears nothing.
				try {
					// The task needs this lock to finish, so its entry is always recorded here
					// before it can be removed.
					final Future<File> nFuture = download_thread_executor.submit(dl_call);
					url_dl_futures.putIfAbsent(uniqueUrl, nFuture);
				} catch (RejectedExecutionException rejection) {
					// No action - probably this was shutting down 
				}
			}
		}
	}
	
	private static File _internalDownloadSynchronous(ReadableUrlRequest wsUrl, boolean use_cache, 
		Credentials user_creds, final File destination_file) throws FileDownloadException {		
		
		getInstance();
		final String uniqueUrl = wsUrl.getUniqueRequestId(); 
		
		/* Check the futures to see if we're in progress */
		Future<File> dl_future = url_dl_futures.get(uniqueUrl);
		if (dl_future != null) {
			File result;
			try {
				result = dl_future.get();
			} catch (InterruptedException e) {
				// Problem with the thread.
				throw new FileDownloadException("Unable to download file " + uniqueUrl, e);
			} catch (ExecutionException e) {
				// Problem with the thread.
				throw new FileDownloadException("Unable to download file " + uniqueUrl, e);
			}	
			if (result != null) {
				return result;
			}					
		}

		/* If we got here, we should construct one and insert it into our data structure */
		synchronized (url_dl_futures) {						
			// Re-check under the lock so two threads that both found no entry submit only one
			// task.
			dl_future = url_dl_futures.get(uniqueUrl);
			if (dl_future == null) {				
				Callable<File> dl_prep_call = _buildDownloadCallableToFile(wsUrl, use_cache, null, user_creds, destination_file);			
				try {
					dl_future = download_thread_executor.submit(dl_prep_call);
					url_dl_futures.putIfAbsent(uniqueUrl, dl_future);
				} catch (RejectedExecutionException rejection) {
					throw new FileDownloadException("Unable to download file " + uniqueUrl + "because download service had been shutdown.",rejection);
				}
			} 
		}		
		
		/* If we're here, we should either have a dl_future (that's in progress), or it was already in progress */
		File result;
		// Wait outside the lock: the task must take url_dl_futures to finish, so blocking on get()
		// while holding it would never return.
		try {
			if (dl_future != null) {
				result = dl_future.get();	
				return result;
			}		
			throw new FileDownloadException("Unable to download file " + uniqueUrl + "because download handle was null.");
		} catch (InterruptedException ie) {
			throw new FileDownloadException("Unable to download file " + uniqueUrl, ie);
		} catch (Exception e) {			
			throw new FileDownloadException("Unable to download file " + uniqueUrl, e); 
		}		
	}
	
	private static Callable<File> _buildDownloadCallableToFile(final ReadableUrlRequest ws_call,
			final boolean use_cache, final DownloadCallback dl_callback, final Credentials user_credentials,
			final File destination_file) {
		Callable<File> download_callable = new Callable<File>() {
			@Override
			public File call() throws Exception {
				final String request_id = ws_call.getUniqueRequestId();
				try {
					File resulting_file;
					// Without a destination the file goes in the cache directory, which throws if
					// setCache never ran; that failure is reported through the catch below.
					if (destination_file == null) {
						resulting_file = getOutputFile(ws_call);
					} else {
						resulting_file = destination_file;
					}
					// With use_cache, an existing file is returned without a request, for an
					// explicit destination as well as the cache file.
					if (( ! use_cache ) || (! resulting_file.exists())) {
						if (user_credentials != null) {
							FileDownload fileDownload = new FileDownload(ws_call, resulting_file, user_credentials);
							fileDownload.download(http_client_mgr);
						} else {
							FileDownload fileDownload = new FileDownload(ws_call, resulting_file);
							fileDownload.download(http_client_mgr);
						}
					}
					
					// Notifying and removing under the same lock that _internalDownload registers
					// under, so no caller can attach a callback after the queue is gathered while
					// still seeing this download as in progress.
					synchronized (url_dl_futures) {	
						notifyCallbacksOfFinish(resulting_file, request_id);
						url_dl_futures.remove(request_id);
					}					
					return resulting_file;
				} catch (Exception e) {
					// Callbacks see any failure as a cancellation; Future.get() sees an
					// ExecutionException wrapping FileDownloadException.
					synchronized (url_dl_futures) {
						notifyCallbacksOfCancel(e.getMessage(), request_id);
						url_dl_futures.remove(request_id);
					}
					throw new FileDownloadException(e);
				}
			}
		};
		
		return download_callable;
	}
	
	/**
	 * Attempts to cancel a download for the specified url 
	 * @param url
	 * @return true if it was cancelled, false if it did not/could not be
	 */
	public static boolean cancel(String url) {  
		boolean result = cancelDownload(url);
		// Whichever of this call and the interrupted task gathers the callbacks first notifies
		// them; the other finds none, so each hears once.
		if (result) {
			notifyCallbacksOfCancel("Task was cancelled through a programmatic request", url);
		}
		return result;
	}
	
	/**
	 * Attempts to cancel a download for the specified url.  It will also
	 * attempt to register the callback with it.
	 * @param url
	 * @param callback
	 * @return true if it was cancelled, false if it did not/could not be
	 */
	public static boolean cancel(String url, DownloadCallback callback) {  
		boolean result = cancelDownload(url);
		if (result) {
			// Registered only when something was cancelled; otherwise the callback is dropped
			// without any notification.
			registerDownloadCallback(callback, url);
			notifyCallbacksOfCancel("Task was cancelled through a programmatic request", url);
		}
		return result;
	}
			
	/**
	 * Downloads the url & command and <b>writes</b> the returned file to
	 * destination_file_name. If it fails it will notify the caller.
	 * 
	 * @param url
	 * @param useCache
	 * @param caller
	 * @param user_creds
	 * @param destination_file_name
	 */
	public static void download(final ReadableUrlRequest url, boolean useCache, final DownloadCallback caller, 
		Credentials user_creds, String destination_file_name) {
		File target_file = new File(destination_file_name);		
		_internalDownload(url, useCache, caller, user_creds, target_file);
	}	
	
	/**
	 * Downloads the url & command and assigns a filename
	 * @param url
	 * @param useCache
	 * @param caller
	 * @param user_creds
	 */
	public static void download(final ReadableUrlRequest url, boolean useCache, final DownloadCallback caller, 
		Credentials user_creds) {
		_internalDownload(url, useCache, caller, user_creds, null);
	}	
	
	public static void download(final String url, boolean use_cache, 
		final DownloadCallback caller, Credentials user_creds, File destination_file) {
		
		ReadableUrlRequest wsUrl = new HTTPWebServiceUrl(url, HttpMethod.GET);
		_internalDownload(wsUrl, use_cache, caller, user_creds, destination_file);
	}
	
	public static void download(final ReadableUrlRequest wsUrl, boolean use_cache, 
			final DownloadCallback caller, Credentials user_creds, File destination_file) {
		_internalDownload(wsUrl, use_cache, caller, user_creds, destination_file);	
	}
	
	/**
	 * Downloads the specified url
	 * If the file was returned, you may call the getCachedFile() method to retrieve it at a later time.
	 * 
	 * @param url
	 * @param use_cache
	 */	
	public static void download(final String url, boolean use_cache, 
		final DownloadCallback caller) {

		final ReadableUrlRequest tWsUrl = new HTTPWebServiceUrl(url, HttpMethod.GET);
		_internalDownload(tWsUrl, use_cache, caller, null, null);
	}
	
	public static void download(final String url, boolean use_cache, 
			final DownloadCallback caller, Credentials userCreds) {
			
		final ReadableUrlRequest wsUrl = new HTTPWebServiceUrl(url, HttpMethod.GET);
		_internalDownload(wsUrl, use_cache, caller, userCreds, null);
	}

	/**
	 * Downloads the url & command and <b>writes</b> the returned file to
	 * destination_file_name. This function is blocking and returns the file after
	 * it's downloaded.
	 * 
	 * @param url
	 * @param useCache
	 * @param user_creds
	 * @param destination_file_name
	 * @throws FileDownloadException
	 */
	public static File downloadSynchronous(final ReadableUrlRequest url, boolean useCache, 
		Credentials user_creds, String destination_file_name) throws FileDownloadException {
		File target_file = new File(destination_file_name);		
		return _internalDownloadSynchronous(url, useCache, user_creds, target_file);
	}	
	
	public static File downloadSynchronous(final ReadableUrlRequest wsUrl, boolean use_cache, 
			Credentials user_creds) throws FileDownloadException {
		return _internalDownloadSynchronous(wsUrl, use_cache, user_creds, null);
	}	
	
	public static File downloadSynchronous(final ReadableUrlRequest wsUrl, boolean use_cache, 
			Credentials user_creds, File destination_file) throws FileDownloadException {
		return _internalDownloadSynchronous(wsUrl, use_cache, user_creds, destination_file);
	}
	
	/**
	 * Downloads the specified url
	 * If the file was returned, you may call the getCachedFile() method to retrieve it at a later time.
	 * This function is blocking and returns the file after
	 * it's downloaded.
	 * 
	 * @param url
	 * @param use_cache
	 * @throws FileDownloadException 
	 */	
	public static File downloadSynchronous(final String url, boolean use_cache) throws FileDownloadException {

		final ReadableUrlRequest tWsUrl = new HTTPWebServiceUrl(url, HttpMethod.GET);		
		return _internalDownloadSynchronous(tWsUrl, use_cache, null, null);
	}
	
	/**
	 * Downloads the url and returns the resulting file
	 *
	 * @param url
	 * @param use_cache
	 * @param userCreds
	 * @throws FileDownloadException 
	 */	
	public static File downloadSynchronous(final String url, boolean use_cache, 
			Credentials userCreds) throws FileDownloadException {

		final ReadableUrlRequest wsUrl = new HTTPWebServiceUrl(url, HttpMethod.GET);
		return _internalDownloadSynchronous(wsUrl, use_cache, userCreds, null);
	}
	
	private static File getOutputFile(String url) {
		File cache_dir = getCacheDir();	
		File file = new File(cache_dir, Utils.md5(url));
		return file;
	}
	
	private static File getOutputFile(ReadableUrlRequest url) {
		File cache_dir = getCacheDir();	
		// Cache files sit flat in the cache directory, named by the MD5 of the request id.
		File file = new File(cache_dir, Utils.md5(url.getUniqueRequestId()));
		return file;
	}
	
	/**
	 * Shares the INSTANCE lock with setCache; mkdir creates only the last directory level and its
	 * result is ignored.
	 */
	private static File getCacheDir() {
		synchronized (DMHolder.INSTANCE) {
			if (cacheDir == null) {
				throw new RuntimeException("Must call setCache before first use");
			} 
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}			
			return cacheDir;
		}		
	}

	/**
	 * Only direct files are deleted, so non-empty subdirectories, and then the directory itself,
	 * may remain. The next getCacheDir call recreates it. In-progress downloads are not cancelled.
	 */
	public static void clearCache() {
		File cache_dir = getCacheDir();
		if (cache_dir != null) {
			File[] dir_files = cache_dir.listFiles();
			for (File file : dir_files) {
				@SuppressWarnings("unused")
				boolean result = file.delete();
			}
			@SuppressWarnings("unused")
			boolean result = cache_dir.delete();
		}
	}

	public static boolean isCacheSet() {
		return cacheDir != null;
	}
	
	/**
	 * May only be called once.
	 * @param cacheDir
	 */
	public static void setCache(File cacheDir) {
		synchronized (DMHolder.INSTANCE) {
			// A second call throws even with the same directory; a null argument leaves the cache
			// unset.
			if (DownloadManager.cacheDir != null) {
				throw new RuntimeException("setCache must only be called once!");
			}
			DownloadManager.cacheDir = cacheDir;
		}
	}
	
	public static boolean isUrlCached(String url) {
		File cache_dir = getCacheDir();
		// Finds a file only when url equals the request's unique id and no explicit destination
		// was used.
		File file = new File(cache_dir, Utils.md5(url));
		return file.exists();
	}
	
	public static File getCachedFile(String url) {
		File cache_dir = getCacheDir();
		// Same lookup as isUrlCached; a missing file gives null.
		File file = new File(cache_dir, Utils.md5(url));
		if (!file.exists()) {
			file = null;
		}
		return file;
	}
	
	private static void notifyCallbacksOfFinish(final File finished_file, final String url) {
		if (url != null) {
						
			// The queue is removed from the map, so each registered callback is notified at most
			// once.
			final ConcurrentLinkedQueue<DownloadCallback> notify_list = gatherCallbacksForNotification(url);
			
			if (null != notify_list && notify_list.size() >= 1) {
				
				Runnable notifier = new Runnable() {
					@Override
					public void run() {
						for (DownloadCallback cback : notify_list) {						
							cback.downloadFinished(url, finished_file);
						}						
					}	
				};	
				
				// If the notifier refuses the task, these callbacks are dropped unnotified.
				try {
					notifier_thread_executor.execute(notifier);
				} catch (RejectedExecutionException rejection) {					
					// Ignored
				}				
			}
		}
	}
	
	private static void notifyCallbacksOfCancel(final String exception_msg, final String url) {
		if (url != null) {
						
			final ConcurrentLinkedQueue<DownloadCallback> notify_list = gatherCallbacksForNotification(url);
			
			if (null != notify_list && notify_list.size() >= 1) {
				
				Runnable notifier = new Runnable() {
					@Override
					public void run() {
						for (DownloadCallback cback : notify_list) {						
							// The original exception is not passed on; exception_msg may be null
							// when the failure had no message.
							cback.downloadFailed(url, new CancellationException(exception_msg));
						}						
					}	
				};	
				
				try {
					notifier_thread_executor.execute(notifier);
				} catch (RejectedExecutionException rejection) {					
					// Ignored
				}				
			}
		}
	}	
	
	private static void registerDownloadCallback(DownloadCallback callback, String url) {		
		if (callback != null && url != null) {
			ConcurrentLinkedQueue<DownloadCallback> cback_queue = url_dl_callbacks.get(url);
			if (cback_queue == null) {
				ConcurrentLinkedQueue<DownloadCallback> cback_queue_insert = new ConcurrentLinkedQueue<DownloadCallback>();
				// Another thread may insert first; putIfAbsent then returns its queue, which is
				// used so no callback is lost.
				cback_queue = url_dl_callbacks.putIfAbsent(url, 
						cback_queue_insert);
				if (cback_queue == null) {
					cback_queue = cback_queue_insert;
				}
			}
			cback_queue.add(callback);			
		}						
	}
	
	private static boolean cancelDownload(String url) {
		boolean result = false;
		if (url != null) {
			Future<File> future_to_cancel;
			synchronized (url_dl_futures) {
				// Removed under the lock, so a new request for the same id after this point starts
				// a fresh download.
				future_to_cancel = url_dl_futures.remove(url);
			}
			// Finished tasks are not cancelled and give false; a still-queued task cancelled here
			// never runs.
			if (future_to_cancel != null && (! future_to_cancel.isDone())) {
				@SuppressWarnings("unused")
				boolean cancel_msg = future_to_cancel.cancel(true);					
				result = true;
				/* 
				 * Try to delete the file we had downloading ourselves.
				 */
				File to_remove = getOutputFile(url);
				// url is the map key, the unique request id, so this is the cache file
				// getOutputFile(ReadableUrlRequest) chose; an explicit destination file is left in
				// place.
				if (to_remove.exists()) {
					to_remove.delete();
				}
			}
		}
		return result;
	}
	
	private static ConcurrentLinkedQueue<DownloadCallback> gatherCallbacksForNotification(String url) {
		ConcurrentLinkedQueue<DownloadCallback> queue;
		if (url == null) {
			queue = null;
		} else {
			synchronized (url_dl_futures) {		
				// Removal under the lock means a later registration creates a fresh queue for the
				// next download.
				queue = url_dl_callbacks.remove(url);
			}
		}
		return queue;
	}
	
}
