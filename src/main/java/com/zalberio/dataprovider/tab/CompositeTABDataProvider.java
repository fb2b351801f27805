package com.zalberio.dataprovider.tab;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.Sync;
import EDU.oswego.cs.dl.util.concurrent.TimeoutException;
import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.tab.dp.TABDataProvider;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.SystemUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves reads from one TAB data provider and writes from another, which is created on the first
 * write unless both classes are the same. Every table access is guarded by a per-file read/write
 * lock that all instances share.
 */
public class CompositeTABDataProvider implements UpdateableDataProvider {

  private final static String SYSTEM_PROP_READ_NAME = "com.zalberio.tab.read.classname";
  private final static String SYSTEM_PROP_WRITE_NAME = "com.zalberio.tab.write.classname";
  private final static String SYSTEM_PROP_TIMEOUT_PERIOD =
    "com.zalberio.tab.timeout";
  /**
   * In milliseconds. Each lock attempt waits at most this long and then throws TimeoutException.
   */
  private final static long DEFAULT_TIMEOUT_PERIOD = 1000; //1 second
  private final static String DEFAULT_READ_CLASS_NAME =
    ReadOnlyTABDataProvider.class.getName();
  private final static String DEFAULT_WRITE_CLASS_NAME =
    TABDataProvider.class.getName();
  private static Class TAB_READ_ONLY_CLASS;
  private static Class TAB_READ_WRITE_CLASS;
  private static final Class[] NO_ARGS = new Class[0];
  private static final Class[] ONE_ARG = {new String().getClass() };
  /**
   * Maps each table's File to its ReadWriteLock. It is static, so every instance opened on the
   * same directory uses the same lock for a table.
   */
  private static final Hashtable FILE_LOCKS = new Hashtable();
  private static boolean READ_EQUAL_WRITE_CLASS;

  private static final long TIMEOUT_PERIOD;
  private static final String WRITE_TIMEOUT_MSG = "File cannot be modified while there are active readers";
  private static final String READ_TIMEOUT_MSG = "File cannot be accessed, it has been locked for modification";

  static {
    Class clazz = null;
    try{
      // If the class cannot be loaded, the error is swallowed and the field stays null.
      // Construction or the first write then fails instead of class initialisation.
      clazz = Class.forName(System.getProperty(SYSTEM_PROP_WRITE_NAME, DEFAULT_WRITE_CLASS_NAME));
    } catch(Exception e){
    }
    TAB_READ_WRITE_CLASS = clazz;

    clazz = null;
    try{
      clazz = Class.forName(System.getProperty(SYSTEM_PROP_READ_NAME, DEFAULT_READ_CLASS_NAME));
    }catch(Exception e){
    }
    TAB_READ_ONLY_CLASS = clazz;

    // check if read and write implementations are the same
    READ_EQUAL_WRITE_CLASS = TAB_READ_ONLY_CLASS != null && TAB_READ_ONLY_CLASS.equals(TAB_READ_WRITE_CLASS);

    TIMEOUT_PERIOD = SystemUtil.getSystemProperty(SYSTEM_PROP_TIMEOUT_PERIOD, DEFAULT_TIMEOUT_PERIOD);
  }

  /**
   * Only affects instances constructed afterwards. The shared-instance flag is recomputed so it
   * stays consistent with both classes.
   */
  public static void setReadOnlyClass(Class readOnlyClass) {
    TAB_READ_ONLY_CLASS = readOnlyClass;
    READ_EQUAL_WRITE_CLASS = TAB_READ_ONLY_CLASS != null && TAB_READ_ONLY_CLASS.equals(TAB_READ_WRITE_CLASS);
  }

  public static void setReadWriteClass(Class readWriteClass) {
    TAB_READ_WRITE_CLASS = readWriteClass;
    READ_EQUAL_WRITE_CLASS = TAB_READ_ONLY_CLASS != null && TAB_READ_ONLY_CLASS.equals(TAB_READ_WRITE_CLASS);
  }

  private String m_dirName = null;
  private DataProvider m_readDP = null;
  private UpdateableDataProvider m_writeDP = null;

  /**
   * Construct a <code>CompositeTABDataProvider</code> for the given directory.
   * @param dirName the directory from which to read data.
   * @throws Exception
   */
  public CompositeTABDataProvider(String dirName) throws Exception {
    // The path is made absolute so lock keys for the same file match whatever relative form the
    // caller passed.
    m_dirName = new File(dirName).getAbsolutePath();
    m_readDP = (DataProvider)TAB_READ_ONLY_CLASS.getConstructor(ONE_ARG).newInstance(new Object[] { m_dirName });
    // With distinct classes, the write provider is left null here and created lazily by
    // obtainWriteDataProvider.
    if(READ_EQUAL_WRITE_CLASS) m_writeDP = (UpdateableDataProvider)m_readDP;
  }

  /**
   * Construct a <code>CompositeTABDataProvider</code> without a directory.
   * @throws Exception
   */
  public CompositeTABDataProvider() throws Exception{
    // With no directory, m_dirName stays null, so lock keys are the table file name alone.
    m_readDP = (DataProvider)TAB_READ_ONLY_CLASS.getConstructor(NO_ARGS).newInstance(null);
    if(READ_EQUAL_WRITE_CLASS) m_writeDP = (UpdateableDataProvider)m_readDP;
  }

  /**
   * retrieve all fields of all features that fulfil the query parameters
   *
   * @param table Reference to the table to query
   * @param params query parameter object.
   * @return a feature set of all features matching the query parameters.
   * @throws Exception if the data provider encounters an error
   */
  public FeatureSet queryAll(TableDescHelper table, String[] cols, CoordSys destCs, QueryParams params) throws Exception{
    // On success the lock is not released here. It is handed to the SyncedFeatureSet together with
    // the results. It is released here only if the query throws, because no set then exists to own
    // it.
    Sync sync = obtainReadFileLock(table);
    try {
      return new SyncedFeatureSet(sync, m_readDP.queryAll(table, cols, destCs, params));
    } catch(Exception e){
      sync.release();
      throw e;
    }
  }


  /**
   * Retrieve all features and fields of features that fall within the  specified
   * bounds.
   * @param table the table to query
   * @param cols the list of columns to return.
   * @param destCs the destination coordinate system of the geometry.
   * @param bounds the bounds to query
   * @param params query parameter object.
   * @return a FeatureSet matching the query
   * @throws Exception
   */
  public FeatureSet queryInRect(TableDescHelper table, String[] cols, CoordSys destCs, DoubleRect bounds, QueryParams params)
    throws Exception{
    Sync sync = obtainReadFileLock(table);
    try {
      return new SyncedFeatureSet(sync, m_readDP.queryInRect(table, cols, destCs, bounds, params));
    } catch(Exception e){
      sync.release();
      throw e;
    }
  }

  /**
   * Retrieve all features and fields of features that lie within the
   * specified radius of a centre coordinate
   *
   * @param table the table to query
   * @param cols the list of columns to return.
   * @param centre the centre of the radius
   * @param radius the radius
   * @param rUnits the unit of the radius
   * @param params query parameter object.
   * @return a FeatureSet of features in the given radius
   * @throws Exception
   */
  public FeatureSet queryInRadius(TableDescHelper table, String[] cols,
    CoordSys destCs, DoublePoint centre, double radius, Unit rUnits, QueryParams params)
    throws Exception {

    Sync sync = obtainReadFileLock(table);
    try {
      return new SyncedFeatureSet(sync, m_readDP.queryInRadius(table, cols, destCs, centre, radius, rUnits, params));
    } catch(Exception e){
      sync.release();
      throw e;
    }
  }

  /**
   * Gets all of the features and fields of features that lie within the given
   * region.
   *
   * @param table the table to query
   * @param cols the list of columns to return.
   * @param destCs the coord sys of the resulting features
   * @param region the geometry to query for
   * @param params query parameter object.
   * @return a FeatureSet containing all of the features in the given region
   * @throws Exception
   */
  public FeatureSet queryInRegion(TableDescHelper table, String[] cols, CoordSys destCs, Geometry region, QueryParams params)
    throws Exception {
    Sync sync = obtainReadFileLock(table);
    try {
      return new SyncedFeatureSet(sync, m_readDP.queryInRegion(table, cols, destCs, region, params));
    } catch(Exception e){
      sync.release();
      throw e;
    }
  }

  /**
   * Retrieves a feature set reprsenting all of the features at the given point.
   *
   * @param table the table to query
   * @param cols the list of columns to return.
   * @param destCs the destination coordinate system of the resulting features
   * @param point the point to query for
   * @param pointCs the coordinate system of the point
   * @param params query parameter object.
   * @return a FeatureSet of the given table's features at the given point
   * @throws Exception
   */
  public FeatureSet queryAtPoint(TableDescHelper table, String[] cols,
    CoordSys destCs, DoublePoint point, CoordSys pointCs, QueryParams params) throws Exception {
    Sync sync = obtainReadFileLock(table);
    try {
      return new SyncedFeatureSet(sync, m_readDP.queryAtPoint(table, cols, destCs, point, pointCs, params));
    } catch(Exception e){
      sync.release();
      throw e;
    }
  }

  /**
   * retrieve all fields of features that match a set of primary keys.
   *
   * @param table the table to query
   * @param cols the list of columns to return.
   * @param destCs the CoordSys used to query
   * @param key    a set of primary keys to compare to
   * @param params query parameter object.
   * @return a feature set of all features with the given primary keys
   * @throws Exception if a problem occurs
   */
  public FeatureSet queryByPrimaryKey(TableDescHelper table, String[] cols, CoordSys destCs, PrimaryKey[] key, QueryParams params) throws Exception {
    Sync sync = obtainReadFileLock(table);
    try {
      return new SyncedFeatureSet(sync, m_readDP.queryByPrimaryKey(table, cols, destCs, key, params));
    } catch(Exception e){
      sync.release();
      throw e;
    }
  }

  /**
   * Gets features of a table based on an Attribute.
   *
   * @param table the table to query
   * @param cols the list of columns to return.
   * @param destCS the CoordSys used to query
   * @param value the attribute used to query
   * @param column the column to search
   * @param params query parameter object.
   * @return a feature set of all Features in the given table with the given Attribute
   * @throws Exception if a problem occurs
   */
  public FeatureSet queryByAttribute(TableDescHelper table, String[] cols, CoordSys destCS, Attribute value,
    String column, QueryParams params) throws Exception{
    Sync sync = obtainReadFileLock(table);
    try {
      return new SyncedFeatureSet(sync, m_readDP.queryByAttribute(table, cols, destCS, value, column, params));
    } catch(Exception e){
      sync.release();
      throw e;
    }
  }


  /**
   * Retrieves a FeatureSet of all the features in a table matching  the query.
   *
   * @param table the table to query from
   * @param coordSys the coordinate system to use
   * @param opts query parameter object.
   * @return a FeatureSet of the requested features from the table
   * @throws Exception if a problem occurs
   */
  public FeatureSet queryByAttributes(TableDescHelper table, CoordSys coordSys,
                                      List names, List searchColumns,
                                      List operators, List values,
                                      QueryParams opts)
    throws Exception {
    Sync sync = obtainReadFileLock(table);
    try {
      return new SyncedFeatureSet(sync, m_readDP.queryByAttributes(
        table, coordSys, names, searchColumns, operators, values, opts));
    } catch (Exception e) {
      sync.release();
      throw e;
    }
  }

  /**
   * retrieves column statistics of a column.
   * @param table the table to query
   * @param name the name of the column to calculate for
   * @param params query parameter object.
   * @return a <code>ColumnStatistics</code> object for the given table and column
   * @throws Exception if there is a problem during calculation
   */
  public ColumnStatistics queryForColumnStatistics(TableDescHelper table, String name, QueryParams params)
    throws Exception {
    // Unlike the feature queries, the result is complete when returned, so the lock is released
    // immediately in finally.
    Sync sync = obtainReadFileLock(table);
    try {
      return m_readDP.queryForColumnStatistics(table, name, params);
    }
    finally {
      sync.release();
    }
  }

  /**
   * get information about table.
   *
   * @return an instance of <code>TableInfo<code>.
   * @throws Exception if a problem occurs
   */
  public TableInfo getTableInfo(TableDescHelper table) throws Exception {
    Sync sync = obtainReadFileLock(table);
    try {
      return m_readDP.getTableInfo(table);
    } finally {
      sync.release();
    }
  }

  /**
   * create a table.
   *
   * @param descriptor the descriptor of the table to create.
   * @throws Exception if a problem occurs
   */
  public void createTable(TableInfo descriptor) throws Exception {
    // Takes no file lock, unlike the other write operations.
    obtainWriteDataProvider().createTable(descriptor);
  }

  /**
   * insert a feature to a table.
   *
   * @param th the table to insert the feature
   * @param fd the feature data.
   * @return a primary key to identify the inserted feature
   * @throws Exception if a problem occurs
   */
  public PrimaryKey addFeature(TableDescHelper th, Feature fd)
    throws Exception {
    // The write provider is obtained before the lock. If creating it throws, no lock is held and
    // nothing needs releasing.
    UpdateableDataProvider writeDP = obtainWriteDataProvider();
    Sync sync = obtainWriteFileLock(th);
    try {
      return writeDP.addFeature(th, fd);
    }
    finally {
      sync.release();
    }
  }

  /**
   * insert a feature to a table.
   *
   * @param table the table to insert the feature
   * @param feature the feature data.
   * @param flush flush the cached added features if true.
   * @return a primary key to identify the inserted feature
   * @throws Exception if a problem occurs
   */
  public PrimaryKey addFeature(TableDescHelper table, Feature feature, boolean flush) throws Exception {
    UpdateableDataProvider writeDP = obtainWriteDataProvider();
    Sync sync = obtainWriteFileLock(table);
    try {
      return writeDP.addFeature(table, feature, flush);
    }
    finally {
      sync.release();
    }
  }

  /**
   * update a feature of a table.
   *
   * @param table the table to update the feature
   * @param primaryKey the primary key that is used to match the record which needs to be updated.
   * @param feature the new feature data.
   * @return PrimaryKey of an updated feature.
   * @throws Exception if a problem occurs
   */
  public PrimaryKey updateFeature(TableDescHelper table, PrimaryKey primaryKey, Feature feature) throws Exception {
    UpdateableDataProvider writeDP = obtainWriteDataProvider();
    Sync sync = obtainWriteFileLock(table);
    try {
      return writeDP.updateFeature(table, primaryKey, feature);
    }
    finally {
      sync.release();
    }
  }

  /**
   * delete a feature from a table.
   *
   * @param table the table to delete the feature from
   * @param primaryKey the key to identify the feature
   * @throws Exception if a problem occurs
   */
  public void deleteFeature(TableDescHelper table, PrimaryKey primaryKey) throws Exception{
    UpdateableDataProvider writeDP = obtainWriteDataProvider();
    Sync sync = obtainWriteFileLock(table);
    try {
      writeDP.deleteFeature(table, primaryKey);
    }
    finally {
      sync.release();
    }
  }


  /**
   * destroy (delete) a table.
   *
   * @param table the table to destroy
   * @throws Exception if a problem occurs
   */
  public void destroyTable(TableDescHelper table) throws Exception {
    UpdateableDataProvider writeDP = obtainWriteDataProvider();
    Sync sync = obtainWriteFileLock(table);
    try {
      writeDP.destroyTable(table);
    }
    finally {
      sync.release();
    }
  }


  /**
   *  close this data provider.
   */
  public void dispose() throws Exception {
    try {
      // Each provider is disposed in its own try so that a failure on the read side still lets the
      // write side be disposed. Errors are discarded.
      if(m_readDP !=null){
        m_readDP.dispose();
        m_readDP = null;
      }
    } catch (Exception e){

    }
    try {
      // don't dispose if using the same object as the readDP
      if(m_writeDP != null){
        // When both fields refer to the same object, it was already disposed above and is only
        // dropped here.
        if(!READ_EQUAL_WRITE_CLASS)m_writeDP.dispose();
        m_writeDP = null;
      }
    } catch (Exception e){

    }

  }

  //--- implementation ---

  /**
   * Obtains the current read / write lock for the specified tab file.
   * If no lock exists for the file then it is created.
   */
  private ReadWriteLock obtainFileLock(TABTableDescHelper table) {
    // The key is the table file inside this provider's directory, e.g. directory "/data" and table
    // "roads" with extension ".tab" give "/data/roads.tab".
    File file = new File(m_dirName, table.getNameWithExtension());
    // The lookup runs unsynchronized. Hashtable methods are themselves synchronized, and creation
    // is re-checked under a lock below.
    ReadWriteLock result = (ReadWriteLock)FILE_LOCKS.get(file);
    if (result == null) {
      result = createReadWriteLock(file);
    }
    return result;
  }

  private Sync obtainReadFileLock(TableDescHelper table) throws InterruptedException {
    // The cast means only TABTableDescHelper tables are accepted; any other helper throws
    // ClassCastException.
    Sync sync = obtainFileLock((TABTableDescHelper)table).readLock();
    // The lock is writer-preferring, so new readers also wait while a writer is queued. They time
    // out with READ_TIMEOUT_MSG rather than blocking indefinitely.
    if (sync.attempt(TIMEOUT_PERIOD)) {
      return sync;
    }
    throw new TimeoutException(TIMEOUT_PERIOD, READ_TIMEOUT_MSG);
  }

  private Sync obtainWriteFileLock(TableDescHelper table) throws InterruptedException {
    // Fails with WRITE_TIMEOUT_MSG if readers still hold the lock when the timeout expires.
    // Because query result sets keep read locks until released, open result sets can block writes.
    Sync sync = obtainFileLock((TABTableDescHelper)table).writeLock();
    if (sync.attempt(TIMEOUT_PERIOD)) {
      return sync;
    }
    throw new TimeoutException(TIMEOUT_PERIOD, WRITE_TIMEOUT_MSG);
  }

  private static synchronized ReadWriteLock createReadWriteLock(File file) {
    // Checked again because another thread may have inserted a lock between the unsynchronized
    // lookup and entering this method.
    ReadWriteLock result = (ReadWriteLock)FILE_LOCKS.get(file);
    if (result == null) {
      result = new WriterPreferenceReadWriteLock();
      FILE_LOCKS.put(file, result);
    }
    return result;
  }

  /**
   * @return a queriable and writeable data provider instance.
   * @throws Exception
   */
  private UpdateableDataProvider obtainWriteDataProvider() throws Exception{
    // The cheap unsynchronized check skips the monitor once the provider exists. Creation itself
    // is re-checked in the synchronized overload.
    if(m_writeDP==null) obtainWriteDataProvider(m_dirName);
    return m_writeDP;
  }

  /** Creates the write data provider at most once per instance, synchronized for multi-threaded access. */
  private synchronized void obtainWriteDataProvider(String dirName)
    throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    // Re-checked under the monitor so concurrent first writes create only one provider for this
    // instance.
    if(m_writeDP==null){
      m_writeDP = (UpdateableDataProvider)TAB_READ_WRITE_CLASS
          .getConstructor(ONE_ARG).newInstance(new Object[]{dirName});
    }
  }
}
