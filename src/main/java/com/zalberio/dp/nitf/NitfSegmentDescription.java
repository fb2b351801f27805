package com.zalberio.dp.nitf;

import com.zalberio.dp.util.IOUtil;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * One entry of a segment table in the NITF file header: the length of a segment's subheader and
 * the length of its data, both fixed-width ASCII digits. The subclasses give the field names and
 * widths of each segment kind.
 */
abstract class NitfSegmentDescription extends NitfObjectImpl {
  private final String m_subheaderName;
  private final int m_subheaderWidth;
  private final String m_dataName;
  private final int m_dataWidth;

  /** Subheader length as read */
  protected String subheaderLength;
  /** Data length as read */
  protected String dataLength;

  protected NitfSegmentDescription(String subheaderName, int subheaderWidth, String dataName, int dataWidth) {
    m_subheaderName = subheaderName;
    m_subheaderWidth = subheaderWidth;
    m_dataName = dataName;
    m_dataWidth = dataWidth;
  }

  public long length() {
    return m_subheaderWidth + m_dataWidth;
  }

  protected long getSubheaderLength() {
    return Long.parseLong(subheaderLength.trim());
  }

  protected long getDataLength() {
    return Long.parseLong(dataLength.trim());
  }

  public void read(ImageInputStream iis, Properties m) throws IOException, NitfFormatException {
    subheaderLength = IOUtil.readFixedLengthString(iis, m_subheaderWidth);
    dataLength = IOUtil.readFixedLengthString(iis, m_dataWidth);
  }

  public String toString() {
    return getClass().getSimpleName() + " { " + m_subheaderName + "=" + subheaderLength
        + " " + m_dataName + "=" + dataLength + " }";
  }
}
