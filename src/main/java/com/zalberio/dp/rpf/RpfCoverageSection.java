package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Coverage section (id 130): the frame's four corners as latitude/longitude pairs in the order
 * NW, SW, NE, SE, then the resolutions and the intervals, all 64-bit IEEE floats.
 */
public class RpfCoverageSection extends RpfSection
{
  // No initial values: RpfSection(stream) reads them before field initializers would run.
  public double nwlat;
  public double nwlon;
  public double swlat;
  public double swlon;
  public double nelat;
  public double nelon;
  public double selat;
  public double selon;
  /** North-south resolution in metres */
  public double vertResolution;
  /** East-west resolution in metres */
  public double horizResolution;
  /** Latitude interval in degrees per pixel */
  public double latInterval;
  /** Longitude interval in degrees per pixel */
  public double lonInterval;

  public RpfCoverageSection ()
  {
  }

  public RpfCoverageSection (ImageInputStream stream)
    throws IOException, RpfFormatException
  {
    super(stream);
  }

  public void read(ImageInputStream stream, Properties header)
    throws IOException, RpfFormatException
  {
    nwlat = stream.readDouble();
    nwlon = stream.readDouble();
    swlat = stream.readDouble();
    swlon = stream.readDouble();
    nelat = stream.readDouble();
    nelon = stream.readDouble();
    selat = stream.readDouble();
    selon = stream.readDouble();
    vertResolution = stream.readDouble();
    horizResolution = stream.readDouble();
    latInterval = stream.readDouble();
    lonInterval = stream.readDouble();
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("RpfCoverageSection:\n");
    buf.append(" NW lat/lon = " + nwlat + ", " + nwlon + "\n");
    buf.append(" SW lat/lon = " + swlat + ", " + swlon + "\n");
    buf.append(" NE lat/lon = " + nelat + ", " + nelon + "\n");
    buf.append(" SE lat/lon = " + selat + ", " + selon + "\n");
    buf.append(" vertical/horizontal resolution = " + vertResolution + ", " + horizResolution + "\n");
    buf.append(" latitude/longitude interval = " + latInterval + ", " + lonInterval + "\n");
    return buf.toString();
  }
}
