package eu.dordevex.topmetsat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.MotionEventCompat;

import app.forecast.core.Lifecycle;
import app.forecast.core.ProgressCallback;

/**
 * FrameLayout that stacks the satellite image and the aircraft symbol on top of it. The view
 * registers itself for GPS and location updates when it is built. Pan and zoom live in one Matrix,
 * and the symbol is repositioned from that Matrix's scale and offset.
 */
public class SingleImageView extends FrameLayout implements ProgressCallback, LocationCallback, Lifecycle, View.OnTouchListener
        /** Custom view that allows displaying a single ProductImage. Keeps track of aircraft. */
{

    /** Context **/
    private Context context;

    /** Currently shown image **/
    private ProductImage image;

    /**
     * MATRIX scale type, so imageMatrix alone decides which part of the bitmap is shown and at
     * what size.
     */
    private ImageView imageView; // the satellite image
    private ImageView aircraftView; // the aircraft symbol

    // touch position, and the translation and scale fed to the Matrix
    float touchX;
    float touchY;
    float offsetX;
    float offsetY;
    /**
     * Current zoom factor. applyTransform keeps it within [minScale, 10].
     */
    float scale;

    private float minScale;
    private float maxScale;
    /**
     * Aircraft position as a fraction of the region's width and height. It is 0.5/0.5 (the middle)
     * when no usable fix exists.
     */
    private double relativeX;
    private double relativeY;
    private float bearing;
    private float lastSpan;

    /** Width and height of the view **/
    private float viewWidth;
    private float viewHeight;

    /** Width and height of the image area matching the view's aspect ratio **/
    private float imageWidth;
    private float imageHeight;

    /** Matrix controlling image translation and scaling **/
    private Matrix imageMatrix = new Matrix();

    /** see touch event handling below **/
    // Touch modes
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    // current mode
    private int touchMode = NONE;

    // Start point
    private PointF startPoint = new PointF();

    // Midpoint between fingers
    private PointF midPoint = new PointF();

    /** Distance between fingers **/
    private float currentSpan = 1f;

    /**
     * The aircraft view is added after the image view, so it draws on top. Only the image view
     * receives touches.
     */
    public SingleImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        context = ctx;

        imageView = new ImageView(ctx);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(imageMatrix);

        // aircraftView has the size of the symbol. Its coordinates are the top left corner of the symbol
        aircraftView = new ImageView(ctx);
        aircraftView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        aircraftView.setScaleType(ImageView.ScaleType.MATRIX);
        aircraftView.setVisibility(GONE);

        addView(imageView);
        addView(aircraftView);

        // start receiving location updates
        OsManager.addGpsListener(this);
        OsManager.addLocationListener(this);

        imageView.setOnTouchListener(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // the view leaves with its activity: it stops receiving location updates
        OsManager.removeGpsListener(this);
        OsManager.removeLocationListener(this);
    }

    /**
     * Needs an image, a last location, GPS enabled and a fix inside the region. Otherwise it falls
     * back to the region centre with bearing 0. INVISIBLE hides the symbol but keeps its size in
     * the layout.
     */
    private void updateAircraftPosition() {
        // compute position of aircraft only if if GPS on

        Location loc = OsManager.getLastLocation();
        if (image != null && loc != null && OsManager.isGpsEnabled() &&
                image.getRegion().containsPoint(loc.getLatitude(), loc.getLongitude())) {
            // make aircraftView visible and set position accordingly
            relativeX = image.getRegion().projectX(loc.getLatitude(), loc.getLongitude());
            relativeY = image.getRegion().projectY(loc.getLatitude(), loc.getLongitude());
            bearing = loc.getBearing();
            // if we have a location, make view visible
            aircraftView.setVisibility(VISIBLE);

        } else {
            relativeX = 0.5;
            relativeY = 0.5;
            bearing = 0;
            aircraftView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Uses pointers 0 and 1 only, so a third finger is ignored. Example: (100,200) and (300,400)
     * give (200,300).
     */
    private void computeMidpoint(PointF midpoint, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        midpoint.set(x / 2, y / 2);
    }

    /**
     * Straight-line distance between pointers 0 and 1. Example: (0,0) and (30,40) give 50.
     */
    private double computeSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Applies a zoom ratio between products and shifts the offsets by the product offset. Example:
     * ratio 2 with scale 1 gives scale 2, and offsetY changes by productOffsetY*(0.5-1)*2, which
     * is -productOffsetY. Needs a non-null image.
     */
    private void rescaleKeepingCenter(boolean wasDragged, boolean wasScaled, boolean wasFullScale, float relativeScale) {
        // apply relative zoom and keep image center fixed
        scale *= relativeScale;
        offsetY += image.getChannel().getLeft() * (1.0 / relativeScale - 1.0) * scale;
        offsetX += image.getChannel().getTop() * (1.0 / relativeScale - 1.0) * scale;

        computeMinScale(); // also compute min- and maxScale
        applyTransform(scale, offsetX, offsetY);
    }

    /**
     * Order matters. computeMinScale sets maxScale, which centerImage uses. updateAircraftPosition
     * sets relativeX/Y, which centerImage centres on.
     */
    private void refreshLayout(boolean wasDragged, boolean wasScaled, boolean wasFullScale) {
        // apply existing dimensions to the new image

        computeMinScale();
        updateAircraftPosition(); // only if GPS enabled

        centerImage();
    }

    @Override
    public void onStarted() {
        computeMinScale();
        updateAircraftPosition();
    }

    @Override
    public void onProgress(int progressInPercent) {
        MainActivity.log(this, 5, 2, "progress = " + progressInPercent);
        // The bitmap is set again on each progress report, so the view shows the image's current
        // bitmap.
        imageView.setImageBitmap(image.getBitmap());
    }

    @Override
    public void start() {
        // set airplane invisible, will be re-rendered once it is shown
        aircraftView.setVisibility(GONE);
    }

    @Override
    public void stop() {
        // nothing
    }

    /**
     * Needs a non-null image. The symbol bitmap is decoded from resources on every call, and every
     * transform ends in a call here. Preference values outside 0 to 5 keep the previous bitmap.
     */
    public void paintAircraftSymbol() {
        /** Sets or updates the aircraft symbol at the current position of the device. */
        MainActivity.log(this, 5, 2, "paintPositionImage");

        // initialize the bitmap
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference counts as "0".
        String symbolType = prefs.getString("pref_aircraft_symbol", "0");
        if (symbolType != null) {
            switch (symbolType) {
                case "0":
                    aircraftView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.pos_sat));
                    break;
                case "1":
                    aircraftView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.symbol));
                    break;
                case "2":
                    aircraftView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.symbol));
                    break;
                case "3":
                    aircraftView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.symbol));
                    break;
                case "4":
                    aircraftView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.symbol));
                    break;
                case "5":
                    aircraftView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.symbol));
                    break;
            }
        }

        // Screen position = (product offset + relative * region size) * scale + pan offset.
        // Example: offset 10, width 200, relativeX 0.5, scale 2, offsetX -50 gives 20 + 200 - 50 =
        // 170.
        float w = image.getRegion().getScaledWidth(image.getChannel())*scale;
        float h = image.getRegion().getScaledHeight(image.getChannel())*scale;
        float y = image.getChannel().getLeft()*scale;
        float x = image.getChannel().getTop()*scale;
        double finalX = x + relativeX*w + offsetX;
        double finalY = y + relativeY*h + offsetY;
        MainActivity.log(this, 5, 2, "finalX = " + finalX + "finalY = " + finalY);

        // Moves by half the symbol's size so its centre sits on the position. Before the first
        // layout the width is 0, so the top-left corner sits there instead.
        aircraftView.setX((float) finalX - aircraftView.getWidth()/2);
        aircraftView.setY((float) finalY - aircraftView.getHeight()/2);

        // Use the bearing of the position to create a rotating matrix
        Matrix symbolMatrix = new Matrix();
        // Location bearing is in degrees, as postRotate expects. The rotation is about the
        // symbol's centre.
        symbolMatrix.postRotate(bearing,(aircraftView.getWidth())/2,(aircraftView.getHeight())/2 );
        aircraftView.setImageMatrix(symbolMatrix);
    }

    /**
     * minScale is the smaller of the width and height ratios; maxScale is the larger. Example:
     * view 1080x1920, image 540x1280 gives ratios 2 and 1.5, so min 1.5 and max 2. Before the
     * first size change the view size is 0, so both are 0. The current scale is only ever raised
     * here, never lowered.
     */
    public void computeMinScale() {
        // this is computed such that image will fill whole screen
        // MIN SCALE-FACTOR COMPUTATION
        float minTargetWidth = viewWidth;
        float minTargetHeight = viewHeight;

        // compute scale-factor of the existing bitmap to exactly fit the device
        float currentWidth = image.getDefaultWidth();
        float currentHeight = image.getDefaultHeight();
        float widthScalefactor = minTargetWidth / currentWidth;
        float heightScalefactor = minTargetHeight / currentHeight;
        float minSizeAspectRatio = minTargetWidth / minTargetHeight;

        if (heightScalefactor > widthScalefactor) {
            minScale = widthScalefactor;
            imageWidth = currentWidth;
            imageHeight = currentWidth / minSizeAspectRatio;
        } else {
            minScale = heightScalefactor;
            imageHeight = currentHeight;
            imageWidth = currentHeight * minSizeAspectRatio;
        }

        minScale = Math.min(minTargetWidth / currentWidth, minTargetHeight / currentHeight);
        maxScale = Math.max(viewWidth / currentWidth, viewHeight / currentHeight);

        // Adjust current scale factor to reflect changes in layout size
        if (scale < minScale) {
            scale = minScale;
        }
        MainActivity.log(this, 5, 4, "MinScalefactor = "+ String.valueOf(minScale));
    }

    /**
     * Puts the aircraft position (or the region centre) in the middle of the view at maxScale.
     * applyTransform clamps the translation, so near the image edges the point ends up off-centre.
     */
    public void centerImage() {
        // re-center on plane at maximum scale
        float scale = maxScale;
        float w = image.getRegion().getScaledWidth(image.getChannel())*scale;
        float h = image.getRegion().getScaledHeight(image.getChannel())*scale;
        float y = image.getChannel().getLeft()*scale;
        float x = image.getChannel().getTop()*scale;
        touchX = (float) (0.5*viewWidth - (x + relativeX*w));
        touchY = (float) (0.5*viewHeight - (y + relativeY*h));
        applyTransform(scale, touchX, touchY);
    }

    /**
     * Every pan, zoom and layout change passes through here. The symbol is redrawn at the end.
     */
    public void applyTransform(float scale, float transX, float transY) {
        // apply transform factor to imageMatrix, such that the exact part of the image fills the ImageView perfectly
        MainActivity.log(this, 5, 9, "called");

        // The outer max wins, so a minScale above 10 overrides the 10x cap.
        this.scale = Math.max(minScale, Math.min(10, scale)); // limited to 10x zoom


        // do bounds checking here as well.
        // The translation is bounded by the image dimensions
        this.offsetX = -Math.max(0, Math.min(image.getDefaultWidth()*this.scale - viewWidth, -transX));
        this.offsetY = -Math.max(0, Math.min(image.getDefaultHeight()*this.scale - viewHeight, -transY));

        // Scale
        imageMatrix.setScale(this.scale, this.scale);
        // transform will be applied in above order (set, post). Post translates after scaling
        imageMatrix.postTranslate(this.offsetX, this.offsetY);
        imageView.setImageMatrix(imageMatrix);
        paintAircraftSymbol();
    }

    //the following method is implementing the LocationCallback interface
    @Override
    public void onLocationChanged(android.location.Location location) {
        // paintAircraftSymbol dereferences image.
        if (image == null) return;
        updateAircraftPosition(); // only if GPS enabled
        paintAircraftSymbol();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Stored before refreshLayout, which reads the size. Without an image only the size is
        // kept, and setImage applies it later.
        viewWidth = w;
        viewHeight = h;

        // called whenever view size changes
        // apply existing dimensions to the new image
        if (image != null) {
            refreshLayout(false, false, false);
        }

    }

    // Handle image translation and zoom via touch
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true keeps the rest of the gesture coming to this listener.
        if (image == null) // no image set
            return true;
        // Events without movement add 0, so the current transform is simply re-applied and
        // re-clamped.
        float newOffsetX = 0;
        float newOffsetY = 0;
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                //Touch start
                touchX = event.getX();
                touchY = event.getY();
                touchMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Second (or later) finger touched
                currentSpan = (float) computeSpan(event);
                if (currentSpan > 10f) {
                    lastSpan = currentSpan;
                    computeMidpoint(midPoint, event);
                    touchMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    //Panning Logic
                    newOffsetX = event.getX() - touchX;
                    newOffsetY = event.getY() - touchY;
                    touchX += newOffsetX;
                    touchY += newOffsetY;
                } else if (touchMode == ZOOM) {
                    //Zoom Logic, zoom relative to midpoint, new scale is given as scalefactor relative to current zoom
                    float newSpan = (float) computeSpan(event);
                    if (newSpan > 10f) {
                        // Example: span 100 to 150 gives 1.5. At scale 8 the cap is 10/8 = 1.25.
                        float relativeScale = newSpan / lastSpan;
                        lastSpan = newSpan;
                        // compute maximum relative scale by which we can zoom (scale is current zoom-factor)
                        float maxRelativeScale = 10f / scale; // keep total zoom at most 10x
                        relativeScale = Math.min(relativeScale, maxRelativeScale);
                        scale *= relativeScale;
                        // adjusting offset to keep zoom centered on the midpoint

                        newOffsetX = (midPoint.x - offsetX)*(1 - relativeScale);
                        newOffsetY = (midPoint.y - offsetY)*(1 - relativeScale);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture. The remaining finger does not pan until a
                // new touch starts.
                touchMode = NONE;
                break;
        }

        applyTransform(scale, offsetX + newOffsetX, offsetY + newOffsetY);
        paintAircraftSymbol();
        return true;
    }

    /**
     * Moves the state listener from the old image to the new one. The old image's state is read
     * before the reference is replaced. The first image counts as a region change and gets a full
     * layout.
     */
    public void setImage(ProductImage image) {
        boolean wasDragged = false;
        boolean wasScaled = false;
        boolean wasFullScale = false;
        boolean regionHasChanged = true;
        boolean productHasChanged = false;
        float relativeScale = 1;

        if (this.image != null) {
            this.image.removeStateListener(this);
            wasDragged = offsetX != 0 || offsetY != 0;
            wasScaled = scale != maxScale;
            wasFullScale = scale == minScale;
            // These are reference comparisons, so equal but distinct objects count as changed.
            regionHasChanged = this.image.getRegion() != image.getRegion();
            productHasChanged = this.image.getChannel() != image.getChannel();
            // Old region scale / new region scale. Example: 2.0 then 4.0 gives 0.5.
            relativeScale = (float) (this.image.getRegion().getScaleFactor(this.image.getChannel())/
                    image.getRegion().getScaleFactor(image.getChannel()));

            MainActivity.log(this, 5, 4,
                    "wasDragged = " + wasDragged + "wasScaled" + wasScaled +
                    "wasFullScale" + wasFullScale + "regionHasChanged" +
                    regionHasChanged + "productHasChanged" + productHasChanged);
        }

        image.addStateListener(this);
        this.image = image; // update reference to current image

        this.imageView.setImageBitmap(image.getBitmap()); // make image visible

        // if region has changed (eg zoom in/out): re-center
        if (regionHasChanged) { // must be done before rescale to that rescale doesnt produce offsets
            refreshLayout(wasDragged, wasScaled, wasFullScale);
        }

        // if product has changed: rescale
        if (productHasChanged) {
            rescaleKeepingCenter(wasDragged, wasScaled, wasFullScale, relativeScale);
        }
    }



}
