/*
 * Static holder that hands objects between components by RESSOURCES key; only ADVERT_BITMAP is
 * stored, and Advert reads it back.
 */
package fr.norroto.library;

import android.graphics.Bitmap;

public abstract class CommonResources {
	
	public enum RESSOURCES { ADVERT_BITMAP };
	
	private static Bitmap m_advertBitmap = null;
	
	private CommonResources()
	{
		m_advertBitmap = null;
	}

	public static void set(RESSOURCES id, Object object) {
		switch (id) {
		case ADVERT_BITMAP:
			m_advertBitmap = (Bitmap) object;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null for a key that was never set.
	 */
	public static Object get(RESSOURCES id) {
		switch (id) {
		case ADVERT_BITMAP:
			return m_advertBitmap;
		default:
			break;
		}
		return null;
	}
}
