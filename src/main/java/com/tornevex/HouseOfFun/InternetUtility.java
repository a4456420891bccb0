/*
 * Fetches files and images over HTTP and hands the results to native code through JniNetwork
 * callbacks. GetSizeOfFileFromServer probes a length. The two image methods decode a bitmap and
 * save it again as PNG under HOFActivity.GetFullPath(). StartDownloadFileFromServer resumes a
 * large file and reports progress per chunk, and DownloadFileFromServer fetches a whole file and
 * reports a status string. All of these run on low-priority background threads except
 * DownloadLobbyIcon, which runs on the caller's thread. The threads share static state:
 * DownloadedSize, which other threads read through GetDownloadingSize, and is_connect, which each
 * download call sets true and a timer clears two seconds later.
 */
package com.tornevex.HouseOfFun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tornevex.HouseOfFun.Jni.JniNetwork;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class InternetUtility {
    static String urlPath;
    static int gameId;
    /**
     * Set true by each call to either download method and cleared by a timer 2000 ms later. Only
     * DownloadFileFromServer reads it, to tell early failures from later ones. Being static, it is
     * shared: a pending timer from an earlier call can clear it, and a newer call sets it true
     * again.
     */
    static boolean is_connect = true;
    /**
     * Holds the thread of the latest download call only. Each call replaces the reference without
     * stopping the thread it held.
     */
    static Thread myThread;
    static Thread myThread1;

    /**
     * Running byte count for StartDownloadFileFromServer. It starts at alreadyDownloaded and grows
     * by each chunk read, so it counts the whole file, not only this run. The download thread
     * writes it, and other threads read it through GetDownloadingSize.
     */
    static int DownloadedSize;
    public static int GetDownloadingSize() {

        return DownloadedSize;
    }


    /**
     * Returns 0 at once. The real size arrives later through nativeGetFileSize. The thread uses
     * its own call's server and id, so a later call does not change what it asks or reports.
     */
    public static int GetSizeOfFileFromServer(final String server, final int id) throws IOException {
        urlPath = server;
        gameId = id;
        // Each call starts a new thread and overwrites myThread1. The probe result reaches native
        // code only through nativeGetFileSize, keyed by id.
        myThread1 = new Thread(new Runnable() {
            @Override
            public void run() {
                int file_len = -1;
                try {
                    URL url = new URL(server);
                    Log.d(Utility.TAG_CPP,"Down manager" +server);
                    URLConnection connection = url.openConnection();
                    // getting file length
                    connection.addRequestProperty("Accept-Encoding", "q=0");
                    // The 30000 ms limit applies to opening the connection.
                    connection.setConnectTimeout(30000);
                    connection.connect();
                    // getContentLength gives -1 when the server sends no length or when the length
                    // exceeds the int range.
                    file_len = connection.getContentLength();
                    // Only the length is needed: the connection is let go without reading the body.
                    if (connection instanceof HttpURLConnection)
                        ((HttpURLConnection) connection).disconnect();
                    // Lengths under 1000 bytes are reported as unknown: a 512-byte reply sends -1,
                    // while 250000 passes through unchanged.
                    if(file_len<1000)
                        file_len=-1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(Utility.TAG_CPP,"Get size " +file_len);
                // Called on every path, including failures, so native code receives exactly one
                // answer per call.
                JniNetwork.nativeGetFileSize(id,file_len);
            }
        });

        myThread1.setName("get size thread");
        myThread1.setPriority(Thread.MIN_PRIORITY);
        myThread1.start();
        return 0;
    }

    /**
     * Does the same fetch, decode and PNG save as DownloadImage, but on the calling thread. The
     * caller therefore blocks for the whole request, and no result is reported; success shows only
     * as the written file.
     */
    public static void DownloadLobbyIcon(String path, String file) {
        Log.v(Utility.TAG_CPP, "image download java");
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException e) {
            // A malformed path is only logged here and leaves url null. openConnection below then
            // throws NullPointerException, the outer catch logs it, and nothing is written. A
            // non-HTTP URL fails the same way, through the cast to HttpURLConnection.
            Log.d(Utility.TAG_CPP, "Down manager error " + e.toString());
        }
        try {
            // preparing connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(30000);
            connection.addRequestProperty("Accept-Encoding", "q=0");
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode. compress then throws, the inner
            // catch logs it, and the output file has already been opened (and is closed again).
            Bitmap bm = BitmapFactory.decodeStream(input);
            input.close();
            // The file name is appended to GetFullPath() by plain concatenation with no separator
            // inserted, so the two strings must already join into a valid path.
            File outputFile = new File( HOFActivity.GetFullPath() + file);
            Log.v(Utility.TAG_CPP, "image download" + HOFActivity.GetFullPath() + file);
            try {
                // Sentry's factory wraps the FileOutputStream so that file writes are
                // instrumented; the bytes still go to outputFile.
                FileOutputStream out =SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile),outputFile);
                try {
                    // PNG is lossless, so Android ignores the quality value 95 here.
                    bm.compress(Bitmap.CompressFormat.PNG, 95, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Log.d(Utility.TAG_CPP, "Down manager error " + e.toString());
            }
        } catch (Exception e) {
            Log.d(Utility.TAG_CPP, "Down manager error " + e.toString());
        }
    }

    /**
     * Runs the DownloadLobbyIcon steps on a new low-priority thread and returns at once. The
     * thread reports nothing back to native code.
     */
    public static void DownloadImage(final String path, final String file) {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.v(Utility.TAG_CPP, "image download java");
                URL url = null;
                try {
                    url = new URL(path);
                } catch (MalformedURLException e) {
                    Log.d(Utility.TAG_CPP, "Down manager error " + e.toString());
                }
                try {
                    // preparing connection
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(30000);
                    connection.addRequestProperty("Accept-Encoding", "q=0");
                    connection.connect();

                    InputStream input = connection.getInputStream();
                    Bitmap bm = BitmapFactory.decodeStream(input);
                    input.close();
                    File outputFile = new File(HOFActivity.GetFullPath() + file);
                    Log.v(Utility.TAG_CPP, "image download" + HOFActivity.GetFullPath() + file);
                    try {
                        FileOutputStream out =SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile),outputFile);
                        try {
                            bm.compress(Bitmap.CompressFormat.PNG, 95, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        Log.d(Utility.TAG_CPP, "Down manager error " + e.toString());
                    }
                } catch (Exception e) {
                    Log.d(Utility.TAG_CPP, "Down manager error " + e.toString());
                }
            }
        });
        thr.setName("DownloadImage");
        thr.setPriority(Thread.MIN_PRIORITY);
        thr.start();

    }


    /**
     * Downloads server into fileName on a background thread, resuming after alreadyDownloaded
     * bytes when that value is above 0. Progress goes to native code per chunk and into
     * DownloadedSize. Every run ends with one nativeDownloaderSetIsFinish call, whether it
     * succeeds or fails.
     */
    public static void StartDownloadFileFromServer(final String server, final String fileName, final int alreadyDownloaded) {

        // Raised here and cleared 2000 ms later. This method never reads the flag, but the reset
        // affects DownloadFileFromServer's failure check.
        is_connect = true;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                is_connect = false;
            }
        }, 2000L);


        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(Utility.TAG_CPP,"Down manager StartDownloadFileFromServer " +alreadyDownloaded +"path " + server);
                // Starting from the offset makes DownloadedSize count the bytes already on disk
                // plus the bytes added now.
                DownloadedSize=alreadyDownloaded ;
                String error_message="";
                boolean is_ok=true;
                OutputStream out = null;
                InputStream in = null;
                long total=0;
                try{
                    File outputFile =new File(fileName);
                    URL url = new URL(server);
                    URLConnection urlConnection = url.openConnection();
                    // A resume asks only for the bytes from the offset onward; for
                    // alreadyDownloaded = 5000 the header is "bytes=5000-".
                    if(alreadyDownloaded>0)
                        urlConnection.setRequestProperty("Range", "bytes=" + alreadyDownloaded + "-");
                    // no-cache asks caches along the way not to serve a stored copy.
                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                    urlConnection.addRequestProperty("Accept-Encoding", "q=0");
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.connect();
                    // With a Range request the length is that of the remaining part, so the full
                    // size is the offset plus len: 5000 + 95000 reports 100000. With no length
                    // header, len is -1 and the sum is alreadyDownloaded - 1.
                    int len = urlConnection.getContentLength();
                    JniNetwork.nativeSetFullDownloadSize(alreadyDownloaded+len);
                    Log.d(Utility.TAG_CPP,"Down manager StartDownloadFileFromServer len " + len);
                    in = urlConnection.getInputStream();

                    // A fresh download truncates any existing file. A resume opens the file in
                    // append mode so the new bytes follow the ones already saved.
                    if(alreadyDownloaded==0) { // new
                        out = SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile),outputFile);
                    }
                    else {// append
                        out = SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile, true),outputFile,true);
                    }


                    byte[] buffer = new byte[1048];
                    int l = 0 ;
                    int av=0;
                    // available() is only logged; it does not drive the loop.
                    av = in.available();
                    Log.d(Utility.TAG_CPP,"Down manager StartDownloadFileFromServer len " + len + "av " + av);
                    total=0;
                    while ((l = in.read(buffer)) != -1) {
                        if(l<0)
                        {break;}
                        // The native stop flag is checked once per chunk, before writing. On stop,
                        // the chunk just read is discarded and not counted, and the loop exits
                        // with is_ok still true, so the finish call reports no error.
                        if(JniNetwork.nativeStopDownloadFileFromServer()==true)
                        {
                            Log.d(Utility.TAG_CPP,"Stop downloading file from server " + server);
                            break;
                        }
                        total+=l;
                        DownloadedSize=DownloadedSize+l;
                        // Native code receives the size of this chunk only, not the running total;
                        // DownloadedSize holds the total.
                        JniNetwork.nativeDownloaderSetSize( l);
                        out.write(buffer, 0, l);
                    }
                    Log.d(Utility.TAG_CPP,"Down manager downloading finish " + total + " :"+DownloadedSize);

                }
                catch(MalformedURLException e) {
                    error_message=e.toString();
                    Log.d(Utility.TAG_CPP,"Down manager error2 " +e.toString());
                    is_ok=false;
                }
                catch(Exception e) {
                    // Any other failure, such as an IOException partway through the stream, also
                    // marks the run as failed. Bytes already written stay in the file.
                    is_ok=false;
                    error_message=e.toString();
                    Log.d(Utility.TAG_CPP,"Down manager error " +e.toString());

                }
                finally {
                    // Streams are flushed and closed whichever of them were opened.
                    try {
                        if(out!=null) {
                            out.flush();
                            out.close();
                        }
                        if(in!=null)
                            in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Log.d(Utility.TAG_CPP, "Down manager to cpp finish");
                // Runs only after the finally block has closed the streams. The first argument is
                // true on failure, the second is always false, and the error text is empty on
                // success. DownloadedSize and the starting offset are passed as they stand.
                JniNetwork.nativeDownloaderSetIsFinish(!is_ok, false, error_message,DownloadedSize,alreadyDownloaded);
                Log.d(Utility.TAG_CPP,"Down manager downloading finish2 " + fileName+"  "+total + " "+alreadyDownloaded);
            }
        });
        myThread.setName("download file thread");
        myThread.setPriority(Thread.MIN_PRIORITY);
        myThread.start();
    }


    /**
     * Downloads the whole file, overwriting fileName. The outcome goes to nativeGetResponse
     * as "404_Not_Found", "error", or the server's Content-Length as a decimal string (-1 when
     * unknown).
     */
    public static void DownloadFileFromServer(final String server, final String fileName, final int requestID) {
        Log.i("DownloadFileFromServer","DownloadFileFromServer server: " + server + " || filename: " + fileName);

        // Same 2000 ms window as StartDownloadFileFromServer, but here it decides the reported
        // outcome. The window is counted from the latest call to either method, and an earlier
        // call's timer may end it sooner.
        is_connect = true;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                is_connect = false;
            }
        }, 2000L);


        myThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // stays set when the file is missing on the server
                boolean not_found = true;
                OutputStream out = null;
                InputStream in = null;
                int len = 0;
                long total = 0;
                boolean connection_error = false;
                try {
                    File outputFile = new File(fileName);
                    URL url = new URL(server);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.addRequestProperty("Cache-Control", "no-cache");
                    urlConnection.addRequestProperty("Accept-Encoding", "q=0");
                    urlConnection.connect();
                    // On success it is len, not the number of bytes written, that is reported;
                    // total is only logged.
                    len = urlConnection.getContentLength();

                    in  = urlConnection.getInputStream();
                    // The output file is opened only after getInputStream succeeds, so a 404 reply
                    // leaves any existing file at fileName untouched.
                    out = SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile), outputFile);

                    byte[] buffer = new byte[1048];
                    int l;
                    total = 0;
                    while ((l = in.read(buffer)) != -1) {
                        if (l < 0) {
                            break;
                        }
                        total += l;
                        out.write(buffer, 0, l);
                    }
                    // Reached only when the loop ends normally. It clears the not-found default so
                    // that the length is reported.
                    not_found = false;
                }
                catch (MalformedURLException e) {
                    // A bad URL is reported as "error", never as a missing file.
                    not_found = false;
                    connection_error = true;
                }
                catch (FileNotFoundException e) {
                    // HttpURLConnection.getInputStream throws FileNotFoundException for a 404
                    // reply. FileOutputStream throws the same type when fileName cannot be opened,
                    // so both cases leave not_found true and report "404_Not_Found".
                    Log.i("DownloadFileFromServer", "Java File not found! " + e.toString());
                }
                catch (Exception e) {
                    // failures within the first two seconds count as a missing file
                    not_found = is_connect;
                    // So a connection refused 0.5 s after the call reports "404_Not_Found", while
                    // a stream broken 10 s in reports "error".
                    connection_error = !not_found;
                    Log.i("DownloadFileFromServer", "Java Exception occured! " + e.toString());
                }
                finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        if (in != null)
                            in.close();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }

                // Exactly one nativeGetResponse call is made per request, keyed by requestID.
                if (not_found) {
                    JniNetwork.nativeGetResponse("404_Not_Found", requestID);
                } else if (connection_error) {
                    JniNetwork.nativeGetResponse("error", requestID);
                }else {
                    Log.i("DownloadFileFromServer","File: " + fileName + " server size: " + len + " total downloaded: " + total);
                    // The success string is the Content-Length, for example "250000", or "-1" when
                    // the server sent none.
                    JniNetwork.nativeGetResponse("" + len, requestID);
                }
            }
        });

        myThread.setName("download file thread");
        myThread.setPriority(Thread.MIN_PRIORITY);
        myThread.start();
    }
}
