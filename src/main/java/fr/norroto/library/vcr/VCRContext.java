/*
 * Holds the playback state of a video-recorder-style control: the current command, a signed read
 * speed, a lag value and six flags. setM_VCRControl clears all six flags and sets exactly one that
 * matches the command, plus the speed for that command. The separate setters change a single field
 * without touching the others.
 */
package fr.norroto.library.vcr;

public class VCRContext {
	
	public enum VCR_CONTROL {
		PREVIOUS_EVENT,
		FAST_BACKWARD,
		BACKWARD,
		PREVIOUS_IMAGE,
		PLAY,
		PAUSE,
		NEXT_IMAGE,
		FORWARD,
		FAST_FORWARD,
		NEXT_EVENT
	}
	
	/**
	 * These defaults equal the state that setM_VCRControl(PAUSE) produces: only the pause flag is
	 * set and the speed is 1.
	 */
	private VCR_CONTROL m_VCRControl = VCR_CONTROL.PAUSE;
	/**
	 * The sign carries the direction. Backward commands store a negative value, so FAST_BACKWARD
	 * gives -8 and BACKWARD gives -2.
	 */
	private int m_ReadSpeed = 1;
	private long m_Lag = 0;
	private boolean m_f_Play = false;
	private boolean m_f_Pause = true;
	private boolean m_f_PreviousImage = false;
	private boolean m_f_NextImage = false;
	private boolean m_f_PreviousEvent = false;
	private boolean m_f_NextEvent = false;
	
    public static final int VCR_DEFAULT_SPEED = 1;
    public static final int VCR_FAST_XWARD_SPEED = 8;
    public static final int VCR_XWARD_SPEED = 2;
    public static final int VCR_PLAY_SPEED = 1;
	
	public VCRContext() {
	}
	
	public VCRContext copy() {
		VCRContext l_Copy = new VCRContext();
		// The copy starts with zero lag instead of taking this instance's lag. Every other field
		// is copied.
		l_Copy.m_Lag = 0;
		l_Copy.m_f_NextEvent = this.m_f_NextEvent;
		l_Copy.m_f_NextImage = this.m_f_NextImage;
		l_Copy.m_f_Pause = this.m_f_Pause;
		l_Copy.m_f_Play = this.m_f_Play;
		l_Copy.m_f_PreviousEvent = this.m_f_PreviousEvent;
		l_Copy.m_f_PreviousImage = this.m_f_PreviousImage;
		l_Copy.m_ReadSpeed = this.m_ReadSpeed;
		l_Copy.m_VCRControl = this.m_VCRControl;
		return l_Copy;
	}

	public VCR_CONTROL getM_VCRControl() {
		return m_VCRControl;
	}

	public void setM_VCRControl(VCR_CONTROL vCRControl) {
		m_VCRControl = vCRControl;

		// Mise à false du contexte
		m_f_Play = false;
		m_f_Pause = false;
		m_f_PreviousImage = false;
		m_f_NextImage = false;
		m_f_PreviousEvent = false;
		m_f_NextEvent = false;
		// Commands that don't set a speed (PLAY, PAUSE, image steps and event jumps) end at 1
		// because of this reset.
		m_ReadSpeed = VCR_DEFAULT_SPEED; // Par défaut
		
		// Active le drapeau et la vitesse correspondant à la commande
		switch(vCRControl) {
		case PREVIOUS_EVENT:
			m_f_PreviousEvent = true;
			break;
		case PREVIOUS_IMAGE:
			m_f_PreviousImage = true;
			break;
		// Reverse playback has no flag of its own. It sets Play like forward playback, and only
		// the negative speed marks it as reverse.
		case FAST_BACKWARD:
			m_ReadSpeed = -VCR_FAST_XWARD_SPEED;
			m_f_Play = true;
			break;
		case BACKWARD:
			m_ReadSpeed = -VCR_XWARD_SPEED;
			m_f_Play = true;
			break;
		case PLAY:
			m_f_Play = true;
			break;
		case FORWARD:
			m_ReadSpeed = VCR_XWARD_SPEED;
			m_f_Play = true;
			break;
		case FAST_FORWARD:
			m_ReadSpeed = VCR_FAST_XWARD_SPEED;
			m_f_Play = true;
			break;
		case PAUSE:
			m_f_Pause = true;
			break;
		case NEXT_IMAGE:
			m_f_NextImage = true;
			break;
		case NEXT_EVENT:
			m_f_NextEvent = true;
			break;
		}
	}

	public int getM_ReadSpeed() {
		return m_ReadSpeed;
	}

	/**
	 * Changes only the speed; the command and the flags keep their current values.
	 */
	public void setM_ReadSpeed(int readSpeed) {
		m_ReadSpeed = readSpeed;
	}

	public boolean isM_f_Play() {
		return m_f_Play;
	}

	public void setM_f_Play(boolean fPlay) {
		m_f_Play = fPlay;
	}

	public boolean isM_f_Pause() {
		return m_f_Pause;
	}

	public void setM_f_Pause(boolean fPause) {
		m_f_Pause = fPause;
	}

	public boolean isM_f_PreviousImage() {
		return m_f_PreviousImage;
	}

	public void setM_f_PreviousImage(boolean fPreviousImage) {
		m_f_PreviousImage = fPreviousImage;
	}

	public boolean isM_f_NextImage() {
		return m_f_NextImage;
	}

	public void setM_f_NextImage(boolean fNextImage) {
		m_f_NextImage = fNextImage;
	}

	public boolean isM_f_PreviousEvent() {
		return m_f_PreviousEvent;
	}

	public void setM_f_PreviousEvent(boolean fPreviousEvent) {
		m_f_PreviousEvent = fPreviousEvent;
	}

	public boolean isM_f_NextEvent() {
		return m_f_NextEvent;
	}

	public void setM_f_NextEvent(boolean fNextEvent) {
		m_f_NextEvent = fNextEvent;
	}

	/**
	 * No other method here changes the lag, except copy, which gives the new instance zero.
	 */
	public void setM_Lag(long lag) {
		this.m_Lag = lag;
	}

	public long getM_Lag() {
		return m_Lag;
	}
}
