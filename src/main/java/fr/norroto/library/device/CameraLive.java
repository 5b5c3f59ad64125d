package fr.norroto.library.device;

import android.graphics.Bitmap;

import fr.norroto.library.codec.Codec;
import fr.norroto.library.codec.CodecJPEG;
import fr.norroto.library.codec.CodecMJPEG;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;
import fr.norroto.library.utils.Base64Coder;

public class CameraLive extends Device {
	//----------------------------------------------------------------------------------------------------------------------------------
	// DECLARATIONS
	//----------------------------------------------------------------------------------------------------------------------------------
	// type declaration
	public enum G7 {IDLE, INIT, TCP_CONNECT, GET_IMAGE, PTZ_SLIDE, PTZ_ZOOM}

	// variables
	private Camera m_p_Camera;
	private G7 m_G7;
	private fr.norroto.library.error.Error.RET m_Ret; // retour des fonctions de la classe
	private boolean m_f_StopThread;
	private Codec m_p_Codec;

	//----------------------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTEURS
	//----------------------------------------------------------------------------------------------------------------------------------
	public CameraLive(Camera pCamera)
	{
		m_p_Camera = pCamera;
		setM_Host(pCamera.getM_Host());
		setM_Port(pCamera.getM_Port());
		setM_Login(pCamera.getM_Login());
		setM_Password(pCamera.getM_Password());

		m_G7 = G7.INIT;
		m_Ret = RET.WAIT;
		m_f_StopThread = false;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// FONCTIONS PUBLIQUES
	//----------------------------------------------------------------------------------------------------------------------------------
	// boucle du thread
	@Override
	public void run()
	{
		super.run();

		boolean f_stop = m_f_StopThread;
		while(f_stop == false)
		{
			switch(m_G7)
			{
			// etat d'initialisation
			case INIT:
				disconnect();
				m_Ret = RET.WAIT;
				m_G7 = G7.TCP_CONNECT;
				break;

			case TCP_CONNECT: m_G7 = tcpConnect(); break;
			case GET_IMAGE: m_G7 = get_Image(); break;
			case PTZ_SLIDE: m_G7 = PTZ_Slide(); break;
			case PTZ_ZOOM: m_G7 = PTZ_Zoom(); break;
			}

			// temps d'attente entre chaque etape puis lecture de la demande d'arret
			try{Thread.sleep(15L);} catch (InterruptedException e) {e.printStackTrace();}

			synchronized(this) {f_stop = m_f_StopThread;} // accecibilite
		}

		disconnect();
		m_p_Camera = null;
	}

	// arret du thread
	@Override
	public synchronized void stopThread()
	{
		m_f_StopThread = true; // accecibilite
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// FONCTIONS PRIVEES
	//----------------------------------------------------------------------------------------------------------------------------------
	private G7 tcpConnect()
	{
		SocketStream p_Socket = new SocketStream(m_p_Camera.getM_Host(), m_p_Camera.getM_Port());

		// connection de la socket
		RET ret = p_Socket.connect();
		if (ret == RET.OK)
		{
			String strRequest = null;

			// entete http
			String strHostServer = "Host: " + p_Socket.getM_HostResolved() + "\r\n";
			String strAuthorization = "";
			if(m_p_Camera.getM_Login().equals("") == false || m_p_Camera.getM_Password().equals("") == false)
			{
				strAuthorization = "Authorization: Basic " + Base64Coder.encodeString(m_p_Camera.getM_Login() + ":" + m_p_Camera.getM_Password()) + "\r\n";
			}

			switch(m_p_Camera.getM_VideoFormat())
			{
			case JPEG:

				switch(m_p_Camera.getM_ManufacturerID())
				{
				case ARECONT_VISION:
					strRequest = "GET /image HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;

				case CANON:
					strRequest = "GET /-wvhttp-01-/GetOneShot HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;

				case SONY:
					strRequest = "GET /oneshotimage.jpg HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;

				case ETROVISION:
					strRequest = "GET /config/jpeg.cgi HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;
				}

				// JPEG on se deconnecte et on attend les JPEG un a un
				p_Socket.disconnect();
				m_p_Codec = new CodecJPEG(m_p_Camera.getM_Host(), m_p_Camera.getM_Port(), strRequest);
				m_p_Codec.startCodec();
				break;

			case MJPEG:

				switch(m_p_Camera.getM_ManufacturerID())
				{
				case ARECONT_VISION:
					strRequest = "GET /mjpeg HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;

				case AXIS:
					strRequest = "GET /axis-cgi/mjpg/video.cgi HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;

				case MOBOTIX:
					strRequest = "GET /cgi-bin/faststream.jpg?stream=full&fps=0 HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;

				case SONY:
					strRequest = "GET /image HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;

				case CANON:
					strRequest = "GET /-wvhttp-01-/GetOneShot?frame_count=0 HTTP/1.1\r\n" +
							"Connection: keep-alive\r\n" +
							strHostServer + strAuthorization + "\r\n";
					break;

				case ACTI:
					strRequest = "";
					strRequest += String.format("%-64s", m_p_Camera.getM_Login()).replace(' ', '\u0000');
					strRequest += String.format("%-64s", m_p_Camera.getM_Password()).replace(' ', '\u0000');
					break;
				}

				// MJPEG on recoit on on attend la suite des donnees dans un codec de camera
				m_p_Codec = new CodecMJPEG(p_Socket);
				m_p_Codec.startCodec();
				ret = p_Socket.write(strRequest.getBytes());
				break;

			}
		}

		G7 state;
		switch(ret)
		{
		case OK:
			m_Ret = RET.WAIT; // il faut attendre que le codec decode l'image
			state = G7.GET_IMAGE;
			break;

		default:
			m_Ret = ret;
			state = G7.IDLE;
			break;
		}

		return state;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// demande d'une image
	public synchronized void getImage()
	{
		m_Ret = RET.WAIT;
		m_G7 = G7.GET_IMAGE;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// demande de deplacement PTZ
	public synchronized void PTZSlide()
	{
		m_Ret = RET.WAIT;
		m_G7 = G7.PTZ_SLIDE;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// demande de zoom PTZ
	public synchronized void PTZZoom()
	{
		m_Ret = RET.WAIT;
		m_G7 = G7.PTZ_ZOOM;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	private void disconnect()
	{
		if(m_p_Codec != null)
		{
			m_p_Codec.stopCodec();
			m_p_Codec = null;
		}
	}


	//----------------------------------------------------------------------------------------------------------------------------------
	private G7 get_Image()
	{
		RET ret = RET.ERROR;
		G7 state = m_G7;

		// attente codec (aucun codec apres une connexion en echec : on se reconnecte)
		ret = (m_p_Codec != null) ? m_p_Codec.answer() : RET.ERROR;

		if(ret == RET.OK)
		{
			Bitmap p_Image = m_p_Codec.getImage(m_p_Camera.getM_Width(), m_p_Camera.getM_Height());
			if(p_Image != null) m_p_Camera.setM_ImageBitmap(p_Image);
			else ret = RET.WAIT;
		}

		switch(ret)
		{
		case OK:
			m_Ret = ret;
			state = G7.IDLE;
			break;

		case WAIT:
			m_Ret = ret; // on garde le WAIT
			break;

		default:
			// pas d'image donc envoyer a la deconnection
			m_Ret = RET.WAIT;
			state = G7.INIT;
			break;
		}

		return state;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	private G7 PTZ_Slide()
	{
		SocketStream p_Socket = new SocketStream(m_p_Camera.getM_Host(), m_p_Camera.getM_Port());
		String strRequest = null;

		// connection de la socket
		RET ret = p_Socket.connect();
		if (ret == RET.OK)
		{
			switch(m_p_Camera.getM_ManufacturerID())
			{
			case AXIS:
				String strAuthorization = Base64Coder.encodeString(m_p_Camera.getM_Login() + ":" + m_p_Camera.getM_Password());

				strRequest = "GET /axis-cgi/com/ptz.cgi?center=" + String.valueOf(m_p_Camera.getM_PTZ_X()) + "," + String.valueOf(m_p_Camera.getM_PTZ_Y()) + "&imagewidth=1000&imageheight=1000&speed=100 HTTP/1.1\r\n";
				strRequest += "Connection: close\r\n";
				strRequest += "Host: " + p_Socket.getM_HostResolved() + "\r\n";
				strRequest += "Authorization: Basic " + strAuthorization + "\r\n\r\n";

				break;
			}

			// pas de commande PTZ connue pour les autres fabricants
			if(strRequest != null) ret = p_Socket.write(strRequest.getBytes());
		}
		p_Socket.disconnect();

		m_Ret = ret;
		return G7.IDLE;
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	private G7 PTZ_Zoom()
	{
		SocketStream p_Socket = new SocketStream(m_p_Camera.getM_Host(), m_p_Camera.getM_Port());
		String strRequest = null;

		// connection de la socket
		RET ret = p_Socket.connect();
		if (ret == RET.OK)
		{
			switch(m_p_Camera.getM_ManufacturerID())
			{
			case AXIS:
				String strAuthorization = Base64Coder.encodeString(m_p_Camera.getM_Login() + ":" + m_p_Camera.getM_Password());

				strRequest = "GET /axis-cgi/com/ptz.cgi?areazoom=" + String.valueOf(m_p_Camera.getM_PTZ_X()) + "," + String.valueOf(m_p_Camera.getM_PTZ_Y()) + "," + String.valueOf(m_p_Camera.getM_PTZ_Z()) + "&imagewidth=1000&imageheight=1000&speed=100 HTTP/1.1\r\n";
				strRequest += "Connection: close\r\n";
				strRequest += "Host: " + p_Socket.getM_HostResolved() + "\r\n";
				strRequest += "Authorization: Basic " + strAuthorization + "\r\n\r\n";

				break;
			}

			// pas de commande PTZ connue pour les autres fabricants
			if(strRequest != null) ret = p_Socket.write(strRequest.getBytes());
		}
		p_Socket.disconnect();

		m_Ret = ret;
		return G7.IDLE;
	}


	//----------------------------------------------------------------------------------------------------------------------------------
	// fonction d'attente de reponse des taches
	@Override
	public synchronized fr.norroto.library.error.Error.RET answer()
	{
		return m_Ret;
	}

	@Override
	public G7 getM_G7() {
		return m_G7;
	}

	public void setM_G7(G7 m_G7) {
		this.m_G7 = m_G7;
	}

}
