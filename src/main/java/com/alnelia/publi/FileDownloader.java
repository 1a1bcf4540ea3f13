/*
 * Downloads one URL into a file, sending device and account headers taken from API, and reports
 * progress, completion and a result code through overridable hooks. Downloader does the transfer
 * and returns the HTTP status. It returns 401 when the first chunk is a JSON reply with reason
 * "unknown user token", and 0 on an IOException. downloadFile runs it on the caller's thread,
 * while AsyncLoader runs it in an AsyncTask and passes progress and the result to the hook
 * methods. A protocol other than "http" is opened as HTTPS through SSLSocketFact. A successor is
 * started in the background once this downloader's background task completes, which chains
 * downloads one after another.
 */
package com.alnelia.publi;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class FileDownloader {
    private String fileURL;
    private File fileToSave;
    private String PDFEncryptionPassword;

    /**
     * Next downloader in a chain; AsyncLoader.onPostExecute starts it with downloadInBackground,
     * so each link begins only after the previous background download has returned.
     */
    private FileDownloader successor;

    public FileDownloader(String fileURL, File fileToSave) {
        this.fileURL = fileURL;
        this.fileToSave = fileToSave;
    }

    public void setPDFPassword(String password) {
        PDFEncryptionPassword = password;
    }

    /**
     * Runs the transfer synchronously and returns Downloader's result code; progress goes straight
     * to onProgressUpdate on the calling thread, and neither onDownloadToBeFinished nor
     * onDownloadFinished runs, nor is the successor started.
     */
    public int downloadFile() {
        return new Downloader(){
            @Override
            protected void onProgress(long progress) {
                super.onProgress(progress);
                onProgressUpdate(progress);
            }
        }.download();
    }

    public AsyncTask downloadInBackground() {
        // prevent 2 or more downloading threads running in the same time
        return new AsyncLoader().execute();
    }

    /**
     * Same as downloadInBackground but on the given executor, so downloads run in parallel only if
     * that executor allows it.
     */
    public AsyncTask downloadOnExecutor(Executor executor) {
        return new AsyncLoader().executeOnExecutor(executor);
    }

    public FileDownloader getSuccessor() {
        return successor;
    }

    public void setSuccessor(FileDownloader successor) {
        this.successor = successor;
    }

    // Socket factory that enables TLSv1.1 and TLSv1.2 on every created socket
    class SSLSocketFact extends SSLSocketFactory
    {
        /**
         * Default factory of a TLS context; every call is delegated to it and the socket it
         * creates then passes through enableTLSOnSocket.
         */
        private SSLSocketFactory _internalSSLSocketFactory;

        public SSLSocketFact() throws KeyManagementException, NoSuchAlgorithmException {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform default for each.
            sslContext.init(null, null, null);
            _internalSSLSocketFactory = sslContext.getSocketFactory();
        }
        public String[] getDefaultCipherSuites()
        {
            return _internalSSLSocketFactory.getDefaultCipherSuites();
        }
        public String[] getSupportedCipherSuites()
        {
            return _internalSSLSocketFactory.getSupportedCipherSuites();
        }
        public Socket createSocket() throws IOException
        {
            return enableTLSOnSocket(_internalSSLSocketFactory.createSocket());
        }
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
        {
            return enableTLSOnSocket(_internalSSLSocketFactory.createSocket(socket, host, port, autoClose));
        }
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException
        {
            return enableTLSOnSocket(_internalSSLSocketFactory.createSocket(host, port));
        }
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
        {
            return enableTLSOnSocket(_internalSSLSocketFactory.createSocket(host, port, localHost, localPort));
        }
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return enableTLSOnSocket(_internalSSLSocketFactory.createSocket(host, port));
        }
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
        {
            return enableTLSOnSocket(_internalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
        }
        /**
         * The enabled protocol list is replaced, so on an SSLSocket only TLSv1.1 and TLSv1.2
         * remain; null or non-SSL sockets pass through unchanged.
         */
        private Socket enableTLSOnSocket(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
            return socket;
        }
    }

    class Downloader{
        /**
         * Returns the HTTP status of a finished transfer, 401 for the "unknown user token" reply
         * (the file is deleted), 0 if an IOException escapes, or -1 if the body was read but the
         * status could not be. Both branches do the same work and differ only in the HTTPS socket
         * factory and the explicit connect.
         */
        public int download() {
            URL url = null;
            InputStream inStream = null;
            FileOutputStream outputStream = null;
            HttpURLConnection connection = null;
            try {
                url = new URL(fileURL);
                String protocol = url.getProtocol();
                HttpURLConnection httpConn;
                long contentLength = -1;
                if (protocol.equals("http")) {
                    httpConn = (HttpURLConnection) url.openConnection();
                    connection = httpConn;
                    // Headers must be set before the connection opens; getContentLength below
                    // opens it, after which setRequestProperty throws IllegalStateException.
                    httpConn.setRequestProperty("Device-type", API.getDeviceType());
                    httpConn.setRequestProperty("client", API.getClientToken());
                    httpConn.setRequestProperty("Authorization", API.getUserToken());
                    httpConn.setRequestProperty("Device-UUID", API.getUUID());
                    httpConn.setRequestProperty("Device-name", API.getDeviceName());
                    httpConn.setRequestProperty("Device-app-version", API.getAppVersion());
                    httpConn.setRequestProperty("Device-os-version", API.getOSVersion());
                    // getContentLength is an int and -1 when unknown; the loop re-reads
                    // Content-Length as a long so sizes above the int range survive, matching the
                    // key case-insensitively and skipping the null key that holds the status line.
                    contentLength = httpConn.getContentLength();
                    for (Map.Entry<String, List<String>> header : httpConn.getHeaderFields().entrySet()) {
                        if (header.getKey() != null && header.getKey().toLowerCase().equals("content-length")) {
                            try {
                                contentLength = Long.valueOf(header.getValue().toArray()[0].toString());
                            } catch (Exception e){
                                // keep old value for contentLength
                            }
                        }
                    }
                    // A failure reading the status is ignored and leaves -1 as the result; whether
                    // the body can be read is left to getInputStream.
                    int responseCode = -1;
                    try {
                        responseCode = httpConn.getResponseCode();
                    }
                    catch (IOException e){}

                        // opens input stream from the HTTP connection
                        inStream = httpConn.getInputStream();

                        // opens an output stream to save into file
                        outputStream = new FileOutputStream(fileToSave);
                        byte[] buffer = new byte[65536];
                        int bytesRead = -1;
                        long totalBytes = 0;
                        int percent = 0;
                        int chunkIndex = 0;
                        while ((bytesRead = inStream.read(buffer)) > 0) {
                            // a short first chunk may be a JSON error reply instead of file data
                            if (chunkIndex == 0&& bytesRead <= 1024) {
                                try {
                                    ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bytesRead);
                                    JSONObject root = new JSONObject(new String(bb.array()));
                                    String reason = root.optString("reason");
                                    if ("unknown user token".equals(reason)){
                                        // the error reply is no file: none is left behind
                                        outputStream.close();
                                        fileToSave.delete();
                                        return 401;
                                    }
                                } catch (Exception e){
                                }
                            }
                            outputStream.write(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                            // With a known length a whole percentage is sent only when it grows:
                            // for contentLength 200000 the first 65536-byte chunk gives 32.768,
                            // truncated to 32, and a later chunk still at 32 sends nothing.
                            // Without a length the running byte total is sent, so the callback
                            // gets either a percentage or a byte count.
                            if (contentLength > 0) {
                                if ((int) ((totalBytes / (float) contentLength) * 100) > percent) {
                                    percent = (int) ((totalBytes / (float) contentLength) * 100);
                                    onProgress(percent);
                                }
                            } else {
                                // size of downloading file is unknown
                                onProgress(totalBytes);
                            }
                            chunkIndex++;
                        }

                        // Closed before returning so the file is complete when the status is
                        // reported; the second close in finally has no further effect.
                        outputStream.close();

                        return responseCode;
                } else {
                    HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                    connection = httpsConn;
                    httpsConn.setRequestProperty("Device-type", API.getDeviceType());
                    httpsConn.setRequestProperty("client", API.getClientToken());
                    httpsConn.setRequestProperty("Authorization", API.getUserToken());
                    httpsConn.setRequestProperty("Device-UUID", API.getUUID());
                    httpsConn.setRequestProperty("Device-name", API.getDeviceName());
                    httpsConn.setRequestProperty("Device-app-version", API.getAppVersion());
                    httpsConn.setRequestProperty("Device-os-version", API.getOSVersion());
                    try {
                        // If the context cannot be built the exception is dropped and the
                        // connection keeps its default socket factory.
                        httpsConn.setSSLSocketFactory(new SSLSocketFact());
                    } catch (Exception e){
                    }
                    httpsConn.setDoOutput(false);
                    // Connects after the factory is set, so the handshake already goes through
                    // SSLSocketFact.
                    httpsConn.connect();

                    contentLength = httpsConn.getContentLength();
                    for (Map.Entry<String, List<String>> header : httpsConn.getHeaderFields().entrySet()) {
                        if (header.getKey() != null && header.getKey().toLowerCase().equals("content-length")) {
                            try {
                                contentLength = Long.valueOf(header.getValue().toArray()[0].toString());
                            } catch (Exception e) {
                                // keep old value for contentLength
                            }
                        }
                    }

                    int responseCode = -1;
                    try {
                        responseCode = httpsConn.getResponseCode();
                    }
                    catch (IOException e){}

                        // opens input stream from the HTTP connection
                        inStream = httpsConn.getInputStream();

                        // opens an output stream to save into file
                        outputStream = new FileOutputStream(fileToSave);
                        byte[] buffer = new byte[65536];
                        int bytesRead = -1;
                        long totalBytes = 0;
                        int percent = 0;
                        int chunkIndex = 0;
                        while ((bytesRead = inStream.read(buffer)) > 0) {
                            // a short first chunk may be a JSON error reply instead of file data
                            if (chunkIndex == 0 && bytesRead <= 1024) {
                                try {
                                    ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bytesRead);
                                    JSONObject root = new JSONObject(new String(bb.array()));
                                    String reason = root.optString("reason");
                                    if ("unknown user token".equals(reason)){
                                        // the error reply is no file: none is left behind
                                        outputStream.close();
                                        fileToSave.delete();
                                        return 401;
                                    }
                                } catch (Exception e){
                                }
                            }
                            outputStream.write(buffer, 0, bytesRead);
                            totalBytes += bytesRead;
                            if (contentLength > 0) {
                                if ((int) ((totalBytes / (float) contentLength) * 100) > percent) {
                                    percent = (int) ((totalBytes / (float) contentLength) * 100);
                                    onProgress(percent);
                                }
                            } else {
                                // size of downloading file is unknown
                                onProgress(totalBytes);
                            }
                            chunkIndex++;
                        }

                        outputStream.close();

                        return responseCode;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            } finally {
                // Runs on every return, including the 401 and 0 paths, closing whatever streams
                // were opened and disconnecting.
                try {
                    if (outputStream != null) outputStream.close();
                    if (inStream != null) inStream.close();
                } catch (IOException e) {
                }
                if (connection != null) connection.disconnect();
            }
        }

        /**
         * Called from the read loop with a percentage or byte total; empty here and overridden by
         * downloadFile and AsyncLoader.
         */
        protected void onProgress(long progress) {

        }
    }

    class AsyncLoader extends AsyncTask<Void, Long, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            int result = new Downloader(){
                @Override
                protected void onProgress(long progress) {
                    super.onProgress(progress);
                    publishProgress(progress);
                }
            }.download();
            // Published once the transfer returns, whatever its result, giving listeners a value
            // above 100 percent.
            publishProgress(Long.valueOf(101));
            // Runs on the background thread, before onPostExecute hands the result to the main
            // thread.
            onDownloadToBeFinished(result);
            return result;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Only the first value is forwarded; each publishProgress call here passes exactly
            // one.
            FileDownloader.this.onProgressUpdate(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled AsyncTask skips onPostExecute, so the result is -1 and the successor is
            // not started.
            FileDownloader.this.onDownloadFinished(-1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The successor is started before this downloader's own onDownloadFinished runs.
            if (successor != null) {
                successor.downloadInBackground();
            }

            FileDownloader.this.onDownloadFinished(result);
        }
    }

    protected File getFileToSave() {
        return fileToSave;
    }

    protected String getFileURL() {
        return fileURL;
    }

    /**
     * Hook run on the background thread with the result code before the task completes.
     */
    protected void onDownloadToBeFinished(int result) {}

    protected void onDownloadFinished(int result) {}

    /**
     * Receives each progress value: a percentage, a byte count, or 101 after a background transfer
     * ends.
     */
    protected void onProgressUpdate(long progress) {}
}
