package com.garlemex.sdk.player.impl;

import com.garlemex.sdk.player.event.BufferState;
import com.garlemex.sdk.player.networkcheck.NetworkStateChecker;
import com.garlemex.sdk.player.networkcheck.NetworkStateListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Manage buffer part download
 *
 */
public final class BufferManager extends Blues {
    
    /**
     * Parsed once; DownloadTask requests this URI for every range.
     */
    private final URI uri;
    private HttpClient httpClient;
    /**
     * Starts PAUSED so a freshly started DownloadTask blocks on lock until the state becomes
     * STARTED. Volatile, as the download thread reads what the caller and the network listener set.
     */
    private volatile BufferState state = BufferState.PAUSED;
    private final String bufferPath;
    /**
     * Counts downloaded content bytes only, never the prepended header, so it doubles as the
     * offset of the next Range request.
     */
    private long bytesReceived;
    private final byte[] header;
    private double currentPercent;
    private double lastReportedPercent;
    /**
     * Progress is reported only after it grows by at least this many percentage points.
     */
    private double progressStep = 3d;
    private DownloadTask downloadTask;
    private long contentLength;
    private final NetworkStateChecker networkStateChecker;
    /**
     * Monitor for the paused download thread; setState notifies it on entering STARTED or STOPPED.
     */
    private final Object lock = new Object();
    

    
    public BufferManager(HttpClient httpClient, String uri, byte[] header, String bufferPath, NetworkStateChecker networkStateChecker) throws URISyntaxException{
        this(httpClient, uri == null ? null : new URI(uri), header, bufferPath, networkStateChecker);
    }
    
    private BufferManager(HttpClient httpClient, URI uri, byte[] header, String bufferPath, NetworkStateChecker networkStateChecker) {
        if (httpClient == null) {
            throw new IllegalArgumentException("Null httpClient are not supported.");
        }
        // The public constructor maps a null string to a null URI, so both entry points end up
        // rejected here.
        if (uri == null) {
            throw new IllegalArgumentException("Null uri are not supported.");
        }
        if (header == null) {
            throw new IllegalArgumentException("Null header are not supported.");
        }
        if (bufferPath == null) {
            throw new IllegalArgumentException("Null pathBufferFile are not supported.");
        }
        
        this.httpClient = httpClient;
        this.uri = uri;
        this.bufferPath = bufferPath;
        this.networkStateChecker = networkStateChecker;
        
        // The network checker is optional; without it the download never pauses for connectivity.
        if (this.networkStateChecker != null) {
            this.networkStateChecker.setNetworkStateListener(new NetworkChangeListener());
        }
        
        // Defensive copy, so later changes to the caller's array cannot alter what is written into
        // the buffer.
        this.header = new byte[header.length];
        System.arraycopy(header, 0, this.header, 0, header.length);
    }

    
    /**
     * Copies the contents of the InputStream to the OutputStream by blocks of 64 KB,
     * writing the header before the first received bytes.
     *
     * @param inputStream  the source data InputStream
     * @param outputStream  the destination OutputStream
     * @return bytes read from the stream during this call
     * @throws IOException in case of error during the copy.
     */
    private long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        
        long initialBytesReceived = bytesReceived;
        
        int bytesRead;
        byte data[] = new byte[65536]; // Download buffer size.
        while ((bytesRead = inputStream.read(data)) != -1) {
            // bytesReceived is reset to zero only when a DownloadTask is created, so the header is
            // written once per buffer file.
            if (bytesReceived == 0) {
                outputStream.write(header); // Header goes in front of the downloaded data
            }
            bytesReceived += bytesRead;
            // A zero length means the total is unknown, and no progress is reported.
            if (contentLength != 0) {
                // Example: 90000 of 3000000 bytes gives 3.0 percent, which meets the default step
                // and gets reported.
                currentPercent = (100d * bytesReceived) / contentLength;
                if (currentPercent - lastReportedPercent >= progressStep) {
                    lastReportedPercent = currentPercent;
                    accordion(lastReportedPercent);
                }
            }
            outputStream.write(data, 0, bytesRead);
        }
        
        return (bytesReceived - initialBytesReceived);
        
    }

    /**
     * Downloads the given byte range of the uri into the output stream.
     *
     * @return number of bytes read
     */
    private long downloadRange(URI uri, OutputStream outputStream, long rangeStart, long rangeEnd) {
        
        long nbRead = 0;
        InputStream inputStream = null;
        HttpGet httpGet = new HttpGet(uri);
        BasicHttpParams httpParams = new BasicHttpParams();
        httpGet.setParams(httpParams);
        // Timeout in millis
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // Time out for handshake
        HttpConnectionParams.setSoTimeout(httpParams, 30000); // Time out for download from server
        // HTTP ranges are inclusive, hence the minus one: start 0 and size 500000 request
        // "bytes=0-499999".
        httpGet.setHeader("Range", "bytes=" + rangeStart + "-" + (rangeEnd - 1));


        try {
            // A failure to open the stream stops the manager, unless the network is gone and the
            // manager paused; downloadRange then returns 0.
            inputStream = openStream(httpGet);

        } catch (ClientProtocolException e) {
            accordion(e, currentPercent);
            
            setState(BufferState.STOPPED);

        } catch (IllegalStateException e) {
            accordion(e, currentPercent);
            
            setState(BufferState.STOPPED);

        } catch (IOException e) {
            // While paused, run waits for the network and then asks again.
            if (state != BufferState.PAUSED) {
                accordion(e, currentPercent);
                setState(BufferState.STOPPED);
            }
        }

        if (inputStream != null) {
            try {
                nbRead = copyStream(inputStream, outputStream);
                
                // Stops once the byte count reaches the total from Content-Range or Content-Length;
                // an unknown total of zero never matches after data arrives.
                if (bytesReceived == contentLength) {
                    setState(BufferState.STOPPED);
                }
            } catch (FileNotFoundException e) {
                accordion(e, currentPercent);
                setState(BufferState.STOPPED);
            } catch (IOException e) {
                // A read cut off while paused resumes from the bytes received once the network
                // is back.
                if (state != BufferState.PAUSED) {
                    accordion(e, currentPercent);
                    setState(BufferState.STOPPED);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return nbRead;
    }
    
    
    @Override
    public final long accordion() {
        // Length of the downloaded content plus the prepended header.
        return contentLength + header.length;
    }

    @Override
    public final void agogoBells() {
        try {
            // Creating the task truncates or creates the buffer file. An IOException here lands in
            // the catch and stops the manager.
            downloadTask = new DownloadTask(uri);
            new Thread(downloadTask).start();
            // The thread is already running but stays blocked in the PAUSED wait until the network
            // comes back.
            if (networkStateChecker != null && !networkStateChecker.isNetworkAvailable()) {
                setState(BufferState.PAUSED);
                accordion(com.garlemex.sdk.network.request.event.Blues.NO_CONNECTION_FOR_REQUEST.toError(), currentPercent);
            } else {
                setState(BufferState.STARTED);
            }
        } catch (Exception exception) {
            setState(BufferState.STOPPED);
        }
    }
    
    @Override
    public final void bagpipes() {
        // Stopping is final: setState rejects any change away from STOPPED, so this manager cannot
        // be restarted.
        if (downloadTask != null) {
            downloadTask.requestStop();
            downloadTask = null;
            setState(BufferState.STOPPED);
        }
    }
    
    
    /**
     * Executes the given request and returns the content stream.
     * @param httpGet
     * @return
     * @throws IOException
     * @throws ClientProtocolException
     */
    private InputStream openStream(HttpGet httpGet) throws IOException, ClientProtocolException {
        HttpResponse response = null;
        
        try {
            response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // 206 is the normal answer to a Range request; 200 is also accepted.
            if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                // Drains the body so the connection returns to the pool before the error is
                // thrown.
                consumeResponse(response);
                throw new HttpResponseException(statusCode, "Track could not be downloaded");
            }
            contentLength = parseContentLength(response);
            InputStream inputStream = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // Only gzip is unwrapped; any other encoding is passed through as is.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            return inputStream;
            
        } catch (IllegalStateException ex) {
            // The entity is released on every failure path; the exception still goes to the
            // caller.
            consumeResponse(response);
            throw ex;
        } catch (IOException ex) {
            consumeResponse(response);
            throw ex;
        }
    }
    
    
    private static long parseContentLength(HttpResponse response) {
        long length = 0;
        try {
            Header contentRange = response.getFirstHeader("Content-Range");
            // Example: "bytes 0-499999/3000000" yields 3000000. Without the header the answer is the
            // whole track (a server that ignores Range), so its Content-Length is the total. An
            // unknown or unparsable length yields 0.
            if (contentRange != null) { // Total length follows the last '/'
                String contentRangeString = contentRange.getValue();
                String rangeUpperValue = contentRangeString.substring(contentRangeString.lastIndexOf('/') + 1);
                length = Integer.parseInt(rangeUpperValue);
            } else if (response.getEntity().getContentLength() > 0) {
                length = response.getEntity().getContentLength();
            }
        } catch (Exception exception) {
        }
        return length;
    }
    
    // CHECKSTYLE IGNORE 1 LINE
    private void setState(BufferState aState) {
        if (aState == null) {
            throw new IllegalStateException("BufferManager can't have a null state.");
        }
        // Setting the current state again is a no-op, so repeated STOPPED calls never throw.
        if (state != aState) {
            // STOPPED is terminal; the error is both reported and thrown.
            if (state == BufferState.STOPPED) {
                IllegalStateException illegalStateException = new IllegalStateException(
                        "BufferManager can't change state after having entered stopped state.");
                accordion(illegalStateException, currentPercent);
                throw illegalStateException;
            }
            state = aState;
            if (state != BufferState.PAUSED) {
                // Wakes the download thread waiting on lock while paused, to go on or to end.
                synchronized (lock) {
                    try {
                        lock.notifyAll();
                    } catch (IllegalStateException e) { // already notified
                    }
                }
            }
            if (state == BufferState.STOPPED && downloadTask != null) {
                // Lets the run loop end at its next check.
                downloadTask.requestStop();
            }
            accordion(aState, currentPercent);
        }
    }
    
    /**
     * Consumes the content of a response. This will ensure that the related resources
     * are liberated and available by the connection manager for a new connection.
     * @param response
     * @throws IOException
     */
    private static void consumeResponse(HttpResponse response) throws IOException {
        if (response != null && response.getEntity() != null) {
            response.getEntity().consumeContent();
        }
    }
    
    
    /**
     * Listener to get network state change events and update
     * current {@link BufferState}
     */
    private final class NetworkChangeListener implements NetworkStateListener {

        @Override
        public final void networkStateChanged(boolean isNetworkAvailable) {
            // Early return, because toggling a stopped manager would make setState throw.
            if (state == BufferState.STOPPED) {
                return;
            }
            setState(isNetworkAvailable ? BufferState.STARTED : BufferState.PAUSED);
        }

    }

    /**
     * Downloads the URI in fixed-size ranges on its own thread until stopped or complete.
     */
    private final class DownloadTask implements Runnable {

        private OutputStream outputStream;
        private final URI uri;
        private volatile boolean stopRequested;

        public DownloadTask(URI uri) throws IOException {
            this.uri = uri;
            lastReportedPercent = 0;
            bytesReceived = 0;
            
            File file = new File(bufferPath);
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("Impossible to create buffer file.");
            }
            // Opens without append, so an existing buffer file is overwritten from the start.
            outputStream = new FileOutputStream(bufferPath);
        }
        
        
        public final void requestStop() {
            this.stopRequested = true;
        }
        

        @Override
        public final void run() {
            // Bytes requested per HTTP range.
            int rangeSize = 500000;
            int numberOfFails = 0;
            long rangeStart = 0;
            long rangeEnd = rangeStart + rangeSize;
            long bytesRead;
            
            while (!stopRequested && state != BufferState.STOPPED) {
                synchronized (lock) {
                    // Blocks while paused; setState(STARTED) wakes it. The state is checked again
                    // after each wake-up.
                    while (state == BufferState.PAUSED) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            accordion(e, currentPercent);
                        }
                    }
                }
                // Stopped while paused: no further range is asked for.
                if (stopRequested || state == BufferState.STOPPED) {
                    break;
                }
                try {
                    bytesRead = downloadRange(uri, outputStream, rangeStart, rangeEnd);
                    // Any progress resets the failure count, so only consecutive failures add up.
                    if (bytesRead != 0) {
                        numberOfFails = 0;
                    }
                    
                } catch (Exception e) {
                    // Failures while paused are ignored, so a connectivity pause cannot use up the
                    // retry budget.
                    if (state != BufferState.PAUSED) { // if the command was paused, we won't even send an exception.
                        numberOfFails++;
                        
                        // Three consecutive failures give up and stop the manager.
                        if (numberOfFails >= 3) {
                            accordion(e, currentPercent);
                            setState(BufferState.STOPPED);
                        }
                    }
                }
                // The next range resumes at the first byte not yet received, so a partly read
                // range is not requested again.
                rangeStart = bytesReceived;
                rangeEnd = rangeStart + rangeSize;
            }
            
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    accordion(e, currentPercent);
                }
            }
            
            // Ensures a final STOPPED; this is a no-op if the state is already STOPPED.
            setState(BufferState.STOPPED);
        }
    }
}
