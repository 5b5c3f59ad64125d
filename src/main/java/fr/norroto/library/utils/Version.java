/*
 * Holds a major.minor.build version with an optional beta number, parsed from or printed as text
 * such as "1.2.3-B4". The static compare works on dot-separated strings and ignores beta; the
 * instance compare feeds it this object's own three numbers. A version of 0.0.0 prints as "x.x.x".
 */
package fr.norroto.library.utils;

public class Version {
	private int m_Major;
	private int m_Minor;
	private int m_Build;
        private int m_Beta;
	public Version(int major, int minor, int build, int beta) {
		m_Major = major;
		m_Minor = minor;
		m_Build = build;
                m_Beta = beta;
	}
	
	public Version(int major, int minor, int build) {
		this(major, minor, build, 0);
	}
	
	public Version() {
		this(0, 0 , 0 , 0);
	}
	
	/**
	 * Fields start at 0 and are set only once parsing succeeds; a non-numeric part makes
	 * setVersion, and so this constructor, throw NumberFormatException.
	 */
	public Version(String versionstr) {
		setVersion(versionstr);
	}
	
        /**
         * Compares major, minor and build numbers only.
         * @param version Version
         * @param versionCompared Version to compare
         * @return 1 if versionCompared > version, 0 if version == versionCompared and -1 if versionCompared < version
         */
	public static int compare(String version, String versionCompared) {
		// Missing parts count as 0, so "1.2" equals "1.2.0". Every part read must be a plain
		// integer: a beta suffix such as "3-B4" throws NumberFormatException, and parts after the
		// third are ignored.
		String[] vers = version.split("\\.");
		String[] vcompared = versionCompared.split("\\.");
		
		int ver1major = 0;
		int ver1minor = 0;
		int ver1build = 0;
		if (vers.length > 0)
			ver1major = Integer.valueOf(vers[0]);
		if (vers.length > 1)
			ver1minor = Integer.valueOf(vers[1]);
		if (vers.length > 2)
			ver1build = Integer.valueOf(vers[2]);
                
		int ver2major = 0;
		int ver2minor = 0;
		int ver2build = 0;
		if (vcompared.length > 0) {
			ver2major = Integer.valueOf(vcompared[0]);
		}
		if (vcompared.length > 1)
			ver2minor = Integer.valueOf(vcompared[1]);
		if (vcompared.length > 2) {
			ver2build = Integer.valueOf(vcompared[2]);
		}
		
		// Compares part by part from major down; the first larger part in versionCompared returns
		// 1, and any smaller part falls through to -1.
		if (ver2major > ver1major) {
			return 1;
		} else if (ver2major == ver1major) {
                    if (ver2minor > ver1minor) {
			return 1;
                    } else if (ver2minor == ver1minor) {
                        if (ver2build > ver1build) {
                            return 1;
                        } else if (ver2build == ver1build) {
                            return 0;
                        }
                    }
		}
		return -1;
	}
        
        /**
         * Returns 1 when the argument is newer than this version; for example, this 1.2.3 against
         * "1.3" gives 1.
         */
        public int compare(String version) {
            // Not toString(), which shows "x.x.x" for 0.0.0 and a beta suffix.
            return compare(m_Major + "." + m_Minor + "." + m_Build, version);
        }
	
	public void setVersion(int major, int minor, int build, int beta) {
		m_Major = major;
		m_Minor = minor;
		m_Build = build;
                m_Beta = beta;
	}
	
	public void setVersion(int major, int minor, int build) {
		setVersion(major, minor, build, 0);
	}
	
	public void setVersion(Version v) {
		setVersion(v.getMajor(), v.getMinor(), v.getBuild(), v.getBeta());
	}
	
	public void setVersion(String versionstr) {
		String[] vers = versionstr.split("\\.");
		int major = 0;
		int minor = 0;
		int build = 0;
                int beta = 0;
		if (vers.length > 0)
			major = Integer.valueOf(vers[0]);
		if (vers.length > 1)
			minor = Integer.valueOf(vers[1]);
		if (vers.length > 2) {
			// Only the third part carries the beta, split on "-B": "3-B4" gives build 3 and beta
			// 4, while "3" leaves beta at 0.
			vers = vers[2].split("\\-B");
			if (vers.length > 0)
				build = Integer.valueOf(vers[0]);
                        if (vers.length > 1)
				beta = Integer.valueOf(vers[1]);
                        
                }
		setVersion(major, minor, build, beta);
	}
	
	public int getMajor() {
		return m_Major;
	}
	
	public int getMinor() {
		return m_Minor;
	}
	
	public int getBuild() {
		return m_Build;
	}
        
        public int getBeta() {
            return m_Beta;
        }
        
	@Override
	public String toString( ) {
		// The all-zero check ignores beta, so 0.0.0 with beta 2 still prints "x.x.x".
		if (m_Major == 0 && m_Minor == 0 && m_Build == 0)
			return "x.x.x";
		else {
			String version = "" + m_Major + "." + m_Minor + "." + m_Build;
                        if (m_Beta > 0)
                            version += "-B" + m_Beta;
                        return version;
                }
	}
}
