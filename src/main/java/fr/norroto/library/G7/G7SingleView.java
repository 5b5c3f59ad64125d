/*
 * Holds the shared state of a single-view display built on G7Display: a G7 state value, slide,
 * zoom and snapshot flags, two points, the view size and a zoom factor. Each field has a plain
 * getter and setter. Subclasses supply the six abstract zoom and slide operations, which return
 * Object. Nothing in this class calls those operations or sets m_G7, so the order of states and
 * calls is left to subclasses.
 */
package fr.norroto.library.G7;

import android.graphics.Point;

public abstract class G7SingleView extends G7Display {
	/**
	 * States a subclass can keep in m_G7; this class never reads or writes them.
	 */
	protected enum G7 {IDLE,INIT,SWAP_MODE,FLAGS_TEST,DISPLAY,Q_GET_IMAGE,R_GET_IMAGE,ROTATION,SLIDE,Q_PTZ_SLIDE,R_PTZ_SLIDE,ZOOM,Q_PTZ_ZOOM,R_PTZ_ZOOM,Q_PTZ_CENTER_ZOOM,
		R_PTZ_CENTER_ZOOM,DATE,PLAY,PREVIOUS_IMAGE,NEXT_IMAGE,PREVIOUS_EVENT,NEXT_EVENT,Q_SNAPSHOT,R_SNAPSHOT,SNAPSHOT,Q_SET_EVENT_MATRICE,
		R_SET_EVENT_MATRICE};

	protected G7 m_G7;
	
     protected boolean m_f_Slide;
     /**
      * The two points are only stored and returned here, so both are null until a setter is
      * called.
      */
     protected Point m_Pt1,m_Pt2;
     protected int m_ViewWidth,m_ViewHeight;
     protected float m_Zoom;
     protected boolean m_f_Zoom;
     protected boolean m_f_Snapshot;


	//--- GETTERS/SETTERS ---------------------------------------------------------------------------
	public boolean isM_f_Slide() {
		return m_f_Slide;
	}

	public void setM_f_Slide(boolean m_f_Slide) {
		this.m_f_Slide = m_f_Slide;
	}

	public Point getM_Pt1() {
		return m_Pt1;
	}

	public void setM_Pt1(Point m_Pt1) {
		this.m_Pt1 = m_Pt1;
	}

	public Point getM_Pt2() {
		return m_Pt2;
	}

	public void setM_Pt2(Point m_Pt2) {
		this.m_Pt2 = m_Pt2;
	}

	public int getM_ViewWidth() {
		return m_ViewWidth;
	}

	public void setM_ViewWidth(int m_ViewWidth) {
		this.m_ViewWidth = m_ViewWidth;
	}

	public int getM_ViewHeight() {
		return m_ViewHeight;
	}

	public void setM_ViewHeight(int m_ViewHeight) {
		this.m_ViewHeight = m_ViewHeight;
	}

	public float getM_Zoom() {
		return m_Zoom;
	}

	public void setM_Zoom(float m_Zoom) {
		this.m_Zoom = m_Zoom;
	}

	public boolean isM_f_Zoom() {
		return m_f_Zoom;
	}

	public void setM_f_Zoom(boolean m_f_Zoom) {
		this.m_f_Zoom = m_f_Zoom;
	}

	public boolean isM_f_Snapshot() {
		return m_f_Snapshot;
	}

	public void setM_f_Snapshot(boolean m_f_Snapshot) {
		this.m_f_Snapshot = m_f_Snapshot;
	}

	/**
	 * m_Date is not declared in this class, so it is inherited.
	 */
	public long getM_Date() {
		return m_Date;
	}

	public void setM_Date(long m_Date) {
		this.m_Date = m_Date;
	}

	//--- ABSTRACT METHODES DECLARATION ---------------------------------------------------------------------------

	protected abstract Object qPTZZoom();
	protected abstract Object qPTZSlide();
	
	/**
	 * Callers must cast these Object results to whatever type the subclass returns.
	 */
	protected abstract Object zoom();
	protected abstract Object slide();
	
	protected abstract Object rPTZZoom();
	protected abstract Object rPTZSlide();
}
