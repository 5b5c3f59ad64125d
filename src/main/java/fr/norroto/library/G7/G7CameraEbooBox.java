/*
 * Runs one camera view as a step-by-step state machine: each g7() call runs the handler for the
 * current state m_G7 and stores the state it returns. FLAGS_TEST acts as a hub that turns pending
 * request flags and VCR context flags into one action per pass. INIT, steered by m_InitG7, resets
 * the view, fetches the first image and applies display-mode swaps. Network work is split into Q_
 * states, which send through the EbooBox object, and R_ states, which read its answer(); camera
 * fields such as mode, date, center and zoom are set before each send. Connection failures notify
 * the listener with -1 and leave the machine in IDLE, which has no case in g7(), so later calls do
 * nothing.
 */
package fr.norroto.library.G7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;

import fr.norroto.library.Application;
import fr.norroto.library.R;
import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.protocol.Protocol;
import fr.norroto.library.utils.BitmapUtils;
import fr.norroto.library.vcr.VCRContext;
import fr.norroto.library.zoom.ZoomUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * The touch points m_Pt1 and m_Pt2, the view size m_ViewWidth and m_ViewHeight, the gesture value
 * m_Zoom, the target m_Date and the slide, zoom, display and snapshot flags are inherited from
 * G7SingleView, and the slide, zoom and date handlers here depend on them.
 */
public class G7CameraEbooBox extends G7SingleView {

	private static final int 	EPSILON 						= 2;
	/**
	 * Milliseconds that must pass since the camera's timestamp before a VCR step handler sends a
	 * new image request.
	 */
	private static final int 	DELAY_BETWEEN_CONTROL 			= 750;
	/**
	 * Bounds for the digital zoom. At ZOOM_MIN the whole image is visible, so slide() does nothing
	 * and zoom() recenters.
	 */
	private static final int 	ZOOM_MIN 						= 1;
	private static final int 	ZOOM_MAX 						= 20;

	/**
	 * One shared paint with anti-aliasing and bitmap filtering, used for every draw in this class.
	 */
	private static final Paint 	SCALE_PAINT            			= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


	/************ FLAGS **************/
	private	boolean				m_f_RealTime;
	/**
	 * Request flags raised through the public setters and consumed in FLAGS_TEST. Each INIT pass
	 * clears them.
	 */
	private	boolean				m_f_Calendar;
	private	boolean				m_f_Date;
	private	boolean				m_f_VCR;
	/**
	 * Raised only from inside the machine, whenever a VCR view is set up or changed, so that
	 * FLAGS_TEST resends the visible event-matrix rectangle before any other work.
	 */
	private	boolean				m_f_EventMatrice;
	/**
	 * Sub-state used while m_G7 is INIT: INIT for first setup, Q_GET_IMAGE and R_GET_IMAGE for the
	 * first image, and SWAP_MODE after a mode-change request.
	 */
	private	G7					m_InitG7;

	/**
	 * Both the state and the sub-state start at INIT, so the first g7() call resets the camera's
	 * image reference, center and zoom.
	 */
	public	G7CameraEbooBox(Application p_Application){
		m_p_Application 		= p_Application;
		m_p_EbooBox 			= p_Application.getM_p_EbooBox();
		m_p_Camera				= p_Application.getM_p_Camera();
		m_G7 					= G7.INIT;
		m_InitG7				= G7.INIT;
		m_Ret 					= RET.OK;
	}

	@Override
	public 	RET		g7(){
		switch(m_G7){
		// Every INIT pass clears the request flags; the event matrix one only on the first pass, as
		// the VCR setup sets it for the passes after. A user request made during a mode change is
		// therefore dropped.
		case INIT :
			m_f_RealTime 			= false;
			m_f_Calendar			= false;
			m_f_VCR					= false;
			setM_f_Rotation(false);
			m_f_Slide				= false;
			m_f_Zoom				= false;
			m_f_Display				= false;
			m_f_Snapshot			= false;
			if(m_InitG7 == G7.INIT || m_InitG7 == G7.SWAP_MODE)
				m_f_EventMatrice	= false;
			switch(m_InitG7){
			// On first setup, VCR falls through to CALENDAR. Both go on to fetch an image inside
			// INIT, and VCR also marks the event matrix. Real time jumps straight to FLAGS_TEST,
			// whose last branch requests a live image.
			case INIT :
				m_p_Camera.setM_ImageRef(0);
				m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
				m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
				m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
				switch(m_p_Camera.getM_DisplayMode()){
				case VCR :
					m_f_EventMatrice = true;
				case CALENDAR :
					m_InitG7 	= G7.Q_GET_IMAGE;
					break;
				case REAL_TIME :
					m_G7 		= G7.FLAGS_TEST;
					break;
				}
				break;

			case Q_GET_IMAGE :{
				byte l_Mode = m_p_Camera.getM_Mode();
				// The first image is always requested with mode 5, and the camera's own mode is
				// restored afterwards. qGetImage returns INIT when the send fails, so the same
				// sub-step is retried on the next call.
				m_p_Camera.setM_Mode((byte)5);
				m_InitG7 = qGetImage();
				m_p_Camera.setM_Mode(l_Mode);
				// A camera that may not be shown got its placeholder: the sequence ends there.
				if(m_InitG7 == G7.FLAGS_TEST) m_G7 = G7.FLAGS_TEST;
			} break;

			case R_GET_IMAGE :
				// rGetImage sets m_G7 directly, so on OK the machine leaves INIT for FLAGS_TEST
				// with m_f_Display still set. On any other result it returns INIT, and the next
				// pass clears the flags and reads the answer again.
				m_G7 	 	= rGetImage();
				break;

			case SWAP_MODE :
				// The swap acts on the display mode the camera already holds; the three request
				// flags only trigger it. VCR falls through to CALENDAR: mode 7 is set and the live
				// stream stops. In real time, only a pilotable camera gets its view reset, and
				// mode 0 makes qGetImage ask for the live stream.
				m_p_Camera.getM_VCRContext().setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);
				switch(m_p_Camera.getM_DisplayMode()){
				case VCR :
					m_f_EventMatrice = true;
				case CALENDAR :
					m_p_Camera.setM_Mode((byte)7);
					m_p_EbooBox.stopRealTimeStream();
					break;

				case REAL_TIME :
					if(m_p_Camera.isPilotable()) {
						m_p_Camera.setM_ImageRef(0);
						m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
						m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
						m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
					}
					m_p_Camera.setM_Mode((byte)0);
					break;
				}
				// After a swap to calendar, nothing is fetched until some request or VCR flag is
				// set. VCR goes on to the event matrix because of the flag raised above.
				m_G7 = G7.FLAGS_TEST;
				break;
			} break;


		case Q_GET_IMAGE :
			m_G7 = qGetImage(); break;

		case R_GET_IMAGE :
			m_G7 = rGetImage(); break;

		case FLAGS_TEST :
			// Order sets priority: a mode change first, then the event matrix, rotation, slide,
			// zoom, snapshot, display, date, the VCR controls, and finally the real-time poll.
			// Only one action runs per pass, and with nothing pending outside real time the
			// machine stays here.
			if (m_f_RealTime){
				m_G7 = G7.INIT;
				m_InitG7 = G7.SWAP_MODE;
			}
			else if (m_f_Calendar){
				m_G7 = G7.INIT;
				m_InitG7 = G7.SWAP_MODE;
			}
			else if (m_f_VCR) {
				m_G7 = G7.INIT;
				m_InitG7 = G7.SWAP_MODE;
			}
			else if (m_f_EventMatrice){
				m_G7 = G7.Q_SET_EVENT_MATRICE;
			}
			else if  (isM_f_Rotation()){
				m_G7 = G7.ROTATION;
			}
			else if  (m_f_Slide){
				m_G7 = G7.SLIDE;
				// A pilotable camera in real time is moved physically through PTZ requests.
				// Otherwise the pan is digital and only changes the requested center.
				if((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME) && m_p_Camera.isPilotable())
					m_G7 = G7.Q_PTZ_SLIDE;
			}
			else if  (m_f_Zoom){
				m_G7 = G7.ZOOM;
				if((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME) && m_p_Camera.isPilotable())
					m_G7 = G7.Q_PTZ_CENTER_ZOOM;
			}
			else if (m_f_Snapshot){
				m_G7 = G7.Q_SNAPSHOT;
			}
			else if (m_f_Display){
				m_G7 = G7.DISPLAY;
			}
			else if  (m_f_Date){
				m_G7 = G7.DATE;
			}
			else if (m_p_Camera.getM_VCRContext().isM_f_PreviousImage()){
				m_G7 = G7.PREVIOUS_IMAGE;
			}
			else if (m_p_Camera.getM_VCRContext().isM_f_NextImage()){
				m_G7 = G7.NEXT_IMAGE;
			}
			else if (m_p_Camera.getM_VCRContext().isM_f_Play()){
				m_G7 = G7.PLAY;
			}
			else if (m_p_Camera.getM_VCRContext().isM_f_PreviousEvent()){
				m_G7 = G7.PREVIOUS_EVENT;
			}
			else if (m_p_Camera.getM_VCRContext().isM_f_NextEvent()){
				m_G7 = G7.NEXT_EVENT;
			}
			else if (m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME){
				m_G7 = G7.Q_GET_IMAGE;
			}
			break;

		case DISPLAY  :
			m_G7 = display(); break;

		case ROTATION :
			// For calendar and VCR, a changed view is requested with mode 5, and VCR also resends
			// the event matrix afterwards. In real time the mode is left as it is.
			switch(m_p_Camera.getM_DisplayMode()){
				case VCR :
					m_f_EventMatrice = true;
				case CALENDAR	:
					m_p_Camera.setM_Mode((byte)5);
					break;
			}
			m_G7 = rotation(); break;

		case SLIDE :
			switch(m_p_Camera.getM_DisplayMode()){
			case VCR :
				m_f_EventMatrice = true;
			case CALENDAR	:
				m_p_Camera.setM_Mode((byte)5);
				break;
			}
			m_G7 = slide(); break;

		case Q_PTZ_SLIDE :
			m_G7 = qPTZSlide(); break;

		case R_PTZ_SLIDE :
			m_G7 = rPTZSlide(); break;

		case ZOOM :
			switch(m_p_Camera.getM_DisplayMode()){
				case VCR :
					m_f_EventMatrice = true;
				case CALENDAR	:
					m_p_Camera.setM_Mode((byte)5);
					break;
			}
			m_G7 = zoom(); break;

		case Q_PTZ_ZOOM :
			m_G7 = qPTZZoom(); break;

		case R_PTZ_ZOOM :
			m_G7 = rPTZZoom(); break;

		case Q_PTZ_CENTER_ZOOM :
			m_G7 = qPTZCenterZoom(); break;

		case R_PTZ_CENTER_ZOOM :
			m_G7 = rPTZCenterZoom(); break;

		case DATE :
			m_G7 = getDate(); break;
		
		case Q_SNAPSHOT :
			m_G7 = qSnapshot(); break;

		case R_SNAPSHOT : 
			m_G7 = rSnapshot();break;
			
		case Q_SET_EVENT_MATRICE :
			m_G7 = qSetEventMatrice(); break;

		case R_SET_EVENT_MATRICE :
			m_G7 = rSetEventMatrice(); break;

		case PLAY 	:
			m_G7 = play(); break;

		case PREVIOUS_IMAGE	:
			m_G7 = previousImage(); break;

		case NEXT_IMAGE :
			m_G7 = nextImage(); break;

		case PREVIOUS_EVENT	:
			m_G7 = previousEvent(); break;

		case NEXT_EVENT :
			m_G7 = nextEvent(); break;
		}

		// Returns the last result read by an R_ handler, not the new state. Calls that read no
		// answer return the previous result unchanged.
		return m_Ret;

	}

	@Override
	protected G7 qGetImage() {

		G7 l_G7 = m_G7;

		if(m_p_Camera.isDisplayable()){
			switch(m_p_Camera.getM_Mode()){
			case 0 : {
				if (m_p_EbooBox.getLiveImageStreamForCamera(m_p_Camera)) 
					l_G7 = G7.R_GET_IMAGE;
			} break;

			default :{
					if (m_p_EbooBox.getImage(m_p_Camera))
						l_G7 = G7.R_GET_IMAGE;
			}
			}
		}else{
			Bitmap l_Bitmap;
			Canvas l_Canvas;
			Bitmap l_ForbiddenBitmap;
			Bitmap l_ScaledForbiddenBitmap;
			int l_ForbiddenWidth;

			l_Bitmap      				= Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
			l_Canvas      				= new Canvas(l_Bitmap);

			/******* MESSAGE ******/
			l_ForbiddenBitmap         	= BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.forbidden);
			if(l_ForbiddenBitmap			!= null){
				// The icon side is half the smaller canvas side. For a 640x480 canvas the icon
				// becomes 240 by 240 and is drawn at (200, 120).
				l_ForbiddenWidth      	= (int) (Math.min(l_Canvas.getWidth(), l_Canvas.getHeight())*0.5f);
				l_ScaledForbiddenBitmap	= BitmapUtils.resizeBitmap(l_ForbiddenBitmap, l_ForbiddenWidth, l_ForbiddenWidth);
				l_Canvas.drawBitmap(l_ScaledForbiddenBitmap,
						(l_Canvas.getWidth()   -l_ScaledForbiddenBitmap.getWidth()) / 2,
						(l_Canvas.getHeight() - l_ScaledForbiddenBitmap.getHeight()) / 2,
						SCALE_PAINT);
				l_ScaledForbiddenBitmap.recycle();
			}
			m_p_Camera.setM_ImageRef(0);
			m_p_Camera.setM_ImageBitmap(l_Bitmap);
			// Code 1 tells the listener a new camera bitmap is ready. m_Ret is passed as it
			// stands.
			m_p_Application.sendChangeStateToListener(1, m_Ret);
			l_G7 = G7.FLAGS_TEST;

		}

		return l_G7;

	}

	@Override
	protected G7 	rGetImage(){

		G7 l_G7 = m_G7;

		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK :
			m_f_Display = true;
			l_G7 = G7.FLAGS_TEST;
			break;

		case TIMEOUT :
		case ERROR :
		case NO_NETWORK :
		case CONNECTION_CLOSED :
			m_p_Application.sendChangeStateToListener(-1,m_Ret);
			l_G7 = G7.IDLE;
			break;

		}

		return l_G7;

	}

	@Override
	protected G7	display(){
		Bitmap l_Bitmap;
		Bitmap l_ImageBitmap;
		Canvas l_Canvas;
		
		/*Si le flag no image est activé on n'affiche rien*/
		if(m_p_Camera.isFilterNoImage()){
			m_f_Display = false;
			return G7.FLAGS_TEST;	
		}
		
		/*Sinon on vérifie le status de la cam et on affiche en conséquence*/
		switch( m_p_Camera.getM_Status()){
		case  1 :
			if (m_p_Camera.getM_NbImage() > 0){				

				// The canvas takes the image size reported by the camera and falls back to the
				// camera's width or height when that value is zero or negative.
				l_Bitmap      			= Bitmap.createBitmap(m_p_Camera.getM_ImageWidth() > 0 ? m_p_Camera.getM_ImageWidth() : m_p_Camera.getM_Width(),
						m_p_Camera.getM_ImageHeight() > 0 ? m_p_Camera.getM_ImageHeight() : m_p_Camera.getM_Height(),
						Bitmap.Config.RGB_565);
				l_Canvas      			= new Canvas(l_Bitmap);

				l_ImageBitmap = m_p_Camera.getM_ImageBitmap();
				if(l_ImageBitmap!= null){
					l_Canvas.drawBitmap(l_ImageBitmap, 0.0f, 0.0f, SCALE_PAINT);
				}

				ArrayList<Map<String, Object>> l_UnderImage = m_p_Camera.getM_UnderImage();
				Map<String, Object> l_Image;
				Short						l_OffsetX;
				Short						l_OffsetY;
				Integer						l_Size;
				byte[]						l_Buffer;
				Bitmap						l_Image2;
				// The loop runs to getM_NbImage(), not to the list size, so the list must hold at
				// least that many entries or get() throws.
				for(int l_i=0;l_i<m_p_Camera.getM_NbImage();l_i++){

					l_Image = l_UnderImage.get(l_i);

					l_OffsetX = (Short) l_Image.get(Camera.IMAGE_OFFSET_X);
					l_OffsetY = (Short) l_Image.get(Camera.IMAGE_OFFSET_Y);
					l_Size    = (Integer) l_Image.get(Camera.IMAGE_SIZE);
					l_Buffer  = (byte[]) l_Image.get(Camera.IMAGE_BUFFER);
					// Each overlay piece is decoded from its buffer with the canvas size passed as
					// the target and drawn at its offset over the base image.
					l_Image2 = BitmapUtils.decodeByteArray(l_Buffer, 0, l_Size, l_Canvas.getWidth(), l_Canvas.getHeight());
					if(l_Image2 != null){
						l_Canvas.drawBitmap(l_Image2,
								(float)l_OffsetX, (float)l_OffsetY, SCALE_PAINT);
						l_UnderImage.get(l_i).clear();
						l_Image2.recycle();
					}
				}
				// Emptying the list keeps the same pieces from being drawn again on the next
				// display pass.
				l_UnderImage.clear();
				m_p_Camera.setM_ImageBitmap(l_Bitmap);
				m_p_Application.sendChangeStateToListener(1, m_Ret);

			}
			// Status 1 with no images draws and notifies nothing. Statuses other than 0, 1 and 3
			// are ignored as well.
			break;

		case 0 :

			l_Bitmap      				= Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
			l_Canvas      				= new Canvas(l_Bitmap);

			/******* MESSAGE ******/
			Bitmap l_NoImageBitmap		= BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.no_image);
			
			if(l_NoImageBitmap				!= null){
				int l_NoImageWidth      = (int) (Math.min(l_Canvas.getWidth(), l_Canvas.getHeight())*0.5f);
				Bitmap l_ScaledNoImageBitmap = BitmapUtils.resizeBitmap(l_NoImageBitmap, l_NoImageWidth, l_NoImageWidth);
				l_Canvas.drawBitmap(l_ScaledNoImageBitmap,
						(l_Canvas.getWidth()   -l_ScaledNoImageBitmap.getWidth()) / 2,
						(l_Canvas.getHeight() - l_ScaledNoImageBitmap.getHeight()) / 2,
						SCALE_PAINT);
				l_ScaledNoImageBitmap.recycle();
			}
			m_p_Camera.setM_ImageRef(0);
			m_p_Camera.setM_ImageBitmap(l_Bitmap);
			m_p_Application.sendChangeStateToListener(1, m_Ret);
			break;

		case 3 :

			l_Bitmap      				= Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
			l_Canvas      				= new Canvas(l_Bitmap);

			/******* MESSAGE ******/
			Bitmap l_DisconnectedBitmap   = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.camera_disconnected);
			if(l_DisconnectedBitmap		!= null) {
				int l_NoConnectedWidth   = (int) (Math.min(l_Canvas.getWidth(), l_Canvas.getHeight())*0.5f);
				Bitmap l_ScaledDisconnectedBitmap = BitmapUtils.resizeBitmap(l_DisconnectedBitmap, l_NoConnectedWidth, l_NoConnectedWidth);
				l_Canvas.drawBitmap(l_ScaledDisconnectedBitmap,
						(l_Canvas.getWidth()   -l_ScaledDisconnectedBitmap.getWidth()) / 2,
						(l_Canvas.getHeight() - l_ScaledDisconnectedBitmap.getHeight()) / 2,
						SCALE_PAINT);

				l_ScaledDisconnectedBitmap.recycle();
			}

			m_p_Camera.setM_ImageRef(0);
			m_p_Camera.setM_ImageBitmap(l_Bitmap);
			m_p_Application.sendChangeStateToListener(1, m_Ret);
			break;

		}

		// The flag is cleared on every path, so one composing pass runs per received image.
		m_f_Display = false;
		return G7.FLAGS_TEST;

	}

	@Override
	protected G7	rotation(){
		short l_Width;

		l_Width = m_p_Camera.getM_Width();
		m_p_Camera.setM_Width(m_p_Camera.getM_Height());
		m_p_Camera.setM_Height(l_Width);
		setM_f_Rotation(false);
		return G7.Q_GET_IMAGE;
	}

	@Override
	protected G7 	slide(){
		G7 l_G7;

		// Panning only makes sense when zoomed in.
		if (m_p_Camera.getM_Zoom() > ZOOM_MIN){

			Point l_Move = new Point();
			Point l_Center = new Point();
			int l_Width;
			int l_Height;

			// The offset from the first touch to the view center, added to the second touch, gives
			// the view center moved by the drag. For an 800x600 view, a drag from (500,300) to
			// (400,300) gives a center of (300,300).
			l_Width = m_ViewWidth/2 - m_Pt1.x;
			l_Height = m_ViewHeight/2 - m_Pt1.y;

			l_Center.x = m_Pt2.x + l_Width;
			l_Center.y = m_Pt2.y + l_Height;

			l_Move.x = m_p_Camera.getM_CenterX();
			l_Move.y = m_p_Camera.getM_CenterY();

			// calculateCenterZoom fills l_Move from the current center and that moved point at the
			// current zoom. The result is subtracted from the current center and bounded by
			// centerLimit on the 1000-unit scale.
			ZoomUtils.calculateCenterZoom(l_Move, l_Center, m_ViewWidth, m_ViewHeight, m_p_Camera.getM_Zoom());

			l_Move.x = m_p_Camera.getM_CenterX() - l_Move.x;
			l_Move.y = m_p_Camera.getM_CenterY() - l_Move.y;

			ZoomUtils.centerLimit(l_Move, m_p_Camera.getM_Zoom(), 1000);

			m_p_Camera.setM_CenterX((short)l_Move.x);
			m_p_Camera.setM_CenterY((short)l_Move.y);

			l_G7 = G7.Q_GET_IMAGE;
		}
		else{
			l_G7 = G7.FLAGS_TEST;
		}

		// Cleared on both paths so the same drag is not applied twice.
		m_f_Slide = false;
		return l_G7;

	}

	@Override
	protected G7 	qPTZSlide(){

		Point		l_Center = new Point();

		if (!m_f_Zoom){
			float l_Width;
			float l_Height;

			// A drag is mapped to a 0–1000 target. For an 800x600 view, a drag from (500,300) to
			// (400,300) gives 300, then 375, then x = 625, and y stays at 500.
			l_Width = m_ViewWidth/2 - m_Pt1.x + m_Pt2.x;
			l_Height = m_ViewHeight/2 - m_Pt1.y + m_Pt2.y;

			l_Width = 1000 * l_Width / (float)m_ViewWidth;
			l_Height = 1000 * l_Height / (float)m_ViewHeight;

			l_Center.x = (int)(1000 - l_Width);
			l_Center.y = (int)(1000 - l_Height);

		}else{
			// When a zoom is also pending, the first touch itself becomes the target, scaled to
			// the 1000-unit range.
			l_Center.x = m_Pt1.x * 1000 / m_ViewWidth;
			l_Center.y = m_Pt1.y * 1000 / m_ViewHeight;
		}

		ZoomUtils.centerLimitPTZ(l_Center, 1000);

		// The digital view is reset because the camera itself moves. A failed send keeps
		// Q_PTZ_SLIDE for a retry.
		m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
		m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
		m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
		m_p_Camera.setM_PTZ_X(l_Center.x);/*X*/
		m_p_Camera.setM_PTZ_Y(l_Center.y);/*Y*/
		m_p_Camera.setM_PTZ_Z(0);/*Z*/

		return m_p_EbooBox.PTZSlide(m_p_Camera) ? G7.R_PTZ_SLIDE : m_G7;

	}

	@Override
	protected G7 	rPTZSlide(){
		G7 l_G7 = m_G7;

		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK :
			// Only the slide flag is cleared. A pending zoom is picked up by FLAGS_TEST after the
			// new image.
			m_f_Slide	= false;
			l_G7		= G7.Q_GET_IMAGE;
			break;
		
		case TIMEOUT :
		case ERROR :
		case NO_NETWORK :
		case CONNECTION_CLOSED :
			m_p_Application.sendChangeStateToListener(-1,m_Ret);
			l_G7 = G7.IDLE;
			break;
		}

		return l_G7;

	}

	@Override
	protected G7 	zoom(){

		short l_Zoom = m_p_Camera.getM_Zoom();

		// The new level combines the current level with the gesture value and is kept between 1
		// and 20.
		m_p_Camera.setM_Zoom((short) ZoomUtils.calculateZoom(l_Zoom, m_Zoom, (short) ZOOM_MIN, (short) ZOOM_MAX));

		if(m_p_Camera.getM_Zoom()==ZOOM_MIN){
			m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
			m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
		}else {
			Point l_Point = new Point();

			l_Point.x = m_p_Camera.getM_CenterX();
			l_Point.y = m_p_Camera.getM_CenterY();

			// the center shift is computed with the zoom level before this step
			ZoomUtils.calculateCenterZoom(l_Point, m_Pt1, m_ViewWidth, m_ViewHeight, l_Zoom);

			// Unlike slide(), the computed shift is added to the current center before centerLimit
			// bounds it for the new zoom level.
			l_Point.x = m_p_Camera.getM_CenterX() + l_Point.x;
			l_Point.y = m_p_Camera.getM_CenterY() + l_Point.y;

			ZoomUtils.centerLimit(l_Point, m_p_Camera.getM_Zoom(), 1000);

			m_p_Camera.setM_CenterX((short)l_Point.x);
			m_p_Camera.setM_CenterY((short)l_Point.y);

		}

		m_f_Zoom = false;

		return G7.Q_GET_IMAGE;

	}

	@Override
	protected G7 	qPTZZoom(){

		m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
		m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
		m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);

		// Scaled by the camera's sensitivity in percent and truncated: a value of 50 with
		// sensitivity 80 gives Z = 40.
		float l_ZoomValue = ZoomUtils.calculateZoomPTZ(m_Zoom) * m_p_Camera.getM_ZoomSensitivity();
		l_ZoomValue /= 100.0f;

		m_p_Camera.setM_PTZ_X(0);/*X*/
		m_p_Camera.setM_PTZ_Y(0);/*Y*/
		m_p_Camera.setM_PTZ_Z((int)l_ZoomValue);/*Z*/

		return m_p_EbooBox.PTZZoom(m_p_Camera) ? G7.R_PTZ_ZOOM : m_G7;

	}

	@Override
	protected G7 	rPTZZoom(){

		G7 l_G7 = m_G7;

		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK :
			m_f_Zoom=false;
			l_G7 = G7.Q_GET_IMAGE;
			break;
		case TIMEOUT :
		case ERROR :
		case NO_NETWORK :
		case CONNECTION_CLOSED :
			m_p_Application.sendChangeStateToListener(-1,m_Ret);
			l_G7 = G7.IDLE;
			break;

		}

		return l_G7;

	}

	protected G7 	qPTZCenterZoom(){

		Point l_Point = new Point();

		l_Point.x = m_Pt1.x * 1000 / m_ViewWidth;
		l_Point.y = m_Pt1.y * 1000 / m_ViewHeight;

		ZoomUtils.centerLimitPTZ(l_Point, 1000);

		m_p_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
		m_p_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
		m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);

		m_p_Camera.setM_PTZ_X(l_Point.x);/*X*/
		m_p_Camera.setM_PTZ_Y(l_Point.y);/*Y*/
		m_p_Camera.setM_PTZ_Z(0);/*Z*/

		return m_p_EbooBox.PTZSlide(m_p_Camera) ? G7.R_PTZ_CENTER_ZOOM : m_G7;
	}

	protected G7 	rPTZCenterZoom(){

		G7 l_G7 = m_G7;

		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK :
			// On OK it chains to the zoom request. m_f_Zoom stays set until rPTZZoom succeeds.
			l_G7 = G7.Q_PTZ_ZOOM;
			break;
		case TIMEOUT :
		case ERROR :
		case NO_NETWORK :
		case CONNECTION_CLOSED :
			m_p_Application.sendChangeStateToListener(-1,m_Ret);
			l_G7 = G7.IDLE;
			break;

		}

		return l_G7;

	}

	protected G7 	getDate(){

		if(m_Date < m_p_Camera.getM_Date()){
			m_p_Camera.setM_Mode((byte)5);
		}
		else{
			m_p_Camera.setM_Mode((byte)7);
		}

		// getDate reads the inherited m_Date, so that field must hold the target when m_f_Date is
		// raised.
		m_p_Camera.setM_Date(m_Date);

		m_f_Date = false;

		return G7.Q_GET_IMAGE;

	}

	protected G7 	qSnapshot() {
		// Stays in Q_SNAPSHOT until the send is accepted.
		boolean l_Go;
		G7 l_G7 = m_G7;
		
		l_Go = m_p_EbooBox.snapshot(m_p_Camera);

		if(l_Go)
			l_G7 = G7.R_SNAPSHOT;
		
		return l_G7;
	}
	
	protected G7 	rSnapshot() {

		Bitmap l_Bitmap;
		String l_FileNamePath;
		File l_File;
		ByteArrayOutputStream l_Buffer;
		G7 l_G7 = m_G7;
		
		m_Ret = m_p_EbooBox.answer();
		switch(m_Ret){
		case OK :
			//We get the file buffer
			l_Buffer = m_p_Camera.getM_FileBuffer();
			//We transform the file in the format we want
			l_Bitmap = BitmapUtils.decodeByteArray(l_Buffer.toByteArray(), 0, l_Buffer.size(), BitmapUtils.DEFAULT_SIZE, BitmapUtils.DEFAULT_SIZE);
			//We save the file
			l_FileNamePath = MediaStore.Images.Media.insertImage(m_p_Application.getApplicationContext().getContentResolver(), l_Bitmap, null, null);
			//If we have a problem to save the file
			if(l_FileNamePath == null){
				l_FileNamePath = Environment.getExternalStorageDirectory().getPath();
				l_File = new File(Environment.getExternalStorageDirectory().getPath()+"/pictures");
				if(!l_File.exists())
					l_File.mkdirs();
				l_FileNamePath = MediaStore.Images.Media.insertImage(m_p_Application.getApplicationContext().getContentResolver(), l_Bitmap, null, null);
			}
			//If we don't succeed anyway
			if(l_FileNamePath == null)
				m_p_Application.sendChangeStateToListener(-1, RET.PHOTO_NOT_SHOT);
			m_f_Snapshot =false;
			l_G7 = G7.FLAGS_TEST;
			break;

		// Connection failures go to IDLE with m_f_Snapshot still set. Only ERROR and NO_DATA
		// report a failed photo and return to FLAGS_TEST.
		case TIMEOUT :
		case NO_NETWORK :
		case CONNECTION_CLOSED :
			m_p_Application.sendChangeStateToListener(-1,m_Ret);
			l_G7 = G7.IDLE;
			break;
		case ERROR :
		case NO_DATA :
			m_p_Application.sendChangeStateToListener(-1,RET.PHOTO_NOT_SHOT);
			m_f_Snapshot = false;
			l_G7 = G7.FLAGS_TEST;
			break;
		}
		
		return l_G7;
	}
	
	protected G7 	qSetEventMatrice(){
		Rect			l_Rect;
		G7 				l_G7;

		double l_Col;
		double l_Row;
		short l_Zoom;
		
		int l_X1;
		int l_X2;
		int l_Y1;
		int l_Y2;
		
		// The event matrix is a 40x30 grid; select the cells visible at the current zoom and center
		l_Zoom		= m_p_Camera.getM_Zoom();
		// At zoom 2 with the center at (500,500): 20 columns and 15 rows, X1 = ceil(20-10) = 10
		// and Y1 = ceil(15-7.5) = 8, giving Rect(10,8,30,23). At zoom 1 the same center gives the
		// whole grid, (0,0,40,30).
		l_Col		= Math.ceil((double) Protocol.EVENT_MATRIX_NB_COLUMN / l_Zoom);
		l_Row		= Math.ceil((double) Protocol.EVENT_MATRIX_NB_LINE / l_Zoom);
		
		l_X1		= (int) Math.ceil(Protocol.EVENT_MATRIX_NB_COLUMN*m_p_Camera.getM_CenterX()/1000.0f - Protocol.EVENT_MATRIX_NB_COLUMN/(l_Zoom*2.0f));
		l_Y1		= (int) Math.ceil(Protocol.EVENT_MATRIX_NB_LINE*m_p_Camera.getM_CenterY()/1000.0f - Protocol.EVENT_MATRIX_NB_LINE/(l_Zoom*2.0f));
		l_X2		= (int) (l_X1 + l_Col);
		l_Y2		= (int) (l_Y1 + l_Row);
		
		l_Rect		= new Rect(l_X1, l_Y1, l_X2, l_Y2);

		l_G7		= m_G7;
		if (m_p_EbooBox.setEventMatrix(l_Rect,m_p_Camera))
			l_G7 	= G7.R_SET_EVENT_MATRICE;
		
		return l_G7;

	}

	protected G7		rSetEventMatrice(){
		G7				l_G7;
		RET				l_Ret;

		l_G7 		= m_G7;
		// The result is also kept in m_Ret so that g7() returns it.
		l_Ret 		= m_Ret = m_p_EbooBox.answer();
		switch(l_Ret){
		case OK :
			// The flag is cleared only on OK. After a failure it stays set, and any value not
			// listed makes the next call read the answer again.
			m_f_EventMatrice = false;
			l_G7 	= G7.FLAGS_TEST;
			break;

			case TIMEOUT :
			case ERROR :
			case NO_NETWORK :
			case CONNECTION_CLOSED :
				m_p_Application.sendChangeStateToListener(-1,m_Ret);
				l_G7 = G7.IDLE;
				break;
		}

		return l_G7;

	}

	protected G7 	play(){

		long l_Lag;
		int l_ReadSpeed;
		long l_Date;
		G7 l_G7;
		VCRContext l_VCRContext;

		l_G7		= m_G7;
		l_VCRContext = m_p_Camera.getM_VCRContext();
		l_Lag = l_VCRContext.getM_Lag();
		l_ReadSpeed = m_p_Camera.getM_VCRContext().getM_ReadSpeed();
		l_Date = m_p_Camera.getM_Date();
		// The first step uses a lag of 2 ms. Later steps use the milliseconds elapsed since the
		// camera's timestamp, and the lag is stored for the next call.
		if(l_Lag > 0)
			l_Lag = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp();
		else		
			l_Lag = 2;
		
		l_VCRContext.setM_Lag(l_Lag);
		// Playback advances from the requested date by speed times lag: speed 4 with a 500 ms lag
		// adds 2000.
		l_Date = m_p_Camera.getM_RequestedDate() + (int) (l_ReadSpeed*l_Lag);

		// Positive speeds use mode 9, or mode 5 at speed 1, and never step behind the camera's
		// date. Zero or negative speeds use mode 8 and never step ahead, with 2 as the minimum
		// move.
		if(l_ReadSpeed > 0){
			if(l_ReadSpeed !=1){
				m_p_Camera.setM_Mode((byte)9);
			}
			else{
				m_p_Camera.setM_Mode((byte)5);
			}
			if (l_Date < m_p_Camera.getM_Date())
				l_Date=m_p_Camera.getM_Date()+2;
		}
		else{
			m_p_Camera.setM_Mode((byte)8);
			if (l_Date > m_p_Camera.getM_Date())
				l_Date=m_p_Camera.getM_Date()-2;
		}
		m_p_Camera.setM_Date(l_Date);

		l_G7 = G7.Q_GET_IMAGE;

		return l_G7;

	}

	protected G7 	previousImage(){

		G7 l_G7 = m_G7;

		// Mode 2 is set on every pass. The request is sent only once more than 750 ms have passed
		// since the camera's timestamp: after 300 ms the state stays PREVIOUS_IMAGE, and after
		// 1000 ms it becomes Q_GET_IMAGE.
		m_p_Camera.setM_Mode((byte)2);

		l_G7 = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp() > DELAY_BETWEEN_CONTROL ? G7.Q_GET_IMAGE : l_G7;

		return l_G7;

	}

	protected G7 	nextImage(){

		G7 l_G7 = m_G7;

		// The same pacing as previousImage applies, with mode 1.
		m_p_Camera.setM_Mode((byte)1);

		l_G7 = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp() > DELAY_BETWEEN_CONTROL ? G7.Q_GET_IMAGE : l_G7;

		return l_G7;

	}

	protected G7 	previousEvent(){

		G7 l_G7 = m_G7;

		// The same pacing as previousImage applies, with mode 4.
		m_p_Camera.setM_Mode((byte)4);

		l_G7 = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp() > DELAY_BETWEEN_CONTROL ? G7.Q_GET_IMAGE : l_G7;

		return l_G7;

	}

	protected G7 	nextEvent(){

		G7 l_G7 = m_G7;

		// The same pacing as previousImage applies, with mode 3.
		m_p_Camera.setM_Mode((byte)3);

		l_G7 = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp() > DELAY_BETWEEN_CONTROL ? G7.Q_GET_IMAGE : l_G7;

		return l_G7;

	}

	public boolean isM_f_RealTime() {
		return m_f_RealTime;
	}

	/**
	 * Only requests a swap. The real-time, calendar and VCR flags all lead to the same SWAP_MODE
	 * pass, which acts on the camera's current display mode.
	 */
	public	void setM_f_RealTime(boolean p_f_RealTime) {
		m_f_RealTime = p_f_RealTime;

	}
	
	public boolean isM_f_Calendar() {
		return m_f_Calendar;
	}

	public	void setM_f_Calendar(boolean p_f_Calendar) {
		m_f_Calendar = p_f_Calendar;

	}

	public boolean isM_f_VCR() {
		return m_f_VCR;
	}

	public	void setM_f_VCR(boolean p_f_VCR) {
		m_f_VCR = p_f_VCR;

	}

	public boolean isM_f_Date() {
		return m_f_Date;
	}

	/**
	 * Selects DATE in FLAGS_TEST, below snapshot and display in priority. Setting it during INIT
	 * has no effect because each INIT pass clears it.
	 */
	public	void setM_f_Date(boolean p_f_Date) {
		m_f_Date = p_f_Date;

	}

}
