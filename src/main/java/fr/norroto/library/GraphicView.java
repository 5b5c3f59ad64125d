/*
 * Draws an overlay made of four arrows around a point, a circle whose radius follows a second
 * point, a rounded counter box with text, and a bottom bar of seven VCR buttons with a slider and
 * a state indicator. The public draw and clean methods store what to show in fields and call
 * invalidate, and onDraw renders from those fields. actionVCR turns touches on the bar into a
 * VCR_CONTROL state, moves the slider and swaps the image of the middle play/pause button. Every
 * size comes from a density table that the constructor builds first, and slot positions are
 * recomputed from the view width.
 */
package fr.norroto.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fr.norroto.library.utils.PointUtils;
import fr.norroto.library.vcr.VCRContext;
import fr.norroto.library.vcr.VCRContext.VCR_CONTROL;

import java.util.ArrayList;
import java.util.List;

/**
 * Every size is in dp, converted through mScale or m_ScaleValue, so the layout scales with screen
 * density.
 */
public class GraphicView extends View
{
    /**
     * Selects the shape onDraw builds around m_Pt1. CLEAN and RECTANGLE add no shape, and the
     * counter and VCR bar are switched by their own flags.
     */
    private enum DRAW_COMMANDS
    {
        CLEAN, ARROWS, RECTANGLE, CIRCLE_PLUS, CIRCLE_MINUS
    }

    private final static int DEFAULT_COLOR   = Color.WHITE;
    /**
     * Green used for highlighted buttons and indicator images; onDraw sets the same ARGB values
     * directly on the stroke paint for the slider and indicator box.
     */
    private final static int SELECTED_COLOR  = Color.argb(255, 0, 254, 0);
    private final static int INDICATOR_COLOR = SELECTED_COLOR;

    /**
     * Shared paint, with bitmap filtering on, for drawing the prepared button and indicator
     * bitmaps.
     */
    private final Paint      mPaint          = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Field initializers run after the View super constructor, so getResources() works here.
     * mScale must stay declared above the sizes derived from it, because initializers run in
     * declaration order.
     */
    private final float      mScale          = getResources().getDisplayMetrics().density;
    /**
     * Stroke width of outlines, also the margin between the view edges and the counter, indicator
     * and bar; 6 px at density 2.
     */
    private final int        LINE_WIDTH      = (int) (3 * mScale);
    /**
     * Counter box size; the indicator box is placed to the right of it using COUNTER_WIDTH, e.g.
     * 520 px at density 2.
     */
    private final int        COUNTER_WIDTH   = (int) (260 * mScale);                                ;
    private final int        COUNTER_HEIGHT  = (int) (26 * mScale);;
    private final int        COUNTER_OFFSET_X_CONTENT = (int) (9 * mScale);;

    /**
     * Height of the VCR bar, which is drawn LINE_WIDTH above the bottom edge.
     */
    private final int        VCR_BAR_HEIGHT = (int) (34 * mScale);;
    /**
     * Number of equal slots the bar width is split into; onDraw draws button entries 0 to 6, one
     * per slot.
     */
    private final int        VCR_BAR_NB_CONTROLS = 7;
    private final int        VCR_BAR_OFFSET_X = LINE_WIDTH;

    /**
     * Same height as the counter so the indicator box lines up with it along the top.
     */
    private final int        INDICATOR_WIDTH = (int) (32 * mScale);;
    private final int        INDICATOR_HEIGHT = COUNTER_HEIGHT;;

    /**
     * Maps i dp to px for i from 0 to 254, e.g. entry 44 is 88 at density 2; an index above 254
     * would throw.
     */
    private int[]             m_ScaleValue;

    /**
     * m_Pt1 is the shape centre and m_Pt2 the point the circle passes through; both are read at
     * each onDraw.
     */
    private Point             m_Pt1, m_Pt2;
    private DRAW_COMMANDS     m_DrawCommands;
    /**
     * Visibility flags for the counter box and for the VCR bar with its indicator.
     */
    private boolean           m_f_Counter, m_f_VCR;
    private String            m_CounterValue;

    /**
     * White and green images for bar slots 0 to 6, plus ten 30 dp indicator images. Entry 3 of
     * m_VCRButtonArray is replaced whenever the play/pause state changes.
     */
    private List<Bitmap>      m_VCRButtonArray, m_VCRButtonSelectedArray, m_VCRIndicatorArray;
    /**
     * Current playback state; it picks the indicator image and decides which symbol slot 3 shows.
     */
    private VCRContext.VCR_CONTROL m_VCRControl;
    /**
     * Slider centre in px: snapped to a slot centre on taps and state changes, following the
     * finger while sliding.
     */
    private int               m_PtVCR_x;

    /**
     * Builds the density table before anything else because getBitmap reads it, then renders every
     * button and indicator bitmap once so onDraw only copies them.
     */
    public GraphicView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // 255 entries cover every dp index used in this class; the largest is 70, for the arrow
        // tips.
        m_ScaleValue = new int[255];
        for (int i = 0; i < m_ScaleValue.length; i++)
            m_ScaleValue[i] = (int) (i * mScale);

        // 7 buttons
        m_VCRButtonArray = new ArrayList<Bitmap>();
        // Order follows the bar's slots left to right; onDraw draws entry i in slot i, and entry 3
        // is the play/pause button.
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_EVENT, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.BACKWARD,       DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_IMAGE, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.PLAY,           DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_IMAGE,     DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.FORWARD,        DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_EVENT,     DEFAULT_COLOR, false));
        m_VCRButtonSelectedArray = new ArrayList<Bitmap>();
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_EVENT, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.BACKWARD,       SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_IMAGE, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.PLAY,           SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_IMAGE,     SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.FORWARD,        SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_EVENT,     SELECTED_COLOR, false));
        // 10 states
        m_VCRIndicatorArray = new ArrayList<Bitmap>();
        // onDraw picks an entry by m_VCRControl.ordinal(), so this list has to follow the
        // declaration order of VCR_CONTROL. The true flag shrinks each image to 30 dp to fit the
        // indicator box.
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_EVENT, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.FAST_BACKWARD,  INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.BACKWARD,       INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_IMAGE, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.PLAY,           INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.PAUSE,          INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_IMAGE,     INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.FORWARD,        INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.FAST_FORWARD,   INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_EVENT,     INDICATOR_COLOR, true));

        // Needs m_VCRButtonArray filled, since it replaces entry 3 with a white PLAY image. The
        // slider position it computes uses getWidth(), which is still zero here; onSizeChanged
        // recomputes it once the view has a size.
        setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);

        m_DrawCommands = DRAW_COMMANDS.CLEAN;
        m_f_Counter    = m_f_VCR = false;
    }

    /**
     * Renders one control symbol in the given colour on a 44 dp square. Shapes span y 11 to 33 dp,
     * centred on 22, so the 180 degree rotation used for each previous or backward variant works
     * as a left-right mirror of its forward twin. A control with no case yields an empty bitmap.
     */
    private Bitmap getBitmap(VCRContext.VCR_CONTROL control, int color, boolean bAutoScale)
    {
        boolean bRotate = false;
        int shape_width = m_ScaleValue[44];

        Bitmap bitmap = Bitmap.createBitmap(shape_width, shape_width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);

        Path path = new Path();
        // Each case that sets bRotate falls through into its forward counterpart to draw the same
        // shape, which is flipped after the switch.
        switch (control)
        {
            case PREVIOUS_IMAGE:
                bRotate = true;
            case NEXT_IMAGE:
                // A bar from 13 to 19 dp, then a right-pointing triangle from 22 to 32 dp.
                canvas.drawRect(m_ScaleValue[13], m_ScaleValue[11], m_ScaleValue[19], m_ScaleValue[33], paint);
                path.moveTo(m_ScaleValue[22],     m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[22],     m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[32],     m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[22],     m_ScaleValue[11]); // fill hole
                path.lineTo(m_ScaleValue[22],     m_ScaleValue[12]);
                canvas.drawPath(path, paint);
                break;
            case FAST_BACKWARD:
                bRotate = true;
            case FAST_FORWARD:
                // Three 10 dp triangles starting at 10, 19 and 28 dp, each overlapping the next by
                // 1 dp.
                path.moveTo(m_ScaleValue[10],   m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[10],   m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[20],   m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[10],   m_ScaleValue[11]); // fill hole
                path.lineTo(m_ScaleValue[10],   m_ScaleValue[12]);
                canvas.drawPath(path, paint);
                path.moveTo(m_ScaleValue[19],   m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[19],   m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[29],   m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[19],   m_ScaleValue[11]); // fill hole
                path.lineTo(m_ScaleValue[19],   m_ScaleValue[12]);
                canvas.drawPath(path, paint);
                path.moveTo(m_ScaleValue[28],   m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[28],   m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[38],   m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[28],   m_ScaleValue[11]); // fill hole
                path.lineTo(m_ScaleValue[28],   m_ScaleValue[12]);
                canvas.drawPath(path, paint);
                break;
            case BACKWARD:
                bRotate = true;
            case FORWARD:
                // Two 10 dp triangles at 13 and 22 dp; the index sums are offsets from the left
                // edge at 13.
                path.moveTo(m_ScaleValue[13],   m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[13+10],m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[11]); // fill hole
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[12]);
                canvas.drawPath(path, paint);
                path.moveTo(m_ScaleValue[13+9], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13+9], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[13+19],m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[13+9], m_ScaleValue[11]); // fill hole
                path.lineTo(m_ScaleValue[13+9], m_ScaleValue[12]);
                canvas.drawPath(path, paint);
                break;
            case PREVIOUS_EVENT:
                bRotate = true;
            case NEXT_EVENT:
                // A triangle from 13 to 22 dp followed by a bar from 25 to 31 dp.
                path.moveTo(m_ScaleValue[13],   m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[22],   m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[11]); // fill hole
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[12]);
                canvas.drawPath(path, paint);
                canvas.drawRect(m_ScaleValue[13+12], m_ScaleValue[11], m_ScaleValue[19+12], m_ScaleValue[33], paint);
                break;
            case PLAY:
                path.moveTo(m_ScaleValue[13],   m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[31],   m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[11]); // fill hole
                path.lineTo(m_ScaleValue[13],   m_ScaleValue[12]);
                canvas.drawPath(path, paint);
                break;
            case PAUSE:
                // Two 6 dp bars at 13 and 25 dp, the same bar widths the image and event symbols
                // use.
                canvas.drawRect(m_ScaleValue[13], m_ScaleValue[11], m_ScaleValue[19], m_ScaleValue[33], paint);
                canvas.drawRect(m_ScaleValue[25], m_ScaleValue[11], m_ScaleValue[31], m_ScaleValue[33], paint);
                break;
            default:
                break;
        }
        // Rotating the whole square about its centre keeps it 44 dp wide, so rotated and plain
        // images align.
        if (bRotate)
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        }

        // Scales to 30 dp a side; at density 2 that takes 88 px down to 60 px.
        if (bAutoScale)
        {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            int scale_width = m_ScaleValue[30];

            Matrix matrix = new Matrix();
            matrix.postScale((float) scale_width / w, (float) scale_width / h);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        }

        return bitmap;
    }

    /**
     * A new white stroke paint and a translucent black fill are built every frame. Each shape is
     * filled and then outlined with the same path, so the outline sits on top. Shapes, counter and
     * bar are drawn in that order, so later parts cover earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LINE_WIDTH);
        paint.setColor(DEFAULT_COLOR);

        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setARGB(64, 0, 0, 0);

        Path path = new Path();
        switch (m_DrawCommands)
        {
            // Four triangles pointing away from m_Pt1: each base is 30 dp wide at 40 dp from the
            // centre and each tip at 70 dp, e.g. 140 px from the point at density 2.
            case ARROWS:
                path.moveTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
                path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y + m_ScaleValue[15]);
                path.lineTo(m_Pt1.x - m_ScaleValue[70], m_Pt1.y);
                path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
                path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[14]); // end
                path.moveTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
                path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y + m_ScaleValue[15]);
                path.lineTo(m_Pt1.x + m_ScaleValue[70], m_Pt1.y);
                path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
                path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[14]); // end
                path.moveTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
                path.lineTo(m_Pt1.x + m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
                path.lineTo(m_Pt1.x,                    m_Pt1.y - m_ScaleValue[70]);
                path.lineTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
                path.lineTo(m_Pt1.x - m_ScaleValue[14], m_Pt1.y - m_ScaleValue[40]); // end
                path.moveTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
                path.lineTo(m_Pt1.x + m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
                path.lineTo(m_Pt1.x,                    m_Pt1.y + m_ScaleValue[70]);
                path.lineTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
                path.lineTo(m_Pt1.x - m_ScaleValue[14], m_Pt1.y + m_ScaleValue[40]); // end
                canvas.drawPath(path, fillPaint);
                canvas.drawPath(path, paint);
                break;
            // CIRCLE_PLUS adds a 16 dp vertical stroke and falls through, taking the circles and
            // horizontal stroke of CIRCLE_MINUS, so together they form a plus.
            case CIRCLE_PLUS:
                path.moveTo(m_Pt1.x,                    m_Pt1.y - m_ScaleValue[8]);
                path.lineTo(m_Pt1.x,                    m_Pt1.y + m_ScaleValue[8]);
            case CIRCLE_MINUS:
                // The outer circle's size comes from m_Pt2, while the 13 dp inner ring around the
                // sign stays fixed.
                float radius = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);
                path.addCircle(m_Pt1.x, m_Pt1.y, radius, Path.Direction.CW);
                path.addCircle(m_Pt1.x, m_Pt1.y, m_ScaleValue[13], Path.Direction.CW);

                path.moveTo(m_Pt1.x - m_ScaleValue[8],  m_Pt1.y);
                path.lineTo(m_Pt1.x + m_ScaleValue[8],  m_Pt1.y);
                canvas.drawPath(path, fillPaint);
                canvas.drawPath(path, paint);
                break;
            case RECTANGLE:
            default:
                break;
        }

        // Counter box sits LINE_WIDTH from the top-left corner with a darker fill (alpha 191) than
        // the shapes. fillPaint is reused, so this alpha also applies to the later fills in this
        // frame.
        if (m_f_Counter)
        {
            Path counterPath = new Path();
            paint.setColor(DEFAULT_COLOR);
            fillPaint.setARGB(191, 0, 0, 0);
            float rectLeft   = LINE_WIDTH;
            float rectTop    = LINE_WIDTH;
            float rectRight  = COUNTER_WIDTH;
            float rectBottom = COUNTER_HEIGHT;
            RectF counterRect = new RectF(rectLeft, rectTop, rectLeft+rectRight, rectTop+rectBottom);
            counterPath.addRoundRect(counterRect, m_ScaleValue[10], m_ScaleValue[10], Path.Direction.CW);
            canvas.drawPath(counterPath, fillPaint);
            canvas.drawPath(counterPath, paint);
            Paint counterPaint = new Paint();
            counterPaint.setAntiAlias(true);
            counterPaint.setTextSize(m_ScaleValue[21]);
            counterPaint.setColor(DEFAULT_COLOR);
            counterPaint.setTextAlign(Paint.Align.CENTER);
            // Text is centred on the box's middle; the baseline is COUNTER_HEIGHT minus LINE_WIDTH
            // plus 1 dp, e.g. 52 - 6 + 2 = 48 px at density 2.
            canvas.drawText(m_CounterValue, rectLeft+COUNTER_WIDTH/2, rectBottom-rectTop+m_ScaleValue[1], counterPaint);
        }

        // The bar, the slider and the indicator box are all drawn only while the VCR flag is set.
        if (m_f_VCR)
        {
            Path vcrPath = new Path();
            paint.setColor(DEFAULT_COLOR);
            fillPaint.setARGB(191, 0, 0, 0);
            float rectLeft   = VCR_BAR_OFFSET_X;
            // Bar top leaves LINE_WIDTH below the bar, e.g. 1280 - 68 - 6 = 1206 for a 1280 px
            // view at density 2.
            float rectTop    = getHeight()-vCRHeight()-LINE_WIDTH;
            float rectRight  = vCRWidth();
            float rectBottom = vCRHeight();
            RectF vcrRect = new RectF(rectLeft, rectTop, rectLeft+rectRight, rectTop+rectBottom);
            vcrPath.addRoundRect(vcrRect, m_ScaleValue[10], m_ScaleValue[10], Path.Direction.CW);
            canvas.drawPath(vcrPath, fillPaint);
            canvas.drawPath(vcrPath, paint);

            // draw buttons
            float axis_y = rectTop+vCRHeight()/2;
            float control_width = vCRControlWidth();
            // Each button is centred in its slot. With a 720 px width at density 2 the bar is 708
            // px, each slot about 101.1 px, and slot 3's centre is 6 + 101.1 * 3.5 = 360.
            for (int i=0;i<VCR_BAR_NB_CONTROLS;i++)
            {
                float axis_x = vCRControlXPosForIndex(i);
                Bitmap bitmap = m_VCRButtonArray.get(i);
                float bt_x = axis_x-bitmap.getWidth()/2;
                float bt_y = axis_y-bitmap.getHeight()/2;
                canvas.drawBitmap(bitmap, bt_x, bt_y, mPaint);
                // The green copy is drawn over the white one when the slider centre lies inside
                // the slot; slot 3 is left out because its image is swapped by state changes
                // instead.
                if (i != 3 &&
                    m_PtVCR_x > axis_x-control_width/2 && m_PtVCR_x < axis_x+control_width/2)
                    canvas.drawBitmap(m_VCRButtonSelectedArray.get(i), bt_x, bt_y, mPaint);
            }

            // draw slider
            paint.setARGB(255, 0, 254, 0);
            // Slider is a green outline one slot wide and the bar's full height, centred on
            // m_PtVCR_x; it has no fill, so the buttons stay visible through it.
            rectLeft   = m_PtVCR_x - control_width/2;
            rectTop    = getHeight()-vCRHeight()-LINE_WIDTH;
            rectRight  = control_width;
            rectBottom = vCRHeight();
            vcrRect.set(rectLeft, rectTop, rectLeft+rectRight, rectTop+rectBottom);
            vcrPath.reset();
            vcrPath.addRoundRect(vcrRect, m_ScaleValue[10], m_ScaleValue[10], Path.Direction.CW);
            canvas.drawPath(vcrPath, paint);


            // draw indicator
            paint.setARGB(255, 0, 254, 0);
            fillPaint.setARGB(191, 0, 0, 0);
            // Indicator box goes at the top, four LINE_WIDTHs past COUNTER_WIDTH, e.g. 520 + 24 =
            // 544 px at density 2.
            rectLeft   = COUNTER_WIDTH+LINE_WIDTH*4;
            rectTop    = LINE_WIDTH;
            rectRight  = INDICATOR_WIDTH;
            rectBottom = INDICATOR_HEIGHT;
            vcrRect.set(rectLeft, rectTop, rectLeft+rectRight, rectTop+rectBottom);
            vcrPath.reset();
            vcrPath.addRoundRect(vcrRect, m_ScaleValue[10], m_ScaleValue[10], Path.Direction.CW);
            canvas.drawPath(vcrPath, fillPaint);
            canvas.drawPath(vcrPath, paint);

            Bitmap bitmap = m_VCRIndicatorArray.get(m_VCRControl.ordinal());
            float bt_x = rectLeft+rectRight/2-bitmap.getWidth()/2;
            float bt_y = rectTop+rectBottom/2-bitmap.getHeight()/2;
            canvas.drawBitmap(bitmap, bt_x, bt_y, mPaint);
        }
    }

    /**
     * Drops the shape only; the counter and bar flags keep their values.
     */
    public void clean()
    {
        m_DrawCommands = DRAW_COMMANDS.CLEAN;
        invalidate();
    }

    /**
     * The Point is kept by reference and read at each onDraw, so changing it later moves the
     * arrows on the next redraw.
     */
    public void drawArrows(Point pt1)
    {
        m_Pt1 = pt1;
        m_DrawCommands = DRAW_COMMANDS.ARROWS;
        invalidate();
    }

    /**
     * m_Pt1 is the centre and m_Pt2 sets the radius; the sign in the middle is a minus.
     */
    public void drawCircleMinus(Point pt1, Point pt2)
    {
        m_Pt1 = pt1; m_Pt2 = pt2;
        m_DrawCommands = DRAW_COMMANDS.CIRCLE_MINUS;
        invalidate();
    }

    public void drawCirclePlus(Point pt1, Point pt2)
    {
        m_Pt1 = pt1; m_Pt2 = pt2;
        m_DrawCommands = DRAW_COMMANDS.CIRCLE_PLUS;
        invalidate();
    }

    /**
     * Only toggles the counter; drawVCR also switches it.
     */
    public void drawCounter(boolean bVisible)
    {
        m_f_Counter = bVisible;
        invalidate();
    }

    /**
     * Shows or hides the bar, indicator and counter together, so hiding the bar also hides a
     * counter shown with drawCounter.
     */
    public void drawVCR(boolean bVisible)
    {
        m_f_VCR = bVisible;
        m_f_Counter = bVisible;
        invalidate();
    }

    /**
     * Turns the background white and fades the view out; the listener clears the background when
     * the fade ends.
     */
    public void flashScreen()
    {
        setBackgroundColor(Color.WHITE);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setAnimationListener(flashScreenListener);
        startAnimation(fadeOut);
    }

    Animation.AnimationListener flashScreenListener = new Animation.AnimationListener()
    {
        public void onAnimationEnd(Animation animation)
        {
            // Clearing the background after the fade-out ends the white flash before fade_in is
            // attached.
            setBackgroundColor(Color.TRANSPARENT);
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            setAnimation(fadeIn);
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationStart(Animation animation)
        {
        }
    };


    public String getM_CounterValue()
    {
        return m_CounterValue;
    }

    /**
     * Redraws only while the counter is shown; a hidden counter keeps the new text for when it is
     * shown again.
     */
    public void setM_CounterValue(String counterValue)
    {
        m_CounterValue = counterValue;
        if (m_f_Counter)
            invalidate();
    }

    /**
     * Maps the touch x to a control, then updates state, slider and slot-3 image according to the
     * touch phase in mode, and redraws at the end. Taps snap the slider, slides let it follow the
     * finger, and the DONE phases settle the slot-3 image or reset to PAUSE.
     */
    public void actionVCR(Point pt, Display.MODE mode)
    {
        VCR_CONTROL action = getVCRControl(pt.x);
        switch (mode)
        {
            // A tap moves the slider to the centre of the touched slot; in the 720 px example a
            // tap at x 390 lands on 360.
            case VCR_BUTTON:
                // snap slider to button position
                m_PtVCR_x = (int)vCRControlSnap(pt.x);
                switch (action)
                {
                    // Both halves of the backward slot act alike: the first tap gives BACKWARD, a
                    // tap while in BACKWARD gives FAST_BACKWARD, and another tap goes back to
                    // BACKWARD.
                    case FAST_BACKWARD:
                    case BACKWARD:
                        switch (m_VCRControl)
                        {
                            case BACKWARD:
                                m_VCRControl = VCRContext.VCR_CONTROL.FAST_BACKWARD;
                                break;
                            default:
                                m_VCRControl = VCRContext.VCR_CONTROL.BACKWARD;
                                break;
                        }
                        break;
                    // Forward slot mirrors the backward one, stepping between FORWARD and
                    // FAST_FORWARD.
                    case FAST_FORWARD:
                    case FORWARD:
                        switch (m_VCRControl)
                        {
                            case FORWARD:
                                m_VCRControl = VCRContext.VCR_CONTROL.FAST_FORWARD;
                                break;
                            default:
                                m_VCRControl = VCRContext.VCR_CONTROL.FORWARD;
                                break;
                        }
                        break;
                    // Slot 3 toggles between PAUSE and PLAY; while pressed it shows the new
                    // state's symbol in green.
                    case PLAY:
                        switch (m_VCRControl)
                        {
                            case PAUSE:
                                m_VCRControl = VCRContext.VCR_CONTROL.PLAY;
                                m_VCRButtonArray.remove(3);
                                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PLAY, SELECTED_COLOR, false));
                                break;
                            default:
                                m_VCRControl = VCRContext.VCR_CONTROL.PAUSE;
                                m_VCRButtonArray.remove(3);
                                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, SELECTED_COLOR, false));
                                break;                                    
                        }
                        break;
                    // Event and image steps take the touched control as the new state.
                    default:
                        m_VCRControl = action;
                        break;
                }
                break;
            // On release slot 3 goes back to white, showing PLAY when paused and PAUSE in any
            // other state, the same rule setM_VCRControl uses.
            case VCR_BUTTON_DONE:
                switch (m_VCRControl)
                {
                    case PAUSE:
                        m_VCRButtonArray.remove(3);
                        m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PLAY, DEFAULT_COLOR, false));
                        break;
                    default:
                        m_VCRButtonArray.remove(3);
                        m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
                        break;
                }

                break;
            // While sliding, the slider follows the finger without snapping and the state becomes
            // the control under it, so the outer halves of the split slots give the FAST_ states
            // directly.
            case VCR_SLIDE:
                m_PtVCR_x = pt.x;
                switch (action)
                {
                    case FAST_BACKWARD:
                    case FAST_FORWARD:
                    case BACKWARD:
                    case FORWARD:
                        break;
                    // Over the middle slot the state is forced to PAUSE; slot 3 turns green PAUSE
                    // only when arriving from a state other than PLAY or PAUSE.
                    case PLAY:
                        switch (m_VCRControl)
                        {
                            case PLAY:
                            case PAUSE:
                                break;
                            default:
                                m_VCRButtonArray.remove(3);
                                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, SELECTED_COLOR, false));
                                break;
                        }
                        action = VCR_CONTROL.PAUSE;
                        break;
                    // Moving onto an event or image slot resets slot 3 to a white PAUSE image.
                    default:
                        m_VCRButtonArray.remove(3);
                        m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
                        break;
                }
                m_VCRControl = action;
                break;
            // Ending a slide returns to PAUSE, snapping the slider back to slot 3 and showing the
            // white PLAY image.
            case VCR_SLIDE_DONE:
                setM_VCRControl(VCR_CONTROL.PAUSE);
                break;
            default:
                break;
        }
        invalidate();
    }

    /**
     * Slots 1 and 5 are split in half, and the outer half gives the fast variant. A touch left of
     * the bar gives PREVIOUS_EVENT and one past six slot widths gives NEXT_EVENT. With 101.1 px
     * slots, x = 160 becomes 154, i.e. 1.52 slots, so BACKWARD.
     */
    private VCR_CONTROL getVCRControl(int x)
    {
        VCR_CONTROL rt;
        float control_width = vCRControlWidth();
        // Shifts to bar coordinates so the boundaries are plain multiples of the slot width.
        x -= VCR_BAR_OFFSET_X;
        if (x < control_width)
            rt = VCR_CONTROL.PREVIOUS_EVENT;
        else if (x < control_width*1.5f)
            rt = VCR_CONTROL.FAST_BACKWARD;
        else if (x < control_width*2)
            rt = VCR_CONTROL.BACKWARD;
        else if (x < control_width*3)
            rt = VCR_CONTROL.PREVIOUS_IMAGE;
        else if (x < control_width*4)
            rt = VCR_CONTROL.PLAY;
        else if (x < control_width*5)
            rt = VCR_CONTROL.NEXT_IMAGE;
        else if (x < control_width*5.5f)
            rt = VCR_CONTROL.FORWARD;
        else if (x < control_width*6)
            rt = VCR_CONTROL.FAST_FORWARD;
        else
            rt = VCR_CONTROL.NEXT_EVENT;
        return rt;
    }


    /**
     * Returns view height minus bar height, LINE_WIDTH below the top onDraw uses for the bar, e.g.
     * 1212 against 1206 for a 1280 px view at density 2.
     */
    public int getVCRTop()
    {
        return (int) (getHeight() - vCRHeight());
    }


    private float vCRHeight()
    {
        return VCR_BAR_HEIGHT;
    }

    /**
     * Leaves VCR_BAR_OFFSET_X on each side; it depends on getWidth(), so it and every slot
     * position are negative until the view has a width.
     */
    private float vCRWidth()
    {
        return (getWidth() - VCR_BAR_OFFSET_X*2);
    }

    private float vCRControlWidth()
    {
        return vCRWidth()/VCR_BAR_NB_CONTROLS;
    }

    /**
     * Returns the centre of the first slot whose right edge lies past ptX, so any x left of the
     * bar snaps to slot 0; an x at or past the bar's right edge comes back unchanged.
     */
    private float vCRControlSnap(int ptX)
    {
        float snap_x  = ptX;
        float control_width = vCRControlWidth();
        for (int i=0;i<VCR_BAR_NB_CONTROLS;i++)
        {
            if (ptX < (VCR_BAR_OFFSET_X+control_width*(i+1)))
            {
                snap_x = vCRControlXPosForIndex(i);
                break;
            }
        }
        return snap_x;
    }

    /**
     * Maps a state to its slot centre. Each fast variant shares the slot of its normal form, and
     * PLAY and PAUSE share slot 3; a control with no case gives 0.
     */
    private float vCRControlSnap(VCR_CONTROL control)
    {
        float snap_x  = 0;
        switch (control)
        {
            case PREVIOUS_EVENT:
                snap_x = vCRControlXPosForIndex(0);
                break;
            case FAST_BACKWARD:
            case BACKWARD:
                snap_x = vCRControlXPosForIndex(1);
                break;
            case PREVIOUS_IMAGE:
                snap_x = vCRControlXPosForIndex(2);
                break;
            case PLAY:
            case PAUSE:
                snap_x = vCRControlXPosForIndex(3);
                break;
            case NEXT_IMAGE:
                snap_x = vCRControlXPosForIndex(4);
                break;
            case FAST_FORWARD:
            case FORWARD:
                snap_x = vCRControlXPosForIndex(5);
                break;
            case NEXT_EVENT:
                snap_x = vCRControlXPosForIndex(6);
                break;
        }
        return snap_x;
    }

    /**
     * Centre of slot i is the offset plus (2i+1)/2 slot widths, e.g. slot 0 at 6 + 50.6 = 56.6 px
     * in the 720 px example.
     */
    private float vCRControlXPosForIndex(int i)
    {
        return VCR_BAR_OFFSET_X+vCRControlWidth()*(1+i*2)/2f;
    }

    /**
     * Slot centres depend on the width, so the slider is re-snapped to the current state,
     * replacing the value the constructor computed before the view had a size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        m_PtVCR_x = (int) vCRControlSnap(m_VCRControl);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public VCR_CONTROL getM_VCRControl()
    {
        return m_VCRControl;
    }

    /**
     * Sets the state and puts the matching white image in slot 3, PLAY while paused and PAUSE
     * otherwise, then snaps the slider to the state's slot.
     */
    public void setM_VCRControl(VCR_CONTROL m_VCRControl)
    {
        this.m_VCRControl = m_VCRControl;
        switch (this.m_VCRControl)
        {
            case PAUSE:
                m_VCRButtonArray.remove(3);
                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PLAY, DEFAULT_COLOR, false));
                break;
            default:
                m_VCRButtonArray.remove(3);
                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
                break;
        }
        m_PtVCR_x = (int) vCRControlSnap(m_VCRControl);
    }
}
