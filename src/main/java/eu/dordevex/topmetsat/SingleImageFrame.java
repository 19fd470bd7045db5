/*
 * Shows one ProductImage with its capture time in UTC and a status label. bindViews must run after
 * the children are inflated and before setImage. setImage attaches the frame as listener and state
 * listener of the new image and detaches it from the previous one, so only the shown image's
 * callbacks update the labels.
 */
package eu.dordevex.topmetsat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.forecast.core.ProgressCallback;

public class SingleImageFrame extends FrameLayout implements
        DownloadCallback, ProgressCallback {

    private SingleImageView imageView;
    private ProductImage image;
    private TextView statusText;
    private TextView timeText;

    public SingleImageFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDownloadAttached(int level, ProductImage image) {
    }

    @Override
    public void onDownloadStatus(int status) {
        // Reads the state name from the image itself; the status argument is not used.
        statusText.setText(image.getImageStateName());
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onProgress(int pcnt) {
        // Every progress callback shows the same fixed text; pcnt is not displayed.
        this.statusText.setText("Processing data"); 
    }

    public void bindViews() {
        imageView = findViewById(R.id.imageView);
        statusText = findViewById(R.id.statusText);
        timeText = findViewById(R.id.timeText);
        // Both labels stay hidden until setImage gives them an image to describe.
        statusText.setVisibility(INVISIBLE);
        timeText.setVisibility(INVISIBLE);
    }

    /**
     * Requires bindViews first, since it writes to the views found there; the first call has no
     * previous image to detach.
     */
    public void setImage(ProductImage img) {
        if (this.image != null) {
            this.image.removeListener(this);
            this.image.removeStateListener(this);
        }
        this.image = img;
        img.addListener(this); // Image listener and state listener 
        img.addStateListener(this);
        imageView.setImage(img);
        timeText.setText(MainActivity.clockFormat.format(img.getCaptureDate()) +" UTC");
        timeText.setShadowLayer(2, 0, 0, Color.BLACK);
        statusText.setText(img.getImageStateName());
        statusText.setShadowLayer(2, 0, 0, Color.BLACK);
        timeText.setVisibility(VISIBLE);
        statusText.setVisibility(VISIBLE);
    }
}
