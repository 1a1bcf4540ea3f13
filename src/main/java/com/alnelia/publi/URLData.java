/*
 * Runs one HTTP or HTTPS request per AsyncTask on a worker thread and streams the response body
 * into an OutputStream that a ResponseListener supplies, which then turns it into a string, JSON,
 * a bitmap, a file or an unpacked zip. doInBackground either replays a cached copy or opens the
 * connection, writes any request body through processRequestOutput, and copies the response while
 * publishing progress. It optionally copies the body into a CacheHandler and falls back to the
 * cache on errors before calling processBuffer. The listener sees processInputStream,
 * getOutputStream, processResult and onProcessToBeFinished on the worker thread, then
 * processFinished on the UI thread. Two static maps run requests sharing a queue name one after
 * another, and uploadChunked chains one request per file chunk.
 */
package com.alnelia.publi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance runs at most once, because an AsyncTask executes once, so headers, body, cache and
 * timeout must be set before execute. The result handed to onPostExecute is the connection, or
 * null when the answer came from the cache.
 */
public class URLData extends AsyncTask<Void, Long, HttpURLConnection> {
	
	//std. HTTP Methods 
	public static final int REQUEST_TYPE_GET = 1;
	/**
	 * Any other type value leaves the method unset, so the connection keeps its default of GET;
	 * only POST writes a request body.
	 */
	public static final int REQUEST_TYPE_POST = 2;
	public static final int REQUEST_TYPE_PUT = 3;
	
	//progress constants
	
    public static final int PROGRESS_ERROR = -1; 
    /**
     * These statuses are passed to ChunkedProgressListener: COMPLETED when the server reports 202,
     * IN_PROGRESS after each other 2xx chunk, and ERROR otherwise.
     */
    public static final int PROGRESS_COMPLETED = 1;
    public static final int IN_PROGRESS = 2;


	/**
	 * feedURL alone is the cache key; urlSuffix is added to the request URL but never to the key.
	 */
	private String feedURL;
	private ResponseListener listener;
	/**
	 * Applied before the method-specific headers, so for POST the User-Agent and Content-Type set
	 * later replace same-named entries, except that a caller Content-Type is kept for String post
	 * data.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	    /**
	     * Fields and files are only sent as multipart parts of a POST whose postData is null;
	     * HashMap iteration decides the part order, not insertion order.
	     */
	    private HashMap<String, String> postFields = new HashMap<>();
	    private HashMap<String, File> postFiles = new HashMap<>();
	private ResponsePreprocessor preprocessor;
	private CacheHandler cacheHandler;
	/**
	 * Holds the handler only while a cache save stream is open, so the read-failure path and
	 * onCancelled know a partial cache file must be discarded.
	 */
	private CacheHandler cacheHandlerInProgress;
	public static final int BUFFER_SIZE = 16384;
	/**
	 * The listener's output stream for the current attempt; it stays null when the listener
	 * consumed the stream itself.
	 */
	private OutputStream buffer;
	/**
	 * 0 means no response code could be read; a cache hit or cache fallback sets it to 200.
	 */
	private int responseStatusCode;
	private Object postData;
	/**
	 * false means cache first: a cached copy is used and the network is skipped. true means
	 * network first: the cache is read only when the body is empty or the status is 400 or above.
	 */
	private boolean useCacheOnError = false;
	/**
	 * Read only by popRequestQueue, which passes it to execute(boolean).
	 */
	private boolean isAsync = true;
	private int requestType = REQUEST_TYPE_GET;

	private String urlSuffix;
	private CancelListener cancelListener;
	/**
	 * Milliseconds used for both connect and read timeouts; 0 or less leaves the connection's own
	 * defaults.
	 */
	private int connectionTimeout = 0;
	
	//static
	private static HashMap<String,ArrayList<URLData>> requestQueues = new HashMap<String,ArrayList<URLData>>();
	/**
	 * Maps each queue name to its running request; at most one request per name is running, and it
	 * has already been removed from requestQueues.
	 */
	private static HashMap<String,URLData> queueCurrentRequests = new HashMap<String,URLData>();
	/**
	 * Set by queueRequest; null means the request is not queued, so onPostExecute and onCancelled
	 * skip all queue handling.
	 */
	public String queueName;
	/**
	 * Content-Length of the response, which is -1 when the server sends none and 0 when no
	 * connection was made; it is passed as the total to onProgress.
	 */
	long downloadSize = 0L;
	
	/**
	 * The listener must be non-null, since doInBackground calls it without a check.
	 */
	public URLData(String url, ResponseListener handler) {
		super();
		feedURL = url;
		listener = handler;
	}
	
	/**
	   * Sets the request type of the connection.
	   * 
	   * @param type one of the constants, REQUEST_TYPE_POST, REQUEST_TYPE_GET, REQUEST_TYPE_PUT
	   */
	public void setRequestType(int type){
		requestType = type;
	}
	
	/**
	   * Append a string to the feed URL. 
	   * @param urlSuffix Part of the URL to append
	   */
	public void appendURLSuffix(String urlSuffix){
		// Replaces any earlier suffix instead of adding to it.
		this.urlSuffix = urlSuffix;
	}

    	/**
    	 * Uploads a file in chunks to a given URL and handles the returned status code and response
    	 * content in a callback handler. Also provides a progress listener which can be used to get
    	 * the progress of the file transmission for the whole series of requests.
    	 * @param URL This URL string will be called as a post request.
    	 * @param chunkedFile The file to upload. Its chunks will be transmitted in consecutive requests.
    	 * @param chunkedProgressListener A listener that must be registered to get the progress of the transmission.
    	 */
        public static void uploadChunked(final String URL, final ChunkedFile chunkedFile, final ChunkedProgressListener chunkedProgressListener){
            // Handles one chunk's JSON reply: a 202 ends the upload, any other 2xx advances to the
            // next chunk and calls uploadChunked again, and anything else reports an error.
            // Example with chunkSize 1000: after the first 2xx reply chunkOffset becomes 1 and
            // bytesDone is reported as 1000.
            JSONResponse handler = new JSONResponse() {
                                @Override
                                public void onResult(JSONObject result) {
                                    // The status comes from the "status" field of the JSON body,
                                    // not from the HTTP code; a missing field or unparsable body
                                    // yields 0 or null and takes the error branch.
                                    if(result != null && result.optInt("status") >= 200 && result.optInt("status") < 300){
                                        if(result.optInt("status") == 202){
                                            if(chunkedProgressListener != null)
                                                chunkedProgressListener.onProgress(PROGRESS_COMPLETED, chunkedFile.chunkOffset*chunkedFile.chunkSize, chunkedFile.length(), result);
                                        }else {
                                            if(result.optJSONObject("data") != null && result.optJSONObject("data").optString("filename") != null)
                                                chunkedFile.chunkFilename = result.optJSONObject("data").optString("filename");
                                            chunkedFile.chunkOffset++;
                                            if(chunkedProgressListener != null)
                                                chunkedProgressListener.onProgress(IN_PROGRESS, chunkedFile.chunkOffset*(chunkedFile.chunkSize), chunkedFile.length(), result);
                                            // This runs from processFinished on the UI thread, so
                                            // the next chunk's task starts only after the previous
                                            // one has fully finished; the chain stops only on a
                                            // 202 or an error.
                                            uploadChunked(URL, chunkedFile, chunkedProgressListener);
                                        }
                                    }else{
                                        if(chunkedProgressListener != null)
                                            chunkedProgressListener.onProgress(PROGRESS_ERROR, chunkedFile.chunkOffset*chunkedFile.chunkSize, chunkedFile.length(), result);
                                    }
                                }
                            };

                // A new URLData is built per chunk because an AsyncTask instance can be executed
                // only once.
                URLData data = new URLData(URL, handler);
                // Every chunk request repeats the size, offset and whole-file metadata so each one
                // can be handled on its own.
                data.addPostField("chunk_size", String.valueOf(chunkedFile.chunkSize));
                data.addPostField("chunk_offset", String.valueOf(chunkedFile.chunkOffset));
                data.addPostField("filename", chunkedFile.file.getName());
                data.addPostField("filesize", String.valueOf(chunkedFile.file.length()));

                if(chunkedFile.chunkFilename != null)
                    data.addPostField("chunk_filename", chunkedFile.chunkFilename);

                if(chunkedFile.attachToChannelID > 0){
                    data.addPostField("attach_to_channel_id", String.valueOf(chunkedFile.attachToChannelID));
                }

                if(chunkedFile.attachToObjectID > 0)
                    data.addPostField("attach_to_object_id", String.valueOf(chunkedFile.attachToObjectID));

                // The publish field is added only for a file marked lastFile that also has an
                // object id.
                if(chunkedFile.lastFile && chunkedFile.attachToObjectID > 0) {
                    data.addPostField("publish_article_id", String.valueOf(chunkedFile.attachToObjectID));
                }

                // The ChunkedFile itself is the file part; processRequestOutput sends only the
                // slice starting at chunkOffset*chunkSize.
                data.addPostFile("chunk", chunkedFile);
                data.setRequestType(REQUEST_TYPE_POST);
                // This is AsyncTask's own execute, not the queue, so chunk requests run outside
                // any named queue.
                data.execute();

    }

	/**
	 * Works in three stages: a cache-first replay that returns early, the network request with its
	 * copy loop and cache tee, then a cache fallback in network-first mode. It ends by calling
	 * processBuffer and onProcessToBeFinished. Whatever it returns is passed to onPostExecute and
	 * then to processFinished.
	 */
	@Override
	protected HttpURLConnection doInBackground(Void... params) {
		
		InputStream serverStream = null;
		
		// On a cache hit the network is skipped, onProcessToBeFinished is not called, and null is
		// returned, so processFinished receives a null connection.
		if(cacheHandler != null && !useCacheOnError){
			serverStream = cacheHandler.getLoadStream(feedURL);
			if(serverStream != null){
				buffer = listener.getOutputStream();
				byte[] readBuffer = new byte[BUFFER_SIZE];
				try {
					for (int length = 0; (length = serverStream.read(readBuffer, 0, BUFFER_SIZE)) != -1;){
						buffer.write(readBuffer, 0, length);
					}
				} catch (IOException e1) {
				}
				// as below, a file output is complete only once closed
				try {
					serverStream.close();
				} catch (IOException e1) {
				}
				try {
					if(buffer != null)
						buffer.close();
				} catch (IOException e1) {
				}
				
				// Any cached body is reported as 200, whatever status it originally had.
				responseStatusCode = 200;
				processBuffer();
				return null;
			}
		}
		
		// Clears state before the network attempt; this buffer value is what processResult gets if
		// the listener consumes the stream.
		buffer = null;
		responseStatusCode = 0;
		
		HttpURLConnection connection = null;
		try {
			// Only the exact protocol "http" takes the plain path; every other protocol goes
			// through the HTTPS setup.
			URL aURL = new URL(feedURL + (urlSuffix == null ? "" : urlSuffix));
			if(aURL.getProtocol().equals("http"))
				connection = processHTTPRequest(aURL);
			else
				connection = processHTTPSRequest(aURL);	
			// For statuses of 400 and above getInputStream throws, so the catch switches to the
			// error stream and the error body still reaches the listener; that stream can be null.
			serverStream = connection.getInputStream();
		} catch(IOException e){
			if(connection != null)
				serverStream = connection.getErrorStream();
			else
				serverStream = null;
		}
		
		if(connection != null){
			try {
				// If no response was received this throws and the status stays 0.
				responseStatusCode = connection.getResponseCode();
			} catch (IOException e) {
			}
		}
		
		try {
		    // The catch covers a null connection, left when opening the URL failed.
		    downloadSize = connection.getContentLength();
		}
		catch(NullPointerException e){
		    downloadSize = 0L;
		}


		byte[] readBuffer = new byte[BUFFER_SIZE];
		long totalReadBytes = 0;
		int length;
		// a null result means the listener consumed the stream itself
		if(listener.processInputStream(serverStream,this) != null){ 
			
			int readCalls = 0;
			OutputStream cacheOutput = null;
			// Only statuses from 1 to 399 are saved, so an error response never replaces a cached
			// copy.
			if(cacheHandler != null && responseStatusCode < 400 && responseStatusCode > 0){
				cacheOutput = cacheHandler.getSaveStream(feedURL);
				cacheHandlerInProgress = cacheHandler;
			}
			
			buffer = listener.getOutputStream();
			try {
				// A null serverStream throws on the first read and lands in the catch below,
				// leaving the buffer empty.
				for (length = 0; (length = serverStream.read(readBuffer, 0, BUFFER_SIZE)) != -1;){
					// In network-first mode an error body is not given to the listener, which
					// leaves its buffer empty for the cached copy to replace; in every other case
					// each block is written.
					if(cacheHandler == null || !useCacheOnError || responseStatusCode < 400)
						buffer.write(readBuffer, 0, length);
					if(cacheOutput != null)
						cacheOutput.write(readBuffer, 0, length);
					totalReadBytes += length;
					// Reports the running byte total; AsyncTask delivers it to onProgressUpdate on
					// the UI thread.
					publishProgress(totalReadBytes);
					readCalls ++;		
				}
			} catch (Exception e1) {
				// A failed read leaves a partial cache file, so the handler is told to discard it
				// and the field is cleared so closeSaveStream is not called on it below.
				if(cacheHandlerInProgress != null){
				    cacheHandlerInProgress.onCancelled();
				    cacheHandlerInProgress = null;
				}
				e1.printStackTrace();
			}
			// No read calls means the body was empty.
			if(cacheHandler != null && useCacheOnError && (readCalls == 0 || responseStatusCode >= 400)){
				// Example: a 503 with a cached copy gives the listener a fresh stream filled from
				// the cache and status 200; with no cached copy the status stays 503 and the
				// buffer stays empty.
				InputStream cacheInput = cacheHandler.getLoadStream(feedURL);
				if(cacheInput != null){
					try {
						if(buffer != null)
							buffer.close();
					} catch (IOException e1) {
					}
					// A second getOutputStream call is needed because the first stream was just
					// closed; for FileResponse this reopens and truncates the target file.
					buffer = listener.getOutputStream();
					try {
						for (length = 0; (length = cacheInput.read(readBuffer, 0, BUFFER_SIZE)) != -1;){
							buffer.write(readBuffer, 0, length);
						}
					} catch (IOException e1) {
					}
					try {
						cacheInput.close();
					} catch (IOException e1) {
					}
					responseStatusCode = 200;
				}
			}
			// Closing before processBuffer makes file outputs complete before processResult runs.
			if(buffer != null){
				try{
					buffer.flush();
					buffer.close();
				}catch(Exception e){
					//ignore;
				}
			}
		    
		    // Reached only when the copy loop did not fail, so only a completely read body is
		    // committed to the cache.
		    if(cacheHandlerInProgress != null){
			cacheHandlerInProgress.closeSaveStream();
			cacheHandlerInProgress = null;
		    }
		}
		
		if(serverStream != null)
			try {
				serverStream.close();
			} catch (IOException e) {
			}
		
		// Both listener calls run here on the worker thread, before the connection is handed to
		// onPostExecute.
		processBuffer();
		listener.onProcessToBeFinished(responseStatusCode,connection);
		return connection;
	}
	
	/**
	 * Runs on the UI thread; values[0] is the cumulative byte count, and the total may be -1 or 0
	 * when unknown.
	 */
	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		listener.onProgress(values[0],downloadSize);
	}
	
	/**
	 * The preprocessor applies only to in-memory buffers and may return null, for example when
	 * Base64 decoding fails, in which case processResult receives null. The buffer is flushed
	 * after the listener has used it.
	 */
	private void processBuffer(){
		if(preprocessor != null){
			if(buffer instanceof ByteArrayOutputStream)
				buffer = preprocessor.preprocessResult((ByteArrayOutputStream)buffer);
		}
		listener.processResult(buffer,responseStatusCode);
		try{
			if(buffer != null)
				buffer.flush();
		}catch(Exception e){
			//ignore;
		}
	}
	
	/**
	 * Order matters: timeouts, caching and headers are set before processRequestOutput, because
	 * writing a POST body connects and later header changes would not be sent.
	 */
	private HttpURLConnection processHTTPRequest(URL url) throws IOException {
		HttpURLConnection connection = null;
		connection = (HttpURLConnection)url.openConnection();
		if(connectionTimeout > 0){
		    connection.setConnectTimeout(connectionTimeout);
		    connection.setReadTimeout(connectionTimeout);
		}
		connection.setUseCaches(false);
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		processRequestOutput(connection);
		return connection;
	}

	/**
	 * Same steps as the plain path, plus a socket factory limited to TLSv1.1 and TLSv1.2; if
	 * creating that factory throws, the exception is ignored and the connection keeps its default
	 * factory.
	 */
	private HttpURLConnection processHTTPSRequest(URL url) throws IOException {
		HttpURLConnection connection = null;
		TrustManager trustAllCerts[] = { new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                            return null;
                    }
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType)
                                    throws CertificateException {
                    }
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                                    throws CertificateException {
                    }
            } 
        };
		connection = (HttpsURLConnection)url.openConnection();
		try {
			((HttpsURLConnection)connection).setSSLSocketFactory(new SSLSocketFact());
		} catch (Exception e) {}
		if(connectionTimeout > 0){
		    connection.setConnectTimeout(connectionTimeout);
		    connection.setReadTimeout(connectionTimeout);
		}
		connection.setUseCaches(false);
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
		processRequestOutput(connection);
		return connection;
	}

	/**
	 * Sets the method and, for POST only, writes the body. Any exception is printed and swallowed,
	 * so the caller still asks for the response of whatever was sent.
	 */
	private void processRequestOutput(HttpURLConnection connection)
	{
		FileInputStream inputStream = null;
		try {
			switch(requestType){
			case REQUEST_TYPE_GET:
				connection.setRequestMethod("GET");
				break;
            case REQUEST_TYPE_POST:
                connection.setRequestMethod("POST");
                break;
			case REQUEST_TYPE_PUT:
				connection.setRequestMethod("PUT");
				break;
			}

			// Only JSONResponse listeners get the JSON Accept header; JSONArrayResponse does not.
			if(listener instanceof JSONResponse)
			    connection.setRequestProperty("Accept", "application/json");

			if(requestType == REQUEST_TYPE_POST){
			    // The boundary is built from the current time in milliseconds, for example
			    // "===12345===", and must match the Content-Type header and every delimiter below.
			    String boundary = "===" + System.currentTimeMillis() + "===";
			    connection.setRequestProperty("User-Agent", "Android Agent");
			    if(postData != null){
				// String data uses the caller's Content-Type or plain UTF-8 text; a JSONObject
				// uses JSON. postData of any other type gets no Content-Type and no body.
				if(postData instanceof String)
					connection.setRequestProperty("Content-Type", headers.containsKey("Content-Type") ? headers.get("Content-Type") : "text/plain; charset="+ CHARSET);
				else if(postData instanceof JSONObject)
					connection.setRequestProperty("Content-Type", "application/json");
			    }else{
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			    }
			    connection.setDoOutput(true);
			    OutputStream output = connection.getOutputStream();
			    // PrintWriter autoflush reacts only to println, printf and format, not to write or
			    // append, so the explicit flushes keep the text headers ahead of raw file bytes
			    // written straight to output.
			    PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"), true);
			    if(postData != null){
				if(postData instanceof String)
					writer.write((String)postData);
				else if(postData instanceof JSONObject)
					writer.write(((JSONObject)postData).toString());
			    }else{
				    // Each field becomes a part made of delimiter, disposition, content type, a
				    // blank line and the value, for example "--===12345===", then name="filename",
				    // then the file's name.
				    for(Map.Entry<String, String> entry : postFields.entrySet()){
					writer.append("--" + boundary).append(LINE_FEED); // Delimiter dieses Requests angeben
					writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"").append(LINE_FEED);
					writer.append("Content-Type: text/plain; charset=" + CHARSET).append(LINE_FEED);
					writer.append(LINE_FEED);
					writer.append(entry.getValue()).append(LINE_FEED);
					writer.flush();
				    }
				    for(Map.Entry<String, File> entry : postFiles.entrySet()){
					writer.append("--" + boundary).append(LINE_FEED);
					writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + entry.getValue().getName() + "\"").append(LINE_FEED);
					writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(entry.getValue().getName())).append(LINE_FEED);
					writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
					writer.append(LINE_FEED);
					writer.flush();
					inputStream = new FileInputStream(entry.getValue());
					// Sends one slice of a chunked file: with chunkSize 1000 and chunkOffset 2 it
					// skips 2000 bytes and reads up to 1000, and the last slice may be shorter.
					if((entry.getValue() instanceof ChunkedFile) && ((ChunkedFile)entry.getValue()).chunked && ((ChunkedFile)entry.getValue()).chunkSize > 0){
						ChunkedFile file = (ChunkedFile)entry.getValue();
						byte[] buffer = new byte[file.chunkSize];
						inputStream.skip(file.chunkOffset*file.chunkSize);
						int bytesRead = inputStream.read(buffer);
						if(bytesRead != -1)
						    output.write(buffer, 0, bytesRead);
					}else{
						// Files that are not chunked are copied whole in 4096-byte blocks.
						byte[] buffer = new byte[4096];
						int bytesRead = -1;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							output.write(buffer, 0, bytesRead);
						}
					}
					output.flush();
					inputStream.close();
					
					writer.append(LINE_FEED);
					writer.flush();
				    }
				    // The closing delimiter ends with "--", which marks the end of the multipart
				    // body.
				    writer.append("--" + boundary + "--").append(LINE_FEED);
			    }
			    writer.close();
			}else{
				// GET and PUT send no body.
				connection.setDoOutput(false);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if(inputStream != null)
					inputStream.close();
			} catch (IOException e1) {
			}
		}

	}

	/**
	 * Runs on the UI thread once doInBackground returns without being cancelled. The queue is
	 * advanced before the listener sees the result, so the next request may already be running
	 * when processFinished is called.
	 */
	@Override
	protected void onPostExecute(HttpURLConnection con) {
		//remove from queue
		if(queueName != null){
		    URLData curr = queueCurrentRequests.get(queueName);
		    if(curr != null && curr == this)
			    queueCurrentRequests.remove(queueName);
		    popRequestQueue(queueName);
		}
		if(listener != null)
			listener.processFinished(con);
	}
	
	
	public void setCancelListener(CancelListener listener) {
		cancelListener = listener;
	}
	
	/**
	 * AsyncTask calls this on the UI thread instead of onPostExecute, so processFinished is never
	 * called for a cancelled request. It discards any partial cache file, notifies the cancel
	 * listener, and removes this request from its queue whether it was waiting or running before
	 * starting the next.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if(cacheHandlerInProgress != null){
		    cacheHandlerInProgress.onCancelled();
		}
		
		if(cancelListener != null)
		    cancelListener.onCancelled();
		
    		try{
    		    if(buffer != null)
    			    buffer.flush();
    			if(queueName != null){
    			    ArrayList<URLData> queue = requestQueues.get(queueName);
    			    if(queue != null)
    			    	queue.remove(this);
    			    URLData curr = queueCurrentRequests.get(queueName);
    			    if(curr != null && curr == this)
    			    	queueCurrentRequests.remove(queueName);
    			    popRequestQueue(queueName);
    			}
    		}catch(Exception e){
    			//ignore;
    		}
	}
	
	/** same as cancelExecution(null); **/
	public void cancelExecution(){
		cancelExecution(null);
	}

	/**
	 * Same as cancelExecution(), so any existing cancel listener is replaced with null.
	 */
	public void stopExecution(){
		cancelExecution();
	}
	
	/** sets the given cancel listener as the new one and cancels the execution of the web request. **/
	public void cancelExecution(CancelListener ncancelListener){
		cancelListener = ncancelListener;
		cancel(true);
	}
	
	public void setPreprocessor(ResponsePreprocessor processor){
		preprocessor = processor;
	}
	
	/**
	 * Returns true, if the data for this request is available in cache.
	 * @return true if a cache handler is set and holds data for the feed URL
	 */
	public boolean isResultCached() {
	    // Only the cache handler's lookup for feedURL is consulted; urlSuffix is not part of the
	    // key.
	    return cacheHandler != null && cacheHandler.isCached(feedURL);
    }
	
	public void setHeader(String field, String value){
		headers.put(field, value);
	}
	
	/**
	 * Same effect as setHeader; a repeated field name replaces the earlier value.
	 */
	public void addHeaderField(String field, String value){
		headers.put(field, value);
	}
	
	/**
	 * The given map is stored as it is, not copied, and null is turned into an empty map.
	 */
	public void setHeaders(HashMap<String, String> headers){
		if(headers == null) this.headers = new HashMap<String, String>();
		else this.headers = headers;
	}
	
	public void addPostField(String key, String value) {
    	postFields.put(key, value);
    }
	
	/**
	 * A null file is ignored, and a repeated field name replaces the earlier file.
	 */
	public void addPostFile(String fieldName, File uploadFile){
		if(uploadFile != null)
		    postFiles.put(fieldName, uploadFile);
	}
	
	/**
	 * Only String and JSONObject are written; any non-null value switches POST from multipart to a
	 * raw body.
	 */
	public void setPostData(Object data){
		postData = data;
	}
	
	public URLData setCacheHandler(CacheHandler handler){
		return setCacheHandler(handler, false);
	}
	
	/**
	 * Returns this so it can be chained; useOnError selects network-first mode.
	 */
	public URLData setCacheHandler(CacheHandler handler, boolean useOnError){
		cacheHandler = handler;
		useCacheOnError = useOnError;
		return this;
	}
	
	public void setAsync(boolean async){
		isAsync = async;
	}
	
	/** sets the timeout of the connection **/
	public void setTimeout(int timeout){
	    connectionTimeout = timeout;
	}

	/**
	 * Uses the shared thread pool, so this request can run alongside others instead of waiting in
	 * the serial executor.
	 */
	public void executeInParallel(){
		super.executeOnExecutor(THREAD_POOL_EXECUTOR);
	}
	
	public final AsyncTask executeOnExecutor(Executor exec){
		return super.executeOnExecutor(exec);
	}
	
	/**
	 * With async false, get() blocks the calling thread until doInBackground finishes and
	 * exceptions are swallowed; onPostExecute is still posted to the UI thread separately.
	 */
	public void execute(boolean async){
		isAsync = async;
		if(async){
		    super.execute();
		}else{
		    try {
			super.execute().get();
		    } catch (ExecutionException e) {
		    } catch (InterruptedException e) {}
		}
	}
	
	/**
	 * A cached request skips the queue, runs in parallel and has no queueName, so it does not
	 * advance any queue.
	 */
	public static void queueRequest(String queue, URLData req, boolean preferCached){
		if(preferCached && req.isResultCached())
			req.executeInParallel();
		else
			queueRequest(queue, req);
	}
	
	//queues the request with the given identifier. if the identifier already exists, the new request will be appended
        public static void queueRequest(String queue, URLData req){
		// Example: A is queued, popped and becomes current, leaving the list empty. B is queued
		// next, and the size of 1 triggers a pop that does nothing while A is current. A's
		// completion then pops B.
		ArrayList<URLData> queueList;
		if(!requestQueues.containsKey(queue)){
			queueList = new ArrayList<URLData>();
			requestQueues.put(queue, queueList);
		}else{
			queueList = requestQueues.get(queue);
		}
		req.queueName = queue;
		queueList.add(req);
		if(queueList.size() == 1){
			popRequestQueue(queue);
	    }
	}

	/**
	 * The head is removed and recorded as current before it starts. With isAsync false this call
	 * blocks until doInBackground returns. While a request of the queue runs, nothing starts: it
	 * pops the queue again when it ends.
	 */
	public static void popRequestQueue(String queue){
	    ArrayList<URLData> queueList = requestQueues.get(queue);
	    if(queueList != null && queueList.size() > 0 && !queueCurrentRequests.containsKey(queue)){
	    	URLData data = queueList.get(0);
	    	queueList.remove(0);
	    	queueCurrentRequests.put(queue, data);
	        // This calls the boolean overload, so a queued request with isAsync false blocks the
	        // caller of popRequestQueue.
	        data.execute(data.isAsync);
	    }
	}
	
	/**
	 * Waiting requests are dropped without any callback because they never started; the running
	 * one is cancelled, and its onCancelled pops the now empty queue.
	 */
	public static void clearRequestQueue(String queue){
	    ArrayList<URLData> queueList = requestQueues.get(queue);
	    if(queueList != null && queueList.size() > 0){
	    	queueList.clear();
	    }
	    URLData req = queueCurrentRequests.get(queue);
	    if(req != null) req.cancelExecution();
	}
	
	public interface CancelListener {
		public void onCancelled();
	}
	/** This listener accepts a progress change notification */
    public interface ProgressListener {
        /** Signals that the current download/upload task has made the given amount of progress*/
        public void onProgress(long progress, long total);
    }
    /** This listener accepts a progress change notification for a series of requests */
    public interface ChunkedProgressListener {
        /** Signals that the current download/upload task has made the given amount of progress*/
        public void onProgress(int status, long bytesDone, long totalBytes, JSONObject response);
    }
	
	/** tries to process the stream into a desired result to write to the output stream */
	public interface ResponsePreprocessor {
		/**
		 * Whatever it returns replaces the buffer handed to processResult, and null is allowed.
		 */
		public OutputStream preprocessResult(ByteArrayOutputStream buffer);
	}
	
	/**
	 * Calls arrive in this order: processInputStream, getOutputStream, onProgress, processResult
	 * and onProcessToBeFinished, then processFinished on the UI thread.
	 */
	public interface ResponseListener {
	    /** 
	     * Gets the server stream before it is read. Returning null means the stream has been
	     * consumed here and will not be copied to the output stream. **/
		public InputStream processInputStream(InputStream inputStream, URLData data);
		/** Provides an OutputStream to write the result to **/
		public OutputStream getOutputStream();
		/**
		 * Runs on the worker thread, and buffer may be null when the stream was consumed or a
		 * preprocessor returned null.
		 */
		public void processResult(OutputStream buffer, int statusCode);
		/** signals that the connection is ready to be closed **/
		public void onProcessToBeFinished(int statusCode, HttpURLConnection connection);
		/** signals that everything has finished. **/
		public void processFinished(HttpURLConnection connection);
		/** signals that the current download/upload task has made the given amount of progress*/
		public void onProgress(long progress, long total);
	}

	/**
	 * Unpacks the response as a zip straight from the network stream into outputDir without
	 * buffering it. onResult receives outputDir, or null when extraction failed.
	 */
	public static abstract class ZipResponse extends ResponseListenerImpl {
		protected File outputDir;
		protected FileProcessor fp;
		
		protected ZipResponse(File outputDir){
			this(outputDir, null);
		}
		protected ZipResponse(File outputDir, FileProcessor fp){
			super();
			this.outputDir = outputDir;
			this.fp = fp;
		}
		
		public interface FileProcessor{
			public boolean willProcess(File outputDestination);
			public boolean process(InputStream fileStream, File targetLocation);
		}
		
		@Override
		public void processResult(OutputStream buffer, int statusCode) {}
		
		@Override
		public void processFinished(HttpURLConnection con) {
			// The code stays 0 if the response code cannot be read.
			int code = 0;
			try {
				code = con.getResponseCode();
			} catch (IOException e) {}
			onResult(outputDir, code, con);
			// Cleared after delivery, so each instance gives a directory to onResult at most once.
			outputDir = null;
		}
		
		@Override
		public InputStream processInputStream(InputStream inputStream, URLData data){
			ZipInputStream zip = null;
			BufferedOutputStream writer = null;
	        ZipEntry ze;
	        try{
	        	// The wrapper counts the compressed bytes read from the network for progress
	        	// reporting.
	        	zip = new ZipInputStream(new InputStreamWrapper(inputStream, data));
	            while ((ze = zip.getNextEntry()) != null)
	            {
	                // Entries that resolve outside outputDir, such as "../x", are skipped without
	                // being written.
	                if (!isInsideOutputDir(new File(outputDir, ze.getName())))
	                {
	                    zip.closeEntry();
	                    continue;
	                }
	                if (ze.isDirectory())
	                {
	                    File dir = new File(outputDir, ze.getName());
	                    if (!dir.isDirectory())
	                        dir.mkdirs();
	                }
	                else
	                {
	                    byte[] buffer = new byte[8192];
	                    File outFile = new File(outputDir, ze.getName());
						// A FileProcessor can take over a file entry; it reads straight from the
						// zip stream and the entry is closed afterwards.
						if(fp != null && fp.willProcess(outFile)){
							fp.process(zip, outFile);
	                    }else{
	                        // Parent folders are created because a file entry can come before its
	                        // directory entry or have none.
	                        outFile.getParentFile().mkdirs();
	                        writer = new BufferedOutputStream(new FileOutputStream(outFile));
	                        int len;
	                        while ((len = zip.read(buffer)) > -1)
	                            writer.write(buffer, 0, len);
	                        writer.close();
	                    }
	                }
	                zip.closeEntry();
	            }
	            zip.close();
	            // Returning null tells doInBackground that the stream was consumed, so no buffer
	            // is copied.
	            return null;
	        }catch(IOException e){
	        	// a failed extraction hands onResult no output directory
	        	outputDir = null;
	        }catch(NullPointerException e){
	        	// For example, a null outputDir makes isInsideOutputDir throw; the directory is
	        	// then cleared so onResult reports failure.
	        	outputDir = null;
	        }
	        try {
	        	if(writer != null)
	        		writer.close();
	        	if(zip != null)
	        		zip.close();
	        } catch (IOException e) {
	        }
	        return null;
		}
		
		/**
		 * Compares canonical paths. With base /data/out, the entry "../etc/x" resolves to
		 * /data/etc/x and fails, and /data/outside/x also fails because the prefix ends in a
		 * separator.
		 */
		private boolean isInsideOutputDir(File target) throws IOException {
			String base = outputDir.getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		
		/**
		 * Counts bytes read through the zip reader for progress. publishProgress is reachable
		 * because this class is nested in URLData. Single-byte reads are not counted.
		 */
		class InputStreamWrapper extends InputStream {
		    private InputStream is;
		    private long totalBytesRead = 0;
		    private URLData urlData;

		    public InputStreamWrapper(InputStream inputStream, URLData data) {
		        this.is = inputStream;
		        urlData = data;
		    }

		    @Override
		    public int read(byte[] b) throws IOException {
		        // Only positive counts are added, but progress is published after every call, end
		        // of stream included.
		        int readBytes = is.read(b);
		        if (readBytes > 0)
		            totalBytesRead += readBytes;
		        urlData.publishProgress(totalBytesRead);// Here you can get the progress
		        return readBytes;
		    }

		    @Override
		    public int read(byte[] b, int off, int len) throws IOException {
		        int readBytes = is.read(b, off, len);
		        if (readBytes > 0)
		            totalBytesRead += readBytes;
		        urlData.publishProgress(totalBytesRead);// Here you can get the progress
		        return readBytes;
		    }

		    @Override
		    public int hashCode() {
                return is.hashCode();
		    }

		    @Override
		    public boolean equals(Object object) {
                return is.equals(object);
		    }

		    @Override
		    public long skip(long n) throws IOException {
                return is.skip(n);
		    }

		    @Override
		    public int available() throws IOException {
                return is.available();
		    }

		    @Override
		    public void close() throws IOException {
                is.close();
		    }

		    @Override
		    public synchronized void mark(int readlimit) {
                is.mark(readlimit);
		    }

		    @Override
		    public synchronized void reset() throws IOException {
                is.reset();
		    }

		    @Override
		    public boolean markSupported() {
                return is.markSupported();
		    }

		    @Override
		    public String toString() {
                return is.toString();
		    }

		    @Override
		    public int read() throws IOException {
                return is.read();
		    }
		}
		
		/**
		 * outputDir is null when extraction failed.
		 */
		public abstract void onResult(File outputDir, int statusCode, HttpURLConnection con);
		
	}
	/**
	 * Defaults: the stream is passed through unchanged, an in-memory buffer is supplied, and the
	 * progress and pre-finish hooks do nothing.
	 */
	public static abstract class ResponseListenerImpl implements ResponseListener {
		@Override
		public InputStream processInputStream(InputStream inputStream,URLData data){
			return inputStream;
		}
		@Override
		public OutputStream getOutputStream(){
			return new ByteArrayOutputStream();
		}
		@Override
		public void onProcessToBeFinished(int statusCode, HttpURLConnection connection) {}
		
		@Override
		public void onProgress(long progress, long total){}
	}
	
	/**
	 * Decodes the in-memory buffer as UTF-8; a null or non-ByteArrayOutputStream buffer makes the
	 * decode throw, so result stays null.
	 */
	public static abstract class StringResponse extends ResponseListenerImpl {
		private int statusCode;
		String result;
		@Override
		public void processResult(OutputStream buffer, int statusCode) {
			result = null;
			this.statusCode = statusCode;
			try {
				result = new String(((ByteArrayOutputStream)buffer).toByteArray(),"UTF-8");
			} catch (Exception e) {
			}
		}
		@Override
		public void processFinished(HttpURLConnection con) {
			// Cleared after delivery so the string is not kept by the listener.
			onResult(result, statusCode, con);
			result = null;
		}
		
		public abstract void onResult(String string, int statusCode, HttpURLConnection con);
	}
	
	/**
	 * A body that is not a JSON object, including an empty one, yields a null object while the
	 * status code is still passed on.
	 */
	public static abstract class JSONResponse extends ResponseListenerImpl {
		private int statusCode;
		private JSONObject jObject;
		@Override
		public void processResult(OutputStream buffer, int statusCode) {
			jObject = null;
			this.statusCode = statusCode;

			String jsonFeedString;
			try {
				jsonFeedString = new String(((ByteArrayOutputStream)buffer).toByteArray(),"UTF-8");
				jObject = new JSONObject(jsonFeedString);
			} catch (Exception e) {
			}
		}
		@Override
		public void processFinished(HttpURLConnection con) {
			onResult(jObject, statusCode, con);
			jObject = null;
		}
		
		/**
		 * The default drops the status code and connection; override this three-argument form to
		 * see them.
		 */
		public void onResult(JSONObject result, int statusCode, HttpURLConnection con) { onResult(result); }
		public abstract void onResult(JSONObject result);
	}
	
	/**
	 * Same as JSONResponse, except that the body must be a JSON array.
	 */
	public static abstract class JSONArrayResponse extends ResponseListenerImpl {
		private int statusCode;
		private JSONArray jArray;
		@Override
		public void processResult(OutputStream buffer, int statusCode) {
			jArray = null;
			this.statusCode = statusCode;

			String jsonFeedString;
			try {
				jsonFeedString = new String(((ByteArrayOutputStream)buffer).toByteArray(),"UTF-8");
				jArray = new JSONArray(jsonFeedString);
			} catch (Exception e) {
			}
		}
		@Override
		public void processFinished(HttpURLConnection con) {
			onResult(jArray, statusCode, con);
			jArray = null;
		}
		
		public abstract void onResult(JSONArray result, int statusCode, HttpURLConnection con);
	}
	
	/**
	 * decodeByteArray returns null for bytes it cannot decode, so bm is null both for a null
	 * buffer and for non-image data.
	 */
	public static abstract class BitmapResponse extends ResponseListenerImpl {
		private int statusCode;
		Bitmap bm = null;
	
		@Override
			public void processResult(OutputStream buffer,int statusCode) {
				bm = null;
				this.statusCode = statusCode;
				if(buffer != null){
	    		    byte[] bitmapdata = ((ByteArrayOutputStream)buffer).toByteArray();
	    			bm = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
				}
				
			}
			@Override
			public void processFinished(HttpURLConnection con) {
				onResult(bm, statusCode, con);
				bm = null;
			}
		
		public abstract void onResult(Bitmap bm, int statusCode, HttpURLConnection con);
	}
	
	/**
	 * Streams the body straight into the given file; each getOutputStream call opens and truncates
	 * it, returning null if it cannot be opened.
	 */
	public static abstract class FileResponse extends ResponseListenerImpl {
		private int statusCode;
		private File file;
		
		protected FileResponse(File file){
			this.file = file;
		}
		
		@Override
		public void processResult(OutputStream buffer,int statusCode) {
			// A null buffer means nothing was written, so no file is reported.
			if(buffer == null)
				file = null;
			this.statusCode = statusCode;
		}
		
		@Override
		public void processFinished(HttpURLConnection con) {
			onResult(file, statusCode, con);
			file = null;
		}
		
		@Override
		public OutputStream getOutputStream(){
			try {
	            	    return new FileOutputStream(file);
        	    	} catch (FileNotFoundException e) {
	            	return null;
        	    	}
		}
		
		/**
		 * Only statuses from 1 to 399 deliver the file. Example: a 404 gives null even though the
		 * file may hold the error body.
		 */
		public void onResult(File outputFile, int statusCode, HttpURLConnection con) { onResult(statusCode > 0 && statusCode < 400 ? outputFile : null); }
		public abstract void onResult(File outputFile);
	}

	// Wrapper around socket factory that enables TLSv1.1 and TLSv1.2 on the created sockets
	class SSLSocketFact extends SSLSocketFactory {
		private SSLSocketFactory internalSSLSocketFactory;

		public SSLSocketFact() throws KeyManagementException, NoSuchAlgorithmException {
				SSLContext context = SSLContext.getInstance("TLS");
				// Null arguments make SSLContext use the platform's default key managers, trust
				// managers and random source.
				context.init(null, null, null);
				internalSSLSocketFactory = context.getSocketFactory();
		}

		public String[] getDefaultCipherSuites() {
			return internalSSLSocketFactory.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return internalSSLSocketFactory.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
		}

		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
		}

		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
		}

		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
			return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
		}

		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
		}

		/**
		 * setEnabledProtocols replaces the whole list, so only TLSv1.1 and TLSv1.2 stay enabled;
		 * sockets that are not SSLSockets are returned unchanged.
		 */
		private Socket enableTLSOnSocket(Socket socket) {
			if (socket != null && (socket instanceof SSLSocket)) {
				String[] protocols = new String[] {"TLSv1.1", "TLSv1.2"};
				((SSLSocket) socket).setEnabledProtocols(protocols);
			}
			return socket;
		}
	}

	/** 
	 * This interface provides a cache handler for the URLData class. 
	 * URLData provides an internal support to cache it's results.
	 * WARNING: closeSaveStream, onCancelled may be called from a background thread.
	 */
	public interface CacheHandler {
		public InputStream getLoadStream(String url);
		/**
		 * URLData commits a save stream with closeSaveStream and discards it with onCancelled, and
		 * it opens at most one save stream per request.
		 */
		public OutputStream getSaveStream(String url);
		public void closeSaveStream();
		public boolean isCached(String url);
		public boolean deleteData(String url);
		public File getCachedFile(String url);
		public void onCancelled();
	}
	
	/**
	 * A File for the same path plus upload state; uploadChunked changes chunkOffset and
	 * chunkFilename between requests, so each upload needs its own instance.
	 */
	public static class ChunkedFile extends File {
        public boolean chunked = false;
        public int chunkSize = 0;
        public long chunkOffset = 0;
        public String chunkFilename;
        public File file;
        public long attachToObjectID;
        public long attachToChannelID;
        public boolean lastFile;

        public ChunkedFile(File file, int chunkSize) {
            super(file.getAbsolutePath());
            this.file = file;
            // This constructor always marks the file as chunked, so processRequestOutput sends one
            // slice per request whenever chunkSize is positive.
            chunked = true;
            this.chunkSize = chunkSize;
        }
    }

    /**
	 * A simple CacheHandler that lets you save the cache data in files and handles all lookups. The upper limit
	 * of stored data is maxItems. If not set or below 0, no limit will be assumed.
	 *
	 */
	static class FileCache implements CacheHandler {

		/**
		 * Pairs a cache file with the modification time used for eviction order; a rewrite updates
		 * the time only in memory.
		 */
		private class FilePair {
			public long modified;
			private File file;
			
			public FilePair(File file){
				this.file = file;
				this.modified = file.lastModified();
			}
			
			public int modifiedCompareTo(FilePair other){
				if(modified < other.modified) return -1;
				if(modified > other.modified) return 1;
				return 0;
			}
		}
		
        private File cacheDir;
        /**
         * -1 means no limit; the eviction lists are built only by the constructor with a limit,
         * and only when the directory exists.
         */
        private int maxItemsCount = -1;
        /**
         * saveStream buffers writes into fos; both are closed and cleared by closeSaveStream.
         */
        private OutputStream saveStream,fos;
        /**
         * The storable name of the file being written, used by onCancelled to delete a partial
         * file.
         */
        private String saveStreamName;
		private ArrayList<FilePair> filesByOrder;
		private HashMap<String,FilePair> filesByNames;
        
        public FileCache(Context context, String path){
        	cacheDir = new File(context.getExternalCacheDir(), path);
            if(!cacheDir.exists()){
                    cacheDir.mkdirs();
            }
        }
        
        /**
         * Loads the existing files, sorts them oldest first and deletes the surplus. Example: 12
         * files with maxItems 10 run the loop from index 1 down to 0, deleting the two oldest;
         * walking downward keeps the remaining indices valid.
         */
        public FileCache(Context context, String path, int maxItems){
        	this(context,path);
        	maxItemsCount = maxItems;
        	if(cacheDir.exists() && cacheDir.isDirectory()){
        		File[] files = cacheDir.listFiles();
				filesByOrder = new ArrayList<FilePair>();
				filesByNames = new HashMap<String,FilePair>();
        		for(File f : files){
					FilePair fp = new FilePair(f);
        			filesByOrder.add(fp);
					filesByNames.put(f.getName(),fp);
        		}
				Collections.sort(filesByOrder, new Comparator<FilePair>() {
					public int compare(FilePair f1, FilePair f2) {
						return f1.modifiedCompareTo(f2);
					}
				});
        		if(filesByOrder.size() > maxItems){
	        		for(int i = filesByOrder.size()-maxItems-1;i >= 0;i--){
						FilePair fp = filesByOrder.get(i);
						fp.file.delete();
	        			filesByOrder.remove(i);
						filesByNames.remove(fp.file.getName());
	        		}
        		}
        	}
        }
        
        private String getStorableName(String url){
        	return url.replaceAll("\\W+", "");
        }
        
        @Override
        public void onCancelled() {
            if (saveStream != null) {
                closeSaveStream();
                try {
                    // saveStreamName is already storable, and stripping it again changes nothing,
                    // so this names the file being written.
                    File cancelledFile = getCachedFile(saveStreamName);
                    cancelledFile.delete();
                } catch (Exception e) {
                		e.printStackTrace();
                    //we don't stress about not deleting it
                }
            }
        }

        @Override
        public void closeSaveStream(){
        	if(saveStream != null){
	        	try{
	                saveStream.flush();
	                saveStream.close();
	        	}catch(IOException ioe){
	                //nothing we could do
	        	}catch(NullPointerException npe){
	        	//nothing we could do to fix this but surpress it
	        	} finally {
                    saveStream = null;
	        	}
        	}
        	if(fos != null){
        		try{
        			fos.flush();
        			fos.close();
        		}catch(IOException ioe){
        			//nothing we could do
        		}catch(NullPointerException npe){
                    //nothing we could do to fix this but surpress it
                } finally {
                    fos = null;
                }
        	}
        }
        
        @Override
        public InputStream getLoadStream(String url){
        	// A null or empty URL never matches a file.
        	if(url == null || url.equals("")) return null;
        	url = getStorableName(url);
			
			File f = new File(cacheDir, url);
			if(f.exists()){
				try{
					return new FileInputStream(f);
				}catch(Exception e){
					//ignore;
				}
			}
			return null;
        }
        
        @Override
		public boolean isCached(String url){
			if(url == null || url.equals("")) return false;
			url = getStorableName(url);
			
			File f = new File(cacheDir, url);
			return f.exists();
		}

		/**
		 * Returns a File whether or not it exists; only isCached checks for existence.
		 */
		public File getCachedFile(String url) {
			if(url == null || url.equals("")) return null;
			url = getStorableName(url);
	
			return new File(cacheDir, url);
		}
        
        @Override
        public OutputStream getSaveStream(String url){
        	if(url == null || url.equals("")) return null;

        	File f = null;
        	url = getStorableName(url);
        	saveStreamName = url;
        	
        	try{
				if(maxItemsCount > -1 && filesByOrder != null){
					if(filesByOrder.size() > maxItemsCount){
						if(filesByOrder.size() > 0){
							// The stored name contains only word characters, so deleteData maps it
							// back to the same file.
							deleteData(filesByOrder.get(0).file.getName());
						}
					}
	    			if(filesByNames.containsKey(url)){
	    				FilePair pair = filesByNames.get(url);
	    				f = pair.file;
						pair.modified = System.currentTimeMillis();
						filesByOrder.remove(pair);
						// Moving the pair to the end keeps the list ordered from least to most
						// recently written.
						filesByOrder.add(pair);
	    			}else{
	    				f = new File(cacheDir, url);
						FilePair fp = new FilePair(f);
						fp.modified = System.currentTimeMillis();
						filesByOrder.add(fp);
						filesByNames.put(url, fp);
	    			}
				}else{
					f = new File(cacheDir, url);
				}
				// Opening a FileOutputStream on an existing file truncates it.
				fos = new FileOutputStream(f);
        		saveStream = new BufferedOutputStream(fos);
	    		return saveStream;
        	}catch(Exception e){
        		//ignore;
        	}
        	return null;
        }
        
        @Override
        public boolean deleteData(String url){
        	if(url == null || url.equals("")) return false;
			url = getStorableName(url);
			if(maxItemsCount > -1 && filesByOrder != null){
				FilePair pair = filesByNames.remove(url);
				if(pair != null){
					filesByOrder.remove(pair);
				}
			}
			return new File(cacheDir, url).delete();
        }
	}

	/**
	 * Replaces the whole response with its Base64-decoded bytes; input that fails to decode yields
	 * null, which processResult then receives.
	 */
	static class Base64Preprocessor implements ResponsePreprocessor {
		@Override
		public OutputStream preprocessResult(ByteArrayOutputStream buffer) {
			byte[] bitmapdata = buffer.toByteArray();
			byte[] decoded = null;
			try {
				decoded = Base64.decode(bitmapdata, Base64.DEFAULT);
			}catch(Exception e){ return null; }
			ByteArrayOutputStream output = new ByteArrayOutputStream(decoded.length);
			output.write(decoded, 0, decoded.length);
			return output;
		}
	}
	
	/**
	 * Used in the multipart part headers and the plain-text Content-Type, while the body text
	 * itself is encoded as UTF8.
	 */
	private static String CHARSET = "UTF-8";
	/**
	 * Multipart bodies use CRLF between header lines, parts and delimiters.
	 */
	private static final String LINE_FEED = "\r\n";
}
