/*
 * Runs one HTTP request per instance on its own thread and reports its progress to native code
 * identified by a pointer. start() builds the instance on a thread that has a handler in
 * Native.thread_handlers, then starts the thread; run() configures the connection, sends an
 * optional body, reads the status and the body, and ends with onFinished or onFailed. Each on*
 * method either calls the native side directly on the worker thread or posts the call to the
 * originating handler, depending on notifiesInBackground. The instance monitor guards _finished,
 * _nativePtr and _connection, and every native call first checks that the request is unfinished
 * and the pointer non-zero.
 */
package com.evdavia.mwl;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class UrlConnection extends java.lang.Thread
{

    /**
     * Request method codes; 0 and any value outside 1 to 4 set no method, leaving the connection's
     * default unless a body is sent.
     */
    static final int METHOD_GET = 0;
    static final int METHOD_POST = 1;
    static final int METHOD_DELETE = 2;
    static final int METHOD_PUT = 3;
    static final int METHOD_PATCH = 4;

    /**
     * Only CACHE_POLICY_IGNORE_CACHE changes behaviour, by turning off response caching on the
     * connection; every other value keeps the default.
     */
    static final int CACHE_POLICY_DEFAULT = 0;
    static final int CACHE_POLICY_IGNORE_CACHE = 1;

    /**
     * Set by cancel() or by the posted finish or fail runnable; once true, no further native
     * callbacks are made.
     */
    private boolean _finished;
    /**
     * Non-null only while run() is between opening the connection and its finally block, so
     * cancel() can disconnect a request in progress.
     */
    private HttpURLConnection _connection;
    private final String _url;
    private final int _method;
    private final String[] mCustomHeaderFields;
    private final String[] mCustomHeaderValues;
    private final FileInputStream mBodyInputStream;
    private final int mBodyInputLength;
    private final byte[] mBodyData;
    private final boolean _notifiesInBackground;
    private final Handler _handler;
    private final int mCachePolicy;
    /**
     * Zero once the pointer has been released, cleared or returned by cancel(); read and written
     * under the instance monitor.
     */
    private long _nativePtr;

    private final static int BUFFER_LENGTH = 8 * 1024;
    /**
     * Single slot for chunks posted to the handler: _bufferFree, guarded by _buffer's own monitor,
     * makes the worker wait until the previous chunk has been delivered, so at most one chunk is
     * in flight.
     */
    private final byte[] _buffer;
    private boolean _bufferFree;

    /**
     * Installs a process-wide socket factory used by every later HttpsURLConnection; if the
     * context cannot be created or initialised, the exception is dropped and the platform default
     * stays.
     */
    public static void initialize()
    {
        try
        {
            // default trust managers and hostname verification are used
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (KeyManagementException e) {}
        catch (NoSuchAlgorithmException e) {}
    }

    /**
     * Must be called on a thread for which Native.thread_handlers yields a handler, since
     * handler-path callbacks and the pointer release are posted there. Returns null when there is
     * none, or when construction or thread start throws, for example when the body file cannot be
     * opened.
     */
    public static UrlConnection start(long nativePtr, String url, int method,
        String[] customHeaderFields, String[] customHeaderValues,
        String bodyFilePath, byte[] bodyData,
        int cachePolicy, boolean notifiesInBackground)
    {
        UrlConnection urlConnection = null;
        try
        {
            Handler handler = Native.thread_handlers.get();
            if (handler == null)
            {
                Log.e("mwl.net", "Could not start new url connection on thread without looper.");
                return null;
            }
            urlConnection = new UrlConnection(
                nativePtr, url, method,
                customHeaderFields, customHeaderValues,
                bodyFilePath, bodyData,
                cachePolicy, handler, notifiesInBackground);
            urlConnection.start();
            return urlConnection;

        }
        catch (Throwable e)
        {
            // Construction succeeded but starting failed, so the pointer is cleared to keep
            // finalize() from releasing it.
            if (urlConnection != null)
                urlConnection._nativePtr = 0;
        }
        return null;
    }

    private UrlConnection(long nativePtr, String url, int method,
        String[] customHeaderFields, String[] customHeaderValues,
        String bodyFilePath, byte[] bodyData,
        int cachePolicy, Handler handler, boolean notifiesInBackground)
    throws FileNotFoundException
    {
        _finished = false;
        _connection = null;
        _buffer = new byte[BUFFER_LENGTH];
        _bufferFree = true;

        _nativePtr = nativePtr;
        _url = url;
        _method = method;
        mCustomHeaderFields = customHeaderFields;
        mCustomHeaderValues = customHeaderValues;

        // A null or empty path means no body file; the file is opened here, so a missing file
        // makes start() return null instead of failing later.
        if (bodyFilePath != null && bodyFilePath.length() > 0)
        {
            mBodyInputLength = (int)(new File(bodyFilePath).length());
            mBodyInputStream = new FileInputStream(bodyFilePath);
        }
        else
        {
            mBodyInputLength = 0;
            mBodyInputStream = null;
        }
        mBodyData = bodyData;

        mCachePolicy = cachePolicy;
        _handler = handler;
        _notifiesInBackground = notifiesInBackground;
    }

    /**
     * Reached with a non-zero pointer only when no cancel(), finish or fail runnable, or posted
     * release has cleared it; the pointer is then released on the finalizer thread.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void finalize() throws Throwable
    {
        if (_nativePtr != 0)
        {
            Log.w("mwl.net", "url_connection is being released from non-originating thread. " +
                "Caller should ensure existance of the originating thread or "+
                "its message loop, until download finishes, failes or is cancelled.");
            Native.urlConnection_releasePtr(_nativePtr);
            _nativePtr = 0;
        }
        super.finalize();
    }

    /**
     * Returns 0 if already finished. Otherwise it disconnects, marks the request finished and
     * interrupts the worker; on the originating thread it hands the pointer back instead of
     * releasing it, and on any other thread it posts the release to the originating handler and
     * returns 0.
     */
    public long cancel()
    {
        long nativePtr = 0;
        synchronized (this)
        {
            if (_finished)
                return 0;

            if (_connection != null)
            {
                try
                {
                    _connection.disconnect();
                }
                catch(Exception e)
                {
                    // If disconnecting here throws, the disconnect is retried on an AsyncTask
                    // background thread.
                    new DisconnectTask(_connection).execute();
                }
            }
            if (Native.thread_handlers.get() == _handler)
            {
                nativePtr = _nativePtr;
                _nativePtr = 0;
            }
            _finished = true;
        }
        // Interrupting wakes a worker blocked in onDataReady's wait, which then leaves run()
        // through the InterruptedException handler without callbacks.
        super.interrupt();
        if (nativePtr == 0)
        {
            releaseNativePtrOnOriginatingThread();
            return 0;
        }
        return nativePtr;
    }

    /**
     * The pointer is re-checked under the monitor when the runnable runs, so a pointer already
     * cleared or returned is not released again.
     */
    private void releaseNativePtrOnOriginatingThread()
    {
        _handler.post(new Runnable() {
            public void run() {
                synchronized(UrlConnection.this)
                {
                    if (_nativePtr != 0)
                    {
                        Native.urlConnection_releasePtr(_nativePtr);
                        _nativePtr = 0;
                    }
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void run()
    {
        try
        {
            URL url = new URL(_url);
            // A cancel() that happened before the thread got here ends the request with no
            // callbacks and no connection.
            synchronized(this)
            {
                if (_finished)
                    return;
                _connection = (HttpURLConnection)url.openConnection();
            }
            try
            {
                if (mCachePolicy == CACHE_POLICY_IGNORE_CACHE)
                    _connection.setUseCaches(false);

                // Because gzip is requested here, the body is unwrapped below when the response's
                // content encoding says gzip.
                _connection.addRequestProperty("Accept-Encoding", "gzip");

                // Fields and values are paired by index; a values array shorter than the fields
                // array throws, which ends in onFailed.
                if (mCustomHeaderFields != null)
                {
                    int customHeaderFieldCount = mCustomHeaderFields.length;
                    String[] customHeaderFields = mCustomHeaderFields;
                    String[] customHeaderValues = mCustomHeaderValues;
                    for (int headerIndex = 0; headerIndex < customHeaderFieldCount; headerIndex++)
                    {
                        _connection.addRequestProperty(customHeaderFields[headerIndex],
                            customHeaderValues[headerIndex]);
                    }
                }

                if (_method == METHOD_POST)
                    _connection.setRequestMethod("POST");
                else if (_method == METHOD_DELETE)
                    _connection.setRequestMethod("DELETE");
                else if (_method == METHOD_PUT)
                    _connection.setRequestMethod("PUT");
                else if (_method == METHOD_PATCH)
                    _connection.setRequestMethod("PATCH");

                if (mBodyInputStream != null)
                {
                    // this sets method to POST implictly, too
                    _connection.setDoOutput(true);
                    _connection.setFixedLengthStreamingMode(mBodyInputLength);
                    OutputStream out = _connection.getOutputStream();
                    byte[] buffer = new byte[2048];
                    int bodyBytesSent = 0;
                    int length;
                    // Progress is the running total: a 5000-byte file read in 2048-byte pieces
                    // reports 2048, 4096 and 5000.
                    while ((length = mBodyInputStream.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, length);
                        bodyBytesSent += length;
                        onBodyDataSent(bodyBytesSent);
                    }
                }
                else if (mBodyData != null)
                {
                    // Used only when there is no body file; no fixed length is set and no progress
                    // is reported.
                    _connection.setDoOutput(true);
                    _connection.getOutputStream().write(mBodyData);
                }

                int status;
                // If the second attempt also throws, the IOException goes to onFailed.
                try
                {
                    status = _connection.getResponseCode();
                }
                catch (IOException e)
                {
                    // retry once on failure
                    status = _connection.getResponseCode();
                }
                // getContentLength returns -1 when the server gives no length; that value is
                // passed on as is.
                onResponseReceived(status, _connection.getContentLength());

                InputStream in;
                try
                {
                    in = _connection.getInputStream();
                }
                catch (FileNotFoundException e)
                {
                    // getInputStream throws FileNotFoundException for some error statuses. The
                    // response body is then read from the error stream, which is null when the
                    // body is empty.
                    in = _connection.getErrorStream();
                    if (in == null)
                        in = new ByteArrayInputStream(new byte[0]);
                }

                String encoding = _connection.getContentEncoding();
                if ((encoding != null) && encoding.equalsIgnoreCase("gzip"))
                    in = new GZIPInputStream(in);
                in = new BufferedInputStream(in);

                try
                {
                    byte[] buffer = new byte[BUFFER_LENGTH];
                    // Reads up to 8 KiB per call until read returns -1; each chunk is handed on
                    // with its actual length.
                    for (int readLength = 0; (readLength = in.read(buffer, 0, BUFFER_LENGTH)) >= 0; )
                    {
                        onDataReady(buffer, readLength);
                    }
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                // After cancel() the connection has already been disconnected, so it is only
                // disconnected here when unfinished; clearing it under the monitor keeps cancel()
                // from using it afterwards.
                synchronized (this)
                {
                    if (!_finished)
                        _connection.disconnect();
                    _connection = null;
                }
                if (mBodyInputStream != null)
                    mBodyInputStream.close();
            }
            onFinished();
        }
        catch (InterruptedException ex)
        {
            // Thrown by the wait in onDataReady when the thread is interrupted, as cancel() does;
            // no callback is made.
            return;
        }
        catch(MalformedURLException ex)
        {
            // Bad URLs, missing files, I/O errors and any other throwable all end in onFailed
            // without passing the cause.
            onFailed();
        }
        catch (FileNotFoundException ex)
        {
            onFailed();
        }
        catch (IOException ex)
        {
            onFailed();
        }
        catch (NullPointerException ex)
        {
            onFailed();
        }
        catch (Throwable ex)
        {
            onFailed();
        }
    }

    /**
     * Pattern shared by all on* methods: on the background path the native call is made at once
     * under the monitor; otherwise it is posted, and the checks run again on the handler because
     * cancel() may have happened in between.
     */
    private void onResponseReceived(final int statusCode, final long expectedContentLength)
    {
        if (_notifiesInBackground)
        {
            synchronized(this)
            {
                if (!_finished && _nativePtr != 0)
                    Native.urlConnection_onResponseReceived(_nativePtr, statusCode, expectedContentLength);
            }
            return;
        }
        _handler.post(new Runnable() {
            public void run() {
                synchronized(UrlConnection.this)
                {
                    if (!_finished && _nativePtr != 0)
                        Native.urlConnection_onResponseReceived(_nativePtr, statusCode, expectedContentLength);
                }
            }
        });
    }

    /**
     * On the background path the worker's own buffer is passed, so its contents are valid only
     * during the call; on the handler path the chunk is copied into the shared slot first.
     */
    private void onDataReady(final byte[] data, final int length)
    throws InterruptedException
    {
        if (_notifiesInBackground)
        {
            synchronized(this)
            {
                if (!_finished && _nativePtr != 0)
                    Native.urlConnection_onDataReceived(_nativePtr, data, length);
            }
            return;
        }
        synchronized (_buffer)
        {
            while (!_bufferFree)
                _buffer.wait();
            _bufferFree = false;
        }
        System.arraycopy(data, 0, _buffer, 0, length);
        _handler.post(new Runnable() {
            public void run() {
                synchronized(UrlConnection.this)
                {
                    if (!_finished && _nativePtr != 0)
                        Native.urlConnection_onDataReceived(_nativePtr, _buffer, length);
                }
                // The slot is freed even when the native call was skipped, so the worker does not
                // stay blocked after cancellation.
                synchronized (_buffer)
                {
                    _bufferFree = true;
                    _buffer.notify();
                }
            }
        });
    }

    /**
     * Called only while sending a body file; reports the running total together with the file
     * length from the constructor.
     */
    private void onBodyDataSent(final int totalBytesWritten)
    throws InterruptedException
    {
        if (_notifiesInBackground)
        {
            synchronized(this)
            {
                if (!_finished && _nativePtr != 0)
                    Native.urlConnection_onBodyDataSent(_nativePtr, totalBytesWritten, mBodyInputLength);
            }
            return;
        }
        _handler.post(new Runnable() {
            public void run() {
                synchronized(UrlConnection.this)
                {
                    if (!_finished && _nativePtr != 0)
                        Native.urlConnection_onBodyDataSent(
                            _nativePtr, totalBytesWritten, mBodyInputLength);
                }
            }
        });
    }

    /**
     * On the background path the result is reported with false and the pointer release is posted,
     * leaving _finished false; on the handler path it is reported with true and the pointer is
     * then cleared without a release call.
     */
    private void onFinished()
    {
        if (_notifiesInBackground)
        {
            synchronized(this)
            {
                if (!_finished && _nativePtr != 0)
                    Native.urlConnection_onFinished(_nativePtr, false);
            }
            releaseNativePtrOnOriginatingThread();
            return;
        }
        _handler.post(new Runnable() {
            public void run() {
                synchronized(UrlConnection.this)
                {
                    if (!_finished && _nativePtr != 0)
                    {
                        Native.urlConnection_onFinished(_nativePtr, true);
                        _finished = true;
                        _nativePtr = 0;
                    }
                }
            }
        });
    }

    /**
     * Mirrors onFinished, with the same flag values and pointer handling, but reports failure.
     */
    private void onFailed()
    {
        if (_notifiesInBackground)
        {
            synchronized(this)
            {
                if (!_finished && _nativePtr != 0)
                    Native.urlConnection_onFailed(_nativePtr, false);
            }
            releaseNativePtrOnOriginatingThread();
            return;
        }
        _handler.post(new Runnable() {
            public void run() {
                synchronized(UrlConnection.this)
                {
                    if (!_finished && _nativePtr != 0)
                    {
                        Native.urlConnection_onFailed(_nativePtr, true);
                        _finished = true;
                        _nativePtr = 0;
                    }
                }
            }
        });
    }
    
    /**
     * Disconnects a connection off the calling thread; any exception from disconnect is ignored.
     */
    class DisconnectTask extends AsyncTask<Void, Void, Void> {
        private HttpURLConnection _connection = null;

        DisconnectTask(HttpURLConnection connection)
        {
            _connection = connection;
        }

        @Override
        protected Void doInBackground(Void ... params)
        {
            try
            {
                _connection.disconnect();
                _connection = null;
            }
            catch(Exception ex)
            {
            }
            return null;
        }
    }
}
