/*
 * Parses a DTED file's UHL, DSI and ACC headers in sequence and then serves elevation posts on
 * demand. Each longitude line is one data record that is read from the stream only when first
 * needed and then cached in elevations. Because of this, the stream must stay open until the last
 * lookup, and dispose closes it. Lookups by integer post or by fractional position return -32767
 * outside the grid; fractional lookups blend the four surrounding posts.
 */
package com.zalberio.dp.dted;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class DtedFrame {

  /**
   * The UHL record.
   */
  private DtedUHLRecord uhl;
  /**
   * The DSI record.
   */
  private DtedDSIRecord dsi;
  /**
   * The ACC record.
   */
  private DtedACCRecord acc;
  /**
   * The elevation records (short[]s).
   */
  protected short[][] elevations;

  ImageInputStream is;
  long elevationDataPosition;

  public DtedFrame(String dtedFileName) throws IOException, DtedFormatException {
    is = new FileImageInputStream(new File(dtedFileName));
    read(is);
  }

  public DtedFrame(ImageInputStream is) throws IOException, DtedFormatException {
    this.is = is;
    read(this.is);
  }

  protected void read(ImageInputStream is) throws DtedFormatException, IOException {
    uhl = new DtedUHLRecord(is);
    dsi = new DtedDSIRecord(is);
    acc = new DtedACCRecord(is);
    // The data records start right after ACC, and every record offset is computed from this
    // position.
    elevationDataPosition = is.getStreamPosition();
    // There is one row per longitude line, and each stays null until readDataBlock fills it.
    elevations = new short[uhl.num_lon_lines][];
  }

  public DtedUHLRecord getUHL() {
    return uhl;
  }

  public DtedDSIRecord getDSI() {
    return dsi;
  }

  public DtedACCRecord getACC() {
    return acc;
  }

  /**
   * @param recordIndex - The index of the data record to read
   */
  protected void readDataBlock(short recordIndex) throws IOException, DtedFormatException {
    readDataBlock((int) recordIndex);
  }

  /**
   * @param recordIndex - The index of the data record to read
   */
  protected void readDataBlock(int recordIndex) throws IOException, DtedFormatException {
    // Each record holds 12 bytes besides its posts, 8 read below and 4 after the posts. With 1201
    // posts a record is 2414 bytes, so record 3 starts 7242 bytes past the data position.
    is.seek(elevationDataPosition + recordIndex*(12+(2*uhl.num_lat_points)));

    if (is.read() != 0xAA) {
      throw new DtedFormatException("Bad Sentinel in record #"+recordIndex);
    }
    // Skips three bytes after the sentinel, then reads two shorts whose values are not kept.
    is.skipBytes(3);

    is.readShort();
    is.readShort();

    elevations[recordIndex] = new short[uhl.num_lat_points];
    for (int i = 0; i < uhl.num_lat_points; i++) {
      int post = is.readUnsignedShort(); // signed magnitude: bit 15 is the sign
      // For example, raw 0x8005 becomes 0x8000 - 0x8005 = -5, while 0x0005 stays 5.
      elevations[recordIndex][i] = (short) (post > 0x7fff ? 0x8000 - post : post);
    }
  }

  public int elevationAt(int x, int y) throws IOException, DtedFormatException {
    // Bounds checking
    if (0 <= x && x < uhl.num_lat_points &&
	0 <= y && y < uhl.num_lon_lines) {
      // x indexes a latitude point within a record, and y selects the record (longitude line).
      if (elevations[y] == null) {
	readDataBlock(y);
      }
      return elevations[y][x];
    }
    return -32767;
  }

  public int elevationAt(float x, float y) throws IOException, DtedFormatException {
    // Bounds checking
    if (0 <= x && x <= uhl.num_lat_points - 1 &&
	0 <= y && y <= uhl.num_lon_lines - 1) {

      int lowerY = (int)Math.floor(y);
      int upperY = (int)Math.ceil(y);
      int leftX = (int)Math.floor(x);
      int rightX = (int)Math.ceil(x);

      // Load data blocks if required
      if (elevations[lowerY] == null) {
        readDataBlock(lowerY);
      }
      if (elevations[upperY] == null) {
        readDataBlock(upperY);
      }

      short ll, lr, ul, ur;
      ll = elevations[lowerY][rightX];
      ur = elevations[upperY][leftX];
      ul = elevations[lowerY][leftX];
      lr = elevations[upperY][rightX];

      // resolve4pt averages two blends weighted by the fractional parts of x and y, and the result
      // is rounded to the nearest int.
      return Math.round(resolve4pt(ll,lr,ur,ul,x,y));
    }
    return -32767;
  }

  protected float resolve4pt(int ll, int lr, int ur, int ul, float x, float y) {
    float fLL, fU, fL, fR, f;

      fLL = ((y - new Double(Math.floor(y)).floatValue()) * (lr-ll) + ll);
      fU = ((y - new Double(Math.floor(y)).floatValue()) * (ur-ul) + ul);
      fR = ((x - new Double(Math.floor(x)).floatValue()) * (lr-ur) + ur);
      fL = ((x - new Double(Math.floor(x)).floatValue()) * (ll-ul) + ul);
      f = ((((x - new Double (Math.floor(x)).floatValue())  * (fLL-fU) + fU) + ((y - (new Double(Math.floor(y)).floatValue()))* (fR - fL) + fL)) / 2);
    
    return f;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("***DtedFrame***\n");
    if (uhl != null) {
      sb.append("  UHL: "+uhl+"\n");
    }
    if (dsi != null) {
      sb.append("  DSI: "+dsi+"\n");
    }
    if (acc != null) {
      sb.append("  ACC: "+acc+"\n");
    }
    return sb.toString();
  }

  public void dispose() {
    try {
      // This closes the stream even when a caller passed it in, so later lookups of unloaded
      // records fail; close errors are ignored.
      is.close();
    } catch (IOException ioe) {
    }
  }
}
