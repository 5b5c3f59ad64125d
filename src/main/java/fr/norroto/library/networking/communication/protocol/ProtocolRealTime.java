/*
 * Runs a background thread that drives a camera image stream over a socket as a small state
 * machine. Callers choose an action with tcpConnect or getLiveImageStream, the run loop carries
 * out the chosen StreamState, writes the outcome into m_Ret, and callers poll answer() until it
 * leaves WAIT. Start, stop and restart each send the same header-prefixed request built from the
 * Camera's settings; they differ only in one action byte and in the state that follows. Reading
 * collects socket bytes in m_Buffer and treats the header sequence as a frame delimiter, so a
 * frame is parsed only once the next header has arrived. Parsed status, date, size and sub-images
 * are stored on the Camera given to getLiveImageStream, which must be called before any stream
 * state runs.
 */
package fr.norroto.library.networking.communication.protocol;

import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;
import fr.norroto.library.utils.KMP;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends Thread without a Runnable target, so all work happens in the overridden run; one
 * instance serves one socket and one current Camera at a time.
 */
public class ProtocolRealTime extends Thread
{

    /**
     * Seven-byte marker that starts every request sent here and that KMP.indexOf searches for in
     * received data to find where each reply or frame begins; its length sets how far past a match
     * the status byte sits.
     */
    static byte[] header = { 0x6f, 0x62, 0x6f, 0x6f, 0x02, 0x00, 0x18 };

    /**
     * Created in the constructor and cleared once run finishes.
     */
    private SocketStream m_p_SocketStream;
    /**
     * Set only by getLiveImageStream; every stream state reads its settings and READ_STREAM writes
     * parsed results into it.
     */
    private Camera m_p_Camera;

    /**
     * Written by stopThread and read by run under the object's lock on each loop pass.
     */
    private boolean m_f_StopThread;
    /**
     * True after a start request was sent successfully, false after a stop or restart request;
     * getLiveImageStream uses it to choose between START_STREAM, RESTART_STREAM and READ_STREAM.
     */
    private boolean m_f_StreamStarted;

    /**
     * Upper bound on the bytes requested from the socket per READ_STREAM pass.
     */
    private final int BUFFER_SIZE = 4096;
    /**
     * 4 * 1024 * 1024 bytes; once m_Buffer is larger than this before a new chunk is appended, all
     * accumulated data is discarded.
     */
    private final int MAX_BUFFER_SIZE = 4194304; // 4mb

    /**
     * Action the run loop carries out on its next pass; set by the public request methods and by
     * run itself.
     */
    StreamState m_State = StreamState.IDLE;
    /**
     * Outcome of the latest request as reported by answer(); WAIT means the request is still in
     * progress.
     */
    RET m_Ret = RET.WAIT;

    /**
     * Keeps received bytes across READ_STREAM passes and across requests, so a frame split over
     * several reads, or left after the last complete frame, stays until its end arrives.
     */
    ByteArrayOutputStream m_Buffer = new ByteArrayOutputStream(0);

    /**
     * IDLE makes the loop only sleep; each other value maps to one branch of run.
     */
    private enum StreamState
    {
        IDLE,
        TCP_CONNECT,
        START_STREAM,
        STOP_STREAM,
        RESTART_STREAM,
        READ_STREAM
    }

    // ==============================================================
    // Constructor
    // ==============================================================
    //
    // IN
    // p_Ip : string of the server
    // p_Port : string of the port
    // ==============================================================
    public ProtocolRealTime(String p_Ip, String p_Port)
    {

        // The port is passed on as text; no connection is made here, only in the TCP_CONNECT
        // state.
        this.m_p_SocketStream = new SocketStream(p_Ip, p_Port);
        this.m_f_StopThread = false;
        this.m_f_StreamStarted = false;

    }

    // ==============================================================
    // Run
    // ==============================================================
    //
    // Main procedure
    // Process the action to take
    // ==============================================================
    @Override
    public void run()
    {

        // With no Runnable target, Thread.run does nothing, so this call has no effect on the loop
        // below.
        super.run();

        RET t_Ret;

        // One-element array so SocketStream.read can report back how many bytes it placed in
        // p_Buffer.
        int[] p_BufferSize = new int[1];
        byte[] p_Buffer = new byte[BUFFER_SIZE];

        // Local copy of the stop flag, refreshed under the lock at the end of each pass.
        boolean t_f_StopThread = m_f_StopThread;

        while(t_f_StopThread == false)
        {

            switch(m_State)
            {

                // Nothing to do; the loop keeps polling every millisecond until a public method
                // sets another state.
                case IDLE:

                    break;

                case TCP_CONNECT:

                    // The connect result goes straight to m_Ret, so answer() reports it once this
                    // pass ends.
                    m_Ret = this.m_p_SocketStream.connect();
                    m_State = StreamState.IDLE;

                    break;

                case START_STREAM:

                    // Request layout: header, byte 0, byte 1, camera identifier as int, action
                    // byte 1 (start), then quality, width, height, centre X, centre Y and zoom as
                    // words, and rotation as a byte. Each write runs only if every earlier one
                    // returned OK, so the first failure skips the rest and its code is reported.
                    t_Ret = m_p_SocketStream.writeBuffered(header);

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x01);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier()); // Camera Identifier
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x01);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality()); // Quality
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width()); // Width
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height()); // Height
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX()); // Center X
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY()); // Center Y
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom()); // Zoom
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate()); // Rotation
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.sendBuffer();
                    }

                    if(t_Ret == RET.OK)
                    {

                        // On success m_Ret becomes WAIT rather than OK, because the request is
                        // only answered once READ_STREAM has parsed the server's reply.
                        t_Ret = RET.WAIT;
                        m_State = StreamState.READ_STREAM;
                        m_f_StreamStarted = true;
                    }
                    else
                    {

                        // A failed write or send drops to IDLE and leaves m_f_StreamStarted false,
                        // so the next start call tries START_STREAM again.
                        m_State = StreamState.IDLE;
                    }

                    // A closed socket overrides any other outcome, including a successful send.
                    if(m_p_SocketStream.isConnected() == false)
                    {

                        t_Ret = RET.CONNECTION_CLOSED;
                    }

                    m_Ret = t_Ret;

                    break;

                case STOP_STREAM:

                    // Same layout as the start request except that the action byte after the
                    // identifier is 0.
                    t_Ret = m_p_SocketStream.writeBuffered(header);

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x01);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier()); // Camera Identifier
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality()); // Quality
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width()); // Width
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height()); // Height
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX()); // Center X
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY()); // Center Y
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom()); // Zoom
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate()); // Rotation
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.sendBuffer();
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = RET.WAIT;
                        // Still moves to READ_STREAM so the server's status reply to the stop is
                        // read and reported through m_Ret.
                        m_State = StreamState.READ_STREAM;
                        m_f_StreamStarted = false;
                    }
                    else
                    {

                        m_State = StreamState.IDLE;
                    }

                    if(m_p_SocketStream.isConnected() == false)
                    {

                        t_Ret = RET.CONNECTION_CLOSED;
                    }

                    m_Ret = t_Ret;

                    break;

                case RESTART_STREAM:

                    // Sends the stop form of the request (action byte 0) using the Camera's
                    // current settings.
                    t_Ret = m_p_SocketStream.writeBuffered(header);

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x01);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier()); // Camera Identifier
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0x00);
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality()); // Quality
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width()); // Width
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height()); // Height
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX()); // Center X
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY()); // Center Y
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom()); // Zoom
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate()); // Rotation
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = m_p_SocketStream.sendBuffer();
                    }

                    if(t_Ret == RET.OK)
                    {

                        t_Ret = RET.WAIT;
                        // Goes to START_STREAM without reading any reply, so the next pass sends
                        // the start request with the current settings, and only that pass moves on
                        // to READ_STREAM.
                        m_State = StreamState.START_STREAM;
                        m_f_StreamStarted = false;
                    }
                    else
                    {

                        m_State = StreamState.IDLE;
                    }

                    if(m_p_SocketStream.isConnected() == false)
                    {

                        t_Ret = RET.CONNECTION_CLOSED;
                    }

                    m_Ret = t_Ret;

                    break;

                case READ_STREAM:

                    // Reset each pass because read reports the received count in this slot, which
                    // is then used as the length to append.
                    p_BufferSize[0] = BUFFER_SIZE;

                    t_Ret = m_p_SocketStream.read(p_Buffer, p_BufferSize);

                    // Checked before appending, so the buffer can reach MAX_BUFFER_SIZE plus one
                    // chunk; clearing it also drops any partial frame, and parsing resumes from
                    // the next header received.
                    if(m_Buffer.size() > MAX_BUFFER_SIZE)
                    {

                        m_Buffer.reset();
                    }

                    // If read does not return OK, nothing is appended and the state stays
                    // READ_STREAM, so the next pass reads again while m_Ret carries the read's
                    // code.
                    if(t_Ret == RET.OK)
                    {

                        m_Buffer.write(p_Buffer, 0, p_BufferSize[0]);

                        int r_Index = 0;
                        int t_Occurences = 0;

                        // Counts non-overlapping header matches in the whole buffer: with headers
                        // at 0 and 120, searches from 0, 7 and 127 give 0, 120 and -1, so
                        // t_Occurences ends at 2.
                        do
                        {

                            r_Index = KMP.indexOf(m_Buffer.toByteArray(), r_Index, header);

                            if(r_Index != -1)
                            {

                                t_Occurences++;
                                r_Index = r_Index + header.length;
                            }
                        }
                        while(r_Index != -1);

                        // A Classic frame has only one header
                        // We check if we have enough data to read the status by checking that the
                        // accumulated buffer goes past the header
                        byte[] p_TempBuff = m_Buffer.toByteArray();
                        // With a single header there is no second header to close a frame, so only
                        // the status byte right after it is examined, and only once that byte has
                        // arrived.
                        r_Index = KMP.indexOf(p_TempBuff, 0, header);
                        if(t_Occurences == 1 && p_TempBuff.length > r_Index + header.length)
                        {

                            // Status 0, 2, 3 and 4 end the request: the buffer is emptied, the
                            // Camera status is set (3 for status 4, otherwise 0) and the state
                            // returns to IDLE with a matching code.
                            switch(p_TempBuff[r_Index + header.length])
                            {

                                case 0x00: // success
                                    m_p_Camera.setM_Status((byte)0x00);
                                    m_Buffer.reset();
                                    t_Ret = RET.OK;
                                    m_State = StreamState.IDLE;
                                    break;
                                // Status 1 and unknown values keep waiting, since such a frame can
                                // only be parsed once the next header marks its end.
                                case 0x01: // frame
                                default:
                                    t_Ret = RET.WAIT;
                                    break;
                                case 0x02: // stream not exist
                                    m_p_Camera.setM_Status((byte)0x00);
                                    m_Buffer.reset();
                                    t_Ret = RET.STREAM_NOT_EXIST;
                                    m_State = StreamState.IDLE;
                                    break;
                                case 0x03: // no rights
                                    m_p_Camera.setM_Status((byte)0x00);
                                    m_Buffer.reset();
                                    t_Ret = RET.STREAM_NO_RIGHTS;
                                    m_State = StreamState.IDLE;
                                    break;
                                case 0x04: // cam deco
                                    m_p_Camera.setM_Status((byte)0x03);
                                    m_Buffer.reset();
                                    t_Ret = RET.STREAM_CAMERA_DISCONNECTED;
                                    m_State = StreamState.IDLE;
                                    break;
                            }
                        }
                        else if(t_Occurences > 1)
                        {

                            // Every header but the last opens a complete frame ending at the
                            // following header; the last one starts a frame still being received,
                            // so the loop below runs t_Occurences-1 times and the tail is kept.
                            byte[] p_Instructions = m_Buffer.toByteArray();
                            int t_Index = 0;

                            ArrayList<Map<String,Object>> p_StreamBuffer = m_p_Camera.getM_UnderImage();

                            // Empties each map and then the Camera's sub-image list, so after this
                            // pass the list holds only sub-images parsed from this batch.
                            for(int i=0 ; i<m_p_Camera.getM_UnderImage().size() ; i++)
                            {

                                Map<String, Object> p_MapObj = p_StreamBuffer.get(i);
                                p_MapObj.clear();
                            }

                            p_StreamBuffer.clear();

                            for(int i=0 ; i<t_Occurences-1 ; i++)
                            {

                                // Searches from where the previous frame's parsing stopped, so
                                // each pass finds the next header in order.
                                r_Index = KMP.indexOf(p_Instructions, t_Index, header);

                                // Stops when no header is left or when the status byte after it
                                // lies beyond the buffer.
                                if(r_Index == -1 || r_Index + header.length >= p_Instructions.length)
                                {

                                    break;
                                }

                                t_Index = r_Index;
                                t_Index = t_Index + header.length;

                                // Every frame's status is written, so the Camera ends with the
                                // status of the last frame parsed in this batch; only status 1
                                // carries image data.
                                m_p_Camera.setM_Status(p_Instructions[t_Index]);

                                // The size check counts from the status byte: status and format (1
                                // each), date (8), width (2), height (2) and count (1) make 15, so
                                // a status at index 7 of a 20-byte buffer leaves only 13 bytes and
                                // the frame is skipped.
                                if(p_Instructions[t_Index] == (byte)0x01)
                                {

                                    // format (1) + padding (1) + date (8) + width (2) + height (2) + count (1)
                                    if(p_Instructions.length - t_Index < 15)
                                    {

                                        break;
                                    }

                                    // Format is the byte right after the status; the two
                                    // increments below skip both.
                                    m_p_Camera.setM_Format(p_Instructions[t_Index+1]);

                                    t_Index++;
                                    t_Index++;

                                    // The date is 8 bytes, most significant first: bytes 00 00 00
                                    // 00 00 00 01 02 give 258.
                                    long t_Date = 0;

                                    for(int j=0; j<8 ; j++)
                                    {

                                        t_Date <<= 8;
                                        t_Date |= ((long)p_Instructions[t_Index] & 0xFF);

                                        t_Index++;
                                    }

                                    m_p_Camera.setM_Date(t_Date);

                                    // Width and height are 2 bytes each, most significant first,
                                    // stored in a short: 01 40 gives 320, while values above 32767
                                    // come out negative.
                                    short t_ImageWidth = 0;

                                    for(int j=0; j<2 ; j++)
                                    {

                                        t_ImageWidth <<= 8;
                                        t_ImageWidth |= (p_Instructions[t_Index] & 0xFF);

                                       t_Index++;
                                    }

                                    m_p_Camera.setM_ImageWidth(t_ImageWidth);

                                    short t_ImageHeight = 0;

                                    for(int j=0; j<2 ; j++)
                                    {

                                        t_ImageHeight <<= 8;
                                        t_ImageHeight |= (p_Instructions[t_Index] & 0xFF);

                                        t_Index++;
                                    }

                                    m_p_Camera.setM_ImageHeight(t_ImageHeight);

                                    int t_UnderImages = 0;
                                    // The count byte is unsigned, 0 to 255.
                                    t_UnderImages = p_Instructions[t_Index] & 0xFF;
                                    t_Index++;

                                    // Each sub-image has an 8-byte prefix (offset X, offset Y,
                                    // payload size) followed by its payload; a prefix or payload
                                    // that runs past the buffer ends this frame's sub-image loop,
                                    // keeping those already added.
                                    for(int j=0 ; j<t_UnderImages ; j++)
                                    {

                                        // offset X (2) + offset Y (2) + size (4)
                                        if(p_Instructions.length - t_Index < 8)
                                        {

                                            break;
                                        }

                                        // Offsets use the same 2-byte, most-significant-first
                                        // short encoding as the width.
                                        short t_OffsetX = 0;

                                        for(int k=0; k<2 ; k++)
                                        {

                                            t_OffsetX <<= 8;
                                            t_OffsetX |= (p_Instructions[t_Index] & 0xFF);

                                            t_Index++;
                                        }

                                        short t_OffsetY = 0;

                                        for(int k=0; k<2 ; k++)
                                        {

                                            t_OffsetY <<= 8;
                                            t_OffsetY |= (p_Instructions[t_Index] & 0xFF);

                                            t_Index++;
                                        }

                                        // Size is a 4-byte big-endian int; a first byte of 0x80 or
                                        // more makes it negative, which the check below rejects.
                                        int t_Size = 0;

                                        for(int k=0; k<4 ; k++)
                                        {

                                            t_Size <<= 8;
                                            t_Size |= (p_Instructions[t_Index] & 0xFF);

                                            t_Index++;
                                        }

                                        // Rejects sizes that would read past the buffer: a size of
                                        // 500 with 300 bytes remaining stops the sub-image loop
                                        // here.
                                        if(t_Size < 0 || t_Size > p_Instructions.length - t_Index)
                                        {

                                            break;
                                        }

                                        // The payload is copied out so it remains available after
                                        // m_Buffer is reset below.
                                        byte[] p_UnderImageBuffer = new byte[t_Size];
                                        System.arraycopy(p_Instructions, t_Index, p_UnderImageBuffer, 0, t_Size);
                                        t_Index = t_Index + t_Size;

                                        // Each sub-image becomes a map under the Camera's key
                                        // constants, appended in the order received.
                                        Map<String, Object> p_MapObj = new HashMap<>(0);
                                        p_MapObj.put(Camera.IMAGE_OFFSET_X, t_OffsetX);
                                        p_MapObj.put(Camera.IMAGE_OFFSET_Y, t_OffsetY);
                                        p_MapObj.put(Camera.IMAGE_SIZE, t_Size);
                                        p_MapObj.put(Camera.IMAGE_BUFFER, p_UnderImageBuffer);
                                        m_p_Camera.getM_UnderImage().add(p_MapObj);
                                    }
                                }
                            }

                            // Keeps everything from the next header onward (the unfinished frame)
                            // and discards the parsed frames; if no header follows t_Index, the
                            // buffer is left empty.
                            r_Index = KMP.indexOf(p_Instructions, t_Index, header);
                            m_Buffer.reset();

                            if(r_Index != -1)
                            {

                                m_Buffer.write(p_Instructions, r_Index, p_Instructions.length-r_Index);
                            }

                            // A batch of frames always reports OK and returns to IDLE, even when
                            // some frames were skipped, so the caller must ask for the next read
                            // through getLiveImageStream.
                            t_Ret = RET.OK;
                            m_State = StreamState.IDLE;
                        }
                        else
                        {

                            // No header yet, or one header whose status byte has not arrived.
                            t_Ret = RET.WAIT;
                        }
                    }

                    // As in the send states, a closed socket replaces whatever code this pass
                    // produced.
                    if(m_p_SocketStream.isConnected() == false)
                    {

                        t_Ret = RET.CONNECTION_CLOSED;
                    }

                    m_Ret = t_Ret;

                    break;

            }

            try
            {

                // A one-millisecond pause per pass keeps the loop, IDLE included, from spinning
                // without rest.
                sleep(1);
            }
            catch (InterruptedException e)
            {
                // An interrupt is only printed; it neither stops the thread nor changes the state.
                e.printStackTrace();
            }

            synchronized (this)
            {

                // Read under the same lock stopThread uses; the current pass always finishes
                // before the stop takes effect.
                t_f_StopThread = m_f_StopThread;
            }
        }

        if(this.m_p_SocketStream != null)
        {

            // After the loop ends the socket is disconnected and the reference cleared.
            this.m_p_SocketStream.disconnect();
            this.m_p_SocketStream = null;
        }

    }

    // ==============================================================
    // StopThread
    // ==============================================================
    //
    // Stop the thread
    // setting a flag to notify the method run
    // ==============================================================
    synchronized public void stopThread()
    {

        // Only sets the flag; run notices it after finishing its current pass and sleep, then
        // disconnects.
        this.m_f_StopThread = true;
    }

    // ==============================================================
    // TcpConnect
    // ==============================================================
    //
    // Call the connect methode of the socket manager
    // ==============================================================
    synchronized public void tcpConnect()
    {

        // m_Ret is reset before the state changes so a caller polling answer() sees WAIT rather
        // than the previous request's result.
        this.m_Ret = RET.WAIT;
        this.m_State = StreamState.TCP_CONNECT;
    }

    // ==============================================================
    // GetLiveImageStream
    // ==============================================================
    //
    // Read the stream from the server for a given camera
    // ==============================================================
    public void getLiveImageStream(Camera p_Camera, byte p_Action)
    {

        // Same order as tcpConnect: WAIT is set before the Camera and state, which the run loop
        // reads on its next pass.
        this.m_Ret = RET.WAIT;
        this.m_p_Camera = p_Camera;

        // Actions other than 0 and 1 leave m_State unchanged, so answer() stays WAIT unless the
        // state already running writes m_Ret.
        switch (p_Action)
        {

            // Action 0 sends a stop request whatever m_f_StreamStarted holds.
            case 0x00: // stop
                this.m_State = StreamState.STOP_STREAM;
                break;

            case 0x01: // start + read
                // The first start call sends START_STREAM and clears the Camera's
                // parameter-changed flag; later calls send RESTART_STREAM if parameters changed,
                // otherwise they just read the next frames.
                if(this.m_f_StreamStarted == false)
                {

                    this.m_State = StreamState.START_STREAM;
                    p_Camera.setM_f_ParameterChanged(false);
                }
                else
                {

                    if(p_Camera.isM_f_ParameterChanged() == true)
                    {

                        this.m_State = StreamState.RESTART_STREAM;
                    }
                    else
                    {

                        this.m_State = StreamState.READ_STREAM;
                    }
                }
                break;
        }

    }

    // ==============================================================
    // Answer
    // ==============================================================
    //
    // Accessor to get the latest return code
    // ==============================================================
    synchronized public RET answer()
    {

        // Returns WAIT while a request is pending, otherwise the last code set by run,
        // CONNECTION_CLOSED included.
        return this.m_Ret;
    }

}
