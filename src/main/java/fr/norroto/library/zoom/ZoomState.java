package fr.norroto.library.zoom;

import java.util.Observable;

/**
 * Pan and zoom of an image shown by {@link ImageZoomView}: pan is the centre of the view on the
 * image (0..1 on each axis) and zoom is 1 when the whole image fits. Setters mark the state as
 * changed only on a real change; observers are told on {@link #notifyObservers()}.
 */
public class ZoomState extends Observable {
	private float mZoom;
	private float mPanX;
	private float mPanY;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		// setChanged runs only on a real change, so notifyObservers after setting the same value
		// tells nobody.
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	/**
	 * Horizontal zoom for an aspect quotient (bitmap aspect / view aspect): an image wider than the
	 * view fits on its width, so its horizontal zoom is not raised by the quotient.
	 */
	public float getZoomX(float aspectQuotient) {
		// Zoom 2 with quotient 0.5 gives 1; with quotient 2 it stays 2.
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/** Vertical zoom for an aspect quotient: an image taller than the view fits on its height. */
	public float getZoomY(float aspectQuotient) {
		// Zoom 2 with quotient 2 gives 1; with quotient 0.5 it stays 2.
		return Math.min(mZoom, mZoom / aspectQuotient);
	}
}
