/*
 * Downloads a product image's progressive data with an HTTP POST, in stages that can be resumed.
 * startRequest builds a form-encoded query from args, shared MainActivity state and preferences,
 * then connect sends it, checks the response headers and hands the buffered stream to the image's
 * pixel data. download decodes chunks until end of stream, an interrupt, a cancel or a progress
 * threshold, and it returns true when it stopped early with the connection still open, so it can
 * be called again. complete releases the pixel reference and reactivates the image. All image
 * updates are posted through a Handler, and compareTo orders tasks by progress level and then by
 * capture date.
 */
package eu.dordevex.topmetsat;

import android.os.Handler;

import app.jpeg.JpegDecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class DownloadTask implements Comparable {
    OutputStream os = null;
    BufferedInputStream inputStream = null;
    int[] resultData = null;
    /**
     * Progress reached so far, in the units returned by decodeNext; it is compared with the image
     * buffer size for levels and thresholds, and with the uncompressedcontlen header to detect
     * completion.
     */
    public int intDownloadStatus = 0;
    private long createdTime;
    /**
     * Static and shared by all tasks: the creation time of the most recently built task, so
     * getRecencyFlag returns 1 only for tasks created in that same millisecond.
     */
    private static long lastCreatedTime;
    private int uncompressedContentLength = 0;
    /**
     * Set after the first successful connect; from then on startRequest keeps intDownloadStatus
     * instead of resetting it from args[1], so a restarted request continues from the progress
     * already reached.
     */
    private boolean started = false;
    private boolean finished = false;
    /**
     * One-shot stop request: download clears it when it acts on it, whereas needs_cancel stays set
     * and ends every later call.
     */
    private boolean needs_interrupt = false;
    private boolean needs_cancel = false;
    String cJWParam;
    public HttpURLConnection connection;
    public ProductImage image;
    /**
     * Read from preferences in startRequest, sent as p4 and passed to decodeNext.
     */
    private int downloadMode;
    private String query;
    /**
     * args[0] is the request URL, args[1] the starting progress, and args[2] to args[8] are sent
     * as query parameters.
     */
    private String[] args;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the task; every post method delivers its image update there.
     */
    private Handler handler = new Handler();


    public DownloadTask(ProductImage image, JpegDecoder jpegDecoder, String[] args) {
        this.image = image;
        this.args = args;
        // Also makes this task the most recent one for getRecencyFlag.
        createdTime = new Date().getTime();
        lastCreatedTime = createdTime;
    }
    private void postDownloadState(final boolean state) {
        handler.post(new Runnable() {
            public void run() {
                image.setActive(state);
            }
        });
    }


    private void postFinished() {
        handler.post(new Runnable() {
            public void run() {
                if (needs_cancel) return; // the image ended this task: its late result is not the image's
                image.markComplete();
            }
        });
    }

    private void postFailed() {
        handler.post(new Runnable() {
            public void run() {
                image.onDownloadStopped(intDownloadStatus);
            }
        });
    }

    private void postCancelled() {
        handler.post(new Runnable() {
            public void run() {
                image.onDownloadStep(intDownloadStatus);
            }
        });
    }

    /**
     * intDownloadStatus is passed in so each posted step carries the progress of its own moment,
     * not a later value of the field.
     */
    private void postImage(final int[] imagePixels, final int cjrWidth, final int cjrHeight, final int intDownloadStatus) {
        handler.post(new Runnable() {
            public void run() {
                if (needs_cancel) return; // as in postFinished
                image.setCjrSize(cjrWidth, cjrHeight);
                image.onPixelsUpdated(imagePixels, cjrWidth, cjrHeight, intDownloadStatus);
            }
        });
    }

    public void cancel() {
        needs_cancel = true;
    }

    /**
     * Maps a completion level to a progress limit for download: level 0 gives 0, level 1 gives 5%,
     * level 2 gives 30% and level 3 twice the buffer size, and any other level falls through with
     * factor 0. With a buffer size of 1000, level 1 gives ceil(50.0) = 50 and level 2 gives 300.
     */
    public int getThreshold(int completionLevel) {

        double completionLevelFactor = 0;

        switch (completionLevel) {
            case 3:
                completionLevelFactor = 2;
                break;
            case 2:
                completionLevelFactor = 0.3;
                break;
            case 1:
                completionLevelFactor = 0.05;
                break;
            case 0:
                completionLevelFactor = 0;
                break;
        }

        return (int) Math.ceil(completionLevelFactor * image.getBufferSize());
    }


    public int getDownloadLevel() {
        // The double cast keeps the division from truncating to 0. With a buffer of 1000, progress
        // 49 gives level 0, progress 100 gives 0.1 and level 1, and progress 300 gives level 2;
        // the cut points match getThreshold for levels 1 and 2.
        double downloadStep = (double) intDownloadStatus / image.getBufferSize();
        double downloadTo0 = 0.05;
        double downloadTo1 = 0.3;
        if (downloadStep < downloadTo0) {
            return 0;
        } else if (downloadStep < downloadTo1) {
            return 1;
        } else {
            return 2;
        }

    }

    /**
     * A task with a lower download level sorts first. On an equal level, the later capture date
     * sorts first because the date comparison is negated: for two level-1 tasks captured at times
     * 100 and 200, the one at 200 comes first. An argument that is not a DownloadTask throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object otherTransfer) {

        int priority = getDownloadLevel();
        int priorityOtherTransfer = ((DownloadTask) otherTransfer).getDownloadLevel();
        int result = Integer.compare(priority, priorityOtherTransfer);
        if (result != 0)
            return result;

        // the recency comparison is computed but does not affect the order
        int justLoadedFlag = getRecencyFlag();
        int justLoadedFlagOtherTransfer = ((DownloadTask) otherTransfer).getRecencyFlag();
        result = Integer.compare(justLoadedFlag, justLoadedFlagOtherTransfer);

        long time = image.getCaptureDate().getTime();
        long timeOtherTransfer = ((DownloadTask) otherTransfer).image.getCaptureDate().getTime();
        result = Long.compare(time, timeOtherTransfer);
        return -result;

    }

    public void requestInterrupt() {
        needs_interrupt = true;
    }

    public boolean isFinished() {

        return finished;
    }

    public int getRecencyFlag() {
        if (createdTime == lastCreatedTime)
            return 1;
        else
            return 0;
    }

    public boolean isStarted() {

        return started;
    }

    /**
     * startRequest must set query first. A bb_state of 40 throws, and so does a missing or
     * non-numeric bb_state or uncompressedcontlen header, because Integer.valueOf rejects it;
     * startRequest turns any of these into a failure post.
     */
    public void connect() throws Exception {
        URL url = new URL(args[0]);
        connection = (HttpURLConnection) url.openConnection();

        MainActivity.log(this, 5, 3, "connection is open");
        // Read timeout to drop the read connection after 20 seconds
        connection.setReadTimeout(20 * 1000);
        // Connect timeout to drop the connection if it takes longer than 20 seconds to connect
        connection.setConnectTimeout(20 * 1000);
        // Output has to be enabled before getOutputStream can send the form body.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Accept-Charset", "ISO-8859-1");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=ISO-8859-1");
        MainActivity.log(this, 5, 3, "conection configured");

        os = connection.getOutputStream();
        MainActivity.log(this, 5, 3, "conection outputstream obtained");

        os.write(query.getBytes("ISO-8859-1"));
        MainActivity.log(this, 5, 10, "query is written to OS");


        // start download

        int httpStatusCode = connection.getResponseCode();
        MainActivity.log(this, 5, 10, "httpStatusCode = " + httpStatusCode);

        // Only logged; completion is judged by uncompressedcontlen instead.
        String contentLength = connection.getHeaderField("content-length");
        int bbState = Integer.valueOf(connection.getHeaderField("bb_state"));
        MainActivity.log(this, 5, 5, "contentLength = " + contentLength + " bb_state = " + bbState + "bb_validfor:" + connection.getHeaderField("bb_validfor"));
        if (bbState == 40) {
            throw new Exception("bb_state 40, image not available!");
        }

        cJWParam = connection.getHeaderField("cjwparam");

        // The progress value that means the whole image has arrived; download compares
        // intDownloadStatus with it.
        uncompressedContentLength = Integer.valueOf(connection.getHeaderField("uncompressedcontlen"));


        InputStream responseInputStream = connection.getInputStream();
        // wrap the response stream in a buffer
        inputStream = new BufferedInputStream(responseInputStream);

        // A fresh task lets the pixel data read the stream from its start. A resumed task first
        // sizes the data for intDownloadStatus + 1 and then attaches the new stream, since p1 in
        // the query carried the progress already reached.
        if (intDownloadStatus == 0) {
            image.pixelData.load(cJWParam, inputStream);
        } else {
            image.pixelData.loadWithSize(cJWParam, intDownloadStatus + 1);
            image.pixelData.setInputStream(inputStream);
        }

        // The same pixel array is posted to the image on every progress step.
        resultData = image.pixelData.getPixels();

    }

    /**
     * Closes the request stream and disconnects. download runs only after connect opened both.
     */
    private void closeConnection() {
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.disconnect();
    }

    /**
     * Returns true only when the loop stopped without finishing, failing or being cancelled, and
     * the connection is then left open for another call. In the other three cases it returns false
     * and closes the connection.
     */
    public boolean download(int threshold) {

            MainActivity.log(this, 5, 5, "called");
            if (needs_cancel) {
                postCancelled();
                closeConnection();
                return false;
            }
            try {
                while (true) {

                    // -1 marks end of stream; any other value is the progress decoded so far.
                    int imgProgress = image.getPixelData().decodeNext(downloadMode);
                    if (imgProgress == -1) break; // end of stream

                    // A cancel breaks here just as an interrupt does and is then handled after the
                    // loop; only the interrupt flag is cleared.
                    if (needs_interrupt || needs_cancel) {
                        needs_interrupt = false;
                        MainActivity.log(this, 5, 5, "interrupted, intDownloadStaus = " + intDownloadStatus);
                        break;

                    }


                    // This also posts when the progress is equal, so a step that decodes without
                    // advancing still refreshes the image.
                    if (imgProgress >= intDownloadStatus) {
                        intDownloadStatus = imgProgress;

                        postImage(resultData, image.pixelData.getBlockWidth(), image.pixelData.getBlockHeight(), intDownloadStatus);
                    }

                    // With threshold 50 the loop stops at the first progress of 51 or more; with
                    // threshold 0 it stops at the first positive progress.
                    if (intDownloadStatus > threshold) {

                        MainActivity.log(this, 5, 5, "threshold exceeded, intDownloadStaus = " + intDownloadStatus);
                        break;

                    } else {

                        MainActivity.log(this, 5, 5, "imagestate = " + image.getImageState() + ",  intDownloadStaus = " + intDownloadStatus);
                    }


                }

            } catch (Exception e) {
                e.printStackTrace();

                if (needs_cancel)
                    postCancelled();
                else
                    postFailed();

                closeConnection();


                return false;
            }



            // This is checked before needs_cancel, so a task that reached the full length counts
            // as finished even if a cancel arrived meanwhile; postFinished then skips markComplete
            // because needs_cancel is set.
            if (uncompressedContentLength == intDownloadStatus) {
                MainActivity.log(this, 5, 5, "int_uncompressedcontlen == intDownloadStatus, connection = " + connection);
                postFinished();
                finished = true; // download is finished
                closeConnection();
                return false;

            }

            if (needs_cancel) {
                postCancelled();
                closeConnection();
                return false;

            }

        return true;
    }

    /**
     * Returns true once connected, so download may follow. A cancel or low memory ends the call
     * before any network work.
     */
    public boolean startRequest() {

        MainActivity.log(this, 5, 4, "intDownloadStatus = " + intDownloadStatus + "args[1] = " + args[1]);

        if (needs_cancel) {
            postCancelled();
            return false;

        }

        if (OsManager.isLowOnMemory()) {
            postFailed();
            return false;
        }

        postDownloadState(false);


        // Read on every call, so a changed preference applies from the next restart.
        downloadMode = Integer.parseInt(MainActivity.defaultPrefs.getString(MainActivity.downloadModeKey, MainActivity.downloadModeFastValue));

        if (!started) {
            intDownloadStatus = Integer.valueOf(args[1]);
        }

        // p1 sends the progress reached so far, which is args[1] on the first start.
        String p1 = String.valueOf(intDownloadStatus);
        String p2 = args[5];
        String p3 = args[6];
        String p4 = String.valueOf(downloadMode);
        String p5 = args[2];
        String p6 = args[7];
        String p7 = args[8];
        String p8 = args[3];


        String p9 = MainActivity.defaultPrefs.getString(MainActivity.subscriptionAuthCodeKey, "");

        String p10 = MainActivity.installId;
        // Location values that are null are sent as empty strings.
        String p11 = MainActivity.latitudeText == null ? "" : MainActivity.latitudeText;
        String p12 = MainActivity.longitudeText == null ? "" : MainActivity.longitudeText;
        String p13 = MainActivity.altitudeText == null ? "" : MainActivity.altitudeText;
        String p14 = MainActivity.speedText == null ? "" : MainActivity.speedText;
        String p15 = MainActivity.appVersion;
        String p16 = MainActivity.deviceManufacturer;
        String p17 = MainActivity.deviceModel;
        String p18 = MainActivity.androidVersionString;
        String p19 = MainActivity.deviceModel;
        String p20 = "";
        String p21 = String.valueOf(MainActivity.defaultPrefs.getBoolean(MainActivity.subscriptionLinkedKey, false));
        String p22 = "unknown";
        String p23 = args[4];

        // Each value is URL-encoded as ISO-8859-1, matching the charset declared in the
        // Content-Type header set in connect.
        try {
            query = String.format("p0=%s&p1=%s&p2=%s&p3=%s&p4=%s&p5=%s&p6=%s&p7=%s&p8=%s&p9=%s&p10=%s&p11=%s&p12=%s&p13=%s&p14=%s&p15=%s&p16=%s&p17=%s&p18=%s&p19=%s&p20=%s&p21=%s&p22=%s&p23=%s",
                    URLEncoder.encode("API_KEY_PLACEHOLDER", "ISO-8859-1"),
                    URLEncoder.encode(p1, "ISO-8859-1"),
                    URLEncoder.encode(p2, "ISO-8859-1"),
                    URLEncoder.encode(p3, "ISO-8859-1"),
                    URLEncoder.encode(p4, "ISO-8859-1"),
                    URLEncoder.encode(p5, "ISO-8859-1"),
                    URLEncoder.encode(p6, "ISO-8859-1"),
                    URLEncoder.encode(p7, "ISO-8859-1"),
                    URLEncoder.encode(p8, "ISO-8859-1"),
                    URLEncoder.encode(p9, "ISO-8859-1"),
                    URLEncoder.encode(p10, "ISO-8859-1"),
                    URLEncoder.encode(p11, "ISO-8859-1"),
                    URLEncoder.encode(p12, "ISO-8859-1"),
                    URLEncoder.encode(p13, "ISO-8859-1"),
                    URLEncoder.encode(p14, "ISO-8859-1"),
                    URLEncoder.encode(p15, "ISO-8859-1"),
                    URLEncoder.encode(p16, "ISO-8859-1"),
                    URLEncoder.encode(p17, "ISO-8859-1"),
                    URLEncoder.encode(p18, "ISO-8859-1"),
                    URLEncoder.encode(p19, "ISO-8859-1"),
                    URLEncoder.encode(p20, "ISO-8859-1"),
                    URLEncoder.encode(p21, "ISO-8859-1"),
                    URLEncoder.encode(p22, "ISO-8859-1"),
                    URLEncoder.encode(p23, "ISO-8859-1")
            );


            MainActivity.log(this, 5, 8, "requestUrl = " + args[0] + " requestetPrd = " + p5 + " requestedRegion = " + p8 + " requested_datetime = " + p23);


            connect();
            // Set only after connect succeeds, so a failed first attempt starts again from
            // args[1].
            started = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (needs_cancel)
                postCancelled();
            else
                postFailed();
            try {
                os.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // connection stays null if the failure came before openConnection.
            if (connection != null)
                connection.disconnect();

            return false;
        }
    }

    /**
     * Drops the coefficient reference and reactivates the image, undoing the
     * postDownloadState(false) from startRequest.
     */
    public void complete() {

        MainActivity.log(this, 5, 4, "intDownloadStatus = " + intDownloadStatus);

        resultData = null;
        image.refreshPixelData();
        OsManager.noOp();
        postDownloadState(true);
    }

    @Override
    public String toString() {
        return image.toString();
    }

}
