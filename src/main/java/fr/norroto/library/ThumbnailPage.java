/*
 * Page layout holding six thumbnail frames, found by id once inflation finishes and kept in order
 * from thumbnail_0 to thumbnail_5, with per-row and per-column counts read from the view tree.
 */
package fr.norroto.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailPage extends LinearLayout 
{
	public static int NB_THUMBNAILS_PER_PAGE = 6;
	
    private List<FrameLayout> m_ThumbnailArray;
    
    public ThumbnailPage(Context context, AttributeSet attrs) 
    {
		super(context, attrs);
	}

	public ThumbnailPage(Context context) 
	{
		super(context);
	}

	public List<FrameLayout> getM_ThumbnailArray() 
	{
		return m_ThumbnailArray;
	}
	
	@Override
	protected void onFinishInflate() 
	{
		// Add the thumbnail to the array
		m_ThumbnailArray = new ArrayList<FrameLayout>();
		
		m_ThumbnailArray.add((FrameLayout)this.findViewById(R.id.thumbnail_0));
		m_ThumbnailArray.add((FrameLayout)this.findViewById(R.id.thumbnail_1));
		m_ThumbnailArray.add((FrameLayout)this.findViewById(R.id.thumbnail_2));
		m_ThumbnailArray.add((FrameLayout)this.findViewById(R.id.thumbnail_3));
		m_ThumbnailArray.add((FrameLayout)this.findViewById(R.id.thumbnail_4));
		m_ThumbnailArray.add((FrameLayout)this.findViewById(R.id.thumbnail_5));
		 
		super.onFinishInflate();
	}

	public int getThumbnailCount() 
	{
		int nCount = m_ThumbnailArray.size();
		
		return nCount;
	}

	public int getThumbnailCountPerRow() 
	{
		// Counts the children of the first child, taken as one row: a first row holding three
		// frames gives 3.
		ViewGroup vg = (ViewGroup)this.getChildAt(0);
		
		int nCount = vg.getChildCount();
		
		return nCount;
	}

	public int getThumbnailCountPerColumn() 
	{
		// Direct children are rows, so this returns the row count: two rows of three frames give
		// 2, for 6 frames in all.
		int nCount = this.getChildCount();
		
		return nCount;
	}
}
