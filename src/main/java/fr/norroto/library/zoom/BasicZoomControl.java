package fr.norroto.library.zoom;

import java.util.Observable;
import java.util.Observer;

/**
 * Basic zoom control, extend this class to implement more advanced zoom
 * control.
 */
public class BasicZoomControl implements Observer {
	/**
	 * The zoom factor is kept within [1, 20] after every zoom and on every aspect quotient change.
	 */
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 20f;

	private final ZoomState mState;
	private AspectQuotient mAspectQuotient;

	public BasicZoomControl() {
		mState = new ZoomState();
	}

	/**
	 * Sets the aspect quotient that defines the surface dimensions that the
	 * zooming and panning are calculated for.
	 * 
	 * @param aspectQuotient
	 *            aspect quotient
	 */
	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		// Detaches from the previous quotient so it stops calling update() on this control. A null
		// argument throws at addObserver, after the old quotient is already detached.
		if (mAspectQuotient != null)
			mAspectQuotient.deleteObserver(this);
		mAspectQuotient = aspectQuotient;
		mAspectQuotient.addObserver(this);
	}

	/**
	 * Returns the current zoom state; use the returned object to attach as an
	 * observer to be notified when the zoom state changes.
	 * 
	 * @return the current zoom state
	 */
	public ZoomState getZoomState() {
		return mState;
	}

	/**
	 * Zoom in/out. The zoom is applied on the X and Y axis with the same scale.
	 * The pan position is first moved by the given offsets.
	 * 
	 * @param zoom
	 *            the zoom factor to multiply the current zoom with
	 * @param x
	 *            the x pan offset
	 * @param y
	 *            the y pan offset
	 */
	public void zoom(float zoom, float x, float y) {
		// Offsets are divided by the current, pre-multiplication zoom, so the same delta moves the
		// centre less the further in you are.
		float aspectQuotient = mAspectQuotient.get();
		mState.setPanX(mState.getPanX() + x / mState.getZoomX(aspectQuotient));
		mState.setPanY(mState.getPanY() + y / mState.getZoomY(aspectQuotient));
		mState.setZoom(mState.getZoom() * zoom);
		// Clamp the new values, then notify observers.
		limitZoom();
		// Must run after limitZoom, because the pan bounds are computed from the clamped zoom.
		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Pan the image.
	 * 
	 * @param x
	 *            [0..1] the x delta
	 * @param y
	 *            [0..1] the y delta
	 */
	public void pan(float x, float y) {
		float aspectQuotient = mAspectQuotient.get();
		mState.setPanX(mState.getPanX() + x / mState.getZoomX(aspectQuotient));
		mState.setPanY(mState.getPanY() + y / mState.getZoomY(aspectQuotient));
		// Clamp the new position, then notify observers.
		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Returns the maximum distance that the pan center may move away from the
	 * image center (0.5) in each direction for the given zoom factor.
	 * 
	 * @param zoom
	 *            the zoom factor
	 * @return max pan factors
	 */
	private float getMaxPanDelta(float zoom) {
		// Example: zoom 2 gives (1/2) * 0.5 = 0.25, so the centre stays in [0.25, 0.75]. Any zoom
		// of 1 or less gives 0 and pins the centre at 0.5.
		return Math.max(0, ((zoom - 1) / zoom) * .5f);
	}

	/**
	 * Limits and adjusts the current zoom factor depending on minimum/maximum
	 * zoom settings.
	 */
	private void limitZoom() {
		if (mState.getZoom() < MIN_ZOOM)
			mState.setZoom(MIN_ZOOM);
		else if (mState.getZoom() > MAX_ZOOM)
			mState.setZoom(MAX_ZOOM);
	}

	/**
	 * Limits and adjusts the current pan/center position if the borders of the
	 * zoomed image is "inside" the view frame.
	 */
	private void limitPan() {
		final float aspectQuotient = mAspectQuotient.get();

		// Get the maximum allowed panning(center) values for the X and Y axis.
		// At 1x zoom no panning is allowed (0.5 equals to the image center).
		final float zoomX = mState.getZoomX(aspectQuotient);
		final float zoomY = mState.getZoomY(aspectQuotient);
		final float minX = 0.5f - getMaxPanDelta(zoomX);
		final float maxX = 0.5f + getMaxPanDelta(zoomX);
		final float minY = 0.5f - getMaxPanDelta(zoomY);
		final float maxY = 0.5f + getMaxPanDelta(zoomY);

		if (mState.getPanX() < minX)
			mState.setPanX(minX);
		if (mState.getPanX() > maxX)
			mState.setPanX(maxX);
		if (mState.getPanY() < minY)
			mState.setPanY(minY);
		if (mState.getPanY() > maxY)
			mState.setPanY(maxY);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Re-clamps when the aspect quotient changes; the zoom state's observers are not notified
		// here.
		limitZoom();
		limitPan();
	}
}
