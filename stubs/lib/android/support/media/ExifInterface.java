package android.support.media;

import java.io.IOException;

/**
 * Stand-in for the support library's ExifInterface (com.android.support:exifinterface is not
 * served), which the image view of notification pages reads an image's orientation with: it reads
 * the file's EXIF tags through the platform's own android.media.ExifInterface.
 */
public class ExifInterface {
  private final android.media.ExifInterface m_Exif;

  public ExifInterface(String filename) throws IOException {
    m_Exif = new android.media.ExifInterface(filename);
  }

  public int getAttributeInt(String tag, int defaultValue) {
    return m_Exif.getAttributeInt(tag, defaultValue);
  }
}
