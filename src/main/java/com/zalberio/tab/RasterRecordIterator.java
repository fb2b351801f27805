package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.ImageGeometry;
import com.zalberio.tab.geom.Geometry2;

import java.io.File;
import java.io.IOException;

/**
 * Yields exactly one record, the table's image; hasNext is true only until the first nextRecord.
 */
public class RasterRecordIterator implements RecordCursor
{

  private ImageGeometry geometry = null;
  private MapInfoTable tabTable = null;

  RasterRecordIterator(MapInfoTable tabTable)
  {
    this.tabTable = tabTable;
  }

  public void dispose() throws TABException, IOException, IllegalAccessException
  {
  }


  /**
   * never support the getColumnValue() method, always return null.
   * @param columnName String
   * @return Attribute
   */
  public Attribute getColumnValue(String columnName)
  {
    return null;
  }

  /**
   * getGeometry returns the image geometry loaded by a prior call to
   * nextRecord().
   * @return Geometry2
   */
  public Geometry2 getGeometry()
  {
    return this.geometry;
  }


  /**
   * if there has not been an initial record loaded by nextRecord()
   * return true else return false. I.e. this class will only ever allow
   * one nextRecord().
   *
   * @return boolean
   */
  public boolean hasNext()
  {
    return (this.geometry==null);
  }

  /**
   * advances the cursor to the next record.
   * Throws an exception if hasNext() returns false.
   *
   * @throws java.io.IOException
   * @throws TABException
   * @throws java.lang.IllegalAccessException
   */
  public void nextRecord()
    throws java.io.IOException, TABException, java.lang.IllegalAccessException
  {
    if (hasNext())
    {
      // The table's metadata must be a TabMetaData. The raster file name is resolved against the
      // table directory.
      TabMetaData metaData = (TabMetaData)this.tabTable.getMetaData();
      this.geometry = new ImageGeometry(
        new File(this.tabTable.getDirectory(), metaData.getRasterFile()),
        metaData.getRasterScreenPoints(),
        metaData.getRasterMapPoints());
    }
    else
    {
      throw new TABException("No more records available.");
    }
  }

  public int getRowId()
  {
    // Always 0, even after the image record is loaded.
    return 0;
  }
}
