package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * From the MIL-PRF-89038 RPF specification (Location Section):
 * <pre>
 * "The Location Component Locator Table Section consists of a table of
 * component offset records which are used to locate the specific
 * Component Location Tables for each RPF Component in an RPF frame
 * file. The section also appears at the beginning of an overview file
 * only if it refers to any of the standard RPF components. Each
 * component offset record is associated with one type of constituent
 * component."
 * </pre>
 * See MIL-PRF-89038, Section 1.2.1
 */
public class RpfLocationSection extends RpfSection
{
  public int length;
  public long tableOffset;
  public int numberRecords;
  public int recordLength;
  public long aggregateLength;
  public RpfLocationRecord[] locationRecords;

  public RpfLocationSection ()
  {

  }

  public RpfLocationSection (ImageInputStream stream)
    throws IOException, RpfFormatException
  {
    super(stream);
  }

  public void read(ImageInputStream stream, Properties header)
    throws IOException, RpfFormatException
  {
    // length and recordLength are read as signed shorts, so values above 32767 come out negative;
    // numberRecords is unsigned, 0 to 65535.
    length = stream.readShort();
    tableOffset = stream.readInt();
    numberRecords = stream.readUnsignedShort();
    recordLength = stream.readShort();
    aggregateLength = stream.readInt();

    // Set up location records
    locationRecords = new RpfLocationRecord[numberRecords];
    // Records are read back to back, each consuming its own bytes from the stream; zero records
    // leaves an empty array.
    for (int i=0; i< numberRecords; i++)
    {
      locationRecords[i] = new RpfLocationRecord();
      locationRecords[i].read(stream, header);
    }
  }
  
  /**
   * Returns the first location record with the specified id, or null if there is none. 
   */
  public RpfLocationRecord findLocation (int id)
  {
    return findLocation(id, 0);
  }
  
  /**
   * Returns the first location record with the specified id starting at the given index,
   * or null if there is none. 
   */
  public RpfLocationRecord findLocation (int id, int startIndex)
  {
    RpfLocationRecord lr = null;
    // Call only after read(), since locationRecords is null before that. A startIndex at or past
    // the end returns null; a negative one throws.
    for (int i=startIndex; i<locationRecords.length; i++)
    {
      if( locationRecords[i].id == id )
      {
        lr = locationRecords[i];
        break;
      }
    }
    return lr;
  }

  public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("RpfLocationSection:\n");
		buf.append(" length = " + length + "\n");
		buf.append(" table offset = " + tableOffset + "\n");
		buf.append(" number of records = " + numberRecords + "\n");
		buf.append(" record length = " + recordLength + "\n");
		buf.append(" aggregate length = " + aggregateLength + "\n");

		// Records exist only after read(), so a section built with the no-arg constructor prints
		// without them.
		if (locationRecords != null) {
			for (int i = 0; i < locationRecords.length; i++)
				buf.append("Record " + i + " " + locationRecords[i].toString() + "\n");
		}
		return buf.toString();
	}

  /**
   * One 10-byte component location record: component id, component length and the component's
   * absolute location in the file.
   */
  public static class RpfLocationRecord
  {
    public int id;
    public long length;
    public long componentLocation;

    public void read(ImageInputStream stream, Properties header)
      throws IOException, RpfFormatException
    {
      id = stream.readUnsignedShort();
      length = stream.readUnsignedInt();
      componentLocation = stream.readUnsignedInt();
    }

    public String toString()
    {
      return "id = " + id + ", length = " + length + ", location = " + componentLocation;
    }
  }
}
