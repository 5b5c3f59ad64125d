/*
 * Runs a binary request/reply client over a SocketStream on its own thread. The public request
 * methods store their arguments in shared fields, set the result to WAIT and set a pending
 * Command. The run loop polls every 10 ms, runs that command and writes the reply into
 * caller-supplied arrays, lists, Camera or IO objects, then records the result and returns to
 * IDLE. Each request opens with a header that the server echoes back, and readHeaderEcho checks
 * that echo byte by byte before any payload is read. Callers poll answer() until it leaves WAIT,
 * and several commands compare against the Version filled in by infosVersion.
 */
package fr.norroto.library.networking.communication.protocol;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.IO;
import fr.norroto.library.networking.communication.SocketStream;
import fr.norroto.library.utils.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressWarnings("unused")
public class Protocol extends Thread
{
    /**
     * Image-mode codes; GET_IMAGE sends the camera's mode as one byte after the image reference.
     * Codes 8 and 9 are not always sent as they are. GET_IMAGE rewrites IMAGE_BY_DATE_GOV_BACKWARD
     * to IMAGE_BY_DATE_BACKWARD and IMAGE_BY_DATE_GOV_FORWARD to IMAGE_BY_DATE_FORWARD, depending
     * on the server version branch it takes.
     */
    public static final byte    REAL_TIME               = 0;
    public static final byte    NEXT_IMAGE              = 1;
    public static final byte    PREVIOUS_IMAGE          = 2;
    public static final byte    NEXT_EVENT              = 3;
    public static final byte    PREVIOUS_EVENT          = 4;
    public static final byte    IMAGE_BY_DATE_FORWARD   = 5;
    public static final byte    IMAGE_BY_PIXEL          = 6;
    public static final byte    IMAGE_BY_DATE_BACKWARD  = 7;
    public static final byte    IMAGE_BY_DATE_GOV_BACKWARD  = 8;
    public static final byte    IMAGE_BY_DATE_GOV_FORWARD   = 9;

    /**
     * Codes 0 and 1 as bytes; cameraPiloting takes its mode as an int, and CAMERA_PILOTING writes
     * that int unchanged as a 4-byte field after the camera identifier.
     */
    public static final byte    CAMERA_PILOTING_MODE_CENTER     = 0;
    public static final byte    CAMERA_PILOTING_MODE_RELATIVE   = 1;

    /**
     * Header text that starts every request. DataOutputStream.writeBytes sends the low byte of
     * each character, so either text adds 4 bytes to each header, and the echo length counts them.
     */
    private final String DEFAULT_HEADER = "oboo";
    private final String LIGHT_HEADER = "ebli";

    /**
     * Upper bound of 512000 bytes on each overlay image in GET_IMAGE and on each file chunk in
     * GET_FILE_BEGIN and GET_FILE_NEXT_END. A size below 0 or above it is rejected before any
     * array is allocated.
     */
    private final int MAX_JPEG_SIZE = 500*1024; // 500 KB

    /**
     * The event matrix is 40 columns by 30 lines. That gives 1200 cells, which SET_EVENT_MATRIX
     * sends as 150 bytes of 8 bits each, so the array given to setEventMatrix must hold at least
     * 1200 entries.
     */
    public static final byte    EVENT_MATRIX_NB_COLUMN          = 40;
    public static final byte    EVENT_MATRIX_NB_LINE            = 30;
    public static final short   EVENT_MATRIX_LENGTH             = EVENT_MATRIX_NB_COLUMN * EVENT_MATRIX_NB_LINE;

    /**
     * Chosen once in the constructor from the application ID and written first into every header;
     * the echo check compares it along with the rest.
     */
    private String      m_HeaderField;
    /**
     * Owned by this worker: built in the constructor, used only by the run loop and the accessors,
     * and disconnected and set to null when the loop exits.
     */
    private SocketStream        m_p_SocketStream;
    /**
     * Written by stopThread under the object lock and copied by run under the same lock at the end
     * of each pass.
     */
    private boolean             m_f_StopThread;
    /**
     * Work item for the run loop. A request method sets one, the loop runs it once and sets IDLE,
     * except for the capture chain. There CAPTURE_IMAGE hands over to GET_FILE_BEGIN, which hands
     * over to GET_FILE_NEXT_END, which repeats itself until the file is complete.
     */
    private enum Command
    {
        IDLE,
        TCP_CONNECT,
        INFOS_VERSION,
        BRAND,
        PRODUCT_CODE,
        CONNECTION_REQUEST,
        CAMERAS_LIST,
        SESSION,
        GET_IMAGE,
        CAMERA_PILOTING,
        CAPTURE_IMAGE,
        GET_FILE_BEGIN,
        GET_FILE_NEXT_END,
        SET_EVENT_MATRIX,
        IO_LIST,
        IO_GET_VALUE,
        IO_SET_VALUE
    }
    /**
     * Pending command. The synchronized request methods set it, the loop reads it at the top of
     * each pass, and the loop sets it again when a command ends or chains to the next step.
     */
    Command             m_Command;
    /**
     * Result of the last command. answer() reports it only once m_Command is back at IDLE, so a
     * value written mid-chain is not seen.
     */
    fr.norroto.library.error.Error.RET  m_ret;
    /**
     * Shared int argument: the connection timeout for TCP_CONNECT, with -1 meaning plain connect,
     * and the pilot mode for CAMERA_PILOTING.
     */
    private int         m_Int;
    private String      m_Login;
    private String      m_Password;
    /**
     * m_p_Boolean serves two directions: it receives the login answer for CONNECTION_REQUEST and
     * is read as the matrix input for SET_EVENT_MATRIX.
     */
    private boolean[]   m_p_Boolean;
    /**
     * Receives a one-byte reply for three commands: the nature byte for INFOS_VERSION, the brand
     * for BRAND and the control byte for SESSION.
     */
    private byte[]      m_p_Byte;
    /**
     * Session ID array. Its element 0 is sent when a session is closed and is overwritten with the
     * server's reply by every SESSION command, open or close.
     */
    private int[]       m_p_SessionID;
    /**
     * The caller's Version object. INFOS_VERSION fills it, and BRAND, PRODUCT_CODE, GET_IMAGE,
     * CAMERA_PILOTING and the IO commands call compare on it, so infosVersion has to run before
     * any of them.
     */
    private Version     m_p_Version;
    private String[]    m_p_ProductCode;
    /**
     * Target of camera commands. GET_IMAGE, CAMERA_PILOTING, CAPTURE_IMAGE, SET_EVENT_MATRIX and
     * the file steps read request fields from it, and the image and file steps write their replies
     * back into it.
     */
    private Camera              m_p_Camera;
    private List<Camera>        m_p_CameraList;
    private IO                  m_p_IO;
    private List<IO>            m_p_IOList;
    /**
     * Selects the SESSION variant: true sends control 0 with a random int, false sends control 1
     * with the stored session ID.
     */
    private boolean             m_f_OpenOrRefresh;

    // Dernier header envoyé, comparé à l'écho du serveur
    private byte[]  m_Header;


    /**
     * Builds only the SocketStream; no connection happens until tcpConnect is requested and the
     * thread is running. Because the result starts at WAIT and the command at IDLE, answer()
     * returns WAIT before the first request completes.
     */
    public Protocol(String host, String port)
    {
        // Utilisation du header Ebli ou du header Oboo
        if (Application.getM_AppID() != 10)
            m_HeaderField = DEFAULT_HEADER;
        else
            m_HeaderField = LIGHT_HEADER;

        m_p_SocketStream = new SocketStream(host, port);

        m_f_StopThread = false;

        m_Command = Command.IDLE;

        m_ret = fr.norroto.library.error.Error.RET.WAIT;
    }

    /**
     * Command loop. Each pass runs at most one step of the pending command, sleeps 10 ms and
     * rereads the stop flag under the lock. When the flag is set it disconnects and drops the
     * stream.
     */
    @Override
    public void run()
    {
        // This Thread is built without a Runnable, so Thread.run has nothing to run here and
        // returns at once.
        super.run();

        // Local copy of the flag for the loop test. It is refreshed only at the end of each pass,
        // so a stop request lets the current step and its sleep finish first.
        boolean f_StopThread = m_f_StopThread;
        while (!f_StopThread)
        {
            // Each case builds its header into a byte array before sending. readHeaderEcho needs
            // that exact length, and writeHeaderBuffered keeps the same array as m_Header for the
            // byte comparison.
            switch (m_Command)
            {
                case TCP_CONNECT:   // Connexion TCP
                {
                    // m_Int comes from tcpConnect: -1 when no argument was given, otherwise the
                    // timeout passed to connectWithTimeout. TCP_CONNECT is the one case that does
                    // not recheck isConnected after running.
                    if (m_Int > -1)
                        m_ret = m_p_SocketStream.connectWithTimeout(m_Int);
                    else
                        m_ret = m_p_SocketStream.connect();
                    m_Command = Command.IDLE;
                } break;
                
                case INFOS_VERSION:
                {
                    // Construction du header
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Header without identifier: 4 text bytes, session byte 2, flag 0 and the
                    // nature byte. That is 7 bytes, so the echo check reads back exactly 7 bytes.
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(2);                           // Session
                        dos.write(0);                           // Identifier_IsSet = false (NULL)
                        dos.write(5);                           // Nature = I_INFOS_VERSION
                        dos.flush();
                        // The try exists for the checked IOException of DataOutputStream. Writes
                        // into a ByteArrayOutputStream do not fail for I/O reasons, so the catch
                        // stays empty.
                        dos.close();
                    } catch (IOException e) {
                    }
                    byte[] buffer = baos.toByteArray();

                    // Paramètres
                    fr.norroto.library.error.Error.RET ret = writeHeaderBuffered(buffer);
                    // Client identity payload in this order: application ID, then the major, minor
                    // and build numbers of the application version, each narrowed to one byte.
                    Version version = Application.getVersion();
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte) Application.getM_AppID());
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte) version.getMajor());
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte) version.getMinor());
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte) version.getBuild());
                    // Envoi de la requete
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // Lecture
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);

                    // Holders for the reply, which follows the echo in this order: nature byte
                    // into the caller's array, then the server's major, minor and build bytes.
                    byte[] s_Major = new byte[1];
                    byte[] s_Minor = new byte[1];
                    byte[] s_Build = new byte[1];

                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(m_p_Byte);
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(s_Major);
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(s_Minor);
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(s_Build);

                    // Runs outside the ret checks. If a read fails, the bytes not yet read keep
                    // the 0 they got when the arrays were created. For example, a failure after
                    // the major byte gives major.0.0.
                    m_p_Version.setVersion(s_Major[0], s_Minor[0], s_Build[0]);

                    // A lost connection overrides whatever result the steps produced. Every
                    // command except TCP_CONNECT ends with this check before publishing m_ret.
                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                case BRAND:
                {
                    // Construction du header

                    fr.norroto.library.error.Error.RET ret;
                    // The request goes out only when Version.compare returns less than 1 for
                    // 4.4.7. Otherwise nothing is exchanged and the result is NO_DATA.
                    if (m_p_Version.compare("4.4.7") < 1)
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(2);                           // Session
                            dos.write(0);                           // Identifier_IsSet = false (NULL)
                            dos.write(8);                           // Nature = I_BRAND
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        byte[] buffer = baos.toByteArray();

                        // Paramètres
                        ret = writeHeaderBuffered(buffer);
                        // Envoi de la requete
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();

                        // Lecture
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        // The single reply byte after the echo is stored in the caller's brand
                        // array.
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAByte(m_p_Byte);
                    }
                    else
                        ret = fr.norroto.library.error.Error.RET.NO_DATA;

                    // Also applies to the NO_DATA path: a closed socket reports CONNECTION_CLOSED
                    // even when no request was sent.
                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                case PRODUCT_CODE:
                {
                    // Construction du header

                    fr.norroto.library.error.Error.RET ret;
                    // Same version gate as BRAND: the request goes out only when compare returns
                    // less than 1 for 4.4.7, and NO_DATA is returned otherwise.
                    if (m_p_Version.compare("4.4.7") < 1)
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(2);                           // Session
                            dos.write(0);                           // Identifier_IsSet = false (NULL)
                            dos.write(7);                           // Nature = I_PRODUCT_CODE
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        byte[] buffer = baos.toByteArray();

                        // Paramètres
                        ret = writeHeaderBuffered(buffer);
                        // Envoi de la requete
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();

                        // Lecture
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        // m_p_ProductCode must be a non-null array. The product code lands in
                        // element 0.
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAString(m_p_ProductCode);
                    }
                    else
                        ret = fr.norroto.library.error.Error.RET.NO_DATA;

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                case CONNECTION_REQUEST:
                {
                    // Construction du header
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Nature 0 with no identifier, so again a 7-byte header for the echo check.
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(2);                           // Session
                        dos.write(0);                           // Identifier_IsSet = false (NULL)
                        dos.write(0);                           // Nature = I_CONNECT
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    byte[] buffer = baos.toByteArray();

                    // Paramètres
                    fr.norroto.library.error.Error.RET ret = writeHeaderBuffered(buffer);
                    // Login and then password follow the header as strings, in that order. The
                    // server's one-boolean answer goes into the caller's result array.
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAStringBuffered(m_Login);
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAStringBuffered(m_Password);
                    // Envoi de la requete
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // Lecture
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);

                    // Résultat
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVABool(m_p_Boolean);

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // Asks for every camera. The reply after the echo is a 16-bit count followed by
                // one record per camera.
                case CAMERAS_LIST:
                {
                    // Construction du header
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(2);                           // Session
                        dos.write(0);                           // Identifier_IsSet = false (NULL)
                        dos.write(4);                           // Nature = I_CAMERA_LIST
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    byte[] buffer = baos.toByteArray();

                    // Paramètres
                    fr.norroto.library.error.Error.RET ret = writeHeaderBuffered(buffer);
                    // Envoi de la requete
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // Lecture
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);

                    // The count is read as a 16-bit word into a short; each record holds an int
                    // identifier, a string name and an int rights value.
                    short[] s_Number = new short[1];

                    // Résultat
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAWord(s_Number);

                    if (ret == fr.norroto.library.error.Error.RET.OK)
                    {
                        // Holder arrays are reused for every record. Their values are copied into
                        // a new Camera before the next record is read.
                        int[]       s_Identifier    = new int[1];
                        String[]    s_Name          = new String[1];
                        int[]       s_Rights        = new int[1];

                        // A count of 0 or less adds nothing. After a failed read, the remaining
                        // iterations skip every read and append, because each step tests ret, so
                        // the list keeps only complete records.
                        for (int i = 0; i < s_Number[0]; i++)
                        {
                            if (ret == fr.norroto.library.error.Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAInt(s_Identifier);
                            if (ret == fr.norroto.library.error.Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAString(s_Name);
                            if (ret == fr.norroto.library.error.Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAInt(s_Rights);

                            if (ret == fr.norroto.library.error.Error.RET.OK)
                            {
                                // Il faudrait aussi renseigner la session si elle existe
                                Camera cam = new Camera();
                                cam.setM_Identifier(s_Identifier[0]);
                                cam.setM_Name(s_Name[0]);
                                cam.setM_Rights(s_Rights[0]);

                                // Appended to the caller's list. Nothing here clears it first, so
                                // cameras from an earlier call stay in the list.
                                m_p_CameraList.add(cam);
                            }
                        }
                    }

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // Opens, refreshes or closes a session depending on m_f_OpenOrRefresh. The header
                // has no identifier and is 7 bytes.
                case SESSION:
                {
                    // Construction du header
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(2);                           // Session
                        dos.write(0);                           // Identifier_IsSet = false (NULL)
                        dos.write(3);                           // Nature = I_SESSION
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    byte[] buffer = baos.toByteArray();

                    // Paramètres
                    fr.norroto.library.error.Error.RET ret = writeHeaderBuffered(buffer);

                    // Open or refresh sends control 0 with a fresh random int. Close sends control
                    // 1 with the session ID held in m_p_SessionID[0]. The reply overwrites
                    // m_p_SessionID[0] with the server's session ID.
                    if (m_f_OpenOrRefresh)  // open / re-open
                    {
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered((byte) 0);

                        // A new Random on each request. The int it draws is sent but not kept,
                        // since only the server's reply is stored in m_p_SessionID.
                        Random rnd = new Random();
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(rnd.nextInt());
                    }
                    else            // close
                    {
                        // Close path: control 1 followed by the ID the caller placed in element 0
                        // of the session array.
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered((byte) 1);

                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_SessionID[0]);    // SessionID
                    }

                    // Envoi de la requete
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // Lecture
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);

                    // Résultat
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(m_p_Byte);  // Control

                    // Reply order is control byte, then session ID. Both the open and close paths
                    // overwrite element 0 of the caller's session array.
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAInt(m_p_SessionID);    // SessionID


                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // Fetches one image and its overlay pieces for m_p_Camera. The header carries the
                // camera's session ID.
                case GET_IMAGE:
                {
                    // Construction du header

                    fr.norroto.library.error.Error.RET ret;
                    // Two wire formats. When compare returns less than 1 for 4.5.1 it sends nature
                    // 23, and the reply includes image width and height. Otherwise it sends nature
                    // 22 with a shorter image header. Both formats send the same request fields.
                    if (m_p_Version.compare("4.5.1") < 1) // 4.5.1
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(2);                           // Session
                            dos.write(1);                           // Identifier_IsSet = true
                            // With the identifier set, the header is 4 text bytes, 2, flag 1, the
                            // 4-byte session ID and the nature byte. That makes 11 bytes, which is
                            // what the echo check reads.
                            dos.writeInt(m_p_Camera.getM_SessionID());
                            dos.write(23);                           // Nature = G_IMAGE
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        byte[] buffer = baos.toByteArray();

                        // Paramètres
                        ret = writeHeaderBuffered(buffer);

                        // Camera identifier
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered((byte) 1);
                        // After a fixed byte 1 come the camera identifier and image reference,
                        // then the mode byte and the date as a long. Quality, width, height,
                        // center X, center Y and zoom follow as 16-bit words, and rotate as a
                        // byte.
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_ImageRef());
                        byte mode = m_p_Camera.getM_Mode();
                        // In this format the remap runs only when compare returns exactly 1 for
                        // 4.5.19. Mode 8 becomes 7 and mode 9 becomes 5; every other mode is sent
                        // unchanged.
                        if (m_p_Version.compare("4.5.19") == 1)
                        {
                            if (mode == IMAGE_BY_DATE_GOV_BACKWARD)
                                mode = IMAGE_BY_DATE_BACKWARD;
                            else if (mode == IMAGE_BY_DATE_GOV_FORWARD)
                                mode = IMAGE_BY_DATE_FORWARD;
                        }
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(mode);
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVALongBuffered(m_p_Camera.getM_Date());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate());

                        // Envoi de la requete
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();

                        // Lecture
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        // The reply begins with a status byte. Once it is read, the camera's
                        // overlay list is emptied before anything else, so a reply without an
                        // image leaves no stale overlays.
                        byte[] s_Status = new byte[1];

                        // Image header
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAByte(s_Status);
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                        {
                            m_p_Camera.setM_Status(s_Status[0]);

                            // Clearing each map empties it for every holder of that map, not only
                            // for this list, before the list itself is cleared.
                            ArrayList<Map<String, Object>> al = m_p_Camera.getM_UnderImage();
                            for (int i = 0; i < m_p_Camera.getM_UnderImage().size(); i++)
                                al.get(i).clear();
                            al.clear();

                            // This format carries image data only for status 1, while the other
                            // format accepts any positive status.
                            if (s_Status[0] == 1)
                            {
                                byte[]  s_Format               = new byte[1];
                                int[]   s_ImageRef             = new int[1];
                                long[]  s_Date                 = new long[1];
                                short[] s_Width                = new short[1];
                                short[] s_Height               = new short[1];
                                byte[]  s_OverImageCounter     = new byte[1];

                                // Image Specification
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAByte(s_Format);
                                // The setters run even after a failed read and then store the
                                // holder's default 0. The reply order is format, image reference,
                                // date, width, height and overlay count.
                                m_p_Camera.setM_Format(s_Format[0]);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(s_ImageRef);
                                m_p_Camera.setM_ImageRef(s_ImageRef[0]);

                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVALong(s_Date);
                                m_p_Camera.setM_Date(s_Date[0]);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAWord(s_Width);
                                m_p_Camera.setM_ImageWidth(s_Width[0]);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAWord(s_Height);
                                m_p_Camera.setM_ImageHeight(s_Height[0]);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAByte(s_OverImageCounter);

                                // Over Image List
                                short[] s_OffsetX   = new short[1];
                                // Offset and size holders are reused for each overlay; each map
                                // stores boxed copies, so later reads do not change earlier
                                // entries.
                                short[] s_OffsetY   = new short[1];
                                int[]   s_Size      = new int[1];
                                // The overlay count is an unsigned byte, 0 to 255.
                                for (int i = 0; i < (s_OverImageCounter[0] & 0xFF); i++)
                                {
                                    if (ret == fr.norroto.library.error.Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAWord(s_OffsetX);
                                    if (ret == fr.norroto.library.error.Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAWord(s_OffsetY);
                                    if (ret == fr.norroto.library.error.Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAInt(s_Size);

                                    // The size is checked before allocation, so a negative or
                                    // oversized value never reaches new byte[]. After the flush,
                                    // break leaves the overlay loop with ERROR, and the maps
                                    // already appended stay on the camera.
                                    if ((s_Size[0] < 0) || (s_Size[0] > MAX_JPEG_SIZE))
                                    {
                                        // Taille invalide : on vide la file de lecture
                                        m_p_SocketStream.flushReadQueue();
                                        ret = fr.norroto.library.error.Error.RET.ERROR;
                                        break;
                                    }

                                    // Filled by readFully; when an earlier read failed it is
                                    // skipped, and the map then holds a zero-filled buffer.
                                    byte[]  s_Buffer   = new byte[s_Size[0]];

                                    if (ret == fr.norroto.library.error.Error.RET.OK)
                                        ret = m_p_SocketStream.readFully(s_Buffer);

                                    // Each overlay is a map keyed by the Camera constants: offsets
                                    // as Short, size as Integer and the raw bytes. Maps are
                                    // appended in the order the server sends them.
                                    Map<String, Object> map = new HashMap<>(0);
                                    map.put(Camera.IMAGE_OFFSET_X,  s_OffsetX[0]);
                                    map.put(Camera.IMAGE_OFFSET_Y,  s_OffsetY[0]);
                                    map.put(Camera.IMAGE_SIZE,      s_Size[0]);
                                    map.put(Camera.IMAGE_BUFFER,    s_Buffer);

                                    m_p_Camera.getM_UnderImage().add(map);
                                }
                            }
                        }
                    }   // 4.5.1
                    else
                    {
                        // Format used when the 4.5.1 comparison is not less than 1: nature 22 and
                        // the same 11-byte header layout.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(2);                           // Session
                            dos.write(1);                           // Identifier_IsSet = true
                            dos.writeInt(m_p_Camera.getM_SessionID());
                            dos.write(22);                           // Nature = G_IMAGE
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        byte[] buffer = baos.toByteArray();

                        // Paramètres
                        ret = writeHeaderBuffered(buffer);

                        // Camera identifier
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered((byte) 1);
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_ImageRef());
                        // This format always remaps: mode 8 is sent as 7, mode 9 as 5, and other
                        // modes as they are.
                        byte mode = m_p_Camera.getM_Mode();
                        if (mode == IMAGE_BY_DATE_GOV_BACKWARD)
                            mode = IMAGE_BY_DATE_BACKWARD;
                        else if (mode == IMAGE_BY_DATE_GOV_FORWARD)
                            mode = IMAGE_BY_DATE_FORWARD;
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(mode);
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVALongBuffered(m_p_Camera.getM_Date());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate());

                        // Envoi de la requete
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();

                        // Lecture
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        byte[] s_Status = new byte[1];

                        // Image header
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAByte(s_Status);
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                        {
                            m_p_Camera.setM_Status(s_Status[0]);

                            ArrayList<Map<String, Object>> al = m_p_Camera.getM_UnderImage();
                            for (int i = 0; i < m_p_Camera.getM_UnderImage().size(); i++)
                                al.get(i).clear();
                            al.clear();

                            // Any positive status carries an image here. The reply has no width or
                            // height, so the camera's image size fields keep their earlier values.
                            if (s_Status[0] > 0)
                            {
                                byte[]  s_Format               = new byte[1];
                                int[]   s_ImageRef             = new int[1];
                                long[]  s_Date                 = new long[1];
                                byte[]  s_OverImageCounter     = new byte[1];

                                // Image Specification
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAByte(s_Format);
                                // Reply order in this format is format, image reference, date and
                                // overlay count, with no size words between date and count.
                                m_p_Camera.setM_Format(s_Format[0]);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(s_ImageRef);
                                m_p_Camera.setM_ImageRef(s_ImageRef[0]);

                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVALong(s_Date);
                                m_p_Camera.setM_Date(s_Date[0]);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAByte(s_OverImageCounter);

                                // Over Image List
                                short[] s_OffsetX   = new short[1];
                                short[] s_OffsetY   = new short[1];
                                int[]   s_Size      = new int[1];
                                // The overlay count is masked with 0xFF here too, so a byte of -1
                                // means 255 overlays.
                                for (int i = 0; i < (s_OverImageCounter[0] & 0xFF); i++)
                                {
                                    if (ret == fr.norroto.library.error.Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAWord(s_OffsetX);
                                    if (ret == fr.norroto.library.error.Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAWord(s_OffsetY);
                                    if (ret == fr.norroto.library.error.Error.RET.OK)
                                        ret = m_p_SocketStream.readJAVAInt(s_Size);

                                    // Same bound as the other format. An invalid size flushes the
                                    // read queue and stops reading overlays with ERROR.
                                    if ((s_Size[0] < 0) || (s_Size[0] > MAX_JPEG_SIZE))
                                    {
                                        // Taille invalide : on vide la file de lecture
                                        m_p_SocketStream.flushReadQueue();
                                        ret = fr.norroto.library.error.Error.RET.ERROR;
                                        break;
                                    }

                                    byte[]  s_Buffer   = new byte[s_Size[0]];

                                    if (ret == fr.norroto.library.error.Error.RET.OK)
                                        ret = m_p_SocketStream.readFully(s_Buffer);

                                    Map<String, Object> map = new HashMap<>(0);
                                    map.put(Camera.IMAGE_OFFSET_X,  s_OffsetX[0]);
                                    map.put(Camera.IMAGE_OFFSET_Y,  s_OffsetY[0]);
                                    map.put(Camera.IMAGE_SIZE,      s_Size[0]);
                                    map.put(Camera.IMAGE_BUFFER,    s_Buffer);

                                    m_p_Camera.getM_UnderImage().add(map);
                                }
                            }
                        }
                    }

                    // This shared tail publishes the result of whichever format ran and returns
                    // the worker to IDLE.
                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // Sends a pan, tilt and zoom request for the camera. The header has no identifier
                // and is 7 bytes.
                case CAMERA_PILOTING:
                {
                    // Construction du header
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(2);                           // Session
                        dos.write(0);                           // Identifier_IsSet = false (NULL)
                        dos.write(10);                          // Nature = I_CAMERA_PILOTING
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    byte[] buffer = baos.toByteArray();

                    // Paramètres
                    fr.norroto.library.error.Error.RET ret = writeHeaderBuffered(buffer);
                    // Request: camera identifier, mode from m_Int, then the camera's PTZ X, Y and
                    // Z values, each as a 4-byte int.
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_Int);
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_X());
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_Y());
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_PTZ_Z());

                    // Envoi de la requete
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // Ver 1.8.1
                    String PTZVersion = "3.8.7";
                    // The threshold depends on the application: ID 10 compares against 1.8.1 and
                    // any other ID against 3.8.7. The echo is read only when compare returns less
                    // than 1. Otherwise the result is that of sendBuffer and no reply is read.
                    if (Application.getM_AppID() == 10)
                        PTZVersion = "1.8.1";
                    // Lecture
                    if ((m_p_Version.compare(PTZVersion) < 1) && (ret == fr.norroto.library.error.Error.RET.OK))
                        ret = readHeaderEcho(buffer.length);

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // First step of the capture chain: asks the server to capture an image at the
                // camera's date and answers with a file name.
                case CAPTURE_IMAGE:
                {
                    fr.norroto.library.error.Error.RET ret;
                    // A date of 0 sends nothing and ends at once with NO_DATA.
                    if (m_p_Camera.getM_Date() != 0)
                    {
                        // Construction du header
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(2);                           // Session
                            dos.write(1);                           // Identifier_IsSet = true
                            dos.writeInt(m_p_Camera.getM_SessionID());
                            dos.write(40);                          // Nature = I_CAMERA_CAPTURE
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        byte[] buffer = baos.toByteArray();

                        // Paramètres
                        ret = writeHeaderBuffered(buffer);
                        // Request: camera identifier, then the date as a long. The header carries
                        // the camera's session ID and is 11 bytes.
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVALongBuffered(m_p_Camera.getM_Date());

                        // Envoi de la requete
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();

                        // Lecture
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        // Résultats : nom du fichier
                        String[] s_CaptureName = new String[1];
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAString(s_CaptureName);

                        // On a good read, a non-empty name is stored on the camera and the command
                        // chains to GET_FILE_BEGIN with WAIT. The loop then fetches the file on
                        // its next pass without a new call. An empty name ends with NO_DATA.
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                        {
                            ret = fr.norroto.library.error.Error.RET.WAIT;
                            if (s_CaptureName[0].length() > 0)
                            {
                                m_p_Camera.setM_CaptureImageName(s_CaptureName[0]);
                                m_Command = Command.GET_FILE_BEGIN;
                            }
                            else
                            {
                                ret = fr.norroto.library.error.Error.RET.NO_DATA;
                                m_Command = Command.IDLE;
                            }
                        }
                        else
                            m_Command = Command.IDLE;
                    }
                    else
                    {
                        ret = fr.norroto.library.error.Error.RET.NO_DATA;
                        m_Command = Command.IDLE;
                    }

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                } break;
                // Second step of the capture chain: asks for the first chunk of the file named by
                // the camera's capture name.
                case GET_FILE_BEGIN:
                {
                    // Construction du header
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(2);                           // Session
                        dos.write(1);                           // Identifier_IsSet = true
                        dos.writeInt(m_p_Camera.getM_SessionID());
                        dos.write(38);                          // Nature = I_GET_FILE_BEGIN
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    byte[] buffer = baos.toByteArray();

                    // Paramètres
                    fr.norroto.library.error.Error.RET ret = writeHeaderBuffered(buffer);
                    // The only parameter is the name stored by CAPTURE_IMAGE, so this step depends
                    // on that one having run.
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.writeJAVAStringBuffered(m_p_Camera.getM_CaptureImageName());

                    // Envoi de la requete
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // Lecture
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);

                    // Résultats : buffer
                    int[] s_Number = new int[1];
                    // Reply after the echo: a 4-byte chunk size, that many bytes, then one
                    // checksum byte.
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAInt(s_Number);

                    if (ret == fr.norroto.library.error.Error.RET.OK)
                    {
                        // Size 0 ends with ERROR. Sizes below 0 or above 512000 flush the read
                        // queue and end with ERROR. Any other size is read as the first chunk.
                        if (s_Number[0] == 0)
                        {
                            ret = fr.norroto.library.error.Error.RET.ERROR;
                            m_Command = Command.IDLE;
                        }
                        else if ((s_Number[0] < 0) || (s_Number[0] > MAX_JPEG_SIZE))
                        {
                            // Taille invalide : on vide la file de lecture
                            m_p_SocketStream.flushReadQueue();
                            ret = fr.norroto.library.error.Error.RET.ERROR;
                            m_Command = Command.IDLE;
                        }
                        else
                        {
                            // Sized from the reply, which the checks above keep between 1 and
                            // 512000 bytes.
                            byte[] buff = new byte[s_Number[0]];
                            if (ret == fr.norroto.library.error.Error.RET.OK)
                                ret = m_p_SocketStream.readFully(buff);
                            // Check-sum
                            byte s_Check[] = new byte[1];
                            // The checksum byte is read only to consume it from the stream; its
                            // value is never compared.
                            if (ret == fr.norroto.library.error.Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAByte(s_Check);

                            // The chunk becomes a fresh ByteArrayOutputStream on the camera and
                            // replaces any buffer from an earlier capture. For example, a
                            // 1000-byte first chunk yields a 1000-byte buffer that the next step
                            // extends.
                            if (ret == fr.norroto.library.error.Error.RET.OK)
                            {
                                // Pas de check-sum pour l'instant
                                ByteArrayOutputStream bao = new ByteArrayOutputStream(0);
                                bao.write(buff, 0, s_Number[0]);
                                m_p_Camera.setM_FileBuffer(bao);

                                // WAIT together with GET_FILE_NEXT_END keeps the transfer going on
                                // the loop's next pass.
                                ret = fr.norroto.library.error.Error.RET.WAIT;
                                m_Command = Command.GET_FILE_NEXT_END;
                            }
                            else
                                m_Command = Command.IDLE;
                        }
                    }
                    else
                        m_Command = Command.IDLE;

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                } break;
                // Final step, repeated once per chunk. It sends only the header and appends each
                // returned chunk until the server reports size 0.
                case GET_FILE_NEXT_END:
                {
                    // Construction du header
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(2);                           // Session
                        dos.write(1);                           // Identifier_IsSet = true
                        dos.writeInt(m_p_Camera.getM_SessionID());
                        dos.write(39);                          // Nature = I_GET_FILE_NEXT_END
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    byte[] buffer = baos.toByteArray();

                    // Paramètres
                    fr.norroto.library.error.Error.RET ret = writeHeaderBuffered(buffer);

                    // Envoi de la requete
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // Lecture
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);

                    // Résultats : buffer
                    int[] s_Number = new int[1];
                    // If this read fails the holder stays 0, so the size checks below read no
                    // chunk, and the failed ret ends the chain.
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAInt(s_Number);

                    // Out-of-range sizes flush the read queue and set ERROR before any allocation.
                    if ((s_Number[0] < 0) || (s_Number[0] > MAX_JPEG_SIZE))
                    {
                        // Taille invalide : on vide la file de lecture
                        m_p_SocketStream.flushReadQueue();
                        ret = fr.norroto.library.error.Error.RET.ERROR;
                    }
                    else if (s_Number[0] != 0)
                    {
                        // Reusing buffer is possible because the echo length was already taken.
                        // m_Header still refers to the original header array, not to this chunk.
                        buffer = new byte[s_Number[0]];
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.readFully(buffer);
                    }
                    // Check-sum
                    byte s_Check[] = new byte[1];
                    // The checksum byte is read even after a zero size, so the reply is consumed
                    // in full before the chain ends.
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.readJAVAByte(s_Check);

                    // Zero size ends the transfer with OK. For example, chunks of 1000, 800 and
                    // then 0 bytes leave an 1800-byte file buffer, and answer() becomes OK once
                    // the 0 arrives.
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                    {
                        // Pas de check-sum pour l'instant
                        if (s_Number[0] == 0)
                            m_Command = Command.IDLE;
                        else if (ret == fr.norroto.library.error.Error.RET.OK)
                        {
                            // Appends after the bytes already in the camera's file buffer, which
                            // GET_FILE_BEGIN created.
                            m_p_Camera.getM_FileBuffer().write(buffer, 0, s_Number[0]);
                            ret = fr.norroto.library.error.Error.RET.WAIT;
                            m_Command = Command.GET_FILE_NEXT_END;
                        }
                        else
                            m_Command = Command.IDLE;
                    }
                    else
                        m_Command = Command.IDLE;

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                } break;

                // Sends the event matrix for the camera's session. The header is 11 bytes, and the
                // only reply is the header echo.
                case SET_EVENT_MATRIX:
                {
                    // Construction du header
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBytes(m_HeaderField);
                        dos.write(2);                           // Session
                        dos.write(1);                           // Identifier_IsSet = true
                        dos.writeInt(m_p_Camera.getM_SessionID());
                        dos.write(33);                          // Nature = I_EVENT_MATRIX
                        dos.flush();
                        dos.close();
                    } catch (IOException e) {
                    }
                    byte[] buffer = baos.toByteArray();

                    fr.norroto.library.error.Error.RET ret = writeHeaderBuffered(buffer);

                    // Packs cells most significant bit first: cell 0 sets bit 7 and cell 7 sets
                    // bit 0. For example, cells 0 and 2 true with the rest of the first eight
                    // false give 10100000, which is 0xA0.
                    byte s_Byte = 0;
                    int k = 7;
                    // After the eighth cell k drops to -1 and the byte is queued. The next cell
                    // resets k and the byte, so 1200 cells give exactly 150 bytes and none is left
                    // half filled.
                    for (int i = 0; i < EVENT_MATRIX_LENGTH; i++)
                    {
                        // Rechargement de l'octet
                        if ((k < 0))
                        {
                            k = 7;
                            s_Byte = 0;
                        }

                        // Remplissage de l'octet avec le 0 ou le 1 de la matrice
                        if (m_p_Boolean[i])
                            s_Byte |= 1 << k;

                        // Octet rempli : envoi de l'octet
                        if (--k < 0)
                        {
                            // Only full bytes are written. A write failure stops the loop at once,
                            // leaving sendBuffer and the echo unrun.
                            if (ret == fr.norroto.library.error.Error.RET.OK)
                                ret = m_p_SocketStream.writeJAVAByteBuffered(s_Byte);
                        }
                        // Erreur, inutile d'écrire plus
                        if (ret != fr.norroto.library.error.Error.RET.OK)
                            break;
                    }

                    // Appel de l'envoi
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = m_p_SocketStream.sendBuffer();

                    // Lecture
                    if (ret == fr.norroto.library.error.Error.RET.OK)
                        ret = readHeaderEcho(buffer.length);

                    // The same closing check as every other command: a lost socket reports
                    // CONNECTION_CLOSED.
                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // Lists the IO points, with a 7-byte header and no identifier.
                case IO_LIST:
                {
                    fr.norroto.library.error.Error.RET ret;
                    // The IO commands run only when compare returns less than 1 for 4.7.2.
                    // Otherwise nothing is exchanged and the result is OK, not NO_DATA, so the
                    // caller gets an unchanged list and a success.
                    if (m_p_Version.compare("4.7.2") < 1)
                    {
                        // Construction du header
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(2);                           // Session
                            dos.write(0);                           // Identifier_IsSet = false (NULL)
                            dos.write(42);                           // Nature = G_LPIO
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        byte[] buffer = baos.toByteArray();

                        // Paramètres
                        ret = writeHeaderBuffered(buffer);
                        // Envoi de la requete
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();

                        // Lecture
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        // Reply: a 16-bit count, then for each IO an int identifier, a string
                        // name, an int type and an int rights value.
                        short[] s_Number = new short[1];

                        // Résultat
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.readJAVAWord(s_Number);

                        if (ret == fr.norroto.library.error.Error.RET.OK)
                        {
                            int[]       s_Identifier    = new int[1];
                            String[]    s_Name          = new String[1];
                            int[]       s_Type          = new int[1];
                            int[]       s_Rights        = new int[1];

                            // A count of 0 or less adds nothing. After a failed read, the
                            // remaining iterations skip every read and append.
                            for (int i = 0; i < s_Number[0]; i++)
                            {
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(s_Identifier);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAString(s_Name);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(s_Type);
                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                    ret = m_p_SocketStream.readJAVAInt(s_Rights);

                                if (ret == fr.norroto.library.error.Error.RET.OK)
                                {
                                    IO io = new IO();
                                    io.setM_Identifier(s_Identifier[0]);

                                    // Caractères résiduels en début et fin de nom
                                    int index = s_Name[0].indexOf('"');
                                    // Keeps only the text between the first and last double quote.
                                    // For example, x"Door 1"y becomes Door 1 and "Door becomes
                                    // Door, while a name with no quote is kept as it is.
                                    if (index > -1)
                                    {
                                        s_Name[0] = s_Name[0].substring(index+1);
                                        index = s_Name[0].lastIndexOf('"');
                                        if (index > -1)
                                            s_Name[0] = s_Name[0].substring(0, index);
                                    }

                                    io.setM_Name(s_Name[0]);
                                    io.setM_Type(s_Type[0]);
                                    io.setM_Rights(s_Rights[0]);

                                    // Appended to the caller's list, which nothing here clears, so
                                    // earlier entries remain.
                                    m_p_IOList.add(io);
                                }
                            }
                        }
                    }   // 4.7.2
                    else
                        ret = fr.norroto.library.error.Error.RET.OK;

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // Reads the current value of one IO. The header carries the IO's session ID and is
                // 11 bytes.
                case IO_GET_VALUE:
                {
                    fr.norroto.library.error.Error.RET ret;
                    if (m_p_Version.compare("4.7.2") < 1)
                    {
                        // Construction du header
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(2);                           // Session
                            dos.write(1);                           // Identifier_IsSet = true
                            // The IO object supplies both the session ID in the header and, after
                            // it, the identifier sent as the only parameter.
                            dos.writeInt(m_p_IO.getM_SessionID());
                            dos.write(43);                           // Nature = G_IO
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        byte[] buffer = baos.toByteArray();

                        // Paramètres
                        ret = writeHeaderBuffered(buffer);
                        // IO identifier
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_IO.getM_Identifier());

                        // Envoi de la requete
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();

                        // Lecture
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);

                        // Reply: a boolean status, then a format byte and a double value, the last
                        // two present only when the status is true.
                        boolean[] s_Status = new boolean[1];

                        // IO header
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.readJAVABool(s_Status);
                        // Stored even when the read failed, in which case the holder's default
                        // false is saved.
                        m_p_IO.setM_Status(s_Status[0]);

                        // Si OK, on a la valeur de l'IO
                        if ((ret == fr.norroto.library.error.Error.RET.OK) && (s_Status[0]))
                        {
                            byte[]      s_Format    = new byte[1];
                            double[]    s_Value     = new double[1];

                            // The format byte is read so the stream stays aligned but is then
                            // dropped; only the value reaches the IO.
                            if (ret == fr.norroto.library.error.Error.RET.OK)
                                ret = m_p_SocketStream.readJAVAByte(s_Format);

                            if (ret == fr.norroto.library.error.Error.RET.OK)
                                ret = m_p_SocketStream.readJAVADoubleReversed(s_Value);

                            // The value uses the Reversed reader, mirroring the Reversed writer in
                            // IO_SET_VALUE.
                            m_p_IO.setM_Value(s_Value[0]);
                        }
                    }   // 4.7.2
                    else
                        ret = fr.norroto.library.error.Error.RET.OK;

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // Writes a value to one IO. The header carries the IO's session ID, and the only
                // reply is the header echo.
                case IO_SET_VALUE:
                {
                    fr.norroto.library.error.Error.RET ret;
                    if (m_p_Version.compare("4.7.2") < 1)
                    {
                        // Construction du header
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        try {
                            dos.writeBytes(m_HeaderField);
                            dos.write(2);                           // Session
                            dos.write(1);                           // Identifier_IsSet = true
                            dos.writeInt(m_p_IO.getM_SessionID());
                            dos.write(44);                           // Nature = G_IO
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                        }
                        // Payload after the header: IO identifier, then the IO's type masked with
                        // IO.TYPE and narrowed to a byte, then the set value via the Reversed
                        // double writer.
                        byte[] buffer = baos.toByteArray();

                        // Paramètres
                        ret = writeHeaderBuffered(buffer);
                        // IO identifier
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_IO.getM_Identifier());

                        // type
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVAByteBuffered((byte) (m_p_IO.getM_Type() & IO.TYPE));
                        // Valeur
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.writeJAVADoubleBufferedReversed(m_p_IO.getM_SetValue());

                        // Envoi de la requete
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = m_p_SocketStream.sendBuffer();

                        // Lecture
                        if (ret == fr.norroto.library.error.Error.RET.OK)
                            ret = readHeaderEcho(buffer.length);
                    }   // 4.7.2
                    else
                        ret = fr.norroto.library.error.Error.RET.OK;

                    if (!m_p_SocketStream.isConnected())
                        ret = fr.norroto.library.error.Error.RET.CONNECTION_CLOSED;
                    m_ret = ret;
                    m_Command = Command.IDLE;
                } break;

                // Idle passes do no I/O; the loop only sleeps and checks the stop flag.
                case IDLE:
                default:
                    break;
            }

            // The 10 ms sleep sets the polling rate and the longest delay before a new command is
            // picked up. An interrupt prints its stack trace and the loop continues.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Reading the flag under the same lock as stopThread makes the write from another
            // thread visible to this loop.
            synchronized (this)
            {
                f_StopThread = m_f_StopThread;
            }
        }

        // Runs once, after the loop exits. After this the stream reference is null, and getHost
        // and getPort read through it.
        if (m_p_SocketStream != null)
        {
            m_p_SocketStream.disconnect();
            m_p_SocketStream = null;
        }
    }

    /**
     * Only raises the flag. run notices it at the end of its current pass, so a command in
     * progress completes first.
     */
    public synchronized void stopThread()
    {
        m_f_StopThread = true;
    }

    // Connexion au serveur
    public synchronized void            tcpConnect(Integer... args)
    {
        // Every request method follows this order: it sets the result to WAIT, stores its
        // arguments and sets the command last. Any command still pending is replaced.
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        // tcpConnect() uses connect(), while tcpConnect(5000) passes 5000 to connectWithTimeout.
        // Arguments after the first are ignored.
        m_Int = -1;
        if (args.length > 0)
            m_Int = args[0];

        m_Command = Command.TCP_CONNECT;
    }

    /**
     * version receives the server's version and nature receives the first reply byte. This request
     * must come before BRAND, PRODUCT_CODE, GET_IMAGE, CAMERA_PILOTING and the IO requests, which
     * compare against version.
     */
    public synchronized void            infosVersion(Version version, byte[] nature)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_Version = version;
        m_p_Byte = nature;
        m_Command = Command.INFOS_VERSION;
    }
    /**
     * The answer goes into the caller's array. The request is version-gated like BRAND and returns
     * NO_DATA when the comparison is not less than 1.
     */
    public synchronized void            productCode(String[] productCode)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_ProductCode = productCode;
        m_Command = Command.PRODUCT_CODE;
    }
    /**
     * The brand byte lands in the caller's array. The request is version-gated and returns NO_DATA
     * when compare for 4.4.7 is not less than 1.
     */
    public synchronized void            brand(byte[] brand)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_Byte = brand;
        m_Command = Command.BRAND;
    }

    /**
     * result receives the server's boolean answer; login and password are sent as strings in that
     * order.
     */
    public synchronized void            connectionRequest(String login, String password, boolean[] result)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_Login = login;
        m_Password = password;
        m_p_Boolean = result;

        m_Command = Command.CONNECTION_REQUEST;
    }

    /**
     * Cameras from the reply are appended to the given list. The caller reads the list once
     * answer() leaves WAIT.
     */
    public synchronized void            camerasList(List<Camera> cameraList)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_CameraList = cameraList;
        m_Command = Command.CAMERAS_LIST;
    }

    /**
     * Element 0 of sessionID is sent on close and replaced by the server's ID in both cases.
     * control receives the reply's control byte.
     */
    public synchronized void            managementSession(int[] sessionID, byte[] control, boolean openOrRefresh)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_SessionID = sessionID;
        m_p_Byte = control;
        m_f_OpenOrRefresh = openOrRefresh;

        m_Command = Command.SESSION;
    }

    /**
     * The camera supplies every request field and receives status, format, image reference, date
     * and overlays. It is in use by the worker until answer() leaves WAIT.
     */
    public synchronized void            getImage(Camera camera)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_Camera = camera;
        m_Command = Command.GET_IMAGE;
    }

    /**
     * mode is stored in m_Int and sent as a 4-byte int, together with the camera's identifier and
     * PTZ values.
     */
    public synchronized void            cameraPiloting(Camera camera, int mode)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_Camera = camera;
        m_Int = mode;
        m_Command = Command.CAMERA_PILOTING;
    }

    /**
     * Starts the three-step capture chain. answer() stays WAIT until the last chunk arrives or a
     * step fails, and then the file is in the camera's file buffer.
     */
    public synchronized void            captureImage(Camera camera)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_Camera = camera;
        m_Command = Command.CAPTURE_IMAGE;
    }

    /**
     * eventMatrix must hold at least 1200 cells, read in order as 30 lines of 40. The camera
     * supplies the session ID.
     */
    public synchronized void            setEventMatrix(boolean [] eventMatrix, Camera camera)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_Boolean = eventMatrix;
        m_p_Camera = camera;
        m_Command = Command.SET_EVENT_MATRIX;
    }

    /**
     * IO entries from the reply are appended to the given list, and only when the version gate
     * passes.
     */
    public synchronized void            IOList(List<IO> IOList)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_IOList = IOList;
        m_Command = Command.IO_LIST;
    }

    /**
     * The IO supplies the session ID and identifier and receives the status and, when the status
     * is true, the value.
     */
    public synchronized void            getIOValue(IO IOValue)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_IO = IOValue;
        m_Command = Command.IO_GET_VALUE;
    }

    /**
     * The IO supplies the session ID, identifier, type and set value; nothing is read back except
     * the header echo.
     */
    public synchronized void            setIOValue(IO IOValue)
    {
        m_ret = fr.norroto.library.error.Error.RET.WAIT;

        m_p_IO = IOValue;
        m_Command = Command.IO_SET_VALUE;
    }

    /**
     * The result is WAIT while a request is pending, until the worker is back to IDLE, so a new
     * request made on it is not overwritten. Callers poll this until it changes.
     * GET_FILE_BEGIN and GET_FILE_NEXT_END leave WAIT in place while the transfer continues.
     */
    public synchronized fr.norroto.library.error.Error.RET        answer()
    {
        return (m_Command == Command.IDLE) ? m_ret : fr.norroto.library.error.Error.RET.WAIT;
    }

    /**
     * Stores the header as the reference for readHeaderEcho, so every request must call this
     * before reading its echo. The array is kept by reference, not copied.
     */
    private fr.norroto.library.error.Error.RET  writeHeaderBuffered(byte[] buffer)
    {
        // On garde l'entete en mémoire
        m_Header = buffer;

        return m_p_SocketStream.writeBuffered(buffer);
    }
    /**
     * Reads header_length bytes and compares each one with the same position of m_Header. The
     * first mismatch gives ERROR, and the first failed read gives that read's result. Either case
     * flushes the read queue and stops.
     */
    private fr.norroto.library.error.Error.RET  readHeaderEcho(int header_length)
    {
        byte[] b = new byte[1];
        // Starting at ERROR means a header_length of 0 returns ERROR, since the loop never runs.
        fr.norroto.library.error.Error.RET ret = fr.norroto.library.error.Error.RET.ERROR;

        // fail permet de laisser la stack tranquille dans le cas où une valeur ne convient pas.
        boolean fail = false;

        // Comparaison de chaque octet du header avec ceux que l'on a envoyé
        for (int i = 0; i < header_length; i++)
        {
            // Si la lecture de l'octet réussi, alors le traiter
            ret = m_p_SocketStream.readJAVAByte(b);
            // A successful read leaves ret at OK, so a full match returns OK after the last byte.
            if (ret == fr.norroto.library.error.Error.RET.OK)
            {
                // Si l'octet lu ne correspond pas, alors on sort et on vide la queue
                if (b[0] != m_Header[i])
                {
                    fail = true;
                    ret = fr.norroto.library.error.Error.RET.ERROR;
                }
            }
            else
            {
                // Si l'octet lu contient une erreur, alors sortir et vider
                fail = true;
            }

            // vidage de la queue si besoin
            if (fail)
            {
                // The flush runs before returning on any failure, so the caller's next reads start
                // from whatever the queue holds after flushing.
                m_p_SocketStream.flushReadQueue();
                break;
            }
        }

        return ret;
    }

    // Infos de L'hôte
    public String getHost() { return m_p_SocketStream.getM_Host(); }
    /**
     * Host and port are the strings given to the constructor and read back from the stream.
     */
    public String getPort() { return m_p_SocketStream.getM_Port(); }
    /**
     * Returns the Version object passed to infosVersion, or null before that call.
     */
    public Version getM_p_Version() { return m_p_Version; }
}
