package fr.norroto.library.device;

import android.graphics.Bitmap;

import fr.norroto.library.networking.communication.protocol.Protocol;
import fr.norroto.library.vcr.VCRContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the state of one camera: its rights bit mask, session, view parameters, last image and
 * display mode. The setters for view parameters raise a changed flag that is read once per image
 * request.
 */
public class Camera
{
    public enum MANUFACTURER_ID
    {
        AXIS,
        MOBOTIX,
        ACTI,
        ETROVISION,
        ARECONT_VISION,
        SONY,
        CANON
    }

    public enum VIDEO_FORMAT
    {
        MJPEG,
        JPEG
    }

    //  Display mode
    public enum DISPLAY_MODE {REAL_TIME, CALENDAR, VCR};

    private int m_Identifier;
    private String m_Name;
    private int m_Rights;
    private int m_SessionID;
    //  Session identifier as four bytes, least significant byte first
    private byte[] m_SessionIDHex;
    //  Session status
    private byte m_SessionStatus;
    /**
     * Mode 0 is the only mode in which "no image" answers may be filtered, as isFilterNoImage
     * shows.
     */
    private byte m_Mode = Protocol.REAL_TIME;
    private short m_Width;
    private short m_Height;
    private short m_CenterX;
    private short m_CenterY;
    private short m_Zoom;
    private long m_TimeStamp;
    private long m_RequestedDate;
    //  Image date
    private long m_Date;
    private short m_Quality;
    private byte m_Rotate;
    //  Camera status
    private byte m_Status;
    //  Number of no-image answers since last OK answer
    private byte m_SuccessiveNoImageCount;
    private byte m_Format;
    //  Decompressed image
    private Bitmap m_ImageBitmap;
    private int m_ImageRef;
    private short m_ImageWidth;
    private short m_ImageHeight;
    private double m_AspectRatio;

    //  Calendar mode: list of images that are displayed under the current image
    private ArrayList<Map<String, Object>> m_UnderImage = new ArrayList<>();
    /**
     * The default manufacturer and video format agree with setM_ManufacturerID, which maps AXIS to
     * MJPEG.
     */
    private MANUFACTURER_ID m_ManufacturerID = MANUFACTURER_ID.AXIS;
    private VIDEO_FORMAT m_VideoFormat = VIDEO_FORMAT.MJPEG;
    private int m_PTZ_X;
    private int m_PTZ_Y;
    private int m_PTZ_Z;

    //  Name of the captured image
    private String m_CaptureImageName;
    private String m_Host;
    private String m_Port;
    private String m_Login;
    private String m_Password;

    //  Stream of bytes of the image to export
    private ByteArrayOutputStream m_FileBuffer;
    private DISPLAY_MODE m_DisplayMode = DISPLAY_MODE.REAL_TIME;
    VCRContext m_VCRContext = new VCRContext();

    public static final String IMAGE_BUFFER = "buffer";
    public static final String IMAGE_OFFSET_X = "offsetX";
    public static final String IMAGE_OFFSET_Y = "offsetY";
    public static final String IMAGE_SIZE = "size";

    //**************** Constants of the camera rights
    //  The camera can be seen.
    public static final int VISUALISATION = 1;
    //  The camera can be consulted (calendar and VCR display modes).
    public static final int CONSULTATION = 2;
    //  The camera can be piloted;
    public static final int PILOTING = 4;
    //  The images can be exported. The camera can be exported.
    public static final int EXPORTATION = 8;

    //**************** Camera characteristics
    //  Zoom min
    public static final short ZOOM_MIN = 1;
    //  Zoom max
    public static final short ZOOM_MAX = 20;
    //  Default value of the center X coordinate
    public static final short DEFAULT_CENTER_X = 500;
    //  Default value of the center Y coordinate
    public static final short DEFAULT_CENTER_Y = 500;
    //  Default value of the zoom
    public static final short DEFAULT_ZOOM = 1;
    //  Width image max
    public static final int IMAGE_WIDTH_MAX = 1024;
    //  Height image max
    public static final int IMAGE_HEIGHT_MAX = 1024;
    //  Server space max
    public static final short SERVER_SPACE_MAX = 1000;

    //  Number of succesive non image answers needed to accept a "no image" answer
    public static final byte FILTER_SUCCESSIVE_NO_IMAGE_LIMIT = 50;
    //  Server client communication
    boolean m_f_Eligible = false;
    //  New image so not already watched
    boolean m_f_NewImage = false;

    //  Parameters as zoom, panoramic, tilt, ... changed between two image requests
    boolean m_f_ParameterChanged = true;
    
    //  Zoom sensitivity
    private short m_ZoomSensitivity = 100;

    public Camera() {}

    //  Setter of the camera rights. Without visibility, the other rights are cleared
    public void setM_Rights(int m_Rights)
    {
        // The stored mask is taken as given. If it lacks VISUALISATION, the other three bits are
        // then cleared, so a camera never keeps rights it cannot see. For example, 14 becomes 0
        // and 15 stays 15.
        this.m_Rights = m_Rights;

        if(!isVisible()) {
            setConsultable(false);
            setPilotable(false);
            setExportable(false);
        }
    }

    //  Returns true if the visualisation right is set
    public boolean isVisible()
    {
        return (m_Rights & VISUALISATION) > 0;
    }

    //  Setter of the visible attribute
    public void setVisible(boolean f_Visible)
    {
        // Only the VISUALISATION bit changes. Turning it off here does not clear the other rights,
        // unlike setM_Rights.
        if(f_Visible)
            m_Rights |= VISUALISATION;
        else
            m_Rights &= ~ VISUALISATION;
    }

    //  Returns true if the consultation right is set
    public boolean isConsultable()
    {
        return (m_Rights & CONSULTATION) > 0;
    }

    //  Setter of the consultable attribute
    public void setConsultable(boolean f_Consultable)
    {
        if(f_Consultable)
            m_Rights |= CONSULTATION;
        else
            m_Rights &= ~ CONSULTATION;
    }

    //  Returns true if the piloting right is set
    public boolean isPilotable()
    {
        return (m_Rights & PILOTING) > 0;
    }

    //  Setter of the pilotable attribute
    public void setPilotable(boolean f_Pilotable)
    {
        if(f_Pilotable)
            m_Rights |= PILOTING;
        else
            m_Rights &= ~ PILOTING;
    }

    //  Returns true if the exportation right is set
    public boolean isExportable()
    {
        return (m_Rights & EXPORTATION) > 0;
    }

    //  Setter of the exportable attribute
    public void setExportable(boolean f_Exportable)
    {
        if(f_Exportable)
            m_Rights |= EXPORTATION;
        else
            m_Rights &= ~ EXPORTATION;
    }

    //  Returns true if the camera image can be displayed
    public boolean isDisplayable()
    {
        // Real-time mode is always displayable. Calendar and VCR modes also need the consultation
        // right.
        return (m_DisplayMode != DISPLAY_MODE.CALENDAR && m_DisplayMode != DISPLAY_MODE.VCR) || isConsultable();
    }

    /**
     * filterNoImage: Returns true if the image must be filtered
     *
     * @return boolean: True if the image must be filtered
     */
    public boolean isFilterNoImage()
    {
        //  If an image has been already received and the server sends less than
        //  FILTER_SUCCESSIVE_NO_IMAGE_LIMIT successives no image answers, the "no image" answer must be filtered

        return (m_Mode == Protocol.REAL_TIME &&
                m_ImageBitmap != null &&
                m_SuccessiveNoImageCount != 0 &&
                m_SuccessiveNoImageCount < FILTER_SUCCESSIVE_NO_IMAGE_LIMIT);
    }

    public int getM_Identifier() {
        return m_Identifier;
    }

    public void setM_Identifier(int m_Identifier) {
        this.m_Identifier = m_Identifier;
    }

    public String getM_Name() {
        return m_Name;
    }

    public void setM_Name(String m_Name) {
        this.m_Name = m_Name;
    }

    public int getM_Rights() {
        return m_Rights;
    }
    
    public int getM_SessionID() {
        return m_SessionID;
    }

    /**
     * Stores the id and also its four bytes, least significant first. For example, 0x01020304
     * gives {04, 03, 02, 01}.
     */
    public void setM_SessionID(int m_SessionID) {
        this.m_SessionID = m_SessionID;
        //  Builds the session identifier as bytes
        //  Reverse the order of bytes
        setM_SessionIDHex(new byte[] {
            (byte)(m_SessionID & 0xFF),
            (byte)((m_SessionID >>> 8) & 0xFF),
            (byte)((m_SessionID >>> 16) & 0xFF),
            (byte)((m_SessionID >>> 24) & 0xFF)
        });
    }

    public byte getM_SessionStatus() {
        return m_SessionStatus;
    }

    public void setM_SessionStatus(byte m_SessionStatus) {
        this.m_SessionStatus = m_SessionStatus;
    }

    public void setM_ImageRef(int m_ImageRef) {
        this.m_ImageRef = m_ImageRef;
    }

    public int getM_ImageRef() {
        return m_ImageRef;
    }

    /**
     * This and the other view-parameter setters raise the changed flag only when the value really
     * differs, so setting the same value does not force a new request.
     */
    public void setM_Width(short m_Width) {
        if(this.m_Width != m_Width) {
            this.m_Width = m_Width;
            this.m_f_ParameterChanged = true;
        }
    }

    public short getM_Width() {
        return m_Width;
    }

    public void setM_Height(short m_Height) {
        if(this.m_Height != m_Height) {
            this.m_Height = m_Height;
            this.m_f_ParameterChanged = true;
        }
    }

    public short getM_Height() {
        return m_Height;
    }

    public void setM_CenterX(short m_CenterX) {
        if(this.m_CenterX != m_CenterX) {
            this.m_CenterX = m_CenterX;
            this.m_f_ParameterChanged = true;
        }
    }

    public short getM_CenterX() {
        return m_CenterX;
    }

    public void setM_CenterY(short m_CenterY) {
        if(this.m_CenterY != m_CenterY) {
            this.m_CenterY = m_CenterY;
            this.m_f_ParameterChanged = true;
        }
    }

    public short getM_CenterY() {
        return m_CenterY;
    }

    public void setM_Zoom(short m_Zoom) {
        if(this.m_Zoom != m_Zoom) {
            this.m_Zoom = m_Zoom;
            this.m_f_ParameterChanged = true;
        }
    }

    public short getM_Zoom() {
        return m_Zoom;
    }

    public void setM_Mode(byte m_Mode) {
        this.m_Mode = m_Mode;
    }

    public byte getM_Mode() {
        return m_Mode;
    }

    public long getM_TimeStamp() {
        return m_TimeStamp;
    }

    public void setM_TimeStamp(long m_TimeStamp) {
        this.m_TimeStamp = m_TimeStamp;
    }

    public long getM_RequestedDate() {
        return m_RequestedDate;
    }

    public void setM_RequestedDate(long m_RequestedDate) {
        this.m_RequestedDate = m_RequestedDate;
    }

    public long getM_Date() {
        return m_Date;
    }

    //  Image date as String with the format DD-MM-YYYY HH:MM:SS.mmm
    public String getM_DateDescription()
    {
        //  Uses GMT to avoid the daylight savings problem
        Calendar DateCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        DateCalendar.clear();
        DateCalendar.setTimeInMillis(m_Date);

        //  Year
        String Year = String.valueOf(DateCalendar.get(Calendar.YEAR));

        //  Month, day, hour, minute and second must be complete with zero so they have a length
        //  equals to two characters.
        //  The month from Calendar class is between 0 and 11
        String Month = String.format("%02d", DateCalendar.get(Calendar.MONTH) + 1);
        String Day = String.format("%02d", DateCalendar.get(Calendar.DAY_OF_MONTH));
        String DateDescription = Day + "-" + Month + "-" + Year;

        //  Add hours, minutes and seconds
        DateDescription += " " + String.format("%02d", DateCalendar.get(Calendar.HOUR_OF_DAY));
        DateDescription += ":" + String.format("%02d", DateCalendar.get(Calendar.MINUTE));
        DateDescription += ":" + String.format("%02d", DateCalendar.get(Calendar.SECOND));

        //  Adds milliseconds
        //  Computes the decimal part of the current date
        double LongDate = m_Date;
        long LongSeconds = m_Date / 1000;
        double Milliseconds = (LongDate / 1000) - LongSeconds;
        //  Milliseconds has on third decimal numbers
        DateDescription += "." + String.format("%03.0f", Milliseconds * 1000);

        return DateDescription;
    }

    public void setM_Date(long m_Date) {
        this.m_Date = m_Date;
    }

    public short getM_Quality() {
        return m_Quality;
    }

    public void setM_Quality(short m_Quality) {
        this.m_Quality = m_Quality;
    }

    public byte getM_Rotate() {
        return m_Rotate;
    }

    public void setM_Rotate(byte m_Rotate) {
        this.m_Rotate = m_Rotate;
    }

    //  Writes the camera status. The camera status is always defined.
    public void setM_Status(byte m_Status)
    {
        this.m_Status = m_Status;

        //  Updates the successive no image counter. A status 0 increments the
        //  counter, any other status resets it. On byte overflow, the counter
        //  is set back to FILTER_SUCCESSIVE_NO_IMAGE_LIMIT.
        if(m_Status == 0) {
            // The byte wraps from 127 to -128. A negative result is set back to the limit, so a
            // long run keeps counting as "no image accepted" and is not filtered again.
            if(++m_SuccessiveNoImageCount < 0)
                m_SuccessiveNoImageCount = FILTER_SUCCESSIVE_NO_IMAGE_LIMIT;
        } else
            m_SuccessiveNoImageCount = 0;
    }

    public byte getM_Status() {
        return m_Status;
    }

    /**
     * The number of images is the size of the calendar under-image list, not a separate counter.
     */
    public int getM_NbImage() {
        return m_UnderImage.size();
    }

    public void setM_Format(byte m_Format) {
        this.m_Format = m_Format;
    }

    public byte getM_Format() {
        return m_Format;
    }

    /**
     * Returns the live list, so changes made by the caller change this camera.
     */
    public ArrayList<Map<String, Object>> getM_UnderImage() {
        return m_UnderImage;
    }

    public void setM_UnderImage(ArrayList<Map<String, Object>> m_UnderImage) {
        this.m_UnderImage = m_UnderImage;
    }

    /**
     * Only a non-null bitmap marks a new image. Passing null clears the image but keeps the flag
     * as it was.
     */
    public void setM_ImageBitmap(Bitmap m_ImageBitmap) {
        this.m_ImageBitmap = m_ImageBitmap;
        if(m_ImageBitmap != null)
            this.m_f_NewImage = true;
    }

    /**
     * This getter has a side effect: reading the bitmap marks it as seen by clearing the new-image
     * flag. Use isM_f_NewImage to check without clearing.
     */
    public Bitmap getM_ImageBitmap() {
        this.m_f_NewImage = false;
        return m_ImageBitmap;
    }

    public double getM_AspectRatio() {
        return m_AspectRatio;
    }

    public void setM_AspectRatio(double m_AspectRatio) {
        this.m_AspectRatio = m_AspectRatio;
    }

    public boolean isM_f_NewImage() {
        return m_f_NewImage;
    }

    public void setM_f_NewImage(boolean m_f_NewImage) {
        this.m_f_NewImage = m_f_NewImage;
    }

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

    public MANUFACTURER_ID getM_ManufacturerID() {
        return m_ManufacturerID;
    }

    /**
     * The manufacturer decides the video format. SONY and ETROVISION use single JPEG images and
     * all the others use MJPEG. Setting the manufacturer always replaces the format.
     */
    public void setM_ManufacturerID(MANUFACTURER_ID m_ManufacturerID) {
        this.m_ManufacturerID = m_ManufacturerID;

        // A null manufacturer throws a NullPointerException in this switch, after the field has
        // already been set.
        switch (m_ManufacturerID)
        {
            case SONY:
            case ETROVISION:
                m_VideoFormat = VIDEO_FORMAT.JPEG;
                break;
            default:
                m_VideoFormat = VIDEO_FORMAT.MJPEG;
                break;
        }
    }

    public VIDEO_FORMAT getM_VideoFormat() {
        return m_VideoFormat;
    }

    public int getM_PTZ_X() {
        return m_PTZ_X;
    }

    public void setM_PTZ_X(int m_PTZ_X) {
        this.m_PTZ_X = m_PTZ_X;
    }

    public int getM_PTZ_Y() {
        return m_PTZ_Y;
    }

    public void setM_PTZ_Y(int m_PTZ_Y) {
        this.m_PTZ_Y = m_PTZ_Y;
    }

    public int getM_PTZ_Z() {
        return m_PTZ_Z;
    }

    public void setM_PTZ_Z(int m_PTZ_Z) {
        this.m_PTZ_Z = m_PTZ_Z;
    }

    public byte[] getM_SessionIDHex() {
        return m_SessionIDHex;
    }

    /**
     * Replaces the bytes without changing m_SessionID, so the two can get out of step.
     */
    public void setM_SessionIDHex(byte[] m_SessionIDHex) {
        this.m_SessionIDHex = m_SessionIDHex;
    }

    public String getM_CaptureImageName() {
        return m_CaptureImageName;
    }

    public void setM_CaptureImageName(String m_CaptureImageName) {
        this.m_CaptureImageName = m_CaptureImageName;
    }

    public ByteArrayOutputStream getM_FileBuffer() {
        return m_FileBuffer;
    }

    public void setM_FileBuffer(ByteArrayOutputStream m_FileBuffer) {
        this.m_FileBuffer = m_FileBuffer;
    }

    public DISPLAY_MODE getM_DisplayMode() {
        return m_DisplayMode;
    }

    public void setM_DisplayMode(DISPLAY_MODE m_DisplayMode) {
        this.m_DisplayMode = m_DisplayMode;
    }

    public VCRContext getM_VCRContext() {
        return m_VCRContext;
    }

    public void setM_VCRContext(VCRContext m_VCRContext) {
        this.m_VCRContext = m_VCRContext;
    }

    /**
     * isM_f_Eligible: Returns true if the camera is eligible for the communication with the server
     *
     * @return boolean: True if the camera is eligible for the communication with the server
     */
    public boolean isM_f_Eligible() {
        return m_f_Eligible;
    }

    public void setM_f_Eligible(boolean m_f_Eligible) {
        this.m_f_Eligible = m_f_Eligible;
    }

    public short getM_ImageWidth() {
        return m_ImageWidth;
    }

    public void setM_ImageWidth(short m_ImageWidth) {
        this.m_ImageWidth = m_ImageWidth;
    }

    public short getM_ImageHeight() {
        return m_ImageHeight;
    }

    public void setM_ImageHeight(short m_ImageHeight) {
        this.m_ImageHeight = m_ImageHeight;
    }

    //  Returns the changed flag and clears it
    public boolean isM_f_ParameterChanged() {
        if(m_f_ParameterChanged) {
            m_f_ParameterChanged = false;
            return true;
        } else
            return false;
    }

    public void setM_f_ParameterChanged(boolean m_f_ParameterChanged) {
        this.m_f_ParameterChanged = m_f_ParameterChanged;
    }

    public short getM_ZoomSensitivity() {
        return m_ZoomSensitivity;
    }

    public void setM_ZoomSensitivity(short m_ZoomSensitivity) {
        this.m_ZoomSensitivity = m_ZoomSensitivity;
    }
}
