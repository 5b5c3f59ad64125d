package fr.norroto.library.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Observable;
import java.util.Observer;

/**
 * View that displays an image that is bound to the center, extend to fit the
 * view size retaining the aspect ratio and allow a user-defined zoom and pan
 * level.
 */
public class ImageZoomView extends ImageView implements Observer {
	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when it is scaled into the destination rectangle.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * "On bitmap" point rectangle
	 */
	private final Rect mRectSrc = new Rect();

	/**
	 * On screen point rectangle
	 */
	private final Rect mRectDst = new Rect();

	/**
	 * This view owns the quotient and recomputes it when a bitmap is set or on layout; controls
	 * reach it through getAspectQuotient().
	 */
	private final AspectQuotient mAspectQuotient = new AspectQuotient();

	private Bitmap mBitmap = null;
	private ZoomState mState;
	private int mBitmapWidth = 0;
	private int mBitmapHeight = 0;

	/**
	 * Creates a new ImageZoomView instance.
	 * 
	 * @param context
	 *            the current context
	 * @param attrs
	 *            attribute set describing the view configuration
	 */
	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// With null, the old sizes and quotient are kept, and onDraw draws nothing.
		mBitmap = bitmap;
		if (mBitmap != null) {
			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
			// Uses the current view size; onLayout recomputes the quotient once new bounds arrive.
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmapWidth, mBitmapHeight);
			mAspectQuotient.notifyObservers();
		}
		invalidate();
	}

	/**
	 * Sets the zoom state; attaches the current instance as observer and calls
	 * invalidate()
	 * 
	 * @param state
	 *            the new zoom state
	 */
	public void setZoomState(ZoomState state) {
		if (mState != null)
			mState.deleteObserver(this);
		mState = state;
		// A null state throws here, after the previous state has already been detached.
		mState.addObserver(this);
		invalidate();
	}

	/**
	 * Returns the current aspect ratio container.
	 * 
	 * @return the current aspect quotient
	 */
	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null) return;
		final float aspectQuotient = mAspectQuotient.get();
		final int viewWidth = this.getWidth();
		final int viewHeight = this.getHeight();
		final int bitmapWidth = mBitmap.getWidth();
		final int bitmapHeight = mBitmap.getHeight();

		// Source rectangle on the bitmap, centered on the pan position and
		// sized according to the zoom.
		final float centerX = mState.getPanX() * bitmapWidth;
		final float centerY = mState.getPanY() * bitmapHeight;
		// Screen pixels per bitmap pixel. Example: zoomX 2, view 800, bitmap 1600 gives a scale of
		// 1, so the source is 800 bitmap pixels wide.
		final float scaleX = mState.getZoomX(aspectQuotient) * viewWidth / bitmapWidth;
		final float scaleY = mState.getZoomY(aspectQuotient) * viewHeight / bitmapHeight;

		// Continuing the example, panX 0.5 puts centerX at 800, left at 400 and right at 1200.
		mRectSrc.left = (int) (centerX - viewWidth / (scaleX * 2));
		mRectSrc.top = (int) (centerY - viewHeight / (scaleY * 2));
		mRectSrc.right = (int) (mRectSrc.left + viewWidth / scaleX);
		mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / scaleY);
		// The canvas is in the view's own coordinates.
		mRectDst.left = 0;
		mRectDst.top = 0;
		mRectDst.right = viewWidth;
		mRectDst.bottom = viewHeight;

		/*
		 * Check if exceed borders : adjust mRectSrc to borders and mRectDst.
		 */
		if (mRectSrc.left < 0) {
			mRectDst.left += -mRectSrc.left * scaleX;
			mRectSrc.left = 0;
		}
		if (mRectSrc.right > bitmapWidth) {
			mRectDst.right -= (mRectSrc.right - bitmapWidth) * scaleX;
			mRectSrc.right = bitmapWidth;
		}
		if (mRectSrc.top < 0) {
			mRectDst.top += -mRectSrc.top * scaleY;
			mRectSrc.top = 0;
		}
		if (mRectSrc.bottom > bitmapHeight) {
			mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * scaleY;
			mRectSrc.bottom = bitmapHeight;
		}

		canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mBitmap != null) {
			// Takes the view size from the new bounds.
			mAspectQuotient.updateAspectQuotient(right - left, bottom - top, mBitmap.getWidth(), mBitmap.getHeight());
			mAspectQuotient.notifyObservers();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any change to the zoom state triggers a redraw.
		invalidate();
	}
}
