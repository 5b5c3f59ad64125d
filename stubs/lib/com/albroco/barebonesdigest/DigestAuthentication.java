/*
 * Answers an HTTP digest challenge. fromResponse keeps the parameters of the first
 * WWW-Authenticate value that starts with "Digest ", with their keys in lowercase. canRespond
 * needs a nonce, both credentials, MD5 or MD5-sess, and either no qop or one that offers auth.
 * getAuthorizationForRequest builds the header with a new cnonce, and nc counts up from 00000001
 * on each call.
 */
package com.albroco.barebonesdigest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small working replacement for the HTTP digest library (not served here): reads the server's
 * "WWW-Authenticate: Digest" challenge from a 401 response and computes the Authorization answer
 * (RFC 7616, MD5 or MD5-sess, with or without qop="auth").
 */
public class DigestAuthentication {
  private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

  private final Map<String, String> m_Challenge;
  private String m_Username;
  private String m_Password;
  private int m_NonceCount;

  private DigestAuthentication(Map<String, String> challenge) {
    m_Challenge = challenge;
  }

  /** The first digest challenge of the response, or none (canRespond() is then false). */
  public static DigestAuthentication fromResponse(HttpURLConnection connection) {
    // Header names are case-insensitive (a server may send "Www-authenticate").
    for (Map.Entry<String, List<String>> l_Entry : connection.getHeaderFields().entrySet()) {
      if (!"WWW-Authenticate".equalsIgnoreCase(l_Entry.getKey())) {
        continue;
      }
      for (String l_Header : l_Entry.getValue()) {
        if (l_Header.regionMatches(true, 0, "Digest ", 0, 7)) {
          Map<String, String> l_Params = new HashMap<>();
          Matcher l_Matcher = PARAM.matcher(l_Header.substring(7));
          while (l_Matcher.find()) {
            l_Params.put(l_Matcher.group(1).toLowerCase(Locale.ROOT),
                l_Matcher.group(2) != null ? l_Matcher.group(2) : l_Matcher.group(3));
          }
          return new DigestAuthentication(l_Params);
        }
      }
    }
    return new DigestAuthentication(null);
  }

  public DigestAuthentication username(String username) {
    m_Username = username;
    return this;
  }

  public DigestAuthentication password(String password) {
    m_Password = password;
    return this;
  }

  public boolean canRespond() {
    if (m_Challenge == null || m_Challenge.get("nonce") == null || m_Username == null || m_Password == null) {
      return false;
    }
    String l_Algorithm = m_Challenge.getOrDefault("algorithm", "MD5").toUpperCase(Locale.ROOT);
    String l_Qop = m_Challenge.get("qop");
    return (l_Algorithm.equals("MD5") || l_Algorithm.equals("MD5-SESS"))
        && (l_Qop == null || l_Qop.matches("(?i).*\\bauth\\b.*"));
  }

  public String getAuthorizationForRequest(String method, String uri) {
    if (!canRespond()) {
      throw new IllegalStateException("No digest challenge that can be answered");
    }
    String l_Realm = m_Challenge.getOrDefault("realm", "");
    String l_Nonce = m_Challenge.get("nonce");
    String l_Qop = m_Challenge.get("qop") != null ? "auth" : null;
    String l_Nc = String.format(Locale.ROOT, "%08x", ++m_NonceCount);
    byte[] l_Random = new byte[8];
    new SecureRandom().nextBytes(l_Random);
    String l_Cnonce = hex(l_Random);
    String l_Ha1 = md5(m_Username + ":" + l_Realm + ":" + m_Password);
    if (m_Challenge.getOrDefault("algorithm", "MD5").equalsIgnoreCase("MD5-sess")) {
      l_Ha1 = md5(l_Ha1 + ":" + l_Nonce + ":" + l_Cnonce);
    }
    String l_Ha2 = md5(method + ":" + uri);
    String l_Response = (l_Qop == null) ? md5(l_Ha1 + ":" + l_Nonce + ":" + l_Ha2)
        : md5(l_Ha1 + ":" + l_Nonce + ":" + l_Nc + ":" + l_Cnonce + ":" + l_Qop + ":" + l_Ha2);
    StringBuilder l_Header = new StringBuilder("Digest username=\"").append(m_Username)
        .append("\", realm=\"").append(l_Realm).append("\", nonce=\"").append(l_Nonce)
        .append("\", uri=\"").append(uri).append("\", response=\"").append(l_Response).append('"');
    if (m_Challenge.get("algorithm") != null) {
      l_Header.append(", algorithm=").append(m_Challenge.get("algorithm"));
    }
    if (m_Challenge.get("opaque") != null) {
      l_Header.append(", opaque=\"").append(m_Challenge.get("opaque")).append('"');
    }
    if (l_Qop != null) {
      l_Header.append(", qop=").append(l_Qop).append(", nc=").append(l_Nc)
          .append(", cnonce=\"").append(l_Cnonce).append('"');
    }
    return l_Header.toString();
  }

  private static String md5(String text) {
    try {
      return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder l_Hex = new StringBuilder();
    for (byte b : bytes) {
      l_Hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    }
    return l_Hex.toString();
  }
}
