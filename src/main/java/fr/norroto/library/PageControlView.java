/*
 * Draws a row of page dots centered in the view, with the current page in white, and consumes
 * every touch. Sizes are written in dp and turned into pixels through a lookup table filled once
 * in the constructor. Callers set the page count and the current page through the setters.
 */
package fr.norroto.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * PageControlView class
 * Permet d'afficher / gérer des pages
 */
public class PageControlView extends View {
    private static final int HIDDEN_PAGE_COLOR = Color.argb(255, 77, 77, 77);
    private static final int SHOWN_PAGE_COLOR = Color.WHITE;
    /**
     * Radius and spacing are in dp and index m_ScaleValue, so they must stay below 255.
     */
    private static final int PAGE_INDICATOR_RADIUS = 3;
    private static final int SPACE_BETWEEN_PAGE_INDICATOR = 16;

    final private float mScale;
    // Nombre de pages
    private int m_NumberOfPages;
    // Numéro de page/point actuel
    private int m_CurrentPage;
    /**
     * m_ScaleValue[i] is i dp converted to pixels and truncated; at density 2.0, index 16 holds
     * 32.
     */
    private int[] m_ScaleValue;

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_NumberOfPages = 1;
        m_CurrentPage = 0;
        // On différencie la taille sur différents écrans
        mScale = this.getResources().getDisplayMetrics().density;
        m_ScaleValue = new int[255];
        for (int i = 0; i < m_ScaleValue.length; i++)
            m_ScaleValue[i] = (int) (i * mScale);
    }

    protected void onDraw(Canvas canvas) {
        // With one page or fewer, nothing is drawn.
        if (m_NumberOfPages > 1) {
            int intPosition;
            final Paint objectPaint = new Paint();
            objectPaint.setColor(HIDDEN_PAGE_COLOR);
            objectPaint.setAntiAlias(true);
            objectPaint.setStyle(Paint.Style.FILL);
            // Centers the dots: with width 200, 3 pages and 32 px spacing, the first dot is at 100
            // - (2*32/2) = 68, then 100 and 132.
            float floatStartPosition = getWidth() / 2 - ((m_NumberOfPages - 1) * m_ScaleValue[SPACE_BETWEEN_PAGE_INDICATOR] / 2);
            float floatTop = getHeight() / 2;
            for (intPosition = 0; intPosition < m_NumberOfPages; intPosition++) {
                canvas.drawCircle(floatStartPosition + (m_ScaleValue[SPACE_BETWEEN_PAGE_INDICATOR] * intPosition), floatTop, m_ScaleValue[PAGE_INDICATOR_RADIUS], objectPaint);
                // The current dot is redrawn in white over the grey one, then grey is restored for
                // the next dots.
                if (m_CurrentPage == intPosition) {
                    int intCurrentPageColor = objectPaint.getColor();
                    objectPaint.setColor(SHOWN_PAGE_COLOR);
                    canvas.drawCircle(floatStartPosition + (m_ScaleValue[SPACE_BETWEEN_PAGE_INDICATOR] * intPosition), floatTop, m_ScaleValue[PAGE_INDICATOR_RADIUS], objectPaint);
                    objectPaint.setColor(intCurrentPageColor);
                }
            }
        }
    }

    /**
     * Does not call invalidate, so a new count shows only at the next redraw, whereas
     * setM_CurrentPage redraws at once.
     */
    public void setM_NumberOfPages(int m_NumberOfPages) {
        this.m_NumberOfPages = m_NumberOfPages;
    }

    public int getM_NumberOfPages() {
        return (m_NumberOfPages);
    }

    public int getM_CurrentPage() {
        return m_CurrentPage;
    }

    public void setM_CurrentPage(int m_CurrentPage) {
        this.m_CurrentPage = m_CurrentPage;
        invalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so events never pass to views behind the dots.
        return true;
    }

}
