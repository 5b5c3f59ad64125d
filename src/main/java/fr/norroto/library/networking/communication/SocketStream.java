/*
 * Wraps one TCP socket and exposes typed reads and writes over buffered DataInputStream and
 * DataOutputStream streams. Every call returns an Error.RET instead of throwing, and read values
 * come back in element 0 of a caller-supplied array. connect or connectNonBlocking must succeed
 * before any read or write, since the streams are null until then; disconnect closes everything
 * and nulls it again. Typed writes flush at once unless the *Buffered variant was used, while
 * writeBuffered and the double writer only fill the buffer until sendBuffer.
 */
package fr.norroto.library.networking.communication;

import fr.norroto.library.error.Error;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class SocketStream {
    private static final int INPUT_STREAM_BUFFER_SIZE = 4096;
    private static final int OUTPUT_STREAM_BUFFER_SIZE = 1024;

    private final int CONNECTION_TIMEOUT = 60000;
    /**
     * connectNonBlocking still blocks the caller, but only up to 5000 ms for the connect and for
     * each later read.
     */
    private final int CONNECTION_TIMEOUT_NON_BLOCKING = 5000;
    private final int RX_TIMEOUT = CONNECTION_TIMEOUT;

    private String m_HostResolved;
    private String m_Host;
    private String m_Port;
    /**
     * A one-shot flag: a *Buffered write sets it, the typed write it delegates to skips the flush,
     * and that write clears it whether or not it failed.
     */
    private boolean m_f_WriteBuffered;

    private Socket m_Socket;

    private InputStream m_InputStream;
    private DataInputStream m_DataInputStream;

    private OutputStream m_OutputStream;
    private DataOutputStream m_DataOutputStream;

    /**
     * The port stays a String until connect; a non-numeric value throws NumberFormatException, an
     * IllegalArgumentException, so connect returns ERROR.
     */
    public SocketStream(String _host, String _port){
        this.m_Host = _host;
        this.m_Port = _port;
        m_f_WriteBuffered = false;
    }

    public Error.RET connect(){
        return connectWithTimeout(CONNECTION_TIMEOUT);
    }

    public Error.RET connectNonBlocking(){
        return connectWithTimeout(CONNECTION_TIMEOUT_NON_BLOCKING);
    }

    /**
     * The timeout is in milliseconds and serves both as the connect limit and as SO_TIMEOUT for
     * every later read, so a read waiting longer returns TIMEOUT. A value of 0 waits forever.
     */
    public Error.RET connectWithTimeout(int timeout){
        Error.RET a_Return = Error.RET.OK;

        try{
            int a_IntPort = Integer.parseInt(m_Port);
            SocketAddress a_SocketAddress = new InetSocketAddress(m_Host, a_IntPort);

            this.m_Socket = new Socket();
            // Nagle's algorithm stays on, so small flushed writes may be coalesced before sending.
            this.m_Socket.setTcpNoDelay(false);

            this.m_Socket.setSoTimeout(timeout);
            this.m_Socket.connect(a_SocketAddress, timeout);

            m_HostResolved = this.m_Socket.getInetAddress().getHostAddress();

            this.m_InputStream = this.m_Socket.getInputStream();
            this.m_DataInputStream = new DataInputStream(new BufferedInputStream(m_InputStream, INPUT_STREAM_BUFFER_SIZE));

            this.m_OutputStream = this.m_Socket.getOutputStream();
            this.m_DataOutputStream = new DataOutputStream(new BufferedOutputStream(m_OutputStream, OUTPUT_STREAM_BUFFER_SIZE));
        } catch (SecurityException | IllegalArgumentException | IOException e) {
            a_Return = Error.RET.ERROR;
        }

        // Even with no exception, a socket that is not connected or is half-shut reports ERROR.
        if(m_Socket != null && (!m_Socket.isConnected() || m_Socket.isInputShutdown() || m_Socket.isOutputShutdown()))
            return Error.RET.ERROR;

        return a_Return;
    }

    /**
     * Input, output and socket are closed independently, so one failing close does not skip the
     * others. Any failure gives ERROR, yet every field is still nulled. A second call finds
     * nothing to close and returns OK. m_HostResolved is kept.
     */
    public Error.RET disconnect(){
        Error.RET a_Return = Error.RET.OK;

        if(m_InputStream != null){
            try{
                m_InputStream.close();
            } catch (IOException e) {
                a_Return = Error.RET.ERROR;
            }

            m_InputStream = null;
        }

        m_DataInputStream = null;

        if(m_OutputStream != null){
            try{
                m_OutputStream.close();
            } catch (IOException e) {
                a_Return = Error.RET.ERROR;
            }

            m_OutputStream = null;
        }

        m_DataOutputStream = null;

        if(m_Socket != null){
            try{
                m_Socket.close();
            } catch (IOException e) {
                a_Return = Error.RET.ERROR;
            }

            m_Socket = null;
        }

        return a_Return;
    }

    public Error.RET readJAVAByte(byte[] pr_data){
        Error.RET a_Return = Error.RET.OK;

        try{
            pr_data[0] = m_DataInputStream.readByte();
        } catch (IOException e) {
            // Only the exact SocketTimeoutException class maps to TIMEOUT; end of stream
            // (EOFException) and other failures give ERROR, and pr_data[0] is then left unchanged.
            a_Return = ((e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR);
        }

        return a_Return;
    }

    public Error.RET readJAVABool(boolean[] pr_data){
        Error.RET a_Return = Error.RET.OK;

        try{
            pr_data[0] = m_DataInputStream.readBoolean();
        } catch (IOException e) {
            a_Return = ((e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR);
        }

        return a_Return;
    }

    public Error.RET readJAVAWord(short[] pr_data){
        Error.RET a_Return = Error.RET.OK;

        try{
            pr_data[0] = m_DataInputStream.readShort();
        } catch (IOException e) {
            a_Return = ((e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR);
        }

        return a_Return;
    }

    public Error.RET readJAVAInt(int[] pr_data){
        Error.RET a_Return = Error.RET.OK;

        try{
            pr_data[0] = m_DataInputStream.readInt();
        } catch (IOException e) {
            a_Return = ((e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR);
        }

        return a_Return;
    }

    public Error.RET readJAVALong(long[] pr_data){
        Error.RET a_Return = Error.RET.OK;

        try{
            pr_data[0] = m_DataInputStream.readLong();
        } catch (IOException e) {
            a_Return = ((e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR);
        }

        return a_Return;
    }

    /**
     * Reads 8 bytes in reverse order, turning little-endian data into the big-endian order
     * ByteBuffer expects. The end of the stream is an error.
     */
    public Error.RET readJAVADoubleReversed(double[] pr_data){
        Error.RET a_Return = Error.RET.OK;

        try{
            byte[] bytes = new byte[8];

            // Example: 1.0 sent little-endian as 00 00 00 00 00 00 F0 3F lands in bytes as 3F F0
            // 00 00 00 00 00 00, which getDouble reads as 1.0.
            for (int i=7 ; i>=0 ; i--)
                bytes[i] = m_DataInputStream.readByte();

            pr_data[0] = ByteBuffer.wrap(bytes).getDouble();
        } catch (IOException e) {
            a_Return = ((e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR);
        }

        return a_Return;
    }

    public Error.RET readJAVAString(String[] pr_data){
        Error.RET a_Return = Error.RET.OK;

        try{
            // Expects a two-byte big-endian length followed by that many bytes of modified UTF-8.
            pr_data[0] = m_DataInputStream.readUTF();
        } catch (IOException e) {
            a_Return = (e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR;
        }

        return a_Return;
    }

    public Error.RET read(byte[] pr_buffer, int[] pr_ReadSize){
        Error.RET a_Return = Error.RET.OK;

        try{
            // Returns between 1 and pr_buffer.length bytes, whatever has arrived, not necessarily
            // a full buffer.
            pr_ReadSize[0] = m_DataInputStream.read(pr_buffer);
        } catch (IOException e) {
           a_Return = ((e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR);
        }

        // On an exception pr_ReadSize[0] keeps the caller's earlier value, so a preset -1 turns a
        // timeout into CONNECTION_CLOSED.
        if(pr_ReadSize[0] == -1)
            a_Return = Error.RET.CONNECTION_CLOSED;

        return a_Return;
    }

    public Error.RET readFully(byte[] pr_buffer){
        Error.RET a_Return = Error.RET.OK;

        try{
            // Blocks until the whole buffer is filled. The end of the stream before that raises
            // EOFException, giving ERROR. A timeout part-way leaves the bytes already read
            // consumed.
            m_DataInputStream.readFully(pr_buffer);
        } catch (IOException e) {
            a_Return = ((e.getClass() == SocketTimeoutException.class) ? Error.RET.TIMEOUT : Error.RET.ERROR);
        }

        return a_Return;
    }

    public Error.RET writeJAVAByte(byte pr_Data){
        Error.RET a_Return = Error.RET.OK;

        try{
            m_DataOutputStream.writeByte(pr_Data);

            if(!m_f_WriteBuffered)
                m_DataOutputStream.flush();
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        m_f_WriteBuffered = false;
        return a_Return;
    }

    public Error.RET writeJAVAByteBuffered(byte pr_Data){
        m_f_WriteBuffered = true;
        return writeJAVAByte(pr_Data);
    }

    public Error.RET writeJAVABool(boolean pr_Data){
        Error.RET a_Return = Error.RET.OK;

        try{
            m_DataOutputStream.writeBoolean(pr_Data);

            if(!m_f_WriteBuffered)
                m_DataOutputStream.flush();
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        m_f_WriteBuffered = false;
        return a_Return;
    }

    public Error.RET writeJAVABoolBuffered(boolean pr_Data){
        m_f_WriteBuffered = true;
        return writeJAVABool(pr_Data);
    }

    public Error.RET writeJAVAWord(short pr_Data){
        Error.RET a_Return = Error.RET.OK;

        try{
            m_DataOutputStream.writeShort(pr_Data);

            if(!m_f_WriteBuffered)
                m_DataOutputStream.flush();
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        m_f_WriteBuffered = false;
        return a_Return;
    }

    public Error.RET writeJAVAWordBuffered(short pr_Data){
        m_f_WriteBuffered = true;
        return writeJAVAWord(pr_Data);
    }

    public Error.RET writeJAVAString(String pr_Data){
        Error.RET a_Return = Error.RET.OK;

        try{
            // An encoded string longer than 65535 bytes throws UTFDataFormatException, an
            // IOException, so the result is ERROR.
            m_DataOutputStream.writeUTF(pr_Data);

            if(!m_f_WriteBuffered)
                m_DataOutputStream.flush();
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        m_f_WriteBuffered = false;
        return a_Return;
    }

    public Error.RET writeJAVAStringBuffered(String pr_Data){
        m_f_WriteBuffered = true;
        return writeJAVAString(pr_Data);
    }

    public Error.RET writeJAVAInt(int pr_Data){
        Error.RET a_Return = Error.RET.OK;

        try{
            m_DataOutputStream.writeInt(pr_Data);

            if(!m_f_WriteBuffered)
                m_DataOutputStream.flush();
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        m_f_WriteBuffered = false;
        return a_Return;
    }

    public Error.RET writeJAVAIntBuffered(int pr_Data){
        m_f_WriteBuffered = true;
        return writeJAVAInt(pr_Data);
    }

    public Error.RET writeJAVALong(long pr_Data){
        Error.RET a_Return = Error.RET.OK;

        try{
            m_DataOutputStream.writeLong(pr_Data);

            if(!m_f_WriteBuffered)
                m_DataOutputStream.flush();
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        m_f_WriteBuffered = false;
        return a_Return;
    }

    public Error.RET writeJAVALongBuffered(long pr_Data){
        m_f_WriteBuffered = true;
        return writeJAVALong(pr_Data);
    }

    public Error.RET writeJAVADoubleBufferedReversed(double pr_Data){
        //No flush: data stays buffered until sendBuffer()

        Error.RET a_Return = Error.RET.OK;

        try{
            // ByteBuffer is big-endian by default, so the most significant byte is written first.
            // Unlike the typed writes, m_f_WriteBuffered is neither read nor cleared.
            byte[] bytes = ByteBuffer.allocate(8).putDouble(pr_Data).array();
            m_DataOutputStream.write(bytes);
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        return a_Return;
    }

    public Error.RET writeBuffered(byte[] pr_Data){
        Error.RET a_Return = Error.RET.OK;

        try{
            // The bytes wait in the 1024-byte buffer until sendBuffer, unless the buffer fills or
            // the array is larger, in which case BufferedOutputStream writes through.
            m_DataOutputStream.write(pr_Data);
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        return a_Return;
    }

    public Error.RET sendBuffer(){
        Error.RET a_Return = Error.RET.OK;

        try{
            // Sends everything queued by writeBuffered, writeJAVADoubleBufferedReversed and the
            // *Buffered typed writes.
            m_DataOutputStream.flush();
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        return a_Return;
    }

    /**
     * Drops the bytes already held in the DataInputStream buffer, then those waiting on the raw
     * stream.
     */
    public Error.RET flushReadQueue(){
        Error.RET a_Return = Error.RET.OK;

        try{
            // available() counts only bytes already received, so neither skip blocks; data
            // arriving after these calls is kept for later reads.
            m_DataInputStream.skip(m_DataInputStream.available());
            m_InputStream.skip(m_InputStream.available());
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        return a_Return;
    }

    public Error.RET write(byte[] pr_data){
        Error.RET a_Return = Error.RET.OK;

        try{
            // Bypasses the DataOutputStream buffer: bytes still queued there and not yet flushed
            // reach the peer after these.
            m_OutputStream.write(pr_data);
        } catch (IOException e) {
            a_Return = Error.RET.ERROR;
        }

        return a_Return;
    }

    public boolean isConnected(){
        // Socket.isConnected stays true after the peer closes the connection; this turns false
        // only after disconnect nulls the socket.
        return m_Socket == null ? false : m_Socket.isConnected();
    }

    public String getM_HostResolved(){
        return m_HostResolved;
    }

    public void setM_HostResolved(String pr_HostResolved){
        this.m_HostResolved = pr_HostResolved;
    }

    /**
     * Readers of this stream and of getM_InputStream must not be mixed, because bytes already
     * pulled into this buffer are invisible on the raw stream.
     */
    public DataInputStream getM_DataInputStream() {
        return m_DataInputStream;
    }

    public InputStream getM_InputStream() {
        return m_InputStream;
    }

    public String getM_Host() {
        return m_Host;
    }

    public String getM_Port() {
        return m_Port;
    }
}
