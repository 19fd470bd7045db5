/*
 * Lays out TimeRange image buttons along a horizontal time axis whose scale is a non-linear
 * PiecewiseCurve zoom centred on a selection window, and lets the user pan and resize that window
 * with one or two fingers, tap frames, and loop through a wide selection. Touch deltas become
 * samples for three PredictiveFilters; the ValueAnimator advances them and feeds
 * setViewPointerTime, setInnerViewPointerTime and selectionFrameSpan, which update the mappings
 * read by onMeasure, onLayout and dispatchDraw. Children entering the selection have their image
 * download started and this view registered as listener; leaving ones are released, and
 * ProductCallback listeners hear when the child under the inner pointer changes.
 */
package eu.dordevex.topmetsat;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.forecast.core.PiecewiseCurve;
import app.forecast.core.PredictiveFilter;
import app.forecast.core.ProductCallback;
import app.forecast.core.ProgressCallback;
import app.forecast.core.TimeRange;

public class ImageSelectionView extends ViewGroup implements TimeRange, ProgressCallback {

	/**
	 * Formats the hour label of each major tick in dispatchDraw, using the default time zone of
	 * the device.
	 */
	private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH");

	/**
	 * Receives only the gestures the GestureDetector recognises; raw drags are handled separately
	 * in onTouchEvent, which feeds every event to the detector first. Children never see touches
	 * themselves because onInterceptTouchEvent always returns true, so taps reach them only
	 * through the performClick calls made here.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Converts the tap x back to a time through the inverse of the current zoom mapping and
		 * clicks the first child whose end time lies after it. A tap right of the last child finds
		 * nothing and is ignored.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			MainActivity.log(this, 5, 3, "e = " + e.getAction());
			pixelToTimeMapping = (PiecewiseCurve) timeToPixelMapping.inverse();
			double xTime = pixelToTimeMapping.valueAt(e.getX());
			SingleImageButton tappedChild = (SingleImageButton)findFirstChildAfter((long) xTime);

			if (tappedChild != null) {
				tappedChild.performClick();
			}

			return true;
		}

		/**
		 * Acts only inside the selection frame; outside it a long press does nothing. The same
		 * gesture toggles images: hidden images are shown again at once, while hiding visible
		 * images first asks for confirmation through a dialog.
		 */
		@Override
		public void onLongPress(final MotionEvent e) {
			if (isInSelectionX(e.getX())) {
				performLongClick();
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				if (!imagesVisible) {
					showImagesInSelection();
				} else {
					confirmClearImages();
				}
			}
		}

		/**
		 * Inside the selection a wide window toggles loop playback, and a one-frame window clicks
		 * the child under the inner pointer. Outside it the view animates towards the tapped
		 * child's reference time through seekTo with mode 0.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			MainActivity.log(this, 5, 3, "e = " + e.getAction());
			if (isInSelectionX(e.getX())) {
				if (isWideSelection()) {
					if (loopMode) {
						stopLoopPlayback();
					} else {
						startLoopPlayback();
					}
				} else {
					if (currentChild != null) {
						((SingleImageButton)currentChild).performClick();
					}
				}
			} else {
				pixelToTimeMapping = (PiecewiseCurve) timeToPixelMapping.inverse();
				double xTime = pixelToTimeMapping.valueAt(e.getX());
				TimeRange tappedChild = findFirstChildAfter((long) xTime);

				if (tappedChild != null) {
					seekTo(tappedChild.getRefTime(), 0);
				}
			}
			invalidate();

			return true;
		}
	}

	private final double initialSnapRatio = 0.5;
	private final double maxSnapRatio = 1.0;
	private final boolean loopEnabledDefault = false;
	private final int defaultVisibleRows = 4;

	/**
	 * Normal animator duration in ms; loop playback replaces it with a longer one and
	 * stopLoopPlayback puts this value back.
	 */
	final int defaultAnimDuration = 10000;
	final int markerWidth = 3;

	/**
	 * Each view has its own listeners, so they end with the view (and its activity).
	 */
	private ArrayList selectionListeners = new ArrayList();

	long selectionFrameSpan = 300000; // Displayed time span of the selection, in ms
	long innerFrameSpan = 300000; // Nominal frame span, in ms
	int headerHeight = 30; // Height of bar on the top where time is
									// displayed

	Paint gridPaint; // Paint used to draw the minor time ticks
	Paint labelPaint; // Paint used to draw the hour ticks and labels
	final int minorTickInterval = 5 * 60000; // Minor tick interval length in ms
	final int majorTickInterval = 60 * 60000; // Major tick interval length in ms

	/**
	 * Inverse of the 2x2 matrix that relates view pointer and frame span changes to finger pixel
	 * movement. computeInverseMatrix fills these and onTouchEvent reads them straight after,
	 * within the same move event.
	 */
	private double inverseM11, inverseM12, inverseM21, inverseM22;

	private long firstChildStart, lastChildEnd; // Time of first and last
												// child
	private long rightBorderTime, leftBorderTime; // Times displayed on the
													// right and left
													// borders of the
													// control
	private long selectionStartTime, selectionEndTime; // Selection start
														// time and end time

	private long viewPointerTime, innerViewPointerTime; // Centre of the selection
														// and position of the
														// pointer inside it
	private PiecewiseCurve timeToPixelMapping, viewMapping, viewMappingBackup, pixelToTimeMapping, innerMapping, innerSpanMapping; // Mappings
																													// between
																													// time
																													// and
																													// screen
																													// X
																													// coordinate
	private PiecewiseCurve heightMapping; // Function returning image view
											// height in pixels as a function
											// of time
	private final PiecewiseCurve zoomCurveTemplate, spanCurveTemplate, heightCurveTemplate; // Templates
																							// for
																							// the
																							// zoom,
																							// inner
																							// span
																							// and
																							// height
																							// mappings

	private PredictiveFilter viewPointerTarget, frameSpanTarget, innerPointerTarget; // Predictors for view
														// pointer, frame span
														// and inner pointer
														// location
	private ValueAnimator animator;
	private TimeRange currentChild; // Child at the inner view pointer time
	private boolean imagesVisible; // True if images are being displayed
	private boolean loopMode;

	GestureDetector gestureDetector; // Detects double tap, long press,
										// single tap with confirmation

	private ArrayList orderedChildren = new ArrayList();

	/**
	 * Indexed by MotionEvent pointer id, not pointer index, so the left/right finger pairing
	 * survives reordering of pointers in the event.
	 */
	private float[] currentPointerX = new float[10], previousPointerX = new float[10];

	/**
	 * pointerDown[1] doubles as the two-finger flag in onTouchEvent; pointerOnSelection records
	 * whether a finger landed inside the selection frame.
	 */
	private boolean[] pointerDown = new boolean[10], pointerOnSelection = new boolean[10];
	private double zoomStep = -0.002;
	private int pointerSize = 50; // Size of the loop button bitmaps
	Paint viewPointerPaint, startMarkerPaint, endMarkerPaint, loopFramePaint, hiddenFramePaint, shadePaint; // Paints
																										// for
																										// pointer
																										// markers,
																										// selection
																										// frame
																										// and
																										// shade

	Bitmap loopBitmap, zoomInBitmap, playBitmap, zoomInBlueBitmap, stopBitmap; // Loop
																				// start/stop
																				// bitmaps
	Paint bitmapPaint;

	public ImageSelectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public ImageSelectionView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, new Date().getTime());
	}

	/**
	 * Starts with no children, so the first and last child times are set to one selection span
	 * either side of startTime; this gives the mappings a non-zero range before addChildren
	 * supplies real bounds. The no-time constructors pass the current wall-clock time as
	 * startTime.
	 */
	public ImageSelectionView(Context context, AttributeSet attrs, int defStyle, long startTime) {
		super(context, attrs, defStyle);
		// Templates are normalised to knots from -0.5 to 0.5. The zoom curve gives each of its ten
		// steps a tenth of the values, so the narrow steps near 0 get far more pixels per unit
		// time than the outer ones. The height curve peaks at 1 at the centre and levels off at
		// 0.5 from ±0.2 outwards.
		zoomCurveTemplate = new PiecewiseCurve(false, new double[] { -0.5, -0.24, -0.12, -0.06,
				-0.003, 0, 0.003, 0.06, 0.12, 0.24, 0.5 }, new double[] { -0.5, -0.4, -0.3, -0.2,
				-0.1, 0, 0.1, 0.2, 0.3, 0.4, 0.5 });
		spanCurveTemplate = new PiecewiseCurve(true, new double[] { -0.5, 0, 0.5 }, new double[] {
				-0.5, 0, 0.5 });
		heightCurveTemplate = new PiecewiseCurve(false, new double[] { -0.5, -0.2, -0.1, 0, 0.1,
				0.2, 0.5 }, new double[] { 0.5, 0.5, 0.65, 1, 0.65, 0.5, 0.5 });

		gestureDetector = new GestureDetector(getContext(), new GestureListener());
		imagesVisible = true;
		loopMode = false;
		initPaints();
		setWillNotDraw(false);
		setBackgroundColor(Color.BLACK);
		setHapticFeedbackEnabled(true);

		viewPointerTarget = new PredictiveFilter();
		frameSpanTarget = new PredictiveFilter();
		innerPointerTarget = new PredictiveFilter();

		// The 0..1 value is never read; the animator only serves as a frame clock that steps the
		// three filters until all of them report settled, then cancels itself.
		animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(defaultAnimDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			public void onAnimationUpdate(ValueAnimator animation) {
				MainActivity.log(this, 5, 1, "Animation update");
				if ((viewPointerTarget.isSettled())
						&& (frameSpanTarget.isSettled())
						&& (innerPointerTarget.isSettled())) {
					animator.cancel();
				} else {
					viewPointerTarget.update();
					frameSpanTarget.update();
					innerPointerTarget.update();
					setViewPointerTime((long) viewPointerTarget.getValue());
					setInnerViewPointerTime((long) innerPointerTarget.getValue());
					// Whether the window was wide is captured before the new span is written, so
					// crossing the 1.5-frame threshold in either direction is detected once per
					// tick.
					boolean wasWide = isWideSelection();
					selectionFrameSpan = (long) frameSpanTarget.getValue();
					if (wasWide && !isWideSelection()) {
						resetLoopState();
					}
					if ((!wasWide) && isWideSelection()) {
						onSpanExpanded();
					}
					// Clamps the span between one frame and the whole child range and writes the
					// clamped value back into the filter so it does not keep pushing past the
					// limit. With 300000 ms frames and children from 0 to 3600000, the span stays
					// within 300000..3600000.
					if (selectionFrameSpan < innerFrameSpan) {
						selectionFrameSpan = innerFrameSpan;
						frameSpanTarget.setValue(selectionFrameSpan);
					}
					if (selectionFrameSpan > (lastChildEnd - firstChildStart)) {
						selectionFrameSpan = (lastChildEnd - firstChildStart);
						frameSpanTarget.setValue(selectionFrameSpan);
					}

					// Snap offset depends on the new frame count, so it must be refreshed before
					// the mappings are rebuilt.
					updateSnapTarget();
					rebuildMappings(); // This will call required layout
										// adjustments too.
				}
			}
		});
		// Both pointers start together: an inner pointer apart from the view pointer only matters
		// once the selection is wide.
		viewPointerTime = startTime;
		innerViewPointerTime = viewPointerTime;
		firstChildStart = viewPointerTime - selectionFrameSpan;
		lastChildEnd = viewPointerTime + selectionFrameSpan;
		leftBorderTime = firstChildStart;
		rightBorderTime = lastChildEnd;
	}

	/**
	 * The result is the inverse of the matrix [[a, c], [b, d]]. It turns the left and right finger
	 * pixel deltas into a view pointer delta (row 1) and a frame span delta (row 2).
	 */
	private void computeInverseMatrix(double leftTime, double rightTime) {
		// a and b weigh how far a change of the view pointer moves the left and right reference
		// points on screen; c and d do the same for a change of frame span, which moves each edge
		// by half the change. The slopes are read from the current mappings, so the result is
		// valid only for the state at this move event.
		double a, b, c, d, det;
		a = viewMapping.slope(viewPointerTime) - innerSpanMapping.slope(firstChildStart - viewPointerTime)
				+ timeToPixelMapping.slope(firstChildStart) - timeToPixelMapping.slope(leftTime);
		b = viewMapping.slope(viewPointerTime) - innerSpanMapping.slope(lastChildEnd - viewPointerTime)
				+ timeToPixelMapping.slope(lastChildEnd) - timeToPixelMapping.slope(rightTime);
		c = -0.5 * timeToPixelMapping.slope(firstChildStart) + 0.5
				* timeToPixelMapping.slope(leftTime);
		d = 0.5 * timeToPixelMapping.slope(lastChildEnd) - 0.5
				* timeToPixelMapping.slope(rightTime);

		// det is zero when both rows are proportional; the division then yields infinity or NaN,
		// which the clamping below replaces.
		det = a * d - b * c;
		inverseM11 = d / det;
		inverseM12 = -c / det;
		inverseM21 = b / (-det);
		inverseM22 = -a / (-det);

		// Clamp each coefficient to its allowed range
		double maxCoefficient = 0.5 / viewMapping.slope(viewPointerTime);
		// Each coefficient is forced into a fixed sign range of width maxCoefficient. With a view
		// slope of 0.001 px per ms, maxCoefficient is 500 ms per px: M11, M12 and M22 must lie in
		// [-500, 0] and M21 in [0, 500], and NaN or out-of-range values are set to the limit.
		if (inverseM11 < -maxCoefficient || inverseM11 > 0 || Double.isNaN(inverseM11)) {
			inverseM11 = -maxCoefficient;
		}

		if (inverseM12 < -maxCoefficient || inverseM12 > 0 || Double.isNaN(inverseM12)) {
			inverseM12 = -maxCoefficient;
		}

		if (inverseM21 > maxCoefficient || inverseM21 < 0 || Double.isNaN(inverseM21)) {
			inverseM21 = maxCoefficient;
		}

		if (inverseM22 < -maxCoefficient || inverseM22 > 0 || Double.isNaN(inverseM22)) {
			inverseM22 = -maxCoefficient;
		}

	}

	/**
	 * Linear scan in insertion order, so the result is the earliest child only while children were
	 * added in time order. A child whose end equals the time is skipped, since the end counts as
	 * the start of the next one.
	 */
	private TimeRange findFirstChildAfter(long timeMillis) {
		for (int i = 0; i < orderedChildren.size(); i++) {
			TimeRange currentChild = (TimeRange) orderedChildren.get(i);

			if (currentChild.getEndTime() > timeMillis) {
				return currentChild;
			}

		}
		return null;
	}

	/**
	 * Returns the last child with a non-zero download status, among those up to and including the
	 * first child ending after the time. If children 2 and 4 are loaded and the time falls in
	 * child 5, child 4 is returned; if none is loaded, null.
	 */
	private TimeRange findActiveChildAfter(long timeMillis) {
		TimeRange activeChild = null;
		for (int i = 0; i < orderedChildren.size(); i++) {
			TimeRange currentChild = (TimeRange) orderedChildren.get(i);

			if (((SingleImageButton) currentChild).getImage().downloadStatus != 0) {
				activeChild = currentChild;
			}

			if (currentChild.getEndTime() > timeMillis) {
				return activeChild;
			}

		}
		return null;
	}

	/**
	 * Counterpart of restoreChild for a child leaving the selection. It finishes the download only
	 * while images are visible, matching the start done by restoreChild, and always unregisters
	 * this view.
	 */
	private void releaseChild(TimeRange timedChild) {
		MainActivity.log(this, 5, 4, "timed Child = " + timedChild);
		ProductImage currentImage = ((SingleImageButton)timedChild).getImage();
		if (imagesVisible) {
			currentImage.onDownloadFinished();
		}
		currentImage.removeStateListener(this);
	}

	/**
	 * Called for each child entering the selection. When images are hidden only the listener is
	 * added, so showImagesInSelection can later start the downloads.
	 */
	private void restoreChild(TimeRange timedChild) {
		MainActivity.log(this, 5, 4, "timed Child = " + timedChild);
		ProductImage currentImage = ((SingleImageButton)timedChild).getImage();
		if (imagesVisible) {
			currentImage.startDownload();
		}
		currentImage.addStateListener(this);
	}

	/**
	 * Unregisters only, leaving the download state untouched; used when all children are removed
	 * without finishing their images.
	 */
	private void releaseImage(TimeRange timedChild) {
		MainActivity.log(this, 5, 4, "timed Child = " + timedChild);
		ProductImage currentImage = ((SingleImageButton)timedChild).getImage();
		currentImage.removeStateListener(this);
	}

	public void addChild(TimeRange timedChild) {
		addChildAt(timedChild, getChildCount());
	}

	/**
	 * The index is used only in the log line; addChildren appends the child at the end of both
	 * lists.
	 */
	public void addChildAt(TimeRange newChild, int index) {
		MainActivity.log(this, 5, 8, "index = " + index + "childCount = " + getChildCount()
				+ "orderedChild.size() = " + orderedChildren.size());
		addChildren(new TimeRange[] {newChild});
	}

	// Does not invoke any other child adding method
	public void addChildren(TimeRange[] timedChildren) {
		// An empty array changes nothing, which keeps the get(0) below from failing.
		if (timedChildren.length != 0) {
			MainActivity.log(this, 5, 8, "childCount = " + getChildCount() + "orderedChild.size() = "
					+ orderedChildren.size());
			for (int i = 0; i < timedChildren.length; i++) {
				super.addView((View) timedChildren[i]);
				orderedChildren.add(timedChildren[i]);
			}
			// Bounds come from the first and last entries, so children are expected in increasing
			// time order across every call. The frame span is taken from the first child's
			// duration alone, and the selection is reset to a single frame.
			TimeRange firstChild = (TimeRange) orderedChildren.get(0);
			TimeRange lastChild = (TimeRange) orderedChildren.get(orderedChildren.size() - 1);
			firstChildStart = firstChild.getStartTime();
			lastChildEnd = lastChild.getEndTime();
			if (isWideSelection()) {
				resetLoopState();
			}
			innerFrameSpan = firstChild.getEndTime() - firstChild.getStartTime();
			selectionFrameSpan = innerFrameSpan;
			frameSpanTarget.setValue(innerFrameSpan);
			updateSnapTarget();

			// The filters get the frame duration as their period, which ties their snapping to
			// whole frames.
			viewPointerTarget.setPeriod(innerFrameSpan);
			innerPointerTarget.setPeriod(innerFrameSpan);
			frameSpanTarget.setPeriod(innerFrameSpan);
			rightBorderTime = lastChildEnd;
			leftBorderTime = firstChildStart;
			// Before the first layout the width is still 0; rebuildMappings would then scale
			// everything to nothing, so it is left to onSizeChanged.
			if (getWidth() != 0) {
				rebuildMappings(); // This will also adjust the layout
									// , even if the size did not change.
			}
			// Re-centres the animation on the inner pointer, now that the bounds and span may have
			// changed.
			seekTo(innerViewPointerTime, 0);
			// Children already inside the selection start downloading at once, since
			// setViewPointerTime only restores those crossing its edges.
			for (int i = 0; i < orderedChildren.size(); i++) {
				TimeRange currentChild = (TimeRange) orderedChildren.get(i);

				if (isInSelection(currentChild.getRefTime())) {
					restoreChild(currentChild);
				}
			}
		}
	}

	private void cancelAnimator() {
			animator.cancel();
	}

	/**
	 * Rounds to the nearest boundary using the average frame length. With children covering
	 * 0..3600000 in 12 frames, the average is 300000 and time 450000 gives (450000 + 150000) /
	 * 300000 = 2. The result can be negative or reach the child count, so callers check bounds.
	 */
	private int startIndexForTime(long time) {
		if (orderedChildren.size() == 0 || (lastChildEnd == firstChildStart)) {
			return 0;
		}
		long averageFrameSpan = (lastChildEnd - firstChildStart) / orderedChildren.size();
		return (int) ((time - firstChildStart + averageFrameSpan / 2) / (averageFrameSpan));
	}

	/**
	 * Same average-frame estimate as startIndexForTime but rounding down: time 450000 gives 450000
	 * / 300000 = 1, the frame that contains the time.
	 */
	private int indexForTime(long time) {
		if (orderedChildren.size() == 0 || (lastChildEnd == firstChildStart)) {
			return 0;
		}
		long averageFrameSpan = (lastChildEnd - firstChildStart) / orderedChildren.size();
		return (int) ((time - firstChildStart) / averageFrameSpan);
	}

	public SingleImageButton getImageButton(int index) {
		return (SingleImageButton) orderedChildren.get(index);
	}

	/**
	 * Copies the children into an array in insertion order.
	 */
	public SingleImageButton[] getImageButtons() {
		int imageCount = orderedChildren.size();
		SingleImageButton [] imageButtons = new SingleImageButton[imageCount];

		for (int i=0; i < imageCount; i++) {
			imageButtons[i] = getImageButton(i);
		}
		return imageButtons;
	}

	/**
	 * Counts how many frames back from the frame at the given time must be taken to include the
	 * requested number of loaded images. If frame 5 and frame 3 are loaded and two are asked for,
	 * the scan stops at i = 3 and returns 5 - 3 + 1 = 3.
	 */
	public int framesForLoadedImages(int number, long time) {
		int index = indexForTime(time);
		int loadedCount = 0;
		for (int i = index; i >= 0; i--) {
			if (((SingleImageButton) orderedChildren.get(i)).getImage().downloadStatus != 0) {
				loadedCount++;
			}
			if (loadedCount >= number) {
				return index - i + 1;
			}
		}
	
		// Too few loaded images: the requested count is returned unchanged as the frame count.
		return number;
	}

	
	/**
	 * Affects only children between the rounded start and end indexes, end exclusive. For a
	 * selection 600000..1500000 with 300000 ms frames from 0, indexes 2, 3 and 4 are finished.
	 */
	private void hideImagesInSelection() {

		imagesVisible = false;
		int startIndex = startIndexForTime(selectionStartTime);
		int endIndex = startIndexForTime(selectionEndTime);
		
		for (int i = startIndex; i < endIndex; i++) {
			((SingleImageButton) orderedChildren.get(i)).getImage().onDownloadFinished();
		}
		invalidate();
	}
	
	
	/**
	 * Mirror of hideImagesInSelection over the same index range, starting downloads again.
	 */
	private void showImagesInSelection() {

		imagesVisible = true;
		final int startIndex = startIndexForTime(selectionStartTime);
		final int endIndex = startIndexForTime(selectionEndTime);

		for (int i = startIndex; i < endIndex; i++) {
			((SingleImageButton) orderedChildren.get(i)).getImage().startDownload();
		}
		invalidate();
	}

	private void initPaints() {
		gridPaint = new Paint();
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStrokeWidth(1);

		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setStrokeWidth(3);
		labelPaint.setTextSize(24);
		labelPaint.setTextAlign(Paint.Align.CENTER);

		shadePaint = new Paint();
		shadePaint.setColor(Color.BLACK);
		shadePaint.setAlpha(127);
		shadePaint.setStrokeWidth(3);

		loopFramePaint = new Paint();
		loopFramePaint.setColor(Color.BLUE);
		loopFramePaint.setStrokeWidth(4);
		loopFramePaint.setStyle(Paint.Style.STROKE);

		hiddenFramePaint = new Paint();
		hiddenFramePaint.setColor(Color.WHITE);
		hiddenFramePaint.setStrokeWidth(4);
		hiddenFramePaint.setStyle(Paint.Style.STROKE);

		viewPointerPaint = new Paint();
		viewPointerPaint.setColor(Color.WHITE);
		viewPointerPaint.setStrokeWidth(3);

		startMarkerPaint = new Paint();
		startMarkerPaint.setColor(Color.GREEN);
		startMarkerPaint.setStrokeWidth(3);

		endMarkerPaint = new Paint();
		endMarkerPaint.setColor(Color.RED);
		endMarkerPaint.setStrokeWidth(3);

		loopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loop);
		zoomInBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoomin);
		playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.start_de);
		zoomInBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoomin_blue);
		stopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stop_de);
		bitmapPaint = new Paint();
	}

	/**
	 * Strict on both sides: a touch exactly on a frame edge counts as outside.
	 */
	private boolean isInSelectionX(float x) {
		return ((x > timeToX(selectionStartTime)) && (x < timeToX(selectionEndTime)));
	}

	/**
	 * Open interval, matching timeToX, so a child whose reference time equals an edge is not in
	 * the selection.
	 */
	private boolean isInSelection(long time) {
		return ((time > selectionStartTime) && (time < selectionEndTime));
	}

	private void onSpanExpanded() {
	}
	
	/**
	 * Leaving a wide selection always stops loop playback.
	 */
	private void resetLoopState() {
			stopLoopPlayback();
	}

	@Override
	public void onProgress(int percent) {
	}

	@Override
	public void onStarted() {
	}

	/**
	 * The mappings are scaled by the view's width and height, so any size change needs them
	 * rebuilt.
	 */
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		rebuildMappings();
	}

	/**
	 * Two finger arrays are kept so each move event can compute pixel deltas; previous positions
	 * are updated per pointer after its delta is used.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		gestureDetector.onTouchEvent(event);
		int ptrID, maskedAction, pointerCount;
		double deltaFrameSpan; // Temporary variable to store frame span
								// change to prevent double computation
		double deltaInnerViewPointer;
		double deltaViewPointer; // Temporary variable to store view pointer
									// change to prevent double computation
		double leftPixel, rightPixel, previousLeftPixel, previousRightPixel; // Current
																	// and
																	// previous
																	// positions
																	// of
																	// the
																	// left
																	// and
																	// right
																	// pointers

		pointerCount = event.getPointerCount();
		maskedAction = event.getActionMasked();
		// Every pointer of the event is visited, but the POINTER_DOWN and POINTER_UP cases act
		// only on the one named by getActionIndex.
		for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
			ptrID = event.getPointerId(pointerIndex);
			switch (maskedAction) {
			case MotionEvent.ACTION_DOWN: {
				MainActivity.log(this, 5, 2, "ACTION_DOWN" + ":pointerID = " + ptrID);
				// Seeds the filters with the current state so that samples added while dragging
				// start from where the view is now, and restarts the animator that applies them.
				viewPointerTarget.setValue(viewPointerTime);
				frameSpanTarget.setValue(selectionFrameSpan);
				innerPointerTarget.setValue(innerViewPointerTime);
				viewPointerTarget.setEnabled(true);
				frameSpanTarget.setEnabled(true);
				innerPointerTarget.setEnabled(true);
				cancelAnimator();
				animator.start();
				previousPointerX[ptrID] = event.getX(pointerIndex);
				currentPointerX[ptrID] = event.getX(pointerIndex);
				pointerDown[ptrID] = true;
				if (isInSelectionX(currentPointerX[ptrID])) {
					pointerOnSelection[ptrID] = true;
				} else {
					pointerOnSelection[ptrID] = false;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				MainActivity.log(this, 5, 1, "ACTION_MOVE" + ":lastPos[" + ptrID + "] = " + previousPointerX[ptrID]);
				MainActivity.log(this, 5, 1, "ACTION_MOVE" + ":event.getX(" + pointerIndex + ") = "
						+ event.getX(pointerIndex));
				currentPointerX[ptrID] = event.getX(pointerIndex);

				// With two fingers the left and right roles follow current x order, so crossing
				// fingers swap roles; the previous positions are picked with the same test so each
				// delta pairs a finger with itself.
				if (pointerDown[1]) { // Two-finger dragging mode
					leftPixel = (currentPointerX[0] < currentPointerX[1] ? currentPointerX[0]
							: currentPointerX[1]);
					rightPixel = (currentPointerX[0] < currentPointerX[1] ? currentPointerX[1]
							: currentPointerX[0]);
					previousLeftPixel = (currentPointerX[0] < currentPointerX[1] ? previousPointerX[0]
							: previousPointerX[1]);
					previousRightPixel = (currentPointerX[0] < currentPointerX[1] ? previousPointerX[1]
							: previousPointerX[0]);
				} else {
					leftPixel = currentPointerX[0];
					rightPixel = leftPixel;
					previousLeftPixel = previousPointerX[0];
					previousRightPixel = previousLeftPixel;
				}

				// One finger dragged inside a wide window scrubs the inner pointer only. The pixel
				// delta is turned into time by dividing by the inner mapping's slope at the
				// selection start.
				if (pointerOnSelection[0] && !pointerDown[1] && isWideSelection()) {
					// Move only inner pointer
					deltaInnerViewPointer = 1/innerMapping.slope(selectionStartTime)*(leftPixel - previousLeftPixel);
					innerPointerTarget.addSample(deltaInnerViewPointer);
				} else { // Move selection
					// The inverse is rebuilt here because the zoom mapping may have changed since
					// the last event.
					pixelToTimeMapping = (PiecewiseCurve) timeToPixelMapping.inverse();
					double leftTime = pixelToTimeMapping.valueAt(leftPixel);
					double rightTime = pixelToTimeMapping.valueAt(rightPixel);

					// Pick the reference times depending on where the touches
					// fall relative to the selection
					if (((leftTime < selectionStartTime) && (rightTime < selectionStartTime))) {
						// A finger inside the selection is replaced by the selection edge on its
						// side: the left finger by selectionStartTime, the right by
						// selectionEndTime; a finger outside keeps its own time.
						computeInverseMatrix(leftTime, rightTime);
					} else if (((leftTime < selectionStartTime) && (rightTime < selectionEndTime))) {
						computeInverseMatrix(leftTime, selectionEndTime);
					} else if ((leftTime < selectionStartTime)) {
						computeInverseMatrix(leftTime, rightTime);
					} else if (leftTime >= selectionEndTime) {
						computeInverseMatrix(leftTime, rightTime);
					} else if (((leftTime < selectionEndTime) && (rightTime < selectionEndTime))) {
						computeInverseMatrix(selectionStartTime, selectionEndTime);
					} else if ((leftTime < selectionEndTime)) {
						computeInverseMatrix(selectionStartTime, rightTime);
					} else { // Panning beyond range of loop selection
						computeInverseMatrix(leftTime, rightTime);
					}
					// Multiplies the left and right pixel deltas by the inverse matrix rows. One
					// finger gives equal left and right deltas, so both columns of each row are
					// summed.
					deltaViewPointer = (leftPixel - previousLeftPixel) * inverseM11
							+ (rightPixel - previousRightPixel) * inverseM12;
					deltaFrameSpan = (leftPixel - previousLeftPixel) * inverseM21
							+ (rightPixel - previousRightPixel) * inverseM22;
					viewPointerTarget.addSample(deltaViewPointer);
					// The span changes only with two fingers; one finger pans the window without
					// resizing it.
					if (pointerDown[1]) {
						frameSpanTarget.addSample(deltaFrameSpan);
				    }
					// The inner pointer follows the pan only while the view pointer target is
					// clear of both borders by half a span; otherwise the window is pinned and the
					// inner pointer stays put.
					if ((viewPointerTarget.getValue() > leftBorderTime + selectionFrameSpan / 2L)
							&& (viewPointerTarget.getValue() < rightBorderTime
									- selectionFrameSpan / 2L)) {
						innerPointerTarget.addSample(deltaViewPointer);
					}
				}
				// Stored after the delta is used so the next move event measures only its own
				// movement.
				previousPointerX[ptrID] = currentPointerX[ptrID];
				break;
			}
			// Disabling the filters ends user input; the animator keeps running until they settle.
			case MotionEvent.ACTION_UP: {
				MainActivity.log(this, 5, 2, "ACTION_UP" + ":pointerID = " + ptrID);
				viewPointerTarget.setEnabled(false);
				innerPointerTarget.setEnabled(false);
				frameSpanTarget.setEnabled(false);
				pointerDown[ptrID] = false;
				break;
			}
			// Captures the position of the newly added finger only; other fingers keep their
			// tracked positions.
			case MotionEvent.ACTION_POINTER_DOWN: {
				if (event.getActionIndex() == pointerIndex) {
					MainActivity.log(this, 5, 2, "ACTION_POINTER_DOWN" + ":pointerID = " + ptrID);
					previousPointerX[ptrID] = event.getX(pointerIndex);
					currentPointerX[ptrID] = event.getX(pointerIndex);
					pointerDown[ptrID] = true;
					if (isInSelectionX(currentPointerX[ptrID])) {
						pointerOnSelection[ptrID] = true;
					} else {
						pointerOnSelection[ptrID] = false;
					}
				}
				break;
			}

			// Lifting a second finger stops span input but leaves the pan filters enabled for the
			// remaining finger.
			case MotionEvent.ACTION_POINTER_UP: {
				if (event.getActionIndex() == pointerIndex) {
					MainActivity.log(this, 5, 2, "ACTION_POINTER_UP" + ":pointerID = " + ptrID);
					pointerDown[ptrID] = false;
					frameSpanTarget.setEnabled(false);
				}
				break;
			}
			}
		}

		return true;
	}

	/**
	 * Places each child between the x positions of its start and end pulled in by 10000 ms, then
	 * inset 3 px on each side. A child covering 0..300000 spans from timeToX(10000) + 3 to
	 * timeToX(290000) - 3.
	 */
	@Override
	protected void onLayout(boolean changed, int lt, int tp, int rt, int btm) {
		MainActivity.log(this, 5, 2, "called");
		// Lay out the children
		final int count = getChildCount();
		final int parentLeft = getPaddingLeft();
		final int parentRight = getPaddingRight();
		// Children are centred vertically in the area below the time header.
		final int parentTop = getPaddingTop() + headerHeight;
		final int parentBottom = btm - tp - getPaddingBottom();
		int yOffset = (parentBottom + parentTop) / 2;
		int start, end, halfHeight;

		for (int i = 0; i < count; i++) {
			View currentChild = getChildAt(i);
			start = timeToX(((TimeRange) currentChild).getStartTime() + 10000);
			end = timeToX(((TimeRange) currentChild).getEndTime() - 10000);
			// Height comes from heightMapping at the child's reference time, so children near the
			// selection are drawn taller.
			halfHeight = (int) heightMapping.valueAt(((TimeRange) currentChild).getRefTime()) / 2;
			currentChild.layout(start + 3, yOffset - halfHeight, end - 3, yOffset + halfHeight);

		}
	}

	// Find out how big everything should be
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures with the same insets as onLayout so measured and laid-out sizes agree.
		final int count = getChildCount();
		int start, end;
		int childWidthMeasureSpec, childHeightMeasureSpec, childWidth, childHeight;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Fixed fallback size until the first rebuildMappings creates heightMapping, when no
			// mapping is available yet.
			childHeight = 110;
			childWidth = 120;
			if (heightMapping != null) {
				childHeight = (int) (heightMapping.valueAt(((TimeRange) child).getRefTime()));
				start = timeToX(((TimeRange) child).getStartTime() + 10000);
				end = timeToX(((TimeRange) child).getEndTime() - 10000);
				childWidth = end - 3 - start - 3;
			}
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
			childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
			measureChild(child, childWidthMeasureSpec, childHeightMeasureSpec);

			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

	}

	// Like removeAllViews(), but only unregisters the images in the selection
	public void removeAllChildViews() {
		// The animator is stopped first so no tick touches children mid-removal. Unlike
		// removeAllViews, only images inside the selection are unregistered and none is finished.
		cancelAnimator();
		MainActivity.log(this, 5, 8, "childCount = " + getChildCount() + "orderedChild.size() = "
				+ orderedChildren.size());
		super.removeAllViews();
		for (int i = 0; i < orderedChildren.size(); i++) {
			TimeRange currentChild = (TimeRange) orderedChildren.get(i);
			if (isInSelection(currentChild.getRefTime())) {
				releaseImage(currentChild);
			}
		}

		orderedChildren.clear();
	}

	/**
	 * Finishes and unregisters the image of every child, selected or not.
	 */
	@Override
	public void removeAllViews() {
		cancelAnimator();
		MainActivity.log(this, 5, 8, "childCount = " + getChildCount() + "orderedChild.size() = "
				+ orderedChildren.size());
		super.removeAllViews();
		for (int i = 0; i < orderedChildren.size(); i++) {
			TimeRange currentChild = (TimeRange) orderedChildren.get(i);
			ProductImage currentImage = ((SingleImageButton)currentChild).getImage();
			currentImage.onDownloadFinished();
			currentImage.removeStateListener(this);
		}

		orderedChildren.clear();
	}

	/**
	 * The same index is used for the view list and orderedChildren; this relies on addChildren
	 * appending to both in the same order.
	 */
	@Override
	public void removeViewAt(int index) {
		MainActivity.log(this, 5, 8, "index = " + index + "childCount = " + getChildCount()
				+ "orderedChild.size() = " + orderedChildren.size());
		super.removeViewAt(index);
		// The entry is read before orderedChildren.remove so it can still be released.
		TimeRange removedChild = (TimeRange) orderedChildren.get(index);
		
		if (isInSelection(removedChild.getRefTime())) {
			releaseChild(removedChild);
		}
		orderedChildren.remove(index);
		// Bounds are recomputed from the remaining views; with no children left the old bounds
		// stay.
		if (getChildCount() > 0) {
			firstChildStart = ((TimeRange) getChildAt(0)).getStartTime();
			lastChildEnd = ((TimeRange) getChildAt(getChildCount() - 1)).getEndTime();
		}
	}

	/**
	 * Draws the time grid under the children, then shading, frame, buttons and markers over them,
	 * since super.dispatchDraw is called between the two parts.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		long i;
		int x;
		// Draws region shades and pointer at the end of child views drawing
		MainActivity.log(this, 5, 1, "called");
		// Draw Daily Time Bar
		for (i = ((leftBorderTime / minorTickInterval) + 1); i < (rightBorderTime / minorTickInterval); i++) {
			// Minor ticks fall on multiples of minorTickInterval strictly between the two border
			// times.
			x = timeToX(i * minorTickInterval);
			canvas.drawLine(x, headerHeight, x, getHeight(), gridPaint);
		}

		// Major ticks run on whole hours up to and including the right border, each with its hour
		// label.
		for (i = ((leftBorderTime / majorTickInterval) + 1); i <= (rightBorderTime / majorTickInterval); i++) {
			x = timeToX(i * majorTickInterval);
			canvas.drawLine(x, headerHeight * 0.7f, x, getHeight(), labelPaint);
			canvas.drawText(hourFormat.format(new Date(i * majorTickInterval)), x, headerHeight * 0.7f, labelPaint);
		}

		super.dispatchDraw(canvas);
		// Shades everything outside the current frame, limited to the selection: the left shade
		// ends at the later of the selection start and the inner pointer minus half a frame, and
		// the right shade begins at the earlier of the selection end and the inner pointer plus
		// half a frame.
		int shadeStart = timeToX(Math.max(selectionStartTime, innerViewPointerTime
				- innerFrameSpan/2L));
		int shadeEnd = timeToX(Math.min(selectionEndTime, innerViewPointerTime
				+ innerFrameSpan/2L));

		canvas.drawRect(0, 0, shadeStart, getHeight(), shadePaint);
		canvas.drawRect(shadeEnd, 0, getWidth(), getHeight(), shadePaint);
		shadeStart = timeToX(selectionStartTime);
		shadeEnd = timeToX(selectionEndTime);

		int pointerTop = headerHeight
				+ (getHeight() - headerHeight) / 2 - pointerSize / 2;
		int pointerPos = getViewPointerPos();

		Rect srcRect, dstRect;
		// Frame rectangle drawn along the selection edges, inset by the marker width minus one
		// pixel.
		Rect frameRect = new Rect(shadeStart + markerWidth - 1, headerHeight + markerWidth - 1,
				shadeEnd - markerWidth + 1, getHeight() - markerWidth + 1);

		// Visible images show the loop symbol at the selection's left edge and a blue frame;
		// hidden images show a white frame instead.
		if (imagesVisible) {
			int loopButtonPos = timeToX(selectionStartTime) + 10;
			int loopButtonTop = headerHeight
					+ (getHeight() - headerHeight) / 2 - pointerSize / 2;
			srcRect = new Rect(0, 0, loopBitmap.getWidth() - 1, loopBitmap.getHeight() - 1);
			dstRect = new Rect(loopButtonPos, loopButtonTop, loopButtonPos + pointerSize,
					loopButtonTop + pointerSize);
			canvas.drawBitmap(loopBitmap, srcRect, dstRect, bitmapPaint);
			canvas.drawRect(frameRect, loopFramePaint);
			// Only a wide selection gets the playback toggle icon, centred on the view pointer;
			// its image depends on loopMode.
			if (isWideSelection()) {
				if (loopMode) {
					srcRect = new Rect(0, 0, zoomInBitmap.getWidth() - 1,
							zoomInBitmap.getHeight() - 1);
					canvas.drawBitmap(zoomInBlueBitmap, srcRect, new Rect(pointerPos - pointerSize / 2,
							pointerTop, pointerPos + pointerSize - pointerSize / 2, pointerTop + pointerSize),
							bitmapPaint);
				} else {
					srcRect = new Rect(0, 0, zoomInBlueBitmap.getWidth() - 1,
							zoomInBlueBitmap.getHeight() - 1);
					canvas.drawBitmap(zoomInBitmap, srcRect, new Rect(pointerPos - pointerSize / 2,
							pointerTop, pointerPos + pointerSize - pointerSize / 2, pointerTop + pointerSize),
							bitmapPaint);
				}
			}
		} else {
			canvas.drawRect(frameRect, hiddenFramePaint);
			if (isWideSelection()) {
				if (loopMode) {
					srcRect = new Rect(0, 0, playBitmap.getWidth() - 1,
							playBitmap.getHeight() - 1);
					canvas.drawBitmap(stopBitmap, srcRect, new Rect(pointerPos - pointerSize / 2,
							pointerTop, pointerPos + pointerSize - pointerSize / 2, pointerTop + pointerSize),
							bitmapPaint);
				} else {
					srcRect = new Rect(0, 0, stopBitmap.getWidth() - 1,
							stopBitmap.getHeight() - 1);
					canvas.drawBitmap(playBitmap, srcRect, new Rect(pointerPos - pointerSize / 2,
							pointerTop, pointerPos + pointerSize - pointerSize / 2, pointerTop + pointerSize),
							bitmapPaint);
				}
			}
		}
		// Triangles mark the inner pointer and the selection start and end, only when the window
		// is wide.
		if (isWideSelection()) {
			drawTriangle(canvas, viewPointerPaint, timeToX(innerViewPointerTime), headerHeight,
					headerHeight);
			drawTriangle(canvas, startMarkerPaint, shadeStart, headerHeight, headerHeight);
			drawTriangle(canvas, endMarkerPaint, shadeEnd, headerHeight, headerHeight);
		}
	}

	/**
	 * Animates the inner pointer to the given time and moves the view pointer target with it,
	 * keeping the gap between them. If the view target input is 1000000 and the inner pointer
	 * 900000, the gap is 100000; seeking to 2000000 targets 2000000 and 2100000.
	 */
	public void seekTo(double time, int mode) {
		MainActivity.log(this, 5, 5, "time = " + time + " viewPointerTime: " + viewPointerTime
				+ " innerViewPoniterTime: " + innerViewPointerTime);
		// Mode 1 shifts the requested time by the view target input plus half the span target
		// input, less half a frame and less the inner pointer time; mode 0 uses the time
		// unchanged.
		if (mode == 1) {
			time -= (long) (viewPointerTarget.getInput() + frameSpanTarget.getInput() / 2.0)
					- innerFrameSpan * 0.5 - innerViewPointerTime;
		}
		long delta;
		// When the view filter has no positive input yet, no gap is kept and both targets equal
		// the time.
		if (viewPointerTarget.getInput() > 0.0) {
			delta = (long) viewPointerTarget.getInput() - innerViewPointerTime;
		} else {
			delta = 0L;
		}
		MainActivity.log(this, 5, 2, "innerViewPoniterTime: " + innerViewPointerTime + " viewPointerTime: "
				+ viewPointerTime + " VPtarget: " + viewPointerTarget.getInput() + " IVPtarget: "
				+ innerPointerTarget.getInput() + " delta: " + delta);
		// The filters start from the current state so the animation begins where the view is.
		viewPointerTarget.setValue(viewPointerTime);
		innerPointerTarget.setValue(innerViewPointerTime);
		innerPointerTarget.setTarget(time);
		viewPointerTarget.setTarget(time + delta);
		animator.cancel();
		animator.start();
	}

	/**
	 * The target span is `frameCount` frames: 4 gives 1200000 ms with 300000 ms frames. It is not
	 * clamped here; the animator tick clamps it, so 0 becomes one frame.
	 */
	public void setSelectionFrameSpan(int frameCount) {
		frameSpanTarget.setValue(selectionFrameSpan);
		frameSpanTarget.setTarget(innerFrameSpan * frameCount);
		MainActivity.log(this, 5, 2, "innerViewPoniterTime: " + innerViewPointerTime + " viewPointerTime: "
				+ viewPointerTime + " VPtarget: " + viewPointerTarget.getInput() + " IVPtarget: "
				+ innerPointerTarget.getInput());
		// The view pointer is steered to the inner pointer, so the resized window centres on the
		// frame being shown.
		viewPointerTarget.setTarget(innerViewPointerTime);
		MainActivity.log(this, 5, 2, "innerViewPoniterTime: " + innerViewPointerTime + " viewPointerTime: "
				+ viewPointerTime + " VPtarget: " + viewPointerTarget.getInput() + " IVPtarget: "
				+ innerPointerTarget.getInput());
		animator.cancel();
		animator.start();
	}

	/**
	 * Sets the view pointer snap from the frame count: 1 frame gives (1 + 0.5) % 2 = 1.5 and
	 * offset 0; 2 frames give 0.5 and offset 0.5; 3 frames give 1.5 again. Odd counts thus get
	 * offset 0, even counts 0.5.
	 */
	private void updateSnapTarget() {
		double selectionFrames = (double) selectionFrameSpan / (double) innerFrameSpan;
		// Offset 0 puts the selection centre on a frame, 0.5 between two frames
		if ((selectionFrames + 0.5) % 2 > 1) {
			viewPointerTarget.setOffset(0.0);
			MainActivity.log(this, 5, 1, "snap = 0.0");
			return;
		}
		viewPointerTarget.setOffset(0.5);
		MainActivity.log(this, 5, 1, "snap = 0.5");
	}

	/**
	 * Draws a downward triangle whose tip is at (pointerX, pointerTop) and whose base, pointerSize
	 * wide, lies pointerSize above it. With the header height of 30 the tip sits on the header's
	 * bottom edge and the base at the top of the view.
	 */
	public void drawTriangle(Canvas canvas, Paint pointerPaint, int pointerX, int pointerTop,
			int pointerSize) {
		Path triangle = new Path();
		triangle.moveTo(pointerX, pointerTop);
		triangle.lineTo(pointerX - pointerSize / 2, pointerTop - pointerSize);
		triangle.lineTo(pointerX + pointerSize / 2, pointerTop - pointerSize);
		triangle.lineTo(pointerX, pointerTop);
		triangle.close();
		canvas.drawPath(triangle, pointerPaint);
	}

	/**
	 * Times strictly inside the selection go through the inner mapping, which can place the loop
	 * frames differently from the zoom curve; the edges themselves and everything outside use the
	 * zoom mapping.
	 */
	private int timeToX(long time) {
		if ((time > selectionStartTime) && (time < selectionEndTime)) {
			return (int) innerMapping.valueAt(time);
		} else {
			return (int) timeToPixelMapping.valueAt(time);
		}
	}

	/**
	 * The view pointer's x comes from viewMapping, which is based at the left border time.
	 */
	private int getViewPointerPos() {
		return (int) viewMapping.valueAt(viewPointerTime);
	}

	private int getMyWidth() {
		return getWidth();
	}

	/**
	 * Builds every mapping from the templates, in a required order: the zoom curve is scaled to
	 * the child time range and the view width, copied into innerSpanMapping before mapRange
	 * stretches its centre from one frame to the selection span, and copied again into
	 * viewMapping, which is shifted to the left border.
	 */
	private void rebuildMappings() {
		MainActivity.log(this, 5, 1, "called");
		// With children covering 3600000 ms, the template knots at ±0.5 become ±1800000 ms.
		timeToPixelMapping = new PiecewiseCurve(zoomCurveTemplate);

		timeToPixelMapping.scaleKnots(lastChildEnd - firstChildStart);
		timeToPixelMapping.scaleValues(getMyWidth() / 1.0);
		innerSpanMapping = new PiecewiseCurve(timeToPixelMapping);
		timeToPixelMapping.mapRange(-innerFrameSpan/2L, innerFrameSpan/2L, -selectionFrameSpan/2L, selectionFrameSpan/2L, true);
		viewMapping = new PiecewiseCurve(timeToPixelMapping);

		viewMapping.offsetKnots(leftBorderTime);
		viewMappingBackup = (PiecewiseCurve) viewMapping.inverse();
		pixelToTimeMapping = (PiecewiseCurve) (timeToPixelMapping = new PiecewiseCurve(timeToPixelMapping))
				.inverse();
		viewMappingBackup = (PiecewiseCurve) (viewMapping = new PiecewiseCurve(viewMapping)).inverse();

		// The inner mapping is only created here; setInnerViewPointerTime sizes and places it.
		innerMapping = new PiecewiseCurve(spanCurveTemplate);
		// The height curve is scaled to the child time range and the height below the header, then
		// its centre stretched to the selection span.
		heightMapping = new PiecewiseCurve(heightCurveTemplate);
		heightMapping.scaleKnots(lastChildEnd - firstChildStart);
		heightMapping.scaleValues(getHeight() - headerHeight);
		heightMapping.mapRange(-1, 1, -selectionFrameSpan / 2, selectionFrameSpan / 2, false);
		heightMapping = new PiecewiseCurve(heightMapping);
		// updateMappings positions the curves at the current view pointer; setInnerViewPointerTime
		// then fits the inner mapping between the new selection edges and requests layout.
		updateMappings();
		setInnerViewPointerTime(innerViewPointerTime);
	}

	public void setLeftBorderTime(long time) {
		leftBorderTime = time;
	}

	public void setRightBorderTime(long time) {
		rightBorderTime = time;
	}

	/**
	 * Clamps the pointer so the whole window stays inside the borders. With borders 0 and 3600000
	 * and a 900000 ms span, the pointer is held within 450000..3150000.
	 */
	public void setViewPointerTime(long time) {
		MainActivity.log(this, 5, 1, "time = " + time);
		// Integer division of the span by 2 rounds down, which matters only for odd spans.
		time = Math.min(Math.max(time, leftBorderTime + selectionFrameSpan / 2), rightBorderTime
				- selectionFrameSpan / 2);
		long deltaT = time - viewPointerTime;
		viewPointerTime = time;
		long oldStartTime = selectionStartTime;
		long oldEndTime = selectionEndTime;
		// Old and new edge indexes are compared so only children crossing an edge are restored or
		// released, instead of scanning all children on every move.
		int startOld = startIndexForTime(oldStartTime);
		int endOld = startIndexForTime(selectionEndTime);
		selectionStartTime = viewPointerTime - selectionFrameSpan / 2;
		selectionEndTime = viewPointerTime + selectionFrameSpan / 2;
		int startNew = startIndexForTime(selectionStartTime);
		int endNew = startIndexForTime(selectionEndTime);
		updateMappings();
		// The inner pointer moves by the same delta, so it keeps its place in the window while the
		// window pans.
		setInnerViewPointerTime(innerViewPointerTime + deltaT);

		// Restore images that entered the selection
		for (int i = endOld; i < endNew; i++) {
			MainActivity.log(this, 5, 4, "selectionEndTime = " + selectionEndTime + ", endTime_Old = " + oldEndTime);
			MainActivity.log(this, 5, 4, "startOld = " + startOld + ", startNew = " + startNew + ", endOld = " + endOld
					+ ", endNew = " + endNew);
			// Rounded indexes can fall before 0 or past the last child near the ends of the range,
			// so every loop checks bounds before touching a child.
			if ((i >= 0) && (i <= orderedChildren.size() - 1)) {
				restoreChild(((TimeRange)orderedChildren.get(i)));
			}
		}

		for (int i = startNew; i < startOld; i++) {
			MainActivity.log(this, 5, 4, "selectionStartTime = " + selectionStartTime + ", startTimeOld"
					+ oldStartTime);
			MainActivity.log(this, 5, 4, "startOld = " + startOld + ", startNew = " + startNew + ", endOld = " + endOld
					+ ", endNew = " + endNew);
			if ((i >= 0) && (i <= orderedChildren.size() - 1)) {
				restoreChild(((TimeRange)orderedChildren.get(i)));
			}
		}

		// Release images that left the selection
		for (int i = endNew; i < endOld; i++) {
			MainActivity.log(this, 5, 4, "selectionEndTime = " + selectionEndTime + ", endTime_Old = " + oldEndTime);
			MainActivity.log(this, 5, 4, "startOld = " + startOld + ", startNew = " + startNew + ", endOld = " + endOld
					+ ", endNew = " + endNew);
			if ((i >= 0) && (i <= orderedChildren.size() - 1)) {
				releaseChild(((TimeRange)orderedChildren.get(i)));
			}
		}

		for (int i = startOld; i < startNew; i++) {
			MainActivity.log(this, 5, 4, "selectionStartTime = " + selectionStartTime + ", startTimeOld"
					+ oldStartTime);
			MainActivity.log(this, 5, 4, "startOld = " + startOld + ", startNew = " + startNew + ", endOld = " + endOld
					+ ", endNew = " + endNew);
			if ((i >= 0) && (i <= orderedChildren.size() - 1)) {
				releaseChild(((TimeRange)orderedChildren.get(i)));
			}
		}
	}

	/**
	 * Also positions the inner mapping and notifies listeners, so it runs on every animator tick
	 * and after any change of the selection or mappings.
	 */
	public void setInnerViewPointerTime(long time) {
		long loopSpan = selectionEndTime-selectionStartTime;
		
		// Java's % keeps the sign of the dividend, so a time before selectionStartTime wraps back
		// from the end. With start 0 and span 900000, time -100000 gives 800000 and time 1000000
		// gives 100000. An offset of exactly 0 maps to selectionEndTime, not to
		// selectionStartTime. An empty selection (none set yet) gives offset 0.
		long loopOffset = loopSpan == 0 ? 0 : (time-selectionStartTime)%loopSpan;
		long transposedTime = loopOffset > 0 ? selectionStartTime+loopOffset : selectionEndTime+loopOffset;
		
		// A one-frame window keeps the inner pointer on the view pointer; only a wide one uses the
		// wrapped loop time.
		if (!isWideSelection()) {
			innerViewPointerTime = viewPointerTime;
		}  else {
			innerViewPointerTime = transposedTime;
		}

		// Rebuilds the inner mapping from its template: values scaled to the selection's pixel
		// width, knots scaled to the selection duration and centred on the inner pointer, then
		// shifted so selectionStartTime lands at the pixel the zoom mapping gives it.
		innerMapping.restore();
		double leftPos = timeToPixelMapping.valueAt(selectionStartTime);
		double rightPos = timeToPixelMapping.valueAt(selectionEndTime);

		innerMapping.scaleValues(rightPos - leftPos);
		innerMapping.scaleKnots(selectionEndTime - selectionStartTime);
		innerMapping.offsetKnots(innerViewPointerTime);
		double valueOffset = leftPos - innerMapping.valueAt(selectionStartTime);
		innerMapping.offsetValues(valueOffset);

		requestLayout();
		invalidate();

		// A wide window selects the loaded image at or before the inner pointer, so looping skips
		// frames not yet downloaded; a narrow one selects the frame under the pointer.
		TimeRange newChild;
		if (isWideSelection()) {
			newChild = findActiveChildAfter(innerViewPointerTime);
		} else {
			newChild = findFirstChildAfter(innerViewPointerTime);
		}
		// Listeners are told only when the selected child changes, including a change to or from
		// null.
		if (newChild != currentChild) {
			notifySelectionListeners(newChild);
		}
		currentChild = newChild;
	}

	/**
	 * Each registered ProductCallback gets onChildSelected in registration order.
	 */
	private void notifySelectionListeners(TimeRange child) {
		for (int i = 0; i < selectionListeners.size(); i++) {
			((ProductCallback) selectionListeners.get(i)).onChildSelected(child);
		}
	}

	/**
	 * Places the zoom and height curves at the current view pointer, then shifts the zoom values
	 * by viewMapping's pixel for that pointer. Both the zoom mapping and viewMapping are then
	 * scaled by getWidth() divided by the zoom mapping's value at the right border, so the two
	 * stay in step.
	 */
	private void updateMappings() {
		timeToPixelMapping.restore();
		viewMapping.restore();
		heightMapping.restore();
		timeToPixelMapping.offsetKnots(viewPointerTime);
		heightMapping.offsetKnots(viewPointerTime);
		timeToPixelMapping.offsetValues(viewMapping.valueAt(viewPointerTime));
		double timePos = timeToPixelMapping.valueAt(rightBorderTime);
		timeToPixelMapping.scaleValues(getWidth() / timePos);
		viewMapping.scaleValues(getWidth() / timePos);
	}

	/**
	 * Removing before adding keeps each listener registered once; a repeated add moves it to the
	 * end.
	 */
	public void addSelectionListener(ProductCallback selectionRecipient) {
		selectionListeners.remove(selectionRecipient);
		selectionListeners.add(selectionRecipient);
	}

	/**
	 * As a TimeRange the view spans its visible borders, and its reference time is the view
	 * pointer.
	 */
	@Override
	public long getStartTime() {
		return leftBorderTime;
	}

	@Override
	public long getEndTime() {
		return rightBorderTime;
	}

	@Override
	public long getRefTime() {
		return viewPointerTime;
	}

	public long getViewPointerTime() {
		return viewPointerTime;
	}

	/**
	 * Centre of the last frame in the selection: an end of 1500000 with 300000 ms frames gives
	 * 1350000.
	 */
	public long getLastLoopImageTime() {
		return (long) (selectionEndTime - innerFrameSpan * 0.5);
	}


	/**
	 * Every touch is taken from the children so drags and taps are interpreted here first.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
	
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}

	/**
	 * Hiding happens only when the user confirms; "No" or cancelling leaves images as they are.
	 */
	public void confirmClearImages() {
		Context context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.hide_img_title);
		builder.setMessage(R.string.hide_img_prompt);
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				hideImagesInSelection();
				dialog.cancel();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel(); // if this button is clicked, just close
										// the dialog box
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A span above one and a half frames counts as wide: with 300000 ms frames, 450000 is not wide
	 * and 600000 is.
	 */
	public boolean isWideSelection() {
		MainActivity.log(this, 5, 1, "selectionFrameSpan" + selectionFrameSpan + "innerSelectionFrameSpan"
				+ innerFrameSpan);
		return selectionFrameSpan > innerFrameSpan * 1.5;
	}


	public long getSelectionFrameSpan() {
		return selectionFrameSpan;
	}

	/**
	 * Sets the selection at once without animation or filter updates, then rebuilds the mappings.
	 */
	public void setSelection(long time, long frameSpan) {
		viewPointerTime = time;
		innerViewPointerTime = time;
		selectionFrameSpan = frameSpan;
		selectionStartTime = time - selectionFrameSpan / 2;
		selectionEndTime = time + selectionFrameSpan / 2;
		rebuildMappings();
	}

	/**
	 * Sets the inner pointer filter to a fixed rate so the animator moves it steadily through the
	 * window, which setInnerViewPointerTime then wraps back to the start.
	 */
	public void startLoopPlayback() {
		int loopPlaybackSpeed = 3;
			
		// The preference is stored as a string; if it does not parse, the speed stays 3.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		String loopSpeedString;
		try {
			loopSpeedString = prefs.getString(
					"pref_loop_speed_amount", "1000");
			loopPlaybackSpeed = Integer.parseInt(loopSpeedString);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		loopMode = true;
		innerPointerTarget.setAdaptive(false);	
		
		// With the default 1000 and 300000 ms frames, the rate is 1000 * 300000 / 900000 = 333 in
		// long arithmetic; speed 3 gives 1.
		innerPointerTarget.setRate((loopPlaybackSpeed* innerFrameSpan)/(100L*9L*1000L));
		animator.cancel();
		// A longer animator run keeps ticking during playback.
		animator.setDuration(100000);
		animator.start();
		MainActivity.floatingButton.setImageResource(R.drawable.stop_de);
	}

	/**
	 * Only state and duration are reset here; the animator keeps running until the filters settle.
	 */
	public void stopLoopPlayback() {
		loopMode = false;
		innerPointerTarget.setAdaptive(true);	
		animator.setDuration(defaultAnimDuration);
		MainActivity.floatingButton.setImageResource(R.drawable.start_de);
	}
}
