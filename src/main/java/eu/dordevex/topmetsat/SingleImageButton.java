package eu.dordevex.topmetsat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.text.SimpleDateFormat;

import app.forecast.core.Subscription;
import app.forecast.core.TimeRange;

/**
 * A button showing the capture time of a {@link ProductImage}. Its colours change
 * depending on the state of the associated image. The button also describes the
 * {@link TimeRange} around the capture time of the image.
 */

public class SingleImageButton extends androidx.appcompat.widget.AppCompatButton
implements DownloadCallback, TimeRange, Cloneable {

  /**
   * Converts time to string
   */
  public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

	/**
	 * Paint for color fills
	 */
  private Paint paint = new Paint();

  /**
   * Kept for the colour lookups in onDownloadStatus and for building clones.
   */
  private Context context;

  /**
   * The underlying TOPMET image.
   */
  private ProductImage image;

  /**
   * Start time of the image.
   */
  private long startTime;
  /**
   * End time of the image.
   */
  private long endTime;

  /**
   * Constructor with default parameters.
   *
   * @param context context of the app
   */

  public SingleImageButton(Context context){
    // Zero padding and centring are applied only by this constructor and those chaining to it. A
    // button built through the attribute constructor keeps the padding and gravity from its style.
    this(context, null);

    setPadding(0,0,0,0);
    setGravity(Gravity.CENTER);

  }

  /**
   * Extended constructor.
   *
   * @param context context of the app
   * @param attrs style known from layout params
   */

  public SingleImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    this.image = null;
  }

  /**
   * Constructor accepting an image to which the button is bound.
   *
   * @param image image to which the button is bound
   * @param context context of the app
   */
  public SingleImageButton(ProductImage image, Context context){
    this(context);
    setImage(image);
  }

  /**
   * Factory method to creating buttons from a list of {@link ProductImage}s.
   * @param context context of the app
   * @param images array of images to which to bind buttons
   * @return array of SingleImageButtons linked to a provided array of ProductImages
   */
  public static SingleImageButton[] createButtons(Context context, ProductImage[] images) {
    // One button per image, in the same order. An empty array gives an empty array.
    SingleImageButton[] buttons = new SingleImageButton[images.length];
    int i;
    for (i = 0; i < images.length; i++) {
      buttons[i] = new SingleImageButton(images[i], context);
    }
    return buttons;
  }

	/**
	 * Not used by this button.
   *
   * @param level the image's new level
   * @param calledImage ProductImage that sent the notification
   *
   * @see DownloadCallback
	 */

  @Override
  public void onDownloadAttached(int level, ProductImage calledImage){

  }

  /**
   * Create a clone of the button.
   * <i>setImage()</i> registers the new button as a listener of the image.
   * @return cloned SingleImageButton
   */
  @Override
  public SingleImageButton clone(){
    // The clone registers as a second listener of the same image, so both buttons follow its
    // state; a button without an image gives one without an image.
    SingleImageButton res = new SingleImageButton(context);
    if (image != null) res.setImage(image);
    return res;
  }

  /**
   * Return end time of the associated time range in milliseconds.
   *
   * @return end time
   */
  @Override
  public long getEndTime(){
    return endTime;
  }

  /**
   * Return the underlying image.
   * @return image bound to the button.
   */
  public ProductImage getImage(){
    return image;
  }

  /**
   * Return reference time (capture time of the image) in milliseconds.
   *
   * @return reference time
   */
  @Override
  public long getRefTime(){
    // Needs a bound image.
    return image.getCaptureDate().getTime();
  }

  /**
   * Return start time of the associated time range in milliseconds.
   *
   * @return start time
   */
  @Override
  public long getStartTime(){
    return startTime;
  }
  /**
   * This is drawn when the button is made visible.
   */

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);// draw text
  }
	/**
	 * Scales the time label to the new size and hides it when it gets too small.
	 */

	@Override
	protected void onSizeChanged(int w, int h, int wOld, int hOld) {

  	// This label is shown when no image is bound.
  	String s = "null";

  	if (image != null) {
      s = TIME_FORMAT.format(image.getCaptureDate());
    }

    MainActivity.log(this, 5, 1,
        "width = " + this.getWidth()
            + ", padding left = " + this.getPaddingLeft()
            + ", padding right = " + this.getPaddingRight());
    MainActivity.log(this, 5, 1,
        "height = " + this.getHeight()
            + ", padding top = " + this.getPaddingTop()
            + ", padding bottom = " + this.getPaddingBottom());

    // The text size is the smaller of 12% of the inner width and 30% of the inner height, capped
    // at 24. At 200x100 with no padding, 24 against 30 gives 24 and the label shows. At width 90
    // the size is 10.8 and the label is blanked.
    float s_width = (float)(w - this.getPaddingLeft() - this.getPaddingRight()) * 0.12f; // string width
    float s_height = (float)(h - this.getPaddingTop() - this.getPaddingBottom()) * 0.3f; // string height

    float s_size = s_width < s_height ? s_width : s_height; // calculate the string size

    float threshold = 12f;

    // s_size has a reasonable value
    float textSize = Math.min(s_size, 24);
    this.setTextSize(textSize);
    // The comparison is strict, so a size of exactly 12 also blanks the label.
    if (textSize > threshold) {
      this.setText(s);
    }
    else {
      this.setText("");
    }
  }

  /**
   * Forwards the click to the bound image depending on its state.
   */

  @Override
  public boolean performClick() {
    // Base click handling runs first, so click listeners fire before the image reacts.
    boolean res = super.performClick();

    MainActivity.log(this, 5, 8, "image = " + image);
    if (image != null) {
      MainActivity.log(this, 5, 5, "image.getImageState() = " + image.getImageState());

      // States 0, 2, 5 and 6 start a download, and 1, 3 and 4 replay the finished notification.
      // Any other state is ignored.
      switch (image.getImageState()) {
        case 0:
          image.startDownload();
          break;
        case 1:
          image.onDownloadFinished();
          break;
        case 2:
          image.startDownload();
          break;
        case 3:
          image.onDownloadFinished();
          break;
        case 4:
          image.onDownloadFinished();
          break;
        case 5:
          image.startDownload();
          break;
        case 6:
          image.startDownload();
          break;
      }
    }
    return res;
  }

	/**
	 * Bind the {@link ProductImage} to the button and align the on screen data
	 * with the image.
	 *
	 * @param img image to which to bind the button
	 */
	public void setImage(ProductImage img){
	  // Detach from the old image first, so its state changes no longer recolour this button.
	  if (this.image != null) {
      this.image.removeListener(this);
    }
    // img must not be null.
    img.addListener(this);

    this.image = img;

    // The label is set here, but onSizeChanged may later replace or blank it.
    this.setText(TIME_FORMAT.format(image.getCaptureDate()));
    // The range is centred on the capture time, with half the spacing on each side. A spacing of
    // 600000 with a capture at 12:00:00 gives 11:55:00 to 12:05:00. Integer division drops an odd
    // millisecond.
    startTime = image.getCaptureDate().getTime() -
				Subscription.getSpacing(image.getRegion(), image.getChannel()) / 2;
    endTime = image.getCaptureDate().getTime() +
				Subscription.getSpacing(image.getRegion(), image.getChannel()) / 2;

		// Applies the colours for the current state at once instead of waiting for the next
		// callback.
		onDownloadStatus(image.getImageState());
  }

  /**
   * Return a text representation of the button.
   *
   * @return textual button representation with provided image
   */
  @Override
  public String toString() {
    return "SingleImageButton(" + (image != null ? image.toString() : "null") + ")";
  }

  /**
   * Updates background and text colour according to the state of the
   * {@link ProductImage} to which the button is bound.
   *
   * @param imageState current state code of the image
   *
   * @see DownloadCallback#onDownloadStatus(int)
   */

  @Override
  public void onDownloadStatus(int imageState) {
  	// Unbound buttons keep their current colours.
  	if (image == null) return;

	  int baseCol = ContextCompat.getColor(context, R.color.DownloadInsetColor);
	  // Maps the percent onto 0.5 to 1.0. At 0 the colour is halfway between the text colour and
	  // the inset colour, at 50 it is three quarters toward the inset colour, and at 100 it is the
	  // inset colour alone.
	  float blendRatio = (float) (image.getDownloadPercent() * 0.5 / 100.0 + 0.5);
	  int overlayCol = ContextCompat.getColor(context, R.color.DownloadText);
	  int col = ColorUtils.blendARGB(overlayCol, baseCol, blendRatio);

    if (image.isVisible()) {
      // State codes outside 0 to 6 leave the colours unchanged.
      switch (imageState) {
        case 0:
          this.setBackgroundResource(R.color.not_downloaded_state);
          this.setTextColor(ContextCompat.getColor(context, R.color.NotDownloadedText));
          break;
        case 1:
	        if (image.isActive()) {
		        this.setBackgroundResource(R.color.valid_button);
	        } else {
		        this.setBackgroundResource(R.color.selected_button);
	        }
		      this.setTextColor(ContextCompat.getColor(context, R.color.DownloadText));
          break;
        case 2:
	        // download progress shown as a blended colour
	        this.setBackgroundResource(0);
	        this.setBackgroundColor(col);
	        this.setTextColor(ContextCompat.getColor(context, R.color.DownloadText));
          break;
        case 3:
        case 5:
          this.setBackgroundResource(R.color.DownloadInsetColor);
          this.setTextColor(ContextCompat.getColor(context, R.color.DownloadText));
          break;
        case 4:
	        this.setBackgroundResource(R.color.invalid_button);
		      this.setTextColor(ContextCompat.getColor(context, R.color.DownloadText));
          break;
        case 6:
	        this.setBackgroundResource(R.color.selected_button);
		      this.setTextColor(ContextCompat.getColor(context, R.color.DownloadText));
          break;
      }
    } else {
      // States 0 and 3, and any unknown code, fall to the default inactive colours here.
      switch (imageState) {
        case 1:
          this.setBackgroundResource(R.color.valid_button);
          this.setTextColor(ContextCompat.getColor(context, R.color.DownloadTextInactive));
          break;
        case 2:
          this.setBackgroundResource(0);
          this.setBackgroundColor(col);
          this.setTextColor(ContextCompat.getColor(context, R.color.DownloadTextInactive));
          break;
        case 4:
	        this.setBackgroundResource(R.color.invalid_button);
		      this.setTextColor(ContextCompat.getColor(context, R.color.DownloadTextInactive));
          break;
        case 5:
	        this.setBackgroundResource(R.color.DownloadInsetColor);
	        this.setTextColor(ContextCompat.getColor(context, R.color.DownloadTextInactive));
          break;
        case 6:
	        this.setBackgroundResource(R.color.selected_button);
		      this.setTextColor(ContextCompat.getColor(context, R.color.DownloadTextInactive));
          break;
        default:
          this.setBackgroundResource(R.color.not_downloaded_inactive);
          this.setTextColor(ContextCompat.getColor(context, R.color.DownloadTextInactive));
      }
    }

    // Redraw so the new colours show at once.
    this.invalidate();
  }

}
