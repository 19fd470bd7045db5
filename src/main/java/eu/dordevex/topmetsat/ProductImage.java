/*
 * Tracks one stored image of a region, product and capture date through two state machines:
 * imageState follows the download, and sleepState says whether the Bitmap and JpegDecoder are in
 * memory. WakeUpTask reads the file into both, and SleepTask writes them back and releases them.
 * Both run on MainActivity.imageSleepExecutor, and each is cancelled when the opposite transition
 * starts. startDownload queues a DownloadTask when the image is awake and visible, and otherwise
 * sets downloadPending so that the end of a wake-up retries it. The download callbacks update
 * downloadStatus, save at level thresholds and notify DownloadCallback listeners, while registered
 * ProgressCallback listeners keep the image awake.
 */
package eu.dordevex.topmetsat;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import app.forecast.core.Product;
import app.forecast.core.Region;
import app.forecast.core.ProgressCallback;
import app.jpeg.JpegDecoder;

public class ProductImage {
    /// States

    protected final Product channel;
    /**
     * DownloadCallbacks told of every imageState change. Members that are also Views get
     * invalidated by redraw.
     */
    private ArrayList listeners;
    /**
     * Progress in the units of getBufferSize, for example 30000 of 60000 for half an image. It is
     * sent as the request status and stored as the third header int.
     */
    public int downloadStatus;
    /**
     * Level reached at the last onPixelsUpdated. Because it starts at 0, the first partial save
     * comes once the percentage passes 3.
     */
    private int lastLevel;
    /**
     * Percent limits for getLevel. Each crossing triggers a partial save.
     */
    private final int[] levelThresholds = new int[]{3, 10, 50};
    /**
     * Only a visible image makes startDownload queue a task, and setVisible(true) restarts an
     * interrupted one.
     */
    private boolean visible;

    /**
     * The last task queued. isDownloadTaskRunning looks for it in the request queue, and a
     * successful SleepTask clears it.
     */
    private DownloadTask downloadTask;

    String label;
    private boolean active = true;
    private final String fileName;
    /**
     * Replaced by every wake-up and set to null by a successful SleepTask.
     */
    public JpegDecoder pixelData;
    protected final Region region;
    protected final Date captureDate;
    /**
     * Fractions of the bordered image, where 0.5 is the centre. They are sent with each request
     * and stored in the file header.
     */
    private double focusHor, focusVert;

    /**
     * A defaultWidth × defaultHeight ARGB_8888 bitmap that receives the pixels. It is null after a
     * successful SleepTask.
     */
    private Bitmap image;
    private int cjrWidth, cjrHeight;
    private int defaultWidth, defaultHeight; // resulting width and height (including border area)

    /**
     * These values are written as the fourth header int, so changing them changes how existing
     * files are read. getImageStateName reports PARTIAL as "PAUSED".
     */
    private final static int STATE_LIST_IMAGE_EMPTY = 0, STATE_LIST_IMAGE_LOADING = 1, STATE_LIST_IMAGE_PARTIAL = 2, STATE_LIST_IMAGE_WAITING = 3, STATE_LIST_IMAGE_INTERRUPTED = 4, STATE_LIST_IMAGE_COMPLETE = 5;

    private final static int DOWNLOAD_STATE_EMPTY = 0;

    /**
     * One of the STATE_LIST_IMAGE values, or 6 after readHeader fails.
     */
    private int imageState;



    /**
     * ProgressCallbacks. While any is registered, markComplete and onDownloadFinished keep the
     * image awake, and adding the first one wakes it.
     */
    private ArrayList stateListeners;
    /**
     * True while a download waits for the image to wake. An awake startDownload or
     * onDownloadFinished clears it.
     */
    private boolean downloadPending = false;
    /**
     * Memory states, separate from imageState. NOT_LOADED is the starting state, LOADING and
     * FALLING_ASLEEP mean a WakeUpTask or SleepTask is running, and LOADED means the bitmap and
     * decoder can be used.
     */
    private final static int SLEEP_STATE_NOT_LOADED = 0;
    private final static int SLEEP_STATE_LOADING = 1;
    private final static int SLEEP_STATE_LOADED = 2;
    private final static int SLEEP_STATE_FALLING_ASLEEP = 3;
    private int sleepState;
    /**
     * Kept so the opposite transition can cancel it: startWakingUp cancels sleepTask and
     * startFallingAsleep cancels wakeUpTask.
     */
    private SleepTask sleepTask;
    private WakeUpTask wakeUpTask;
    private boolean isDownloadPending() {
        return downloadPending;
    }
    private boolean isDownloadTaskRunning() {
        // Running means the task is still in ImageAdmin's request queue, and onDownloadFinished
        // removes it from there.
        boolean isRunning = ImageAdmin.instance.requestQueue.contains(downloadTask);
        MainActivity.log(this, 0, 5, "isRunning = " + isRunning);
        return isRunning;
    }

    /**
     * A new instance never has a bitmap. The first state listener or a startDownload wakes it.
     */
    public ProductImage(Region region, Product channel, Date date) {
        this.channel = channel;
        this.region = region;
        this.captureDate = date;

        // The name comes from region index, channel index and capture date, so a new instance for
        // the same image finds the file written earlier.
        fileName = MainActivity.imageDirectory + region.index + "_" + channel.index + "_" + MainActivity.fileNameFormat.format(date) + ".bin";
         // Width adds getTop() and getRight() to the scaled region width, and height adds
         // getLeft() and getBottom(). updateFocusFromLocation uses the same pairing.
         defaultWidth = channel.getTop() + region.getScaledWidth(channel) + channel.getRight();
         defaultHeight = channel.getLeft() + region.getScaledHeight(channel) + channel.getBottom();

        // Raw lists, so each callback is cast back to its type when notified.
        listeners = new ArrayList();
        stateListeners = new ArrayList();
        File file = new File(fileName);
        // Only the header is read here. Pixels are loaded later by WakeUpTask, so every instance
        // starts asleep.
        if (file.exists()) {
            readHeader();
        } else {
            // Without a file the image starts empty with status 0.
            imageState = STATE_LIST_IMAGE_EMPTY;
            downloadStatus = DOWNLOAD_STATE_EMPTY;
        }

        // A decoder with empty arrays exists from the start, so pixelData is set before any
        // wake-up. Waking replaces it.
        pixelData = new JpegDecoder();
        sleepState = SLEEP_STATE_NOT_LOADED;
        MainActivity.log(this, 0, 4, "imageURL = " + fileName);
    }

    /**
     * Sends the current percent to each ProgressCallback. It runs on every pixel update and at the
     * end of a wake-up.
     */
    private void notifyStateListeners() {
        for (int k = 0; k < stateListeners.size(); k++) {
            ProgressCallback cb = (ProgressCallback) stateListeners.get(k);
            cb.onProgress(getDownloadPercent());
        }
    }

    /**
     * onStarted tells the ProgressCallbacks that the wake-up has ended and a bitmap exists,
     * whether the file loaded or not.
     */
    private void notifyStateListenersReady() {
        for (int k = 0; k < stateListeners.size(); k++) {
            ProgressCallback cb = (ProgressCallback) stateListeners.get(k);
            cb.onStarted();
        }
    }

    /**
     * Passes the numeric imageState, so listeners see the raw constants.
     */
    private void notifyListeners() {
        for (int k = 0; k < listeners.size(); k++) {
            DownloadCallback cb = (DownloadCallback) listeners.get(k);
            cb.onDownloadStatus(imageState);
        }
    }

    /**
     * Runs when onPixelsUpdated reaches a higher level, after the partial save.
     */
    private void notifyListenersSizeChanged(int level) {
        MainActivity.log(this, 0, 5, "listeners: " + listeners);
        for (int k = 0; k < listeners.size(); k++) {
            DownloadCallback cb = (DownloadCallback) listeners.get(k);
            cb.onDownloadAttached(level, this);
        }
    }

    /**
     * Only listeners that are Views are invalidated, and other callbacks get no redraw.
     */
    private void redraw() {
        for (int k = 0; k < listeners.size(); k++) {
            if (listeners.get(k) instanceof View) {
                ((View) listeners.get(k)).invalidate();
            }
        }
    }

    private boolean hasStateListeners() {
        return !stateListeners.isEmpty();
    }

    private boolean isInterrupted() {
        return imageState == STATE_LIST_IMAGE_INTERRUPTED;
    }

    private boolean isLoading() {
        return imageState == STATE_LIST_IMAGE_LOADING;
    }

    public Bitmap getBitmap() {
        return image;
    }

    public Date getCaptureDate() {
        return captureDate;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    public int getImageState() {
        return imageState;
    }

    /**
     * Any value outside the constants, such as 6 from readHeader, gives "".
     */
    public String getImageStateName() {
        switch (imageState) {
            case STATE_LIST_IMAGE_COMPLETE:
                return "COMPLETE";

            case STATE_LIST_IMAGE_EMPTY:
                return "EMPTY";

            case STATE_LIST_IMAGE_INTERRUPTED:
                return "INTERRUPTED";

            case STATE_LIST_IMAGE_PARTIAL:
                return "PAUSED";

            case STATE_LIST_IMAGE_LOADING:
                return "LOADING";

            case STATE_LIST_IMAGE_WAITING:
                return "WAITING";
        }
        return "";
    }

    public Product getChannel() {
        return channel;
    }

    /**
     * Percent of getBufferSize() received. For example, a 200 × 100 image has 60000 units, and a
     * status of 15000 gives 25. A buffer size of 0 does not throw: status 0 yields NaN and rounds
     * to 0, and a positive status rounds to Integer.MAX_VALUE.
     */
    public int getDownloadPercent() {
        return Math.round(100F / getBufferSize() * downloadStatus);
    }

    /**
     * Maps the percentage onto levelThresholds: 0–3 is level 0, 4–10 is level 1, 11–50 is level 2,
     * and anything above 50 is level 3. For example, 25% gives level 2.
     */
    public int getLevel() {
        int percentage = getDownloadPercent();

        for (int k = 0; k < levelThresholds.length; k++) {
            if (levelThresholds[k] >= percentage) {
                return k;
            }
        }
        return levelThresholds.length;
    }

    public JpegDecoder getPixelData() {
        return pixelData;
    }

    public Region getRegion() {
        return region;
    }


    /**
     * Names follow the sleep constants, and any other value gives "".
     */
    public String getSleepStateName() {
        switch (sleepState) {
            case  SLEEP_STATE_NOT_LOADED:
                return "SLEEPING";

            case  SLEEP_STATE_LOADING:
                return "WAKING_UP";

            case  SLEEP_STATE_LOADED:
                return "AWAKE";
            case  SLEEP_STATE_FALLING_ASLEEP:
                return "FALLING_ASLEEP";

        }

        return "";
    }

    /**
     * Three values per pixel over the bordered size, so 200 × 100 gives 60000.
     */
    public int getBufferSize() {
        return getDefaultWidth() * getDefaultHeight() * 3;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }


    public boolean isActive() {
        return active;
    }


    public boolean isComplete() {
        return imageState == STATE_LIST_IMAGE_COMPLETE;
    }

    public boolean isEmpty() {
        return imageState == STATE_LIST_IMAGE_EMPTY;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSleeping() {
        return sleepState == SLEEP_STATE_NOT_LOADED;
    }

    public boolean isAwake() {
        return sleepState == SLEEP_STATE_LOADED;
    }

    public boolean isFallingAsleep() {
        return sleepState == SLEEP_STATE_FALLING_ASLEEP;
    }

    public boolean isWakingUp(){
        return sleepState == SLEEP_STATE_LOADING;
    }

    /**
     * With no state listener the image is put to sleep, and SleepTask writes the file. Otherwise
     * the image is saved at once and stays in memory.
     */
    public void markComplete() {
        MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", imageState = " + getImageStateName() + ", sleepState = " +  getSleepStateName());
        // Set before the listeners run, so they see COMPLETE. From then on startDownload returns
        // at once.
        imageState = STATE_LIST_IMAGE_COMPLETE;
        notifyListeners();
        if (!hasStateListeners()){
            startFallingAsleep();
        } else{
            // The header then records COMPLETE, so a later instance for the same file reads that
            // state in readHeader.
            save(STATE_LIST_IMAGE_COMPLETE);
        }
    }

    /**
     * Keeps the received amount as the next request's status. The interrupted state makes
     * setVisible restart the download.
     */
    public void onDownloadStopped(int newDownloadState) {
        MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", imageState = " + getImageStateName() + ", sleepState = " +  getSleepStateName());
        downloadStatus = newDownloadState;
        // INTERRUPTED also stops startFallingAsleep and removeStateListener from putting the image
        // to sleep, so the bitmap and decoder stay for the restart.
        imageState = STATE_LIST_IMAGE_INTERRUPTED;
        ImageAdmin.instance.onServerUnreachable();
        notifyListeners();
    }

    public void onDownloadStep(int currentVal) {
        // Only logs. Pixel progress arrives through onPixelsUpdated.
        MainActivity.log(this, 0, 4, "imageUrl = " + fileName + ", imageState = " + getImageStateName() + ", sleepState = " +  getSleepStateName());
    }

    public void onDownloadFinished() {
        MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", imageState = " + getImageStateName() + ", sleepState = " +  getSleepStateName() + ", intDownloadStatus = " + downloadStatus + ", downloadPending = " + isDownloadPending());
        // Cleared first, so a pending flag does not block the startFallingAsleep below.
        downloadPending = false;
        // Runs only if the download did not already end as partial or complete. A status of 0
        // means nothing arrived, so the image becomes empty again.
        if ((imageState != STATE_LIST_IMAGE_PARTIAL) && (imageState !=STATE_LIST_IMAGE_COMPLETE)) {
            if (downloadStatus == 0)
                this.imageState = STATE_LIST_IMAGE_EMPTY;
            else
                this.imageState = STATE_LIST_IMAGE_PARTIAL;

            // The task is removed and cancelled so isDownloadTaskRunning no longer reports it,
            // which lets a later startDownload queue a new one.
            if (this.downloadTask != null) {
                ImageAdmin.instance.requestQueue.remove(this.downloadTask);
                this.downloadTask.cancel();
            }

            // Listeners hear EMPTY or PARTIAL before the image may start to sleep.
            notifyListeners();
            if (!hasStateListeners()){
                startFallingAsleep();
            }

        }
    }

    public void onPixelsUpdated(int[] pixel, int imageWidth, int imageHeight, int intDownloadStatus) {
        // Stored before getLevel runs, so both the level and the percent sent to state listeners
        // use the new status.
        this.downloadStatus = intDownloadStatus;

        // Clip to the bitmap size but keep imageWidth as the stride, so a larger source does not
        // write past the bitmap. The bitmap must exist, so the image has to be awake.
        int w = Math.min(imageWidth, defaultWidth);
        int h = Math.min(imageHeight, defaultHeight);

        image.setPixels(pixel, 0, imageWidth, 0, 0, w, h);

        notifyStateListeners();
        // Save and notify only when a threshold is crossed, which gives at most one save per level
        // rather than one per update.
        int level = getLevel();
        if (level > this.lastLevel) {
            // Writes PARTIAL, not the LOADING field. With a 60000 buffer, statuses 1200, 4800,
            // 18000 and 36000 give 2, 8, 30 and 60 percent and levels 0, 1, 2 and 3, so saves
            // happen at the last three.
            save(STATE_LIST_IMAGE_PARTIAL);
            this.notifyListenersSizeChanged(level);
        }
        // Updated even when the level falls, so a later rise saves again.
        this.lastLevel = level;
    }



    /**
     * Rebuilds the decoder from its current coefficient arrays. Does nothing while asleep, when
     * pixelData is null.
     */
    public void refreshPixelData(){
        MainActivity.log(this, 0, 4, "intDownloadStatus = " + downloadStatus);
        if (pixelData == null) {
            return;
        }
        // The new decoder holds the same arrays without copying them. Its size, order and position
        // stay unset until loadWithSize and setInputStream are called on it.
        pixelData = new JpegDecoder(pixelData.getCoefs(), pixelData.getPixels());
    }

    public void removeListener(DownloadCallback cb) {
        MainActivity.log(this, 0, 5, "listener to remove: " + cb +"listeners: " + listeners);
        this.listeners.remove(cb);
    }

    /**
     * The stored size is written into the file header and becomes the row stride when the pixels
     * are reloaded.
     */
    public void setCjrSize(int width, int height) {
        if (cjrWidth == width && cjrHeight == height) {
            return;
        }
        cjrWidth = width;
        cjrHeight = height;
    }

    /**
     * Only an empty image gets a new focus. A stored image keeps the focus that WakeUpTask read
     * from its file.
     */
    public void updateFocusFromLocation(Location location) {
        if (!this.isEmpty()) {
            return;
        }
        // Without a location or GPS, and for a position outside the region, the focus is the image
        // centre (0.5, 0.5).
        if (location == null || !OsManager.isGpsEnabled()) {
            focusHor = 0.5D;
            focusVert = 0.5D;
            MainActivity.log(this, 0, 10, "set default Focus: focusHor = " + focusHor + ", focusVert = " + focusVert);
            return;
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        if (!region.containsPoint(lat, lon)) {
            focusHor = 0.5D;
            focusVert = 0.5D;
            MainActivity.log(this, 0, 10, "set default Focus: focusHor = " + focusHor + ", focusVert = " + focusVert);
            return;
        }

        // set focus parameters to somewhere around the current position
        focusHor = (region.projectX(lat, lon) * region.getScaledWidth(channel)
                + channel.getTop()) / defaultWidth;
        // Each axis adds the same border offset the constructor used, so the focus is a fraction
        // of the whole bordered image. For example, projectY 0.5, scaled height 600, getLeft() 10
        // and defaultHeight 630 give (300 + 10) / 630 ≈ 0.49.
        focusVert = (region.projectY(lat, lon) * region.getScaledHeight(channel)
                + channel.getLeft()) / defaultHeight;
        MainActivity.log(this, 0, 10, "set Focus according to Location: focusHor = " + focusHor + ", focusVert = " + focusVert);
    }


    @Override
    public String toString() {
        // Uses the region and product ids, whereas fileName uses their index fields.
        return region.id + "_" + channel.id + "_" + MainActivity.fileNameFormat.format(captureDate);
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
        // Only a change to visible restarts a download. Hiding the image leaves a queued task
        // alone.
        if ((imageState == STATE_LIST_IMAGE_INTERRUPTED) && isVisible) {
            startDownload();
        }
        notifyListeners();
    }

    public void startDownload() {
        MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", imageState = " + getImageStateName() + ", sleepState = " +  getSleepStateName() + ", downloadPending = " + isDownloadPending() + ", downloadTaskIsRunning = " + isDownloadTaskRunning());

        // A complete image, or one whose task is still queued, needs nothing more.
        if ((isComplete()) || isDownloadTaskRunning()) {
            return;
        }
        // If the image is not awake the download is deferred. downloadPending blocks task creation
        // below, and the end of the wake-up calls startDownload again.
        if (!isAwake()){
            // For a stored image the WakeUpTask finishes later, so downloadPending stays true for
            // the rest of this call and WakeUpTask.handleResult calls startDownload again.
            MainActivity.log(this, 0, 4, "image is not awake - pending download");
            downloadPending = true;
            startWakingUp();
        } else{
            downloadPending = false;
        }

        // Refreshes the focus before the request is built. Only an empty image takes the new
        // location.
        updateFocusFromLocation(OsManager.getLastLocation());

        // Read once, so the state chosen below and the task creation agree.
        final boolean lowOnMemory = OsManager.isLowOnMemory();

        // Invisible images, and all images under low memory, are marked interrupted rather than
        // loading. setVisible restarts interrupted images when they become visible.
        if (this.isVisible() && !lowOnMemory) {
            imageState = STATE_LIST_IMAGE_LOADING;
        } else {
            imageState = STATE_LIST_IMAGE_INTERRUPTED;
        }

        // Listeners hear LOADING or INTERRUPTED even when no task is queued yet, as while the
        // image is still waking.
        notifyListeners();

        // The running check is repeated because an empty image wakes synchronously, and its nested
        // startDownload may already have queued a task.
        if (!isDownloadPending() && this.isVisible() && !isDownloadTaskRunning()) {
            if (!lowOnMemory) {
                if (this.downloadTask != null) {
                    MainActivity.log(this, 0, 4, "DownloadTask created for imageUrl = " + fileName  + " oldDownloadtask isStarted = " + this.downloadTask.isStarted() + " oldDownloadtask isFinished = " + this.downloadTask.isFinished());
                } else {
                    MainActivity.log(this, 0, 4, "DownloadTask created for imageUrl = " + fileName);
                }

                // The request normally carries the current download status. Restart mode sends 0
                // instead.
                if (MainActivity.defaultPrefs.getString(MainActivity.downloadModeKey, MainActivity.downloadModeFastValue).equals(MainActivity.downloadModeSlowValue)) {
                    downloadStatus = 0;
                }

                // request parameters: url, download status, channel, region, timestamp, focusHor, focusVert and two fixed values
                DownloadTask downloadTask = new DownloadTask(
                        this,
                        this.pixelData,
                        new String[]{
                        "https://sat-server.example:9797/iap/ImageResponse" + MainActivity.buildRequestQuery(),
                        String.valueOf(downloadStatus),
                        this.channel.id,
                        this.region.id,
                        MainActivity.fileNameFormat.format(this.captureDate),
                        String.valueOf(focusHor),
                        String.valueOf(focusVert),
                        String.valueOf(10.0),
                        String.valueOf(0.15)});

                // Stored so isDownloadTaskRunning and onDownloadFinished can find this task in the
                // queue.
                this.downloadTask = downloadTask;

                ImageAdmin.instance.requestQueue.enqueue(downloadTask);
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        notifyListeners();
    }

    /**
     * Runs when a download ends or the last state listener leaves. Each early return leaves
     * sleepState unchanged.
     */
    public void startFallingAsleep() {
        MainActivity.log(this, 0, 5, "imageURL = " + fileName  + ", imageState = " + this.getImageStateName() + ", sleepstate = " +  getSleepStateName() + ", isEmpty() = " + isEmpty() + ", downloadPending = " + isDownloadPending());


        // Stays awake while a download is loading, interrupted or pending, so the bitmap and
        // decoder remain for it to write into.
        if (isSleeping() || isFallingAsleep() || isLoading() || isInterrupted() || isDownloadPending()){
            return;
        }

        // Cancelling the wake-up makes WakeUpTask.onCancelled set SLEEP_STATE_NOT_LOADED instead
        // of finishing the load.
        if (isWakingUp()){
            wakeUpTask.cancel(true); //interruped fileio, fall back into sleep
            return;
        }

        // An empty image has nothing to save, so it goes straight to not loaded without a
        // SleepTask.
        if (isEmpty()){
            sleepState = SLEEP_STATE_NOT_LOADED;
            redraw();
            return;
        }
        // Set before the task starts, so a startWakingUp in the meantime cancels the SleepTask
        // instead of starting a WakeUpTask.
        sleepState = SLEEP_STATE_FALLING_ASLEEP;
        redraw();
        sleepTask = new SleepTask();
        // saveFile runs on the executor, and then handleResult or onCancelled runs.
        sleepTask.executeOnExecutor(MainActivity.imageSleepExecutor, new String[]{fileName});

        MainActivity.log(this, 0, 4, "imageURL = " + fileName + "SleepFallTask startet");


    }

    private void reset() {
        // Called only from SleepTask.handleResult.
        imageState = STATE_LIST_IMAGE_EMPTY;
        downloadStatus = DOWNLOAD_STATE_EMPTY;
        notifyListeners();
    }

    /**
     * Writes the state passed in, not the field. A file saved during a running download (field
     * PREVIEW) is therefore stored as PARTIAL. Without file permission nothing is written, true is
     * returned and no field is touched.
     */
    private boolean save(int imageState) {
        if (!OsManager.isPermissionGranted(1)) {
            // just don't save anything, don't reset values etc.
            return true;
        }

        int[] pixelArray;
        DataOutputStream stream = null;
        short[] coeffs;
        boolean success = true;

        try
        {
            pixelArray = pixelData.getPixels();

            File file = new File(fileName);
            if (!file.exists()) {
                // mkdirs creates the image directory on the first save.
                file.getParentFile().mkdirs();
            }
            // FileOutputStream truncates an existing file, so the whole image is rewritten each
            // time.
            FileOutputStream fos = new FileOutputStream(file);
            stream = new DataOutputStream(new BufferedOutputStream(fos));

            coeffs = pixelData.getCoefs();
            MainActivity.log(this, 0,4, "pixelArray.length = " + pixelArray.length + ", coeffs.length = " + coeffs.length + "cjrWidth = " + cjrWidth + ", cjrHeight = " + cjrHeight  + ", defaultWidth = " + defaultWidth + ", defaultHeight = " + defaultHeight);

            // The header is written in this order: pixel count, coefficient count, download
            // status, image state, focusHor, focusVert, cjrWidth, cjrHeight. The int pixels and
            // then the short coefficients follow it. readHeader and WakeUpTask.loadFile read the
            // same order, so all three must change together.
            stream.writeInt(pixelArray.length);
            stream.writeInt(coeffs.length);
            stream.writeInt(this.downloadStatus);
            stream.writeInt(imageState);
            stream.writeDouble(focusHor);
            stream.writeDouble(focusVert);
            stream.writeInt(cjrWidth);
            stream.writeInt(cjrHeight);

            for (int i = 0; i < pixelArray.length; i++)
            {
                stream.writeInt(pixelArray[i]);
            }

            for (int i = 0; i < coeffs.length; i++)
            {
                stream.writeShort(coeffs[i]);
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            success = false;
        }
        // Closing flushes the buffered data into the file. It is skipped when opening the file
        // failed.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Only the first state listener wakes the image. Removing before adding keeps each callback in
     * the list once.
     */
    public void addStateListener(ProgressCallback cb) {
        if (!hasStateListeners()){
            startWakingUp();
        }
        stateListeners.remove(cb);
        stateListeners.add(cb);
    }

    public void addListener(DownloadCallback cb) {
        MainActivity.log(this, 0, 5, "listener to add: " + cb + "listeners: " + listeners);
        // Removing first moves an existing callback to the end instead of adding it twice.
        listeners.remove(cb);
        listeners.add(cb);
    }

    // File Access
    // -----------

    private void readHeader() {
        DataInputStream stream = null;
        // 6 matches no named state. It remains when the file cannot be opened or holds fewer than
        // four ints, and getImageStateName then returns "".
        imageState = 6;
        try {
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            stream = new DataInputStream(new BufferedInputStream(fis));
            // Skips the pixel and coefficient counts, because only status and state are needed
            // until the image is woken.
            stream.readInt();
            stream.readInt();
            // The third and fourth ints are status and state, in the order save writes them.
            this.downloadStatus = stream.readInt();
            this.imageState = stream.readInt();

        } catch (IOException t) {
            t.printStackTrace();
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void removeStateListener(ProgressCallback cb){
        stateListeners.remove(cb);
        MainActivity.log(this, 0, 4, "imageUrl = " + fileName +"listener to remove = " + cb);
        for (int i = 0; i < stateListeners.size(); i++){
            MainActivity.log(this, 0, 4, "imageUrl = " + fileName +"imageStateListeners.get(i) = " + stateListeners.get(i) );
        }
        // When the last state listener leaves, the image goes to sleep, except while a download is
        // loading or interrupted.
        if (!hasStateListeners() && (imageState != STATE_LIST_IMAGE_LOADING) && (imageState != STATE_LIST_IMAGE_INTERRUPTED)){
            startFallingAsleep();
        }

    }

    public void startWakingUp(){
        MainActivity.log(this, 0, 5, "imageURL = " + fileName + ", imageState = " + getImageStateName() + ", sleepstate = " +  getSleepStateName() + ", downloadPending = " + isDownloadPending());
        // Never loads under low memory, and a pending download then stays pending.
        if (isAwake() || isWakingUp() ||   OsManager.isLowOnMemory()){
            return;
        }
        // The running SleepTask still holds the data in memory, so cancelling it is enough to stay
        // awake.
        if (isFallingAsleep()){
            if (sleepTask != null) {
                // The SleepTask's onCancelled sets SLEEP_STATE_LOADED and restarts a pending
                // download, so the data already in memory is kept.
                sleepTask.cancel(true); //interrupted fileio, remain awake
            }
        } else {
            // An empty image has no stored pixels to read, so it becomes awake synchronously with
            // a blank bitmap. This path can re-enter startDownload.
            if (isEmpty()) { // keine Notwendigkeit zu laden...
                // Set to LOADED before startDownload runs, so the nested call passes its awake
                // check and queues the task itself.
                sleepState = SLEEP_STATE_LOADED;
                createBitmap(defaultWidth, defaultHeight);
                // A fresh empty decoder drops whatever the old one held.
                pixelData = new JpegDecoder();
                if (isDownloadPending()) {
                    startDownload();
                }
            } else {
                // LOADING makes repeated calls return at once and lets startFallingAsleep cancel
                // this task.
                sleepState = SLEEP_STATE_LOADING;
                wakeUpTask = new WakeUpTask();
                wakeUpTask.executeOnExecutor(MainActivity.imageSleepExecutor, new String[]{fileName});
                MainActivity.log(this, 0, 4, "imageURL = " + fileName + "WakeUpTask startet");
            }
        }
        // Views redraw with the new sleep state in every branch that gets this far.
        redraw();
    }

    public void createBitmap(int width, int height){
        // Each call replaces image with a new blank bitmap.
        image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }



    /**
     * Writes the file in the same layout as save, on the executor thread, and checks for
     * cancellation between values. After a successful write, handleResult releases the bitmap and
     * decoder.
     */
    private class SleepTask extends AsyncTask {


        protected Boolean saveFile(String... filenames){
            MainActivity.log(this, 0, 5, "imageUrl = " + fileName + " imageState:" + getImageStateName() + " sleepState:" +  getSleepStateName());

            int[] pixelArray;
            DataOutputStream stream = null;

            short[] coeffs;
            // Stays false unless every value is written, so an exception keeps the image awake.
            boolean success = false;
            if (!OsManager.isPermissionGranted(1)) {
                // just don't save anything, don't reset values etc.
                return true;
            }
            try
            {
                pixelArray = pixelData.getPixels();

                File file = new File(fileName);
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(file);
                stream = new DataOutputStream(new BufferedOutputStream(fos));

                coeffs = pixelData.getCoefs();
                // A missing array aborts through the IOException handler below. saveFile then
                // returns false, so the image stays awake.
                if (coeffs ==null || pixelArray == null){
                    MainActivity.log(this, 0, 10, "!!!error: pixelarray: " + pixelArray +" coeffs: " + coeffs + " imagestate: " + imageState + " downloadStatus: " + downloadStatus);
                    throw new IOException("!!!error: " + this + " pixelarray: " + pixelArray +" coeffs: " + coeffs + " imagestate: " + imageState + " downloadStatus: " + downloadStatus);
                }
                MainActivity.log(this, 0, 4, "pixelArray.length = " + pixelArray.length + ", coeffs.length = " + coeffs.length + "cjrWidth = " + cjrWidth + ", cjrHeight = " + cjrHeight  + ", defaultWidth = " + defaultWidth + ", defaultHeight = " + defaultHeight);

                stream.writeInt(pixelArray.length);
                stream.writeInt(coeffs.length);
                stream.writeInt(downloadStatus);
                // Writes the imageState field, unlike save, which writes the state passed to it.
                stream.writeInt(imageState);
                stream.writeDouble(focusHor);
                stream.writeDouble(focusVert);
                stream.writeInt(cjrWidth);
                stream.writeInt(cjrHeight);

                for (int i = 0; i < pixelArray.length; i++)
                {
                    stream.writeInt(pixelArray[i]);

                    // Cancellation is checked after every value so startWakingUp can stop the
                    // write quickly. AsyncTask then calls onCancelled instead of onPostExecute.
                    if (isCancelled()){
                        stream.close();
                        return false;
                    }
                }

                for (int i = 0; i < coeffs.length; i++)
                {
                    stream.writeShort(coeffs[i]);

                    if (isCancelled()){
                        stream.close();
                        return false;
                    }
                }
                success = true;
            }

            catch (IOException e)
            {
                e.printStackTrace();
                success = false;
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return success;

        }
        /**
         * The bitmap and decoder are released only after a successful write. On failure the image
         * stays awake and keeps its data.
         */
        protected void handleResult(Boolean result) {
            if (!result) {// nicht geglückt...
                MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", speichern nicht erfolgreich - remain awake");
                sleepState = SLEEP_STATE_LOADED;
            } else{

                MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", speichern erfolgreich - went sleeping");
                // Recycling frees the bitmap's pixel memory, and nulling the field makes getBitmap
                // return null while the image is asleep.
                image.recycle();
                image = null;
                pixelData = null;
                downloadTask = null;
                sleepState = SLEEP_STATE_NOT_LOADED;
                // saveFile returned true without writing, so no file holds the in-memory status
                // and the state is reset to empty.
                if (!OsManager.isPermissionGranted(1)) {
                    // nothing was saved, so the state is reset
                    reset();
                }
                OsManager.noOp();
            }
            redraw();

        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The String[] handed to executeOnExecutor arrives as params itself, so the cast
            // holds.
            String[] filenames = (String[]) params;
            return saveFile(filenames);
        }

        @Override
        protected void onCancelled() {
            MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", speichern cancelled - remain awake");
            sleepState = SLEEP_STATE_LOADED;
            // A download requested during the aborted sleep can start now that the image is awake.
            if (isDownloadPending()){
                startDownload();
            }
            redraw();

        }


        @Override
        protected void onPostExecute(Object object) {
            // AsyncTask calls this on the main thread only when the task was not cancelled, so
            // handleResult never follows onCancelled.
            handleResult((Boolean) object);
        }
    }

    /**
     * Reads the whole file on the executor thread and builds the decoder and bitmap there.
     * handleResult then applies status, state and sleep state on the main thread.
     */
    private class WakeUpTask extends AsyncTask {
        /**
         * A field, so the close after the try block reaches the stream however the reads end.
         */
        DataInputStream stream = null;
        int cjrHeightRead;
        int cjrWidthRead;
        int downloadStatusRead;
        int imageStateRead;
        boolean success = false;

        protected Boolean loadFile(String... filenames) {
            MainActivity.log(this, 0, 5, "imageUrl = " + fileName + " imageState:" + getImageStateName() + " sleepState:" +  getSleepStateName());
            // loads pixels and coefs
            int pixels, coeffPixels;

            int[] pixelArray;
            short[] coeffs;
            try
            {
                // filenames[0] is the fileName that startWakingUp passes.
                File file = new File(filenames[0]);
                FileInputStream fis = new FileInputStream(file);
                stream = new DataInputStream(new BufferedInputStream(fis));


                // The counts come first, so each array can be sized before its values are read.
                pixels = stream.readInt();
                coeffPixels = stream.readInt();
                // The third header int is the download status written by save(), and the fourth is
                // the image state. handleResult copies them into downloadStatus and imageState in
                // that order.
                downloadStatusRead = stream.readInt();
                imageStateRead = stream.readInt();
                // Focus is set during loading, while status and state wait for handleResult.
                focusHor = stream.readDouble();
                focusVert = stream.readDouble();
                cjrWidthRead = stream.readInt();
                cjrHeightRead = stream.readInt();
                // Sized from the header count that save took from pixelData.getPixels().length.
                pixelArray = new int[pixels];
                for (int i = 0; i < pixels; i++)
                {
                    // A read error inside either loop (a truncated file) fails the load like one
                    // while opening the file or reading the header.
                    try
                    {
                        pixelArray[i] = stream.readInt();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw e;
                    }

                    // Checked after each value, so a startFallingAsleep can stop the load. The
                    // false returned is then ignored and onCancelled runs.
                    if (isCancelled()){
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                }
                coeffs = new short[coeffPixels];
                for (int i = 0; i < coeffPixels; i++)
                {
                    try
                    {
                        coeffs[i] = stream.readShort();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        throw e;
                    }

                    if (isCancelled()){
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                }

                // The decoder only holds the stored arrays until loadWithSize sizes it.
                pixelData = new JpegDecoder(coeffs, pixelArray);
                MainActivity.log(this, 0, 4, "paramString = " + label);
                // Copied only once the whole file has been read, so a cancelled or failed load
                // keeps the previous sizes.
                cjrWidth = cjrWidthRead;
                cjrHeight = cjrHeightRead;

                createBitmap(defaultWidth, defaultHeight);

                // cjrWidth is the row stride of the stored pixels, and the copy is clipped to the
                // bitmap. For example, stored rows 900 wide go into an 840-wide bitmap as 840
                // columns per row, stepping 900 entries each time.
                int w = Math.min(cjrWidth, defaultWidth);
                int h = Math.min(cjrHeight, defaultHeight);
                image.setPixels(pixelArray, 0, cjrWidth, 0, 0, w, h);
                success = true;
            } catch (IOException t)
            {
                t.printStackTrace();
                success = false;
            }

            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This is false after an exception. The cancelled paths have already returned.
            return success;

        }

        /**
         * A failed load starts over as an empty, awake image with a new bitmap, a new decoder and
         * status 0.
         */
        protected void handleResult(Boolean result) {
            if (!result) {// nicht geglückt...
                MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", Exception during WakeUp - create default Bitmap");
                createBitmap(defaultWidth, defaultHeight);
                pixelData = new JpegDecoder();
                // With status 0 the next request is sent with status 0.
                imageState = STATE_LIST_IMAGE_EMPTY;
                downloadStatus = 0;
                sleepState = SLEEP_STATE_LOADED;
            } else {
                MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", WakeUp successful");
                // Applied only after the whole file was read.
                imageState = imageStateRead;
                downloadStatus = downloadStatusRead;
                sleepState = SLEEP_STATE_LOADED;
            }
            // Resumes a download that was requested while the image was still asleep.
            if (isDownloadPending()) {
                startDownload();
            }
            // onStarted comes before the first progress value. After that, the DownloadCallbacks
            // get the loaded state and Views redraw.
            notifyStateListenersReady();
            MainActivity.log(this, 0, 2, "imageUrl = " + fileName + ", SizeEventFired");
            notifyStateListeners();
            notifyListeners();
            redraw();
        }


        @Override
        protected Object doInBackground(Object[] params) {
            String[] filenames = (String[]) params;
            return loadFile(filenames);
        }

        /**
         * A cancelled load leaves the image not loaded.
         */
        @Override
        protected void onCancelled() {
            MainActivity.log(this, 0, 5, "imageUrl = " + fileName + ", WakeUp cancelled - remain sleeping");
            // A pending download stays pending here until a later wake-up finishes.
            sleepState = SLEEP_STATE_NOT_LOADED;
            redraw();

        }


        @Override
        protected void onPostExecute(Object o) {
            handleResult((Boolean) o);
        }
    }

}
