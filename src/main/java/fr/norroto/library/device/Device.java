/*
 * Abstract thread base for devices that holds the connection settings (host, port, login,
 * password) which subclasses copy in, as CameraLive's constructor does from its Camera. Subclasses
 * supply answer to report a status, stopThread to end their loop, and getM_G7 to expose their
 * current state. getType turns the runtime class into a DEVICE value.
 */
package fr.norroto.library.device;

public abstract class Device extends Thread {
	public enum DEVICE {UNDEFINED, EBOO_BOX, CAMERA_LIVE}

	//----------------------------------------------------------------------------------------------------------------------------------
	// DECLARATIONS
	//----------------------------------------------------------------------------------------------------------------------------------
	protected String m_Host;
	/**
	 * The port is kept as a String and passed on as given; nothing here parses or checks it.
	 */
	protected String m_Port;
	protected String m_Login;
	protected String m_Password;

	//----------------------------------------------------------------------------------------------------------------------------------
	// accesseurs
	public String getM_Host() {
		return m_Host;
	}
	public void setM_Host(String m_Host) {
		this.m_Host = m_Host;
	}

	public String getM_Port() {
		return m_Port;
	}
	public void setM_Port(String m_Port) {
		this.m_Port = m_Port;
	}

	public String getM_Login() {
		return m_Login;
	}
	public void setM_Login(String m_Login) {
		this.m_Login = m_Login;
	}

	public String getM_Password() {
		return m_Password;
	}
	public void setM_Password(String m_Password) {
		this.m_Password = m_Password;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// methodes abstraites
	public abstract fr.norroto.library.error.Error.RET answer();
	/**
	 * In CameraLive this only sets a flag, which the run loop reads after its next step and pause,
	 * so the thread ends shortly after the call, not at once.
	 */
	public abstract void stopThread();


	//----------------------------------------------------------------------------------------------------------------------------------
	// on definie le type specifique au type de device
	public DEVICE getType()
	{
		// EbooBox is tested before CameraLive, and any other subclass falls through to UNDEFINED.
		if(this instanceof EbooBox)
		{
			return DEVICE.EBOO_BOX;
		}
		else if(this instanceof CameraLive)
		{
			return DEVICE.CAMERA_LIVE;
		}

		return DEVICE.UNDEFINED;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	public abstract Object getM_G7();
}
