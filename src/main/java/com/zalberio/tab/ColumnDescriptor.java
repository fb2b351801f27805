package com.zalberio.tab;

/**
 * Describes one table column; an index of -1 means not indexed.
 */
public interface ColumnDescriptor
{

  /**
   * Values for getType; ColumnMetaData requires a non-null precision for TYPE_CHAR and
   * TYPE_DECIMAL.
   */
  public static final int TYPE_CHAR = 0;
  public static final int TYPE_DECIMAL = 1;
  public static final int TYPE_INT = 2;
  public static final int TYPE_SMALLINT = 3;
  public static final int TYPE_FLOAT = 4;
  public static final int TYPE_DATE = 5;
  public static final int TYPE_LOGICAL = 6;


  /**
   * name getter
   */
  public String getName();

  /**
   * precision getter
   */
  public int[] getPrecision();

  /**
   * type getter
   */
  public int getType();

  /**
   * return boolean indicating if this column is indexed. If true, a call to
   * {@link #getIndex()} will return the index.
   * @return boolean
   */
  public boolean isIndexed();

  /**
   * Get the index number. Returns -1 if this column is not indexed.
   */
  public int getIndex();

  /**
   * Remove index on this column.
   */
  public void removeIndex();

  /**
   * Add index to this column.
   */
  public void setIndex(int col);

}
