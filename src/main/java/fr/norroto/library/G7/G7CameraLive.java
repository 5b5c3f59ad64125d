/*
 * Drives a single live camera view as a state machine that advances one step per call to g7().
 * Each pass through FLAGS_TEST picks one pending request by priority: rotation, slide, zoom,
 * snapshot, display, and otherwise a fresh image. Requests to the camera (image, pan/tilt slide,
 * zoom) are sent in a Q_ state and polled in the matching R_ state until CameraLive.answer()
 * returns OK. The flags are shared with the enclosing view code, which raises them. The handlers
 * clear them once served.
 */
package fr.norroto.library.G7;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.MediaStore;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.CameraLive;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.zoom.ZoomUtils;

public class G7CameraLive extends G7SingleView
{
  /**
   * Source of image, slide and zoom requests; every R_ state polls its answer().
   */
  private CameraLive m_p_CameraLive;
  
  /*************************************************************************************
   * Constructeur.
   ************************************************************************************/
  public G7CameraLive(Application p_Application)
  {
    m_p_Application = p_Application;
    m_p_CameraLive = p_Application.getM_p_CameraLive();
    m_p_Camera = p_Application.getM_p_Camera();
    // The first g7() call resets zoom and flags before anything is requested.
    m_G7 = G7.INIT;
  }
  
  @SuppressWarnings("incomplete-switch")
  @Override
  public RET g7()
  {
    // One transition per call; states with no case here leave the machine unchanged.
    switch(m_G7)
    {
    case INIT:
      m_p_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);
      m_f_Rotation = 0;
      m_f_Slide = false;
      m_f_Zoom = false;
      m_f_Display = false;
      m_f_Snapshot = false;
      m_Ret = RET.OK;
      m_G7 = G7.FLAGS_TEST;
    break;
    
    case FLAGS_TEST:
      if(isM_f_Rotation()) m_G7 = G7.ROTATION;
      else if(m_f_Slide)
      {
        // Pilotable cameras get a real pan/tilt command; the others just clear the flag and reload
        // the image.
        if ( m_p_Camera.isPilotable() )
          m_G7 = G7.Q_PTZ_SLIDE;
        else
          m_G7 = G7.SLIDE;
      }
      else if(m_f_Zoom)
      {
        if ( m_p_Camera.isPilotable() )
          m_G7 = G7.Q_PTZ_ZOOM;
        else
          m_G7 = G7.ZOOM;
      }
      else if(m_f_Snapshot) m_G7 = G7.SNAPSHOT;
      else if(m_f_Display) m_G7 = G7.DISPLAY;
      else m_G7 = G7.Q_GET_IMAGE;
    break;
    
    case Q_GET_IMAGE: m_G7 = qGetImage(); break;
    case R_GET_IMAGE: m_G7 = rGetImage(); break;
    case DISPLAY: m_G7 = display(); break;
    
    case ROTATION: m_G7 = rotation(); break;
    
    case SLIDE: m_G7 = slide(); break;
    case Q_PTZ_SLIDE: m_G7 = qPTZSlide(); break;
    case R_PTZ_SLIDE: m_G7 = rPTZSlide(); break;
    
    case ZOOM: m_G7 = zoom(); break;
    case Q_PTZ_ZOOM: m_G7 = qPTZZoom(); break;
    case R_PTZ_ZOOM: m_G7 = rPTZZoom(); break;
    
    case SNAPSHOT: m_G7 = snapshot(); break;
    }

    // Only INIT and rGetImage update m_Ret, so a PTZ failure does not show up here.
    return m_Ret;
  }

  /**
   * Sends the request without waiting; the answer is collected on the next call.
   */
  @Override protected G7 qGetImage() { m_p_CameraLive.getImage(); return G7.R_GET_IMAGE; }

  @Override
  protected G7 rGetImage()
  {
    G7 lG7 = this.m_G7;

    m_Ret = m_p_CameraLive.answer();
    switch(m_Ret)
    {
    case OK: m_f_Display = true; lG7 = G7.FLAGS_TEST; break;
    case TIMEOUT:
    case ERROR:
    case NO_NETWORK:
    // Errors are reported with -1 but the state is kept, so the next call polls again; any other
    // answer also keeps waiting.
    case CONNECTION_CLOSED: m_p_Application.sendChangeStateToListener(-1, m_Ret); break;
    } // switch

    return lG7;
  }

  @Override protected G7 display()
  {
    // Code 1 tells the listener that a new image is ready.
    m_p_Application.sendChangeStateToListener(1, m_Ret);

    m_f_Display = false;
    return G7.FLAGS_TEST;
  }

  @Override protected G7 rotation()
  {
    // A rotation swaps the stored width and height, then asks for an image at the new size.
    short Width = m_p_Camera.getM_Width();
    m_p_Camera.setM_Width(m_p_Camera.getM_Height());
    m_p_Camera.setM_Height(Width);

    setM_f_Rotation(false);

    return G7.Q_GET_IMAGE;
  }

  @Override protected G7 slide()
  {
    m_f_Slide = false;
    return G7.Q_GET_IMAGE;
  }

  @Override protected G7 qPTZSlide()
  {
    Point Pt = new Point();
    
    // Moves the drag end point by the offset from the drag start to the view centre. Example with
    // an 800-wide view, Pt1.x=500 and Pt2.x=300: 300+(400-500)=200.
    Pt.x = m_Pt2.x + (m_ViewWidth/2 - m_Pt1.x);
    Pt.y = m_Pt2.y + (m_ViewHeight/2 - m_Pt1.y);

    // Scales to thousandths of the view with integer division: 200*1000/800=250.
    Pt.x = (Pt.x * 1000) / m_ViewWidth;
    Pt.y = (Pt.y * 1000) / m_ViewHeight;
      
    // Mirrors the axis: 1000-250 gives 750.
    Pt.x =  (1000 - Pt.x);
    Pt.y =  (1000 - Pt.y);

    ZoomUtils.centerLimitPTZ( Pt, 1000 );
    
    m_p_Camera.setM_PTZ_X( Pt.x);
    m_p_Camera.setM_PTZ_Y( Pt.y );
    m_p_Camera.setM_PTZ_Z( 0 );

    m_p_CameraLive.PTZSlide();
    
    return G7.R_PTZ_SLIDE;
  }
  
  @Override protected G7 rPTZSlide()
  {
    G7 lG7 = this.m_G7;
    
    RET lRet = m_p_CameraLive.answer();
    
    // Only OK ends the slide; any other answer keeps polling and leaves the flag set.
    switch ( lRet )
    {
    case OK:
      m_f_Slide = false;
      lG7 = G7.Q_GET_IMAGE;
      break;
      
    }
    
    return lG7;
  }

  @Override protected G7 zoom()
  {
    m_f_Zoom = false;
    return G7.Q_GET_IMAGE;
  }
  
  @Override protected G7 qPTZZoom()
  {
    Point Pt = new Point();
    
    Pt.x = m_Pt1.x;
    Pt.y = m_Pt1.y;

    // The tap point in thousandths of the view. Example: x=200 in an 800-wide view gives 250.
    Pt.x = (Pt.x * 1000) / m_ViewWidth;
    Pt.y = (Pt.y * 1000) / m_ViewHeight;
      
    m_p_Camera.setM_PTZ_X( Pt.x);
    m_p_Camera.setM_PTZ_Y( Pt.y );
    // A zoom factor of 1.5 is sent as 150.
    m_p_Camera.setM_PTZ_Z( (int)(m_Zoom * 100.0f) );

    m_p_CameraLive.PTZZoom();
    
    return G7.R_PTZ_ZOOM;
  }
  
  @Override 
  protected G7 rPTZZoom()
  {    
    G7 lG7 = this.m_G7;
    
    RET Ret = m_p_CameraLive.answer();
    switch( Ret )
    {
    case OK:
      m_f_Zoom = false;
      lG7 = G7.Q_GET_IMAGE;
      break;
    } // switch
    
    return lG7;
  }

  protected G7 snapshot()
  {
    Bitmap Bmp = m_p_Camera.getM_ImageBitmap();
    String Url = null;

    // Saves the current frame to the device gallery through the MediaStore content resolver.
    if ( Bmp != null )
       Url = MediaStore.Images.Media.insertImage(m_p_Application.getApplicationContext().getContentResolver(), m_p_Camera.getM_ImageBitmap(), null, null);

    // PHOTO_NOT_SHOT is sent when there is no bitmap or the insert returned null; the flag is
    // cleared in either case.
    if ( Bmp == null || Url == null )
     m_p_Application.sendChangeStateToListener(-1, RET.PHOTO_NOT_SHOT);

    m_f_Snapshot = false;
    return G7.FLAGS_TEST;
  }
} // G7CameraLive
