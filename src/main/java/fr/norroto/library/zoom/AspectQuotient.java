package fr.norroto.library.zoom;

import java.util.Observable;

/**
 * Stores the aspect ratio (bitmap aspect / view aspect), encapsulating
 * the functionality to calculate the correct scaling; i.e. when zooming,
 * the correct scaling of the image is calculated as:
 * {@link AspectQuotient#get() aspect quotient} *
 * {@link ZoomState#getZoomX(float) horizontal} or
 * {@link ZoomState#getZoomY(float) vertical} zoom.
 * The aspect ratio is updated when an image is set on the
 * {@link ImageZoomView} and when
 * {@link ImageZoomView#onLayout(boolean, int, int, int, int) new layout values
 * have been supplied to the image view}.
 * <p/>
 * View updates are triggered through the {@link Observable} nature of the
 * class. {@link AspectQuotient#updateAspectQuotient(float, float, float, float)}
 * only marks the object as changed when the aspect quotient actually changes;
 * observers are notified once {@link Observable#notifyObservers()} is called.
 */
public class AspectQuotient extends Observable {
	private float mAspectQuotient;

	public float get() {
		return mAspectQuotient;
	}

	/**
	 * Example: a 1600x900 bitmap in an 800x800 view gives 1.778 / 1 = 1.778.
	 */
	public void updateAspectQuotient(float viewWidth, float viewHeight, float bitmapWidth, float bitmapHeight) {
		final float aspectBitmap = bitmapWidth / bitmapHeight;
		final float aspectView = viewWidth / viewHeight;
		final float aspectQuotient = aspectBitmap / aspectView;
		// Exact float comparison; recomputing with the same sizes leaves the changed flag alone,
		// so a following notifyObservers() does nothing.
		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			setChanged();
		}
	}
}
