package fr.norroto.library.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;

import java.io.ByteArrayOutputStream;

/**
 * Connects, sends m_Url, keeps the bytes from an FF D8 marker through the next FF D9 as one image,
 * then disconnects and reconnects for the next frame.
 */
public class CodecJPEG extends Thread implements Codec {

	//--- ENUM ---------------------------------------
	enum JPEG_G7 
	{
		DETECT_FFD8,
		FILL_DATA
	} ;

	enum G7
	{
		IDLE,
		INIT,
		CONNECT,
		QUERY,
		ANSWER,
		DISCONNECT
	} ;

	//--- CONST ---------------------------------------
	static final int BUFFER_SIZE = 65536;
	static final int MAX_JPEG_FILE_SIZE = 2097152; // => 2 MB Image Max
	/**
	 * Only the first two bytes are written; the trailing zero is never copied.
	 */
	final static byte[] beginJPEG = new byte[] {(byte) 0xFF,(byte) 0xD8,0};
	
	
	/************************************************************
	 * Attributes
	 * **********************************************************/
	private G7 m_G7;
	private String m_Url,m_Host,m_Port;
	private byte[] m_Image;
	private volatile RET m_Ret;
	private boolean m_f_StopThread;

	public CodecJPEG()
	{
		m_G7=G7.INIT;
		m_Ret=RET.OK;
		m_f_StopThread = false;		
	}
	
	public CodecJPEG(String pIPAdrr,String pPort,String pUrl)
     {
		this();
		m_Host=pIPAdrr;
		m_Port=pPort;
		m_Url=pUrl;
     }
	
	@Override
	public void run() 
	{
		super.run();
	    byte[] v_ReadBuffer=new byte[BUFFER_SIZE];
	    int v_BytesCount[]=new int[1]; 
	    int v_ReadIndex; 
	    ByteArrayOutputStream v_JPEGBuffer=new ByteArrayOutputStream(0); 
	    JPEG_G7 v_G7JPEG = JPEG_G7.DETECT_FFD8; 
		SocketStream v_p_Socket=null;
		RET v_Ret=RET.WAIT;
		boolean v_f_Done;
		boolean v_f_ExitFor;
		// Last byte of the previous read: the FF of a marker split across two reads.
		byte v_LastByte=0;
		// The stop flag is read under the lock at the end of each pass, so a stop takes effect
		// only after the current step ends.
		boolean v_f_StopThread=m_f_StopThread;

		while(!v_f_StopThread)
		{				
			switch(m_G7)
			{
				case INIT:
					m_G7=G7.CONNECT;
					break;

				case CONNECT:
					v_p_Socket=new SocketStream(m_Host, m_Port);				
					v_Ret=v_p_Socket.connect();
					// Any failure parks the machine in IDLE, which loops without reconnecting
					// until stopCodec is called.
					m_G7=(v_Ret==RET.OK)?G7.QUERY:G7.IDLE;
					break;

				case QUERY:
					v_Ret=v_p_Socket.write(m_Url.getBytes());
					m_G7=(v_Ret==RET.OK)?G7.ANSWER:G7.IDLE;
					break;

				case ANSWER: 
					v_f_Done = false; 					
					while (!v_f_Done) 
					{ 
						v_Ret = v_p_Socket.read(v_ReadBuffer,v_BytesCount);
						switch(v_Ret)
						{
							case OK:
								v_f_ExitFor = false;
								// v_BytesCount is an out-parameter holding how many bytes read()
								// put into v_ReadBuffer.
								for (v_ReadIndex = 0; v_ReadIndex < v_BytesCount[0]; v_ReadIndex++) { 
 									switch (v_G7JPEG){ 
	 									case DETECT_FFD8:
	 										if ((v_ReadBuffer[v_ReadIndex] == (byte) 0xFF)) 
	 										{
	 											// An FF as the last byte of a read is left to the
	 											// next read, which may begin with the D8.
	 											if ((v_ReadIndex + 1) < v_BytesCount[0]) 
	 											{ 
	 												if (v_ReadBuffer[v_ReadIndex + 1] == (byte) 0xD8) { 
	 													v_JPEGBuffer.write(beginJPEG, 0, 2); 
	 													v_G7JPEG = JPEG_G7.FILL_DATA; 
	 												}
	 												// Skips the byte after FF whether or not it was D8,
	 												// since that pair cannot begin a marker here.
	 												v_ReadIndex++; 
	 											} 
	 										} 
	 										else if ((v_ReadIndex == 0) && (v_LastByte == (byte) 0xFF) && (v_ReadBuffer[0] == (byte) 0xD8))
	 										{
	 											v_JPEGBuffer.write(beginJPEG, 0, 2); 
	 											v_G7JPEG = JPEG_G7.FILL_DATA; 
	 										}
	 										break; 
	 									
	 									case FILL_DATA: 
	 										int v_Start = v_ReadIndex; 
	 										for (; v_ReadIndex < v_BytesCount[0]; v_ReadIndex++) 
	 										{ 
	 											// A D9 ends the image when the byte before it, in
	 											// this read or as the last of the previous one, is FF.
	 											if ((v_ReadBuffer[v_ReadIndex] == (byte) 0xD9) ) 
	 											{ 
	 												if (((v_ReadIndex > 0) || (v_LastByte == (byte) 0xFF))) 
	 												{ 
	 													if ((v_ReadIndex == 0) || (v_ReadBuffer[v_ReadIndex - 1] == (byte) 0xFF)) 
	 													{
	 														// The length counts the D9 byte so the stored
	 														// image ends with its end marker.
	 														v_JPEGBuffer.write(v_ReadBuffer, v_Start, v_ReadIndex - v_Start + 1); 	 														
	 														// Locked so getImage never sees a half-assigned
	 														// frame.
	 														synchronized (this) { 
	 															m_Image = v_JPEGBuffer.toByteArray(); 
	 														}
	 														v_JPEGBuffer.reset(); 
	 														v_G7JPEG = JPEG_G7.DETECT_FFD8; 
	 														v_f_Done = true; 	 														
	 														v_f_ExitFor = true;
	 														break; 
	 													} 
	 												} 
	 											} 
	 										}
 											if (v_G7JPEG == JPEG_G7.FILL_DATA) 
 											{
 												v_JPEGBuffer.write(v_ReadBuffer, v_Start, v_ReadIndex - v_Start); 
 												// Backs up one so the outer loop's increment leaves
 												// the index at the read end, ending the for loop.
 												v_ReadIndex = v_ReadIndex - 1; 
 											} 
 											// Drops a frame over 2 MB (2097152 bytes) and waits
 											// for the next start marker instead of growing without
 											// limit.
 											if (v_JPEGBuffer.size() > MAX_JPEG_FILE_SIZE) 
	 										{
 												v_JPEGBuffer.reset(); 
 												v_G7JPEG = JPEG_G7.DETECT_FFD8; 
 												v_f_ExitFor = true; 
 	 										} 
 											break; 
	 									default:
	 										break;
	 									} 
 								
 									if (v_f_ExitFor)
 		 							{
	 									// give other threads a chance to run 
	 									Thread.yield(); 
	 									// exit forLoop 
	 									break;
 									}
								} 
								v_LastByte = v_ReadBuffer[v_BytesCount[0] - 1];
								break;
	 								
							case ERROR:
							case TIMEOUT: 	
							case NO_NETWORK: 	
							case CONNECTION_CLOSED: 	
								v_f_Done = true; 	
								break; 	
							default: 	
								break; 	
							} 
					}
					// Only a complete OK read leads on to reconnect; an error ends in IDLE.
					m_G7=(v_Ret==RET.OK)?G7.DISCONNECT:G7.IDLE;
					break; 

				case DISCONNECT:
					v_p_Socket.disconnect();
					m_G7=G7.CONNECT;
					break;
					
				case IDLE:
				default:
					break;
			}

			m_Ret=v_Ret;
			synchronized(this)
		   	{
				v_f_StopThread=m_f_StopThread;
			}
		}
		
		// Closes the last socket on exit; the socket from an earlier cycle was already closed in
		// DISCONNECT.
		if(v_p_Socket!=null)
		{
			v_p_Socket.disconnect();
		}
	}

	/* (non-Javadoc)
	 * @see fr.norroto.library.codec.Codec#getImage(int, int)
	 */
	@Override
	public synchronized Bitmap getImage(int pReqWidth,int pReqHeight)
	{
		if (m_Image==null)
		{
			return null;
		}
		
	    // First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options v_Options = new BitmapFactory.Options();
		v_Options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, v_Options);

	    // Calculate inSampleSize
	    if ((v_Options.outHeight*v_Options.outWidth*2)>=(16*1024))
{
		    if(pReqWidth>0 && pReqHeight>0)
		    {
		        // Raw height and width of image
		        final int height = v_Options.outHeight;
		        final int width = v_Options.outWidth;
		        boolean v_f_ByHeight=Math.abs(height-pReqHeight)<Math.abs(width-pReqWidth)?false:true;
				// Uses the axis whose size is further from the request, then rounds the ratio down to
				// a power of two: 1280/300 = 4 gives sample size 4. A ratio of 0 gives log(0) and
				// an undefined sample size.
				v_Options.inSampleSize =(int) Math.pow(2.0,Math.floor(Math.log((v_f_ByHeight)?height/pReqHeight:width/pReqWidth)/Math.log(2)));		    	
		    }
		    else v_Options.inSampleSize =2;
	    }

	    // Decode bitmap with inSampleSize set
	    v_Options.inJustDecodeBounds = false;
		v_Options.inTempStorage = new byte[m_Image.length];

	    Bitmap v_Bitmap = BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, v_Options);
	    // Each frame is decoded once; later calls return null until the reader thread stores a new
	    // one.
	    m_Image=null;
	    
	    
		return v_Bitmap;
	}

	/* (non-Javadoc)
	 * @see fr.norroto.library.codec.Codec#answer()
	 */
	@Override
	public RET answer() {
		return m_Ret;
	}

	/* (non-Javadoc)
	 * @see fr.norroto.library.codec.Codec#stopCodec()
	 */
	@Override
	public synchronized void stopCodec()
	{
		m_f_StopThread=true;
	}


	/* (non-Javadoc)
	 * @see fr.norroto.library.codec.Codec#startCodec()
	 */
	@Override
	public void startCodec()
	{
		start();
	}


	//--- GETTERS/SETTERS ---------------------------------------------------------------------------
	public void setUrl(String pUrl)
     {
		m_Url=pUrl;
     }


	public void setHost(String pIPAdrr)
     {
		m_Host=pIPAdrr;
     }

	public void setPort(String pPort)
     {
		m_Port=pPort;
     }

}
