/*
 * Contract for an image source that is started, stopped, polled for status and asked for scaled
 * bitmaps.
 */
package fr.norroto.library.codec;

import android.graphics.Bitmap;

import fr.norroto.library.error.Error.RET;

public interface Codec {
	public abstract Bitmap getImage(int scaleWidth,int scaleHeight);
	public abstract RET answer();
	public abstract void stopCodec();
	public abstract void startCodec();
}
