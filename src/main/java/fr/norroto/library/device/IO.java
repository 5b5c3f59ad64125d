/*
 * Holds one input or output of the system: identifier, name, on/off status, numeric value and
 * type, plus a rights bitmask and data for forcing a value from a session. Status and value
 * setters raise a change flag only when the new value differs, and getM_f_ValueChanged reads and
 * clears that flag, so each change is reported once. The bit constants overlap in value (READ and
 * DIRECTION are both 0x0001, TYPE and CONSULTATION both 0x0002, WRITE and LOGIC_NORMAL_STATE both
 * 0x0004), so a bit's meaning depends on which int it is tested in.
 */
package fr.norroto.library.device;

public class IO {
	//----------------------------------------------------------------------------------------------------------------------------------
	// DECLARATIONS
	//----------------------------------------------------------------------------------------------------------------------------------
	public static final int READ = 		0x0001;
	public static final int WRITE= 		0x0004;

	public static final int DIRECTION = 0x0001;
	public static final int TYPE =	   	0x0002;
	public static final int CONSULTATION=0x0002;
	public static final int LOGIC_NORMAL_STATE =0x0004;
	public static final int LOGIC_INPUT_STABLE_STATE=0x0008;

	// entrees sorties du systeme
	private int m_Identifier;
	private String m_Name;				// Nom
	private boolean m_Status;				// Status 0 ou 1
	private double m_Value;				// Valeur
	private int m_Type;					// Type

	// autre
	private boolean m_f_ValueChanged;		// si changement de valeur
	private int m_SessionID;				// id de la session qui force la valeur
	private byte m_SessionStatus;			// Status de la session
	private double m_SetValue;				// Valeur à forcer
	private boolean m_f_SetValue;			// true si tentative de forcage
	private int m_Rights;



	/**
	 * True when bit 0x0001 is set in m_Rights: rights 0x0005 gives 5 & 1 = 1, so true; rights
	 * 0x0004 gives 0, so false.
	 */
	public boolean isReadEnable(){
		return ((m_Rights & READ) > 0);
	}

	//----------------------------------------------------------------------------------------------------------------------------------
	// accesseurs
	public void setM_Status(boolean m_Status) {
		if(this.m_Status != m_Status) {
			this.m_Status = m_Status;
			m_f_ValueChanged = true;
		}
	}

	public void setM_Value(double m_Value) {
		// The comparison uses != on doubles, so NaN never equals itself and setting NaN again
		// marks a change each time.
		if(this.m_Value != m_Value) {
			this.m_Value = m_Value;
			m_f_ValueChanged = true;
		}
	}

	public boolean getM_f_ValueChanged() {
		// Read-and-clear: a second call returns false until a setter changes the status or the
		// value again.
		if(m_f_ValueChanged) {
			m_f_ValueChanged = false;
			return true;
		}
		return false;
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

	public int getM_Type() {
		return m_Type;
	}

	public void setM_Type(int m_Type) {
		this.m_Type = m_Type;
	}

	public double getM_SetValue() {
		return m_SetValue;
	}

	public void setM_SetValue(double m_SetValue) {
		this.m_SetValue = m_SetValue;
	}

	public int getM_SessionID() {
		return m_SessionID;
	}

	public void setM_SessionID(int m_SessionID) {
		this.m_SessionID = m_SessionID;
	}

	/**
	 * The byte is widened with its sign, so a stored byte of -1 comes back as -1, not 255.
	 */
	public short getM_SessionStatus() {
		return m_SessionStatus;
	}

	public void setM_SessionStatus(byte m_SessionStatus) {
		this.m_SessionStatus = m_SessionStatus;
	}

	public boolean getM_f_SetValue() {
		return m_f_SetValue;
	}

	public void setM_f_SetValue(boolean m_f_SetValue) {
		this.m_f_SetValue = m_f_SetValue;
	}

	public int getM_Rights() {
		return m_Rights;
	}

	public void setM_Rights(int m_Rights) {
		this.m_Rights = m_Rights;
	}

	public boolean getM_Status() {
		return this.m_Status;
	}

	public double getM_Value() {
		return this.m_Value;
	}

}
