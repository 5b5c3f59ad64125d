/*
 * Drives a connection to a remote box as a polling state machine, one state per pass of run, with
 * a 10 ms sleep between passes. With m_Wifi set it first tries a loopback address, then falls back
 * to m_Host/m_Port, and steps through version, brand, product code, login, IO list with one
 * session per readable IO, and camera list with one session per visible camera, before settling in
 * IDLE. Public request methods accept work only in IDLE: they set m_ret to WAIT, store the target
 * camera or IO and move m_G7 to a Q_ state. The loop then sends the request and repeats the
 * matching R_ state until the protocol's answer is no longer WAIT, and callers poll answer() for
 * the result. When the stop flag is seen, both protocol connections are stopped and the connection
 * fields are cleared.
 */
package fr.norroto.library.device;

import android.graphics.Rect;

import fr.norroto.library.Application;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.protocol.Protocol;
import fr.norroto.library.networking.communication.protocol.ProtocolRealTime;
import fr.norroto.library.utils.Version;

import java.util.ArrayList;

public class EbooBox extends Device {
	/**
	 * States come in pairs: a Q_ state sends one request and moves straight to its R_ state, which
	 * polls the protocol's answer.
	 */
	public enum G7 {		
		IDLE,
		INIT,
		
		Q_TCP_CONNECT,
		R_TCP_CONNECT,
		Q_INFOS_VERSION,
		R_INFOS_VERSION,
		Q_TCP_CONNECT_LOOPBACK,
		R_TCP_CONNECT_LOOPBACK,
		Q_INFOS_VERSION_LOOPBACK,
		R_INFOS_VERSION_LOOPBACK,
		Q_BRAND,
		R_BRAND,
		Q_PRODUCT_CODE,
		R_PRODUCT_CODE,
		Q_CONNECTION_REQUEST,
		R_CONNECTION_REQUEST,
		Q_IO_LIST,
		R_IO_LIST,
		Q_OPEN_SESSION_IO,
		R_OPEN_SESSION_IO,
		Q_CAMERAS_LIST,
		R_CAMERAS_LIST,
		Q_OPEN_SESSION,
		R_OPEN_SESSION,
		Q_GET_IMAGE,
		R_GET_IMAGE,
		Q_TCP_CONNECT_REALTIME_STREAM,
		R_TCP_CONNECT_REALTIME_STREAM,
		Q_GET_LIVE_IMAGE_STREAM,
		R_GET_LIVE_IMAGE_STREAM,
		DISCONNECT_REALTIME_STREAM,
		Q_PTZ_SLIDE,
		R_PTZ_SLIDE,
		Q_PTZ_ZOOM,
		R_PTZ_ZOOM,
		Q_SNAPSHOT,
		R_SNAPSHOT,
		Q_SET_EVENT_MATRIX,
		R_SET_EVENT_MATRIX,
		Q_CLOSE_SESSION,
		R_CLOSE_SESSION,
		Q_IO_GET_VALUE,
		R_IO_GET_VALUE,
		Q_IO_SET_VALUE,
		R_IO_SET_VALUE
	}
	
	/**
	 * Loopback target used only when m_Wifi is set; an empty address skips it, and an empty port
	 * falls back to m_Port.
	 */
	protected	String			m_IPLoopback;
	protected	String			m_PortLoopback;
	protected 	boolean			m_Wifi;
		
	/**
	 * Written both by the request methods on the caller's thread and by run on the loop thread.
	 */
	private 	G7				m_G7;
	private 	Protocol		m_p_Protocol;
	/**
	 * Set by stopRealTimeStream even while busy; the loop acts on it only once it is back in IDLE.
	 */
	private		boolean			m_f_DisconnectRealTimeStream;
	private		IO				m_p_IO;
	private 	ProtocolRealTime	m_p_ProtocolRealTime;
	private 	Camera			m_p_Camera;
	/**
	 * Result published to callers through answer(); WAIT means the current step has not finished.
	 */
	private 	RET				m_ret;
	
	/**
	 * One-element arrays act as out-parameters that Protocol fills in; their contents are read
	 * only after answer() returns OK.
	 */
	private 	byte[]			m_AppID;
	private 	byte[]			m_BrandID;
	private		String[]		m_ProductCode;
	private 	boolean[]		m_ConnectionStatus;
	/**
	 * Cell coordinates in the event matrix: top and left are inclusive, bottom and right
	 * exclusive, as Q_SET_EVENT_MATRIX tests them.
	 */
	private		Rect			m_EventMatrix;
	private		boolean[]		m_EventMatrixBoolean;
	
	private 	Version			m_Version;
	private		ArrayList <IO>	m_IOList;
	private 	ArrayList <Camera>	m_CameraList;
	private 	short			m_ImageQuality;
	private		short			m_ZoomSensitivity;
	
	/**
	 * Cleared at INIT and set only after the last camera session opens, so it stays false when the
	 * sequence stops early.
	 */
	private 	boolean			m_f_CameraList_ready;
	private		boolean			m_f_StopThread;
	
	/**
	 * Starting in INIT makes the first pass of run begin the connection sequence without any
	 * request call.
	 */
	public EbooBox() {
		m_AppID = new byte[1];
		m_BrandID = new byte[1];
		m_ProductCode = new String[1];
		m_ConnectionStatus = new boolean[1];
		m_EventMatrixBoolean = new boolean[Protocol.EVENT_MATRIX_LENGTH];
		
		m_Version = new Version();
		m_IOList = new ArrayList <IO> ();
		m_CameraList = new ArrayList <Camera> ();
		m_G7 = G7.INIT;
		m_ret = RET.WAIT;
		m_f_StopThread = false;
	}
	
	/**
	 * No case handles WAIT, so an R_ state whose answer is still WAIT keeps m_G7 unchanged and is
	 * polled again on the next pass. The stop flag is re-read under the object lock after each
	 * sleep, so a stop takes effect only between passes.
	 */
	@Override
	public void run () {
		super.run();
		boolean f_StopThread = m_f_StopThread;
		// Index partagé par les sessions d'IO, les sessions caméra et la matrice d'événements
		int	idx = 0;
		// Reused by every open-session request for IOs and cameras; their contents are copied into
		// the target only when the answer is OK.
		int[] sessionID = new int[1];
		byte[] sessionStatus = new byte[1];
		
		while (!f_StopThread) {
			switch (m_G7) {
			case IDLE:
				// Honouring the disconnect only from IDLE keeps it from cutting into a request
				// that is still in flight.
				if (m_f_DisconnectRealTimeStream) {
					m_G7 = G7.DISCONNECT_REALTIME_STREAM;
				}
				break;

			case INIT:
				m_f_CameraList_ready = false;
				
				if (m_Wifi) {
					m_G7 = G7.Q_TCP_CONNECT_LOOPBACK;
				}
				else {
					m_G7 = G7.Q_TCP_CONNECT;
				}
				break;
				
			case Q_TCP_CONNECT_LOOPBACK:
				// An empty loopback address skips straight to the direct connection.
				if (m_IPLoopback.equals("")) {
					m_G7 = G7.Q_TCP_CONNECT;
				}
				else {
					String	port;
					
					if (m_PortLoopback.equals("")) {
						port = m_Port;
					}
					else {
						port = m_PortLoopback;
					}
					m_p_Protocol = new Protocol (m_IPLoopback, port);
					m_p_Protocol.start();
					
					
					m_p_Protocol.tcpConnect(5000);
					m_G7 = G7.R_TCP_CONNECT_LOOPBACK;
				}
				break;
				
			case R_TCP_CONNECT_LOOPBACK:
				RET ret;
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					m_G7 = G7.Q_INFOS_VERSION_LOOPBACK;
					break;
				case TIMEOUT:
				case ERROR:
				case CONNECTION_CLOSED:
					// A failed loopback attempt discards that Protocol and retries on the direct
					// host, while NO_NETWORK ends the sequence in IDLE instead.
					if (m_p_Protocol != null) {
						m_p_Protocol.stopThread();
						m_p_Protocol = null;
					}
					m_G7 = G7.Q_TCP_CONNECT;
					break;
				case NO_NETWORK:
					m_G7 = G7.IDLE;
					break;
				}
				// Each R_ state copies its result into m_ret, so during the connection sequence
				// m_ret holds the result of the latest completed step.
				m_ret = ret;
				break;
				
			case Q_INFOS_VERSION_LOOPBACK:
				m_p_Protocol.infosVersion(m_Version, m_AppID);
				m_G7 = G7.R_INFOS_VERSION_LOOPBACK;
				break;
				
			case R_INFOS_VERSION_LOOPBACK:
				
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					m_G7 = G7.Q_BRAND;
					break;
				case TIMEOUT:
				case ERROR:
				case CONNECTION_CLOSED:
					if (m_p_Protocol != null) {
						m_p_Protocol.stopThread();
						m_p_Protocol = null;
					}
					m_G7 = G7.Q_TCP_CONNECT;
					break;
				}
				m_ret = ret;
				break;
				
			// The direct connection is opened without the timeout argument that the loopback
			// attempt passes.
			case Q_TCP_CONNECT:
				m_p_Protocol = new Protocol (m_Host, m_Port);
				m_p_Protocol.start();
				
				m_p_Protocol.tcpConnect();
				m_G7 = G7.R_TCP_CONNECT;
				break;
				
			case R_TCP_CONNECT:
				
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					m_G7 = G7.Q_INFOS_VERSION;
					break;
				case TIMEOUT:
				case ERROR:
				case NO_NETWORK:
					m_G7 = G7.IDLE;
					break;
				}
				m_ret = ret;
				break;
				
			case Q_INFOS_VERSION:
				m_p_Protocol.infosVersion(m_Version, m_AppID);
				m_G7 = G7.R_INFOS_VERSION;
				break;
				
			case R_INFOS_VERSION:
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					m_G7 = G7.Q_BRAND;
					break;
				case TIMEOUT:
				case ERROR:
				case CONNECTION_CLOSED:
					m_G7 = G7.IDLE;
					break;
				}
				m_ret = ret;
				break;
				
			case Q_BRAND:
				m_p_Protocol.brand(m_BrandID);
				m_G7 = G7.R_BRAND;
				break;
				
			case R_BRAND:
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					/* Contrôle de la compatibilité entre le boîtier et l'application */
					if (	m_BrandID[0] != Application.getM_BrandID()
						&&	m_BrandID[0] != 0
						&&	m_BrandID[0] != 15) {

						/* Boîtier incompatible */
						ret = RET.INCOMPATIBLE_APPLICATION;
						// The answer itself was OK, but ret is replaced so m_ret reports the
						// incompatibility instead; only the application's brand ID and the two
						// listed values are accepted.
						m_G7 = G7.IDLE;
					}
					else {
						m_G7 = G7.Q_PRODUCT_CODE;
					}
					break;
				case TIMEOUT:
					m_G7 = G7.IDLE;
					break;
				// ERROR sends the same request again, while TIMEOUT and CONNECTION_CLOSED end in
				// IDLE; later connection steps follow the same pattern.
				case ERROR:
					m_G7 = G7.Q_BRAND;
					break;
				case CONNECTION_CLOSED:
					m_G7 = G7.IDLE;
					break;
					
					/* Optional State */
				case NO_DATA:
					// A brand answer with no data skips the product code and goes straight to the
					// login request.
					m_G7 = G7.Q_CONNECTION_REQUEST;
					break;
				}
				m_ret = ret;
				break;
				
			case Q_PRODUCT_CODE:
				m_p_Protocol.productCode(m_ProductCode);
				m_G7 = G7.R_PRODUCT_CODE;
				break;
				
			case R_PRODUCT_CODE:
				
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					m_G7 = G7.Q_CONNECTION_REQUEST;
					break;
				case TIMEOUT:
					m_G7 = G7.IDLE;
					break;
				case ERROR:
					m_G7 = G7.Q_PRODUCT_CODE;
					break;
				case CONNECTION_CLOSED:
					m_G7 = G7.IDLE;
					break;
					
					/* Optional State */
				case NO_DATA:
					m_G7 = G7.Q_CONNECTION_REQUEST;
					break;					
				}
				m_ret = ret;
				break;
				
			case Q_CONNECTION_REQUEST:
				m_p_Protocol.connectionRequest(m_Login, m_Password, m_ConnectionStatus);
				m_G7 = G7.R_CONNECTION_REQUEST;
				break;
				
			case R_CONNECTION_REQUEST:
				
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					if (m_ConnectionStatus[0]) {
						m_G7 = G7.Q_IO_LIST;
					}
					else {
						// An OK answer with a false status means the login was refused, so the
						// result reported is IDENTIFICATION_FAILED.
						ret = RET.IDENTIFICATION_FAILED;
						m_G7 = G7.IDLE;
					}
					break;
				case TIMEOUT:
					m_G7 = G7.IDLE;
					break;
				case ERROR:
					m_G7 = G7.Q_CONNECTION_REQUEST;
					break;
				case CONNECTION_CLOSED:
					m_G7 = G7.IDLE;
					break;
				}
				m_ret = ret;
				break;
				
			case Q_IO_LIST:
				// Cleared first so the list holds only the entries of this answer.
				m_IOList.clear();
				m_p_Protocol.IOList(m_IOList);
				m_G7 = G7.R_IO_LIST;
				break;
				
			case R_IO_LIST:

				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					// Enlève toutes les IO qui ne peuvent être lues
					for (int i = m_IOList.size() - 1 ; i >= 0 ; i--) {
						// Walking from the end means remove(i) shifts only elements already
						// visited; with three IOs where only index 1 is unreadable, two remain and
						// sessions open for indices 0 and 1.
						if (!m_IOList.get(i).isReadEnable()) {
							m_IOList.remove(i);
						}
					}
					if (m_IOList.size() > 0) {
						idx = 0;
						m_G7 = G7.Q_OPEN_SESSION_IO;
					}
					else {
						m_G7 = G7.Q_CAMERAS_LIST;
					}
					break;
					
				case TIMEOUT:
					m_G7 = G7.IDLE;
					break;
				case ERROR:
					m_G7 = G7.Q_IO_LIST;
					break;
				case CONNECTION_CLOSED:
					m_G7 = G7.IDLE;
					break;
				}
				m_ret = ret;
				break;
				
			case Q_OPEN_SESSION_IO:
				m_p_Protocol.managementSession(sessionID, sessionStatus, true);
				m_G7 = G7.R_OPEN_SESSION_IO;
				break;
				
			case R_OPEN_SESSION_IO:
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					// idx names the IO whose session request just answered; on ERROR the request
					// is sent again for the same idx. With two IOs: OK gives idx 1 and another
					// request, a second OK gives idx 2 and moves on to the camera list.
					IO io = m_IOList.get(idx);
					io.setM_SessionStatus(sessionStatus[0]);
					io.setM_SessionID(sessionID[0]);
					idx++;
					if (idx < m_IOList.size()) {
						m_G7 = G7.Q_OPEN_SESSION_IO;
					}
					else {
						m_G7 = G7.Q_CAMERAS_LIST;
					}
					break;
				case TIMEOUT:
					m_G7 = G7.IDLE;
					break;
				case ERROR:
					m_G7 = G7.Q_OPEN_SESSION_IO;
					break;
				case CONNECTION_CLOSED:
					m_G7 = G7.IDLE;
					break;
				}
				m_ret = ret;
				break;
				
			case Q_CAMERAS_LIST:
				m_CameraList.clear();
				m_p_Protocol.camerasList(m_CameraList);
				m_G7 = G7.R_CAMERAS_LIST;
				break;
				
			case R_CAMERAS_LIST:

				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					// Quality is set on every camera before the visibility check, including
					// cameras then removed from the list.
					for (int i = m_CameraList.size() - 1 ; i >= 0 ; i--) {
						Camera	camera = m_CameraList.get(i);
						
						camera.setM_Quality(m_ImageQuality);
						// La sensibilité du zoom dépend de la version de firmware du boîtier
						if (camera.isPilotable() && m_p_Protocol.getM_p_Version().compare("4.8.5") < 1) {
							camera.setM_ZoomSensitivity(m_ZoomSensitivity);
						}
						if (!camera.isVisible()) {
							m_CameraList.remove(i);
						}	
					}
					if (m_CameraList.size() > 0) {
						idx = 0;
						m_G7 = G7.Q_OPEN_SESSION;
					}
					else {
						// With no visible camera the sequence stops with NO_DATA and opens no
						// camera session.
						ret = RET.NO_DATA;
						m_G7 = G7.IDLE;
					}
					break;
					
				case TIMEOUT:
					m_G7 = G7.IDLE;
					break;
				case ERROR:
					m_G7 = G7.Q_CAMERAS_LIST;
					break;
				case CONNECTION_CLOSED:
					m_G7 = G7.IDLE;
					break;
				}
				m_ret = ret;
				break;

			case Q_OPEN_SESSION:
				m_p_Protocol.managementSession(sessionID, sessionStatus, true);
				m_G7 = G7.R_OPEN_SESSION;
				break;
				
			case R_OPEN_SESSION:
				
				ret = m_p_Protocol.answer();
				switch (ret) {
				case OK:
					// openSession names its camera; the connection sequence goes through the list.
					Camera	camera = (m_p_Camera != null) ? m_p_Camera : m_CameraList.get(idx);
					camera.setM_SessionStatus(sessionStatus[0]);
					camera.setM_SessionID(sessionID[0]);

					idx++;
					if (idx < m_CameraList.size()) {
						m_G7 = G7.Q_OPEN_SESSION;
					}
					else {
						// The ready flag is set only here, after the session for the last listed
						// camera has opened.
						m_f_CameraList_ready = true;
					    m_G7 = G7.IDLE;
					}
					break;
				case TIMEOUT:
					m_G7 = G7.IDLE;
					break;
				case ERROR:
					m_G7 = G7.Q_OPEN_SESSION;
					break;
				case CONNECTION_CLOSED:
					m_G7 = G7.IDLE;
					break;
				}
				m_ret = ret;
				break;
				
			case Q_GET_IMAGE:
					// Time stamp and requested date are recorded before the request; a camera that
					// is not displayable finishes at once with OK and nothing is sent to the box.
					m_p_Camera.setM_TimeStamp(System.currentTimeMillis());
					m_p_Camera.setM_RequestedDate(m_p_Camera.getM_Date());
					
					if (m_p_Camera.isDisplayable()) {
						m_p_Protocol.getImage(m_p_Camera);
						m_G7 = G7.R_GET_IMAGE;
					}
					else {
						m_ret = RET.OK;
						m_G7 = G7.IDLE;
					}
				break;
				
			case R_GET_IMAGE:
				
				ret = m_p_Protocol.answer();
				// Single-request states return to IDLE on any non-WAIT result and leave that
				// result for the caller to read.
				if (ret != RET.WAIT) {
					m_G7 = G7.IDLE;
				}
				m_ret = ret;
				break;
				
			case Q_TCP_CONNECT_REALTIME_STREAM:
				// The stream uses a second connection to the host and port the main Protocol
				// actually reached, which may be the loopback one.
				m_p_ProtocolRealTime = new ProtocolRealTime (m_p_Protocol.getHost(), m_p_Protocol.getPort());
				m_p_ProtocolRealTime.start();

				m_p_ProtocolRealTime.tcpConnect();
				m_G7 = G7.R_TCP_CONNECT_REALTIME_STREAM;
				break;
				
			case R_TCP_CONNECT_REALTIME_STREAM:
				
				ret = m_p_ProtocolRealTime.answer();
				switch (ret) {
				case OK:
					m_G7 = G7.Q_GET_LIVE_IMAGE_STREAM;
					// A successful connect is reported as WAIT because the caller asked for an
					// image, not for the connection.
					ret = RET.WAIT;
					break;
				case TIMEOUT:
				case ERROR:
					m_G7 = G7.IDLE;
					break;
				case NO_NETWORK:
					m_G7 = G7.IDLE;
					break;
				}
				m_ret = ret;
				break;
				
			case Q_GET_LIVE_IMAGE_STREAM:
				// The stream connection is opened on first use, and the flow returns here once it
				// is up; later requests reuse it.
				if (m_p_ProtocolRealTime == null) {
					m_G7 = G7.Q_TCP_CONNECT_REALTIME_STREAM;
				}
				else {
					m_p_Camera.setM_TimeStamp(System.currentTimeMillis());
					m_p_Camera.setM_RequestedDate(m_p_Camera.getM_Date());
					
					if (m_p_Camera.isDisplayable()) {
						m_p_ProtocolRealTime.getLiveImageStream(m_p_Camera, (byte) 1);
						m_G7 = G7.R_GET_LIVE_IMAGE_STREAM;
					}
					else {
						m_ret = RET.OK;
						m_G7 = G7.IDLE;
					}
				}
				break;
				
			case R_GET_LIVE_IMAGE_STREAM:
				
				ret = m_p_ProtocolRealTime.answer();
				switch (ret) {
				case OK:
					// OK keeps the stream connection open for the next live-image request.
					m_G7 = G7.IDLE;
					break;
					
				case TIMEOUT:
				case STREAM_CAMERA_DISCONNECTED:
				case STREAM_NOT_EXIST:
				case STREAM_NO_RIGHTS:
					ret = RET.WAIT;	// Ne répond pas à l'application
					m_G7 = G7.DISCONNECT_REALTIME_STREAM;
					break;
					
				case ERROR:
				case CONNECTION_CLOSED:
					// These results reach m_ret, but the disconnect state on the next pass
					// replaces m_ret with OK.
					m_G7 = G7.DISCONNECT_REALTIME_STREAM;
					break;
				}
				m_ret = ret;
				break;
				
			case DISCONNECT_REALTIME_STREAM:
				if (m_p_ProtocolRealTime != null) {
					m_p_ProtocolRealTime.stopThread();
					m_p_ProtocolRealTime = null;
				}
				// Clearing the flag keeps IDLE from coming straight back here; the next live
				// request reconnects through the null check above.
				m_f_DisconnectRealTimeStream = false;
				m_G7 = G7.IDLE;
				m_ret = RET.OK;
				break;
				
			case Q_PTZ_SLIDE:
				m_p_Protocol.cameraPiloting(m_p_Camera, Protocol.CAMERA_PILOTING_MODE_CENTER);
				m_G7 = G7.R_PTZ_SLIDE;
				break;
				
			case R_PTZ_SLIDE:
				ret = m_p_Protocol.answer();
				if (ret != RET.WAIT) {
					m_G7 = G7.IDLE;
				}
				m_ret = ret;
				break;
				
			case Q_PTZ_ZOOM:
				m_p_Protocol.cameraPiloting(m_p_Camera, Protocol.CAMERA_PILOTING_MODE_RELATIVE);
				m_G7 = G7.R_PTZ_ZOOM;
				break;
				
			case R_PTZ_ZOOM:
				ret = m_p_Protocol.answer();
				if (ret != RET.WAIT) {
					m_G7 = G7.IDLE;
				}
				m_ret = ret;
				break;

			case Q_SNAPSHOT:
				m_p_Protocol.captureImage(m_p_Camera);
				m_G7 = G7.R_SNAPSHOT;
				break;
				
			case R_SNAPSHOT:
				ret = m_p_Protocol.answer();				
				if (ret != RET.WAIT) {
					m_G7 = G7.IDLE;
				}
				m_ret = ret;
				break;
				
			case Q_SET_EVENT_MATRIX:
				
				// Each cell is true when it falls inside m_EventMatrix. Example: top 1, bottom 3,
				// left 0, right 2 sets rows 1 and 2 in columns 0 and 1, and cell (2, 1) is stored
				// at 2 * EVENT_MATRIX_NB_COLUMN + 1.
				for (int i = 0 ; i < Protocol.EVENT_MATRIX_NB_LINE ; i++) {
					for (int j = 0 ; j < Protocol.EVENT_MATRIX_NB_COLUMN ; j++) {
						idx = i * Protocol.EVENT_MATRIX_NB_COLUMN + j;

						m_EventMatrixBoolean[idx] = false;

						if (i >= m_EventMatrix.top && i < m_EventMatrix.bottom && j >= m_EventMatrix.left && j < m_EventMatrix.right) {
							m_EventMatrixBoolean[idx] = true;
						}
					}
				}
				m_p_Protocol.setEventMatrix(m_EventMatrixBoolean, m_p_Camera);
				m_G7 = G7.R_SET_EVENT_MATRIX;
				break;
				
			case R_SET_EVENT_MATRIX:
				ret = m_p_Protocol.answer();
				if (ret != RET.WAIT) {
					m_G7 = G7.IDLE;
				}
				m_ret = ret;
				break;
				
			case Q_IO_GET_VALUE:
				m_p_Protocol.getIOValue(m_p_IO);
				m_G7 = G7.R_IO_GET_VALUE;				
				break;
				
			case R_IO_GET_VALUE:
				ret = m_p_Protocol.answer();
				if (ret != RET.WAIT) {
					m_G7 = G7.IDLE;
				}
				m_ret = ret;
				break;
				
			case Q_IO_SET_VALUE:
				m_p_Protocol.setIOValue(m_p_IO);
				m_G7 = G7.R_IO_SET_VALUE;				
				break;
				
			case R_IO_SET_VALUE:
				ret = m_p_Protocol.answer();
				if (ret != RET.WAIT) {
					m_G7 = G7.IDLE;
				}
				m_ret = ret;
				break;

			case Q_CLOSE_SESSION:
				break;
				
			case R_CLOSE_SESSION:
				break;
				
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (this) {
				f_StopThread = m_f_StopThread;
			}
		}
		// After the loop, both protocol threads are stopped and the connection fields are nulled,
		// so getM_CameraList returns null from then on.
		if (m_p_Protocol != null) {
			m_p_Protocol.stopThread();
			m_p_Protocol = null;
		}
		if (m_p_ProtocolRealTime != null) {
			m_p_ProtocolRealTime.stopThread();
			m_p_ProtocolRealTime = null;
		}
		
		m_Host = null;
		m_Port = null;
		m_IPLoopback = null;
		m_PortLoopback = null;
		m_Login = null;
		m_Password = null;
		m_CameraList = null;
	}
	
	/**
	 * Only raises the flag; the loop notices it after its current pass and sleep.
	 */
	@Override
	public synchronized void stopThread() {
		m_f_StopThread = true;
	}
	
	@Override
	public synchronized RET answer () {
		return m_ret;
	}
	
	/**
	 * Like every request method, it is refused with false while the loop is busy, and nothing is
	 * queued. m_ret is set to WAIT before the state changes, so a caller polling answer() never
	 * sees the previous result.
	 */
	public synchronized boolean openSession (Camera camera) {
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_p_Camera = camera;
			m_G7 = G7.Q_OPEN_SESSION;
		}
		return ret;
	}

	public synchronized boolean getImage (Camera camera) {
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_p_Camera = camera;
			m_G7 = G7.Q_GET_IMAGE;
		}
		return ret;
	}
	
	public synchronized boolean getLiveImageStreamForCamera (Camera camera) {
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_p_Camera = camera;
			// Le mode de réception des images dépend de la version de firmware du boîtier
			if (m_p_Protocol.getM_p_Version().compare("4.7.2") < 1) { 
				m_G7 = G7.Q_GET_LIVE_IMAGE_STREAM;	// Image paquetée
			} else {
				m_G7 = G7.Q_GET_IMAGE;				// Image Buffer
			}
		}
		return ret;
	}
	
	public synchronized boolean PTZSlide (Camera camera) {		
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_p_Camera = camera;
			m_G7 = G7.Q_PTZ_SLIDE;
		}
		return ret;
	}
	
	public synchronized boolean PTZZoom (Camera camera) {		
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_p_Camera = camera;
			m_G7 = G7.Q_PTZ_ZOOM;
		}
		return ret;
	}
	
	public synchronized boolean snapshot (Camera camera) {
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_p_Camera = camera;
			m_G7 = G7.Q_SNAPSHOT;
		}
		return ret;
	}	
	
	/**
	 * Only the rectangle is stored here; the boolean matrix is built on the loop thread in
	 * Q_SET_EVENT_MATRIX.
	 */
	public boolean  setEventMatrix (Rect rect, Camera camera) {
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_EventMatrix = rect;
			m_p_Camera = camera;
			m_G7 = G7.Q_SET_EVENT_MATRIX;
		}
		return ret;
	}	

	/**
	 * Always returns true, even while busy, since it only raises a flag that IDLE checks.
	 */
	public boolean  stopRealTimeStream () {
		boolean	ret = true;
			
		m_f_DisconnectRealTimeStream = true;		
		return ret;
	}	
	
	
	/**
	 * The IO is handed to the protocol, which carries the value; the caller reads it after
	 * answer() leaves WAIT.
	 */
	public boolean getValueForIO (IO io) {
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_p_IO = io;
			m_G7 = G7.Q_IO_GET_VALUE;
		}
		return ret;
	}	
	
	
	public boolean setValueForIO (IO io) {
		boolean	ret = false;
		
		if (!isBusy()) {
			ret = true;
			m_ret = RET.WAIT;
			m_p_IO = io;
			m_G7 = G7.Q_IO_SET_VALUE;
		}
		return ret;
	}	
	
	
	/* Recopie les modes (mode, mode d'affichage, dates, contexte VCR) de la caméra de référence
	vers toutes les autres caméras de la liste. */
	public void synchroContext(Camera p_CameraRef) {
		if (p_CameraRef != null) {
			for (int i = 0; i < m_CameraList.size(); i++) {
				Camera camera = m_CameraList.get(i);
				
				// The reference camera is skipped by equals, so only the other cameras are
				// overwritten.
				if (!camera.equals(p_CameraRef)) {
					camera.setM_Mode(p_CameraRef.getM_Mode());
					camera.setM_DisplayMode(p_CameraRef.getM_DisplayMode());
					camera.setM_Date(p_CameraRef.getM_Date());
					camera.setM_RequestedDate(p_CameraRef.getM_RequestedDate());
					camera.setM_VCRContext(p_CameraRef.getM_VCRContext().copy());
				}
			}			
		}
	}
	
	/**
	 * Any state other than IDLE counts as busy, including INIT and the connection sequence, so
	 * requests are refused until that sequence ends.
	 */
	private boolean	isBusy () {
		return m_G7 != G7.IDLE;
	}

	/*
	 *		GET / SET
	 */

	public RET getM_ret() {
		return m_ret;
	}
	
	public void setM_ret(RET m_ret) {
		this.m_ret = m_ret;
	}
	
	/**
	 * The stored short is widened to int on return.
	 */
	public int getM_ImageQuality() {
		return m_ImageQuality;
	}
	
	/**
	 * Applied to cameras only when the camera list is received, so it must be set before the
	 * connection sequence reaches that step.
	 */
	public void setM_ImageQuality(short m_ImageQuality) {
		this.m_ImageQuality = m_ImageQuality;
	}
	
	public ArrayList<Camera> getM_CameraList() {
		return m_CameraList;
	}
	
	public void setM_CameraList(ArrayList<Camera> m_CameraList) {
		this.m_CameraList = m_CameraList;
	}
	
	@Override
	public G7 getM_G7() {
		return m_G7;
	}
	
	/**
	 * Sets the state directly, without the busy check the request methods make.
	 */
	public void setM_G7(G7 m_G7) {
		this.m_G7 = m_G7;
	}
	
	/**
	 * False until a login answer has filled it in.
	 */
	public boolean isM_ConnectionStatus() {
		return m_ConnectionStatus[0];
	}

	/**
	 * Null until a product code answer has filled the array.
	 */
	public String getM_ProductCode() {
		return m_ProductCode[0];
	}

	public boolean isM_f_CameraList_ready() {
		return m_f_CameraList_ready;
	}

	public boolean isM_f_StopThread() {
		return m_f_StopThread;
	}

	public void setM_f_StopThread(boolean m_f_StopThread) {
		this.m_f_StopThread = m_f_StopThread;
	}
	
	public ArrayList<IO> getM_IOList() {
		return m_IOList;
	}

	public void setM_IPLoopback(String m_IPLoopback) {
		this.m_IPLoopback = m_IPLoopback;
	}
	
	public String getM_PortLoopback() {
		return m_PortLoopback;
	}

	public void setM_PortLoopback(String m_PortLoopback) {
		this.m_PortLoopback = m_PortLoopback;
	}

	public void setM_Wifi(boolean m_Wifi) {
		this.m_Wifi = m_Wifi;
	}

	public short getM_ZoomSensitivity() {
		return m_ZoomSensitivity;
	}

	/**
	 * Applied only while the camera list is received, to pilotable cameras that pass the firmware
	 * version check.
	 */
	public void setM_ZoomSensitivity(short m_ZoomSensitivity) {
		this.m_ZoomSensitivity = m_ZoomSensitivity;
	}
	
}
