/*
 * Runs as its own thread, reading a socket stream in chunks and cutting each JPEG out of the bytes
 * by its FF D8 start and FF D9 end markers. The newest complete image is kept in m_Image, guarded
 * by this object's lock. Another thread calls getImage, which decodes that image to a Bitmap,
 * optionally downsampled, and then drops it, so each image is returned at most once and frames
 * that arrive between calls overwrite one another. The socket must be set before startCodec. A
 * failed read or stopCodec ends the loop, and the socket is disconnected on exit.
 */
package fr.norroto.library.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;

import java.io.ByteArrayOutputStream;

public class CodecMJPEG extends Thread implements Codec {

	//--- ENUM ---------------------------------------
	private enum JPEG_G7 
	{
		DETECT_FFD8,
		FILL_DATA
	} ;


	//--- CONST ---------------------------------------
	static final int BUFFER_SIZE = 65536;
	/**
	 * Once the buffered image grows past this size it is discarded and the scan looks for the next
	 * FF D8.
	 */
	static final int MAX_JPEG_FILE_SIZE = 2097152; // => 2 MB Image Max
	final static byte[] beginJPEG = new byte[] {(byte) 0xFF,(byte) 0xD8,0};

	
	
	/************************************************************
	 * Attributes
	 * **********************************************************/
	private SocketStream m_p_SocketStream;
	/**
	 * Written by run and read and cleared by getImage, both under this object's lock.
	 */
	private byte[] m_Image;
	/**
	 * Volatile so answer sees the latest read status from another thread without locking.
	 */
	private volatile RET m_Ret;
	private boolean m_f_StopThread;

	public CodecMJPEG()
	{
		super();
		m_Ret=RET.OK;
		m_f_StopThread = false;		
	}
	
	public CodecMJPEG(SocketStream pp_SocketStream)
     {
		super();
		m_p_SocketStream=pp_SocketStream;
		m_Ret=RET.OK;
		m_f_StopThread = false;		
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
		boolean v_f_Done;
		// Last byte of the previous read: the FF of a marker split across two reads.
		byte v_LastByte=0;
		boolean v_f_StopThread=m_f_StopThread;

		while(!v_f_StopThread)
		{				
			// v_BytesCount[0] is used below as the number of bytes placed in v_ReadBuffer.
			m_Ret = m_p_SocketStream.read(v_ReadBuffer,v_BytesCount);
			switch(m_Ret)
			{
				case OK:
					v_f_Done = false; 					
					// Bytes after FF D9 in the same read are scanned on for the next frame's start.
					for (v_ReadIndex = 0; v_ReadIndex < v_BytesCount[0]; v_ReadIndex++) { 
						switch (v_G7JPEG){ 
							case DETECT_FFD8:
								if ((v_ReadBuffer[v_ReadIndex] == (byte) 0xFF)) 
								{
									// An FF as the last byte is left for the next read, where the
									// else branch matches a D8 at index 0 against v_LastByte.
									if ((v_ReadIndex + 1) < v_BytesCount[0]) 
									{ 
										if (v_ReadBuffer[v_ReadIndex + 1] == (byte) 0xD8) { 
											v_JPEGBuffer.write(beginJPEG, 0, 2); 
											v_G7JPEG = JPEG_G7.FILL_DATA; 
										}
										// The byte after an FF is consumed whether or not it is
										// D8.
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
								// One inner loop runs to the end marker or to the end of the read,
								// so the whole span goes into a single write.
								int v_Start = v_ReadIndex; 
								for (; v_ReadIndex < v_BytesCount[0]; v_ReadIndex++) 
								{ 
									// A D9 ends the image when the byte before it, in this read or as
									// the last of the previous one, is FF.
									if ((v_ReadBuffer[v_ReadIndex] == (byte) 0xD9) ) 
									{ 
										if (((v_ReadIndex > 0) || (v_LastByte == (byte) 0xFF))) 
										{ 
											if ((v_ReadIndex == 0) || (v_ReadBuffer[v_ReadIndex - 1] == (byte) 0xFF)) 
											{
												v_JPEGBuffer.write(v_ReadBuffer, v_Start, v_ReadIndex - v_Start + 1); 	 														
												synchronized (this) { 
													m_Image = v_JPEGBuffer.toByteArray(); 
												}
												v_JPEGBuffer.reset(); 
												v_G7JPEG = JPEG_G7.DETECT_FFD8; 
												// This leaves v_ReadIndex on the D9; the outer
												// loop's increment moves past it.
												break; 
											} 
										} 
									} 
								}
								
								if (v_G7JPEG == JPEG_G7.FILL_DATA) 
								{
									// No end marker in this read: the rest is stored, and stepping
									// back one lets the outer increment land on the byte count and
									// end the loop.
									v_JPEGBuffer.write(v_ReadBuffer, v_Start, v_ReadIndex - v_Start); 
									v_ReadIndex = v_ReadIndex - 1; 
								} 
								
								// When more than 2 MB arrive with no FF D9, the buffer is cleared
								// and v_f_Done drops the rest of this read.
								if (v_JPEGBuffer.size() > MAX_JPEG_FILE_SIZE) 
								{
									v_JPEGBuffer.reset(); 
									v_G7JPEG = JPEG_G7.DETECT_FFD8; 
									v_f_Done = true; 
								} 
								break; 
							default:
								break;
							} 
							
						if (v_f_Done)
						{
							// give other threads a chance to run 
							Thread.yield(); 
							// exit forLoop 
							break;
						}
					} 
					// Kept for the next read's split-marker checks.
					v_LastByte = v_ReadBuffer[v_BytesCount[0] - 1];
					break; 									
				case ERROR:
				case TIMEOUT: 	
				case NO_NETWORK: 	
				case CONNECTION_CLOSED: 	
					// On a failed read the stop flag is set. The loop then ends after the flag is
					// read below, and the socket is closed after the loop.
					stopCodec(); 	
					break; 	
				default: 
					break; 	
			} 
			
		   	// Uses the same lock as stopCodec, so a stop request is seen on the next pass.
		   	synchronized(this)
		   	{
				v_f_StopThread=m_f_StopThread;
			}
		}
		
		// Clearing the field keeps a later stopCodec on the finished thread from disconnecting
		// again.
		if(m_p_SocketStream!=null)
		{
			m_p_SocketStream.disconnect();
			m_p_SocketStream=null;
		}
	}

	/* (non-Javadoc)
	 * @see fr.norroto.library.codec.Codec#getImage(int, int)
	 */
	@Override
	public synchronized Bitmap getImage(int pReqWidth,int pReqHeight)
	{
		// Null when no image has arrived since the last call.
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
		    // A sample size is set only when width times height times two reaches 16384, as with
		    // 128x64; smaller images decode at full size.
		    if(pReqWidth>0 && pReqHeight>0)
		    {
		        // Raw height and width of image
		        final int height = v_Options.outHeight;
		        final int width = v_Options.outWidth;
		        // Picks the axis whose size is further from the request; a tie picks height.
		        boolean v_f_ByHeight=Math.abs(height-pReqHeight)<Math.abs(width-pReqWidth)?false:true;
				// The integer ratio is rounded down to a power of two: 1920 wide asked for 500
				// gives 3, log2 3 is 1.58, floor 1, sample size 2.
				v_Options.inSampleSize =(int) Math.pow(2.0,Math.floor(Math.log((v_f_ByHeight)?height/pReqHeight:width/pReqWidth)/Math.log(2)));		    	
		    }
		    else v_Options.inSampleSize =2;
	    }

	    // Decode bitmap with inSampleSize set
	    v_Options.inJustDecodeBounds = false;
		// Temporary decode storage sized to the compressed data.
		v_Options.inTempStorage = new byte[m_Image.length];

	    Bitmap v_Bitmap = BitmapFactory.decodeByteArray(m_Image, 0, m_Image.length, v_Options);
	    // The next call returns null until run stores another image.
	    m_Image=null;
	    
		return v_Bitmap;
	}

	/* (non-Javadoc)
	 * @see fr.norroto.library.codec.Codec#answer()
	 */
	@Override
	public RET answer() {
		// Reads the volatile status without taking the lock.
		return m_Ret;
	}

	/* (non-Javadoc)
	 * @see fr.norroto.library.codec.Codec#stopCodec()
	 */
	@Override
	public synchronized void stopCodec()
	{
		m_f_StopThread=true;
		// If the thread is not alive, run will not reach its own disconnect, so the socket is
		// closed here; while it runs, run closes it on exit.
		if(!this.isAlive())
		{
			if(m_p_SocketStream!=null)
			{
				m_p_SocketStream.disconnect();
				m_p_SocketStream=null;
			}
		}
	}


	/* (non-Javadoc)
	 * @see fr.norroto.library.codec.Codec#startCodec()
	 */
	@Override
	public void startCodec()
	{
		// Thread.start, so a second call throws IllegalThreadStateException.
		start();
	}


	//--- GETTERS/SETTERS ---------------------------------------------------------------------------
	public void setSocketStream(SocketStream pp_SocketStream)
     {
		// With the no-argument constructor this must be called before startCodec, since run reads
		// from this stream at once.
		m_p_SocketStream=pp_SocketStream;
     }
}
