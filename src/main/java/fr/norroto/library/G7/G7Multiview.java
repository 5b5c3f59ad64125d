/*
 * Shows a page of several cameras, polled one after another by a state machine that advances one
 * step per g7() call. SET_PAGE builds the list of eligible cameras. SET_CAMERA then picks each one
 * in turn, its image is requested and polled, and DISPLAY turns the result into a bitmap, drawing
 * a placeholder when there is no usable frame. After the last camera of each round, SYNC_DATE
 * computes a shared reference date for VCR playback. setPage writes that date into every camera
 * when a page is rebuilt, and play() also writes it directly.
 */
package fr.norroto.library.G7;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import fr.norroto.library.Application;
import fr.norroto.library.R;
import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.BitmapUtils;
import fr.norroto.library.vcr.VCRContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class G7Multiview extends G7Display
{
  /**
   * IDLE has no case in g7(), so once reached each call only returns m_Ret.
   */
  private enum State { IDLE, INIT, FLAGS_TEST, DISPLAY, Q_GET_IMAGE, R_GET_IMAGE, ROTATION, SET_PAGE, SET_CAMERA, SYNC_DATE };
  private State m_State;

  private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Milliseconds that play() adds or subtracts so the reference date moves past the leading
   * camera.
   */
  private static final int EPSILON = 2;
  /**
   * Minimum milliseconds since the first camera's timestamp before a previous/next step leaves
   * SYNC_DATE.
   */
  private static final int DELAY_BETWEEN_CONTROL = 750;

  /**
   * Date shared by every camera on the page.
   */
  private long m_ReferenceDate;

  private boolean m_f_Page;
  private boolean m_f_SyncDate;

  private int m_Index;
  private List<Camera> m_CameraArray;

  /**
   * Declared again in this class, so g7() returns this field and not the one in G7Display.
   */
  private RET m_Ret;

  /*************************************************************************************
   * Constructeur.
   ************************************************************************************/
  public G7Multiview(Application p_Application)
  {
    m_p_Application = p_Application;
    m_p_EbooBox = p_Application.getM_p_EbooBox();
    m_CameraArray = new ArrayList<Camera>();
    m_State = State.INIT;
    m_Ret = RET.OK;
  } // G7Multiview

  @SuppressWarnings("incomplete-switch")
  @Override
  public RET g7()
  {
    switch(m_State)
    {
    case INIT:
    {
      m_ReferenceDate = -1;
      List<Camera> m_CameraList = m_p_EbooBox.getM_CameraList();
      for(int i = 0; i < m_CameraList.size(); i++)
      {
        Camera m_Camera = m_CameraList.get(i);
        // The reference date is taken from the first camera with a positive date, or from the
        // current time if there is none.
        if((m_ReferenceDate < 0) && (m_Camera.getM_Date() > 0)) m_ReferenceDate = m_Camera.getM_Date();
        m_Camera.setM_ImageRef(0);
        m_Camera.setM_CenterX(Camera.DEFAULT_CENTER_X);
        m_Camera.setM_CenterY(Camera.DEFAULT_CENTER_Y);
        m_Camera.setM_Zoom(Camera.DEFAULT_ZOOM);

        // Calendar cameras, and VCR cameras that are stepping or paused, are set to mode 5.
        switch(m_Camera.getM_DisplayMode())
        {
        case CALENDAR: m_Camera.setM_Mode((byte)5); break;
        case VCR:
        {
          switch(m_Camera.getM_VCRContext().getM_VCRControl())
          {
          case NEXT_EVENT:
          case PREVIOUS_EVENT:
          case PAUSE: m_Camera.setM_Mode((byte)5); break;
          }
        }
        break;
        } // Switch mode.
      } // for
      if(m_ReferenceDate < 0) m_ReferenceDate = System.currentTimeMillis();

      m_Index = -1;
      m_f_Page = false;
      m_f_Rotation = 0;
      m_f_Display = false;
      m_f_SyncDate = false;
      m_State = State.SET_PAGE;
    }
    break;

    // Priority: page rebuild, rotation, display, date sync, and otherwise the next camera.
    case FLAGS_TEST:
      if(m_f_Page) m_State = State.SET_PAGE;
      else if(isM_f_Rotation()) m_State = State.ROTATION;
      else if(m_f_Display) m_State = State.DISPLAY;
      else if(m_f_SyncDate) m_State = State.SYNC_DATE;
      else m_State = State.SET_CAMERA;
      break;

    case SET_PAGE: m_State = setPage(); break;
    case ROTATION: m_State = rotation(); break;
    case SET_CAMERA: m_State = setCamera(); break;
    case Q_GET_IMAGE: m_State = qGetImage(); break;
    case R_GET_IMAGE: m_State = rGetImage(); break;
    case DISPLAY: m_State = display(); break;
    case SYNC_DATE: m_State = synchDate(); break;
    }

    return m_Ret;
  }

  @Override
  protected State qGetImage()
  {
    State l_State;
    if(m_p_Camera.isDisplayable())
    {
      // If the box refuses the request, the state stays Q_GET_IMAGE and the request is retried on
      // the next call.
      if(m_p_EbooBox.getImage(m_p_Camera)) l_State = State.R_GET_IMAGE;
      else l_State = this.m_State;
    }
    else
    {
      Bitmap m_ImageBitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
      Canvas m_Canvas = new Canvas(m_ImageBitmap);

      Bitmap m_TempBitmap = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.forbidden);
      if(m_TempBitmap != null)
      {
        // The icon takes half of the smaller side, centred. For 640x480 it is 240 square, drawn at
        // (200,120).
        int m_Dimension = (int)(Math.min(m_Canvas.getWidth(), m_Canvas.getHeight()) * 0.5f);
        m_TempBitmap = BitmapUtils.resizeBitmap(m_TempBitmap, m_Dimension, m_Dimension);
        m_Canvas.drawBitmap(m_TempBitmap, (m_Canvas.getWidth() - m_TempBitmap.getWidth()) / 2, (m_Canvas.getHeight() - m_TempBitmap.getHeight()) / 2, SCALE_PAINT);
        m_TempBitmap.recycle();
      } // if
      m_p_Camera.setM_ImageRef(0);
      m_p_Camera.setM_ImageBitmap(m_ImageBitmap);
      m_p_Application.sendChangeStateToListener(1, m_Ret);
      // Goes back to FLAGS_TEST without setting m_f_Display, because the placeholder has already
      // been reported.
      l_State = State.FLAGS_TEST;
    } // else

    return l_State;
  } // qGetImage

  @Override
  protected State rGetImage()
  {
    State l_State = this.m_State;

    m_Ret = m_p_EbooBox.answer();
    switch(m_Ret)
    {
    case OK: m_f_Display = true; l_State = State.FLAGS_TEST; break;
    case TIMEOUT:
    case ERROR:
    case NO_NETWORK:
    // A network failure stops the machine in IDLE.
    case CONNECTION_CLOSED: m_p_Application.sendChangeStateToListener(-1, m_Ret); l_State = State.IDLE; break;
    } // switch

    return l_State;
  } // rGetImage

  @Override
  protected State display()
  {
    // Cameras that filter missing images skip drawing but still clear the flag.
    if(m_p_Camera.isFilterNoImage())
    {
      m_f_Display = false;
      return State.FLAGS_TEST;
    } // if

    // Status 0 draws a no-image placeholder and 3 a disconnected one. Status 1 merges the
    // sub-images, and any other status draws nothing.
    switch(m_p_Camera.getM_Status())
    {
    case 0:
    {
      Bitmap m_ImageBitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
      Canvas m_Canvas = new Canvas(m_ImageBitmap);

      Bitmap m_TempBitmap = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.no_image);
      if(m_TempBitmap != null)
      {
        int m_Dimension = (int)(Math.min(m_Canvas.getWidth(), m_Canvas.getHeight()) * 0.5f);
        m_TempBitmap = BitmapUtils.resizeBitmap(m_TempBitmap, m_Dimension, m_Dimension);
        m_Canvas.drawBitmap(m_TempBitmap, (m_Canvas.getWidth() - m_TempBitmap.getWidth()) / 2, (m_Canvas.getHeight() - m_TempBitmap.getHeight()) / 2, SCALE_PAINT);
        m_TempBitmap.recycle();
      } // if
      m_p_Camera.setM_ImageRef(0);
      m_p_Camera.setM_ImageBitmap(m_ImageBitmap);
      m_p_Application.sendChangeStateToListener(1, m_Ret);
      break;
    } // case 0: pas d'image.

    case 3:
    {
      Bitmap m_ImageBitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(), m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
      Canvas m_Canvas = new Canvas(m_ImageBitmap);

      Bitmap m_TempBitmap = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.camera_disconnected);
      if(m_TempBitmap != null)
      {
        int m_Dimension = (int)(Math.min(m_Canvas.getWidth(), m_Canvas.getHeight()) * 0.5f);
        m_TempBitmap = BitmapUtils.resizeBitmap(m_TempBitmap, m_Dimension, m_Dimension);
        m_Canvas.drawBitmap(m_TempBitmap, (m_Canvas.getWidth() - m_TempBitmap.getWidth()) / 2, (m_Canvas.getHeight() - m_TempBitmap.getHeight()) / 2, SCALE_PAINT);
        m_TempBitmap.recycle();
      } // if
      m_p_Camera.setM_ImageRef(0);
      m_p_Camera.setM_ImageBitmap(m_ImageBitmap);
      m_p_Application.sendChangeStateToListener(1, m_Ret);
    } // case 3: caméra déconnectée.
    break;

    case 1:
    {
      if(m_p_Camera.getM_NbImage() > 0)
      {
        // The frame size comes from the image dimensions, or from the camera size when those are
        // zero.
        Bitmap m_ImageBitmap = Bitmap.createBitmap(
          (m_p_Camera.getM_ImageWidth() > 0)?(m_p_Camera.getM_ImageWidth()):(m_p_Camera.getM_Width()),
          (m_p_Camera.getM_ImageHeight() > 0)?(m_p_Camera.getM_ImageHeight()):(m_p_Camera.getM_Height()),
          Bitmap.Config.RGB_565);
        Canvas m_Canvas = new Canvas(m_ImageBitmap);

        Bitmap m_Bitmap = m_p_Camera.getM_ImageBitmap();
        // The previous frame is drawn first, so the sub-images only overwrite the regions they
        // cover.
        if(m_Bitmap != null) m_Canvas.drawBitmap(m_Bitmap, 0, 0, SCALE_PAINT);

        ArrayList<Map<String, Object>> m_UnderImage = m_p_Camera.getM_UnderImage();
        // Counts up to getM_NbImage(), so m_UnderImage must hold at least that many entries.
        for(int i = 0; i < m_p_Camera.getM_NbImage(); i++)
        {
          Short m_OffsetX = (Short)m_UnderImage.get(i).get(Camera.IMAGE_OFFSET_X);
          Short m_OffsetY = (Short)m_UnderImage.get(i).get(Camera.IMAGE_OFFSET_Y);
          int m_Size = (Integer)m_UnderImage.get(i).get(Camera.IMAGE_SIZE);

          // Decoding is bounded by the canvas size.
          m_Bitmap = BitmapUtils.decodeByteArray((byte[])m_UnderImage.get(i).get(Camera.IMAGE_BUFFER), 0, m_Size, m_Canvas.getWidth(), m_Canvas.getHeight());
          if(m_Bitmap != null)
          {
            m_Canvas.drawBitmap(m_Bitmap, m_OffsetX, m_OffsetY, SCALE_PAINT);
            m_UnderImage.get(i).clear();
            m_Bitmap.recycle();
          } // if
        } // for
        // The whole list is emptied, including entries that failed to decode, so each batch is
        // drawn once.
        m_UnderImage.clear();

        m_p_Camera.setM_ImageBitmap(m_ImageBitmap);
        m_p_Application.sendChangeStateToListener(1, m_Ret);
      } // if
    } // case 1: rafraîchissement des sous-images.
    break;
    } // switch

    m_f_Display = false;
    return State.FLAGS_TEST;
  } // display

  @Override
  protected State rotation()
  {
    // Dimensions are not swapped here; only the page flag and one rotation request are cleared.
    m_f_Page = false;
    setM_f_Rotation(false);
    return State.FLAGS_TEST;
  } // rotation

  protected State setPage()
  {
    m_CameraArray.clear();
    List<Camera> m_CameraList = m_p_EbooBox.getM_CameraList();
    for(int i = 0; i < m_CameraList.size(); i++)
    {
      Camera m_Camera = m_CameraList.get(i);
      m_Camera.setM_ImageRef(0);
      m_Camera.setM_ImageBitmap(null);
      m_Camera.setM_Date(m_ReferenceDate);
      // Every camera is reset and given the reference date, but only eligible ones are put in the
      // round.
      if(m_Camera.isM_f_Eligible()) m_CameraArray.add(m_Camera);
    } // for

    // -1 makes the next setCamera() start at index 0.
    m_Index = -1;
    m_f_Page = false;
    return State.FLAGS_TEST;
  } // setPage

  protected State setCamera()
  {
    // Cycles through the cameras, wrapping from the last to the first; with none, the loop waits
    // in FLAGS_TEST for a page.
    if(m_CameraArray.isEmpty()) return State.FLAGS_TEST;
    // From -1 with one camera, the index becomes 0, which is also the last index, so the date sync
    // runs every round.
    if(m_Index == m_CameraArray.size() - 1) m_Index = 0;
    else m_Index++;

    m_p_Camera = m_CameraArray.get(m_Index);

    // The sync flag is tested after the display flag in FLAGS_TEST, so it runs only once this
    // camera's image has been shown.
    if(m_Index == m_CameraArray.size() - 1) m_f_SyncDate = true;
    return State.Q_GET_IMAGE;
  } // setCamera

  protected State synchDate()
  {
    State l_State = this.m_State;

    // Uses the display mode of the last camera in the round.
    switch(m_p_Camera.getM_DisplayMode())
    {
    case REAL_TIME: l_State = State.FLAGS_TEST; break;
    case CALENDAR: l_State = State.FLAGS_TEST; break;
    case VCR:
    {
      VCRContext m_VCRContext = m_p_Camera.getM_VCRContext();
      if(m_VCRContext.isM_f_Play()) l_State = play();
      else if(m_VCRContext.isM_f_PreviousImage()) l_State = previousImage();
      else if(m_VCRContext.isM_f_NextImage()) l_State = nextImage();
      else l_State = State.FLAGS_TEST;
    }
    break;
    } // switch.

    // previousImage() and nextImage() can return SYNC_DATE, which keeps the machine here on later
    // calls even though the flag is cleared.
    m_f_SyncDate = false;
    return l_State;
  } // synchDate

  protected State play()
  {
    float m_MaxTime = -1;
    Camera m_MaxCamera = null;
    for(int i = 0; i < m_CameraArray.size(); i++)
    {
      Camera m_Camera = m_CameraArray.get(i);
      // Only displayable cameras with a status above zero are considered. The elapsed time comes
      // from the first such camera.
      if(m_Camera.isDisplayable() && (m_Camera.getM_Status() > 0))
      {
        if(m_MaxTime < 0) m_MaxTime = System.currentTimeMillis() - m_Camera.getM_TimeStamp();
        else if((m_MaxCamera.getM_VCRContext().getM_ReadSpeed() > 0)
          ? (m_MaxCamera.getM_Date() >= m_Camera.getM_Date())
          : (m_MaxCamera.getM_Date() <= m_Camera.getM_Date()))
          continue;

        m_MaxCamera = m_Camera;
      } // if
    } // for
    if(m_MaxTime < 0) return State.FLAGS_TEST;

    // Requested date plus speed times elapsed time. Example: 10000 + 2*500 = 11000.
    m_ReferenceDate = m_MaxCamera.getM_RequestedDate() + (int)(m_MaxCamera.getM_VCRContext().getM_ReadSpeed() * m_MaxTime);
    if(m_MaxCamera.getM_VCRContext().getM_ReadSpeed() > 0)
    {
      // Playback never falls behind the leading camera. If that camera is at 11500, the date
      // becomes 11502.
      if(m_ReferenceDate < m_MaxCamera.getM_Date()) m_ReferenceDate = m_MaxCamera.getM_Date() + EPSILON;
    } // if
    else
    {
      if(m_ReferenceDate > m_MaxCamera.getM_Date()) m_ReferenceDate = m_MaxCamera.getM_Date() - EPSILON;
    } // else
    // All cameras, eligible or not, get the new date.
    for(int i = 0; i < m_CameraArray.size(); i++) m_CameraArray.get(i).setM_Date(m_ReferenceDate);
    return State.FLAGS_TEST;
  } // play

  protected State previousImage()
  {
    State l_State = this.m_State;

    float m_MaxTime = 0;
    Camera m_MaxCamera = null;
    for(int i = 0; i < m_CameraArray.size(); i++)
    {
      Camera m_Camera = m_CameraArray.get(i);
      // The first camera always seeds the choice and the elapsed time, whether it is displayable
      // or not.
      if(i == 0)
      {
        m_MaxTime = System.currentTimeMillis() - m_Camera.getM_TimeStamp();
        m_MaxCamera = m_Camera;
      }
      else if(m_Camera.isDisplayable() && (m_Camera.getM_NbImage() > 0) &&
        (m_MaxCamera.getM_Date() < m_Camera.getM_Date()))
          m_MaxCamera = m_Camera;
    } // for
    // Keeps the latest date among cameras that have images. It reaches the cameras at the next
    // setPage().
    m_ReferenceDate = m_MaxCamera.getM_Date();

    // Before 750 ms have passed the state stays SYNC_DATE and the search is repeated.
    if(m_MaxTime >= DELAY_BETWEEN_CONTROL) l_State = State.FLAGS_TEST;
    return l_State;
  } // previousImage

  protected State nextImage()
  {
    State l_State = this.m_State;

    float m_MaxTime = 0;
    Camera m_MaxCamera = null;
    for(int i = 0; i < m_CameraArray.size(); i++)
    {
      Camera m_Camera = m_CameraArray.get(i);
      if(i == 0)
      {
        m_MaxTime = System.currentTimeMillis() - m_Camera.getM_TimeStamp();
        m_MaxCamera = m_Camera;
      }
      else if(m_Camera.isDisplayable() && (m_Camera.getM_NbImage() > 0) &&
        (m_MaxCamera.getM_Date() > m_Camera.getM_Date())) m_MaxCamera = m_Camera;
    } // for
    // Keeps the earliest date. Otherwise this works the same as previousImage().
    m_ReferenceDate = m_MaxCamera.getM_Date();

    if(m_MaxTime >= DELAY_BETWEEN_CONTROL) l_State = State.FLAGS_TEST;
    return l_State;
  } // nextImage

  /* Getter. */
  public List<Camera> getM_CameraArray() { return m_CameraArray; } // getM_CameraArray
  public boolean isM_f_Page() { return m_f_Page; }

  /* Setter. */
  public void setM_CameraArray(List<Camera> m_CameraArray) { this.m_CameraArray = m_CameraArray; } // setM_CameraArray
  /**
   * Setting true makes the next FLAGS_TEST rebuild the page and restart from the first camera.
   */
  public void setM_f_Page(boolean f_Page) { m_f_Page = f_Page; }
} // G7Multiview
