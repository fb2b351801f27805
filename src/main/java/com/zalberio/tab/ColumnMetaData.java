/*
 * Holds one column's name, type code, precision array and index number. Construction checks the
 * name and requires precision for character and decimal columns. The copy constructor, also used
 * by clone, gives each copy its own precision array, while getPrecision returns the stored array
 * itself.
 */
package com.zalberio.tab;

public class ColumnMetaData implements ColumnDescriptor, Cloneable
{

  /**
   * name of column (cannot be null)
   */
  private String name = null;

  /**
   * data type of column
   */
  private int type = -1;

  /**
   * precision
   */
  private int[] precision = null;

  /**
   * index
   */
  private int index = -1;

  public ColumnMetaData(String name, int type, int[] precision)
    throws TABException
  {
    this(name, type, precision, -1);
  }

  public ColumnMetaData(String name, int type, int[] precision, int index)
    throws TABException
  {
    // Runs first, so a null name fails in toCharArray before any field is set; an empty name
    // passes.
    this.validateName(name);
    // Only character and decimal types need precision; the array is stored as passed, not copied.
    if ( (type == ColumnDescriptor.TYPE_CHAR || type == ColumnDescriptor.TYPE_DECIMAL) &&
        precision == null)
    {
      throw new TABException("Precision cannot be null.");
    }
    this.name = name;
    this.type = type;
    this.precision = precision;
    this.index = index;
  }

  /**
    * Clone constructor
    *
    * @param sourceMetadata source metadata
    */
  public ColumnMetaData(ColumnMetaData sourceMetadata)
  {
    this.name = new String(sourceMetadata.name);
    this.index = sourceMetadata.index;
    this.type = sourceMetadata.type;
    if (sourceMetadata.precision != null)
    {
      this.precision = new int[sourceMetadata.precision.length];
      System.arraycopy(sourceMetadata.precision, 0,
                       this.precision, 0,
                       sourceMetadata.precision.length);
    }
  }

  public Object clone()
  {
    return new ColumnMetaData(this);
  }

  /**
   * name getter
   */
  public String getName()
  {
    return this.name;
  }

  /**
   * precision getter
   */
  public int[] getPrecision()
  {
    return this.precision;
  }

  /**
   * column base type getter
   */
  public int getType()
  {
    return this.type;
  }

  public boolean isIndexed()
  {
    // Any non-negative value counts as indexed, so setIndex with a negative number also clears the
    // index.
    return this.index>-1;
  }

  /**
   * get associated index, return -1 if not indexed
   */
  public int getIndex()
  {
    return this.index;
  }

  public void removeIndex()
  {
    this.index=-1;
  }

  public void setIndex(int idx)
  {
    this.index=idx;
  }

  /**
   * Checks TAB column name for legal name.
   */
  private void validateName(String name) throws TABException
  {
    char[] chArr = name.toCharArray();
    for (int i = 0; i < chArr.length; i++)
    {
      if ( (i <= 0 || !('0' <= chArr[i] && chArr[i] <= '9')) &&
          !('A' <= chArr[i] && chArr[i] <= 'Z') &&
          !('a' <= chArr[i] && chArr[i] <= 'z') &&
          '_' != chArr[i] && chArr[i] < '\u00c0')
      {
        throw new TABException(
          "Illegal letter in column name " + name + " (" + chArr[i] + "). " +
          "A column name can contain only letters, numbers, '_' " +
          "and cannot begin with a number.");

      }
    }
  }

}
