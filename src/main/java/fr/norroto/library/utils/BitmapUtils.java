package fr.norroto.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtils {
	/**
	 * Passing this as either desired size to decodeByteArray turns subsampling off, so the picture
	 * decodes at full size.
	 */
	public static final int DEFAULT_SIZE = -1;
	
	private static final int DEFAULT_ZOOM = 1;
	/**
	 * Create a bitmap from fullBitmap, of size width x height, from coordonates (midX, midY), scaling as needed.
	 * @param fullBitmap	The bitmap from witch we want to take a part
	 * @param width			The final width
	 * @param height		The final height
	 * @param midX			The relative X coordonate
	 * @param midY			The relative Y coordonate
	 * @param zoom			The zoom
	 * @return				Bitmap of size width x height, take from the relative midX and midY, in fullBitmap scaled by zoom 
	 */
	private static Bitmap scaledBitmap(Bitmap fullBitmap, int width, int height, float midX, float midY, float zoom) {
		
		// 0 Verifying the input
		if (width <= 0 || height <= 0 || fullBitmap == null) {
			return null;
		}
		
		// If zoom equals 0, the view won't be visible
		if (zoom <= 0) {
			zoom = (float) DEFAULT_ZOOM;
		}
		
		// 1 Create the final bitmap
		Bitmap returnedBitmap;
		try {
			// RGB_565 has no alpha, so any area the source does not cover stays as the new bitmap
			// was created.
			returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565); // TODO: Change the Config
		} catch (OutOfMemoryError e) {
			// This path and the size check below return null without recycling fullBitmap. It is
			// recycled only after a successful draw.
			System.gc();
			return null;
		}
		
		// 2 Get the size of the imported bitmap
		final int srcWidth = fullBitmap.getWidth();
		final int srcHeight = fullBitmap.getHeight();
		
		if (srcWidth <= 0 || srcHeight <= 0) {
			return null;
		}
		
		Canvas finalCanvas = new Canvas(returnedBitmap);
		
		// 2 Compute the ratio between the desired size ans the source size
		// The real scale depends if the source has been cropped or not
		final float realRatioX = (float) width / (float) height;
		final float srcRatioX = (float) srcWidth / (float) srcHeight;
		// Example: 200x100 target from a 400x200 source gives ratios 2 and 2. With zoom 1,
		// equivalentZoom is 1 and both scales are 0.5, so the whole source fills the target. With
		// zoom 2, both scales are 1.
		final float equivalentZoom = (srcRatioX / realRatioX) * zoom;
		final float scaleX = (width * equivalentZoom) / srcWidth;
		final float scaleY = (height * equivalentZoom) / srcHeight;
		
		// 3 Compute the range of the source that we want to draw
		// This bloc initialize the first parameter of the drawBitmap method which indicate the source
		Rect srcRect = new Rect();
		// The source window is centred on (midX, midY) in source pixels and spans width/scaleX by
		// height/scaleY. With zoom 2 in the example above it is 100..300 by 50..150, a centre
		// crop.
		srcRect.left = (int) (midX * srcWidth - (float) width / (float) (2 * scaleX));
		srcRect.top = (int) (midY * srcHeight - (float) height / (float) (2 * scaleY));
		srcRect.right = (int) (srcRect.left + (float) width / (float) scaleX);
		srcRect.bottom = (int) (srcRect.top + (float) height / (float) scaleY);
		
		// 4 Compute the destination rectangle. The last parameter of the drawBitmap method which indicates the target
		Rect destRect = new Rect();
		destRect.left = 0;
		destRect.top = 0;
		destRect.right = width;
		destRect.bottom = height;
		
		// Now if the idealSrcRect overlap outside of the boundaries of the source rectangle,
		// there is too much blank on the screen.To avoid this, the source rectangle will be
		// decreased on no overlap, and the destination rectangle will be decreased to conserve
		// the same scale
		
		// Compare the left and right corners to the source dimensions
		if (srcRect.left < 0) {
			// Each overflow shrinks the destination by the same amount in target pixels, so the
			// drawn scale stays unchanged. The compound assignment truncates the float product
			// back to int.
			destRect.left += -srcRect.left * scaleX;
			srcRect.left = 0;
		}
		if (srcRect.right > srcWidth) {
			destRect.right -= (srcRect.right - srcWidth) * scaleX;
			srcRect.right = srcWidth;
		}
		
		// Compare the top and bottom corners to the source dimensions
		if (srcRect.top < 0) {
			destRect.top += -srcRect.top * scaleY;
			srcRect.top = 0;
		}
		if (srcRect.bottom > srcHeight) {
			destRect.bottom -= (srcRect.bottom - srcHeight) * scaleY;
			srcRect.bottom = srcHeight;
		}
		
		// 5 Draw the new bitmap
		finalCanvas.drawBitmap(fullBitmap, srcRect, destRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		
		// 6 Recycle the no longer needed bitmap
		fullBitmap.recycle();
		
		return returnedBitmap;
	}
	
	/**
	 * Create the best possible bitmap from sizePict
	 * @param maxWidth The max width (the result might be smaller)
	 * @param maxHeight The max height (the result might be smaller)
	 * @return Scaled Bitmap or the orignal one if dimenstion are laesser than max specified in parameters
	 */
	public static Bitmap scaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight, float zoom) {
                // Test if scalling is necessary
		if (bitmap.getWidth() < maxWidth && bitmap.getHeight() < maxHeight)
			return bitmap;
                
                // Scaling
                return scaledBitmap(bitmap, maxWidth, maxHeight, 0.5f, 0.5f, zoom);
        }
        
	/**
	 * Height comes before width here. The result is about wantedWidth x wantedHeight, drawn
	 * without filtering, and windowBitmap is left as is.
	 */
	public static Bitmap resizeBitmap(Bitmap windowBitmap, int wantedHeight, int wantedWidth) {
		int ow = windowBitmap.getWidth();
		int oh = windowBitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleW = ((float) wantedWidth / (float) ow);
		float scaleH = ((float) wantedHeight / (float) oh);
		matrix.postScale(scaleW, scaleH);
		Bitmap resized = Bitmap.createBitmap(windowBitmap, 0, 0, ow, oh, matrix,
				false);
		return resized;
	}
	/**
	 * Decode the byte array in a bitmap, if the product of the weight*height is greater than the ARBITRATY_VALUE
	 * the picture will be sub sample to satisfy this condition
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length, int desiredWidth, int desiredHeight) {
		byte[] tempStorage = new byte[length];
		
		BitmapFactory.Options options = new BitmapFactory.Options();

		// This first pass fills only outWidth and outHeight; no pixels are allocated.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		try {
			BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		}
		
		final int ARBITRATY_VALUE = 16384;
		// This counts 2 bytes per pixel, as in RGB_565. For example 90x90 gives 16200, below the
		// limit, so inSampleSize stays at its default and the picture decodes at full size.
		if (options.outHeight * options.outWidth * 2 < ARBITRATY_VALUE)
		{
			// Do nothing
		} 
		else {
			if (desiredWidth == DEFAULT_SIZE || desiredHeight == DEFAULT_SIZE) {
				options.inSampleSize = 1;
			} else {
				Boolean scaleByHeight = Math.abs(options.outHeight - desiredHeight) >= Math.abs(options.outWidth - desiredWidth);
				// The axis whose size differs most from the desired one decides. Example:
				// outHeight 1000 and desiredHeight 300 give 1000/300 = 3 in integer division,
				// floor(log2 3) = 1, so sampling is 2. A source smaller than desired gives 0,
				// which BitmapFactory treats as 1.
				options.inSampleSize = (int) Math.pow(2, Math.floor(Math.log(scaleByHeight ? options.outHeight / desiredHeight : options.outWidth / desiredWidth) / Math.log(2))); 
			}
		}
		options.inJustDecodeBounds = false;
		// Scratch buffer of length bytes for the decoder to use during decoding.
		options.inTempStorage = tempStorage;
		
		Bitmap originalBitmap = null;
		try {
			// Null if the bytes cannot be decoded as an image.
			originalBitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		}
		
		return originalBitmap;
	}
}
