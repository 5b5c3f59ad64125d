/*
 * Base for the display state machines, holding the references, return code and request flags they
 * share. g7() runs one step; the image, display and rotation actions return the next state.
 */
package fr.norroto.library.G7;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error.RET;

public abstract class G7Display
{
  protected Application m_p_Application;
  protected Camera m_p_Camera;

  protected EbooBox m_p_EbooBox;
  protected long m_Date;
  protected RET m_Ret;

  /**
   * Counts pending rotation requests rather than storing a yes/no flag.
   */
  protected int m_f_Rotation;
  protected boolean m_f_Display;

  public boolean isM_f_Rotation() { return m_f_Rotation != 0; }
  public void setM_f_Rotation(boolean f_Rotation)
  {
    // Each true adds one and each false removes one, with a floor of zero. After two requests and
    // one clear, a rotation is still pending.
    m_f_Rotation += (f_Rotation)?(1):(-1);
    if(m_f_Rotation < 0) m_f_Rotation = 0;
  } // setM_f_Rotation

  /*************************************************************************************
   * Exécute une étape de la machine d'états.
   ************************************************************************************/
  public abstract RET g7();

  /* Actions. */
  protected abstract Object qGetImage();
  protected abstract Object rGetImage();
  protected abstract Object display();
  protected abstract Object rotation();
} // G7Display
