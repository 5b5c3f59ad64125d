package fr.norroto.library.zoom;

import android.graphics.Point;

public class ZoomUtils
{
   /**
    * Pinch factors between these bounds do not force a level step when the truncated product
    * equals the current level.
    */
   public static  final float	ZOOM_LIM_INF  = 0.90f;
   public static  final float	ZOOM_LIM_SUP  = 1.10f;
	
	public ZoomUtils()
	{
	}
	
	/**
	 * Clamps both coordinates to [0, size], using the same bound for x and y.
	 */
	public static void centerLimitPTZ(Point spot, int size)
	{
		if(spot.x < 0)
		{
			spot.x = 0;
		}
		else if(spot.x > size)
		{
			spot.x = size;
		}
		
		if(spot.y < 0)
		{
			spot.y = 0;
		}
		else if(spot.y > size)
		{
			spot.y = size;
		}
	}
	/**
	 * Ameliore la localisation du centre du zoom puis la limite par rapport au zoomview afin de 
	 * ne pas sortir de la zone autorise par le Zoomview
	 * 
	 * Similaire à centerLimitPTZ(Point point, int size)
	 * 
	 * @param point centre du zoom, modifie sur place
	 * @param zoomlevel niveau de zoom
	 * @param size taille de la zone
	 */
	public static void centerLimit(Point point, int zoomlevel,  int size)
	{	
		int min,max ;
		// Example: size 1000 and zoomlevel 2 give min 250 and max 750. A zoomlevel of 0 throws
		// ArithmeticException.
		min = size/(zoomlevel*2);
		max = size - min;
				
		if(point.x < min)
		{
			point.x = min;
		}
		else if(point.x > max)
		{
			point.x = max;
		}
		
		if(point.y < min)
		{
			point.y = min;	
		}
		else if(point.y > max)
		{
			point.y = max;
		}


	}
	/**
	 * Transforme la localisation du centre en coordonnée imagerie.
	 * Position du point retourna par le touch Event sur l'imageview 
	 * 
	 * @param point point resultat
	 * @param spot position du touch Event
	 * @param imageViewWidth largeur de l'imageview
	 * @param imageViewHeight hauteur de l'imageview
	 * @param zoomlevel niveau de zoom
	 */
	public static void calculateCenterZoom(Point point, Point spot, int imageViewWidth, int imageViewHeight, float zoomlevel)
	{		
		// Offset from the view centre, scaled to ±500 / zoomlevel. Example: width 800, touch at x
		// 600, zoom 2 gives 200 / 800 * 500 = 125.
		point.x = (int) ((spot.x - imageViewWidth / 2f) / imageViewWidth * (1000.0f/zoomlevel));
		point.y = (int) ((spot.y - imageViewHeight / 2f) / imageViewHeight * (1000.0f/zoomlevel));
	}

	/**
	 * Applique le zoom si le pinch-to-zoom detecte une variation pouvant etre
	 * equivalente a un clic pour zoomer.
	 * Autorise le zoom out maximal mais limite le zoom out si les valeurs issues du 
	 * pinch-to-zoom sont en dessous du mode 1x.
	 * 
	 * @param zoomlevel niveau de zoom courant
	 * @param sf facteur d'echelle du pinch-to-zoom
	 * @param toMin zoom minimal
	 * @param toMax zoom maximal
	 */
	public static int calculateZoom(int zoomlevel, float sf, short toMin, short toMax)
	{		
		// The cast truncates toward zero. 3 * 1.2 = 3.6 becomes 3, unchanged, so an sf above 1.10
		// steps up to 4. 3 * 0.95 = 2.85 becomes 2, already changed, so no step is added.
		int tempLevel = (int) (zoomlevel * sf);
		if(tempLevel == zoomlevel)
		{
			if(sf < ZOOM_LIM_INF) //zoom out 
			{
				tempLevel--; // zoom equivalent au clic
			}
			else if(sf > ZOOM_LIM_SUP) //zoom in
			{
				tempLevel++; // zoom equivalent au clic
			}
		}
		
		// The result always lies in [toMin, toMax].
		if(tempLevel < toMin)
		{
			tempLevel = toMin;
		}
		else if(tempLevel > toMax)
		{
			tempLevel = toMax;
		}
		return tempLevel;
	
	}
	/**
	 * Calcule la valeur du zoom, en fonction de l'angle horizontal de camera codee sur 2 octets
	 * Equivalent au clic
	 * 
	 * @param _zoomlevel niveau de zoom
	 * @return valeur du zoom, limitee a [-1000, 1000]
	 */
	public static float calculateZoomPTZ(float _zoomlevel)
	{
	   float p_ptz;
	   // Below 1 the mapping is linear up to -1000: 0.5 gives -499.5, then ×4 = -1998, clamped to
	   // -1000.
	   if(_zoomlevel <1)
	   {
	      p_ptz = _zoomlevel * 1000f / 0.999f - 1000;
	   }
	   else 
	   {
	      p_ptz = _zoomlevel * 1000f / 20f;
	   }
	   // Because of the ×4, zoom 5 already reaches 1000 (5 * 50 * 4), and anything higher clamps
	   // there.
	   p_ptz = p_ptz *4;
	   if (p_ptz >1000)
	   {
	      p_ptz = 1000;
	   }
	   else if (p_ptz <-1000)
	   {
	      p_ptz = -1000;
	   }
	   return (p_ptz);
	}
}
