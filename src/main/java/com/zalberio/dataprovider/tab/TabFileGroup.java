package com.zalberio.dataprovider.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.dat.DataFileReader;
import com.zalberio.dp.dat.DataReader;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.dp.dat.ViewDataReader;
import com.zalberio.dp.dat.DatTableInfo;
import com.zalberio.dp.tab.map.MapFile;
import com.zalberio.dp.tab.map.MapFileHeader;
import com.zalberio.dp.tab.map.MapHeaderCache;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.io.FileUtil;
import com.zalberio.mapj.MXJLog;
import com.zalberio.tab.TABException;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;
import com.zalberio.util.SystemUtil;
import com.zalberio.util.ParamListUtil;
import com.zalberio.util.cache.Cache;
import com.zalberio.util.cache.CacheImpl;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;

/**
 * Opens and owns the readers for one TAB table and its companion MAP, DAT or DBF, ID and IND
 * files, and builds the DatTableInfo describing the table. Call dispose to release them.
 */
public class TabFileGroup {

  private static final Log log = MXJLog.getLog("com.zalberio.dp.tab.TABFileGroup");

  
  /**
   * Class for file I/O on a TAB file.
   */
  protected TabFileReader tabReader;
  /**
   * Class for file I/O on a MAP file.
   */
  protected MapFile mapFile;
  /**
   * Class for file I/O on a DAT file.
   */
  protected DataReader datReader;
  /**
   * Class for file I/O on a ID file.
   */
  protected OffsetTable idReader;
  /**
   * Class for file I/O on a IND file.
   */
  protected IndexFile indReader;
  
  /**
   * The <code>DatTableInfo</code> which is being populated from
   * the table metadata.
   */
  protected DatTableInfo tableInfo;
  /**
   * The url for a raster file.  Only valid when the TabFile
   * represents a raster file.
   */
  protected String rasterUrl;

  /**
   * The TAB filename.
   */
  private String tabFilename;
  
  /**
   * The coordinate system for this table.  May be null.
   */
  private CoordSys coordSys;
  /**
   * The rendition for this raster table.
   */
  private RasterRendition rasterRendition;

  /**
   * Read once when the class loads, so changing the system property later has no effect. The
   * default passed here is true.
   */
  private static final boolean cachingEnabled;
  
  /**
   * Shared by every group in the JVM and keyed by TAB path, so groups opened on the same path can
   * get the same reader.
   */
  private static final Cache cache;
  
  static {
    cachingEnabled = SystemUtil.getSystemProperty(
      "com.zalberio.mxj.tab.caching", true);
    log.debug(new StringBuffer().append("TAB caching ")
      .append(cachingEnabled ? "enabled." : "disabled.").toString());
    cache = new CacheImpl();
  }
  

  /**
   * The table name may be absolute or relative to dataPath, and may include the .tab extension or
   * omit it. If any step throws, the finally block disposes whatever was already opened and the
   * exception still propagates.
   */
  TabFileGroup(String dataPath, TableDescHelper tableDescHelper) 
    throws Exception {

    // Becomes true only after tableInfo is built. Until then the finally block treats the group as
    // failed and releases the readers opened so far.
    boolean completeConstruction=false;

    String tableName = tableDescHelper.getTableName();
    
  try {

    // Attempt to create a File object from the tableName, to
    // see if it points to a real file.  Then extract the data
    // path and the table name.
    File theFile;
    theFile  = new File(tableName);
    if (! theFile.isAbsolute()) {
      theFile = new File(dataPath, tableName);
    }

    String tdPath;
    tdPath = theFile.getParent();
    if (tdPath == null) tdPath = "";

    String tdName; 
    tdName = theFile.getName();
    // one more look - if this is a .tab, drop the extension for
    // purposes of getting the basefile name
    if (! tdPath.endsWith(File.separator)) {
      tdPath = tdPath + File.separator;
    }
    
    // The match ignores case, so "Roads.TAB" becomes "Roads" and the base file is "/data/Roads",
    // to which each companion extension is appended.
    if (tdName.toLowerCase().endsWith(".tab")) {
      tdName = tdName.substring(0, tdName.length() - 4);
    }
    String baseFile = tdPath + tdName;

    // Columns metadata pieces
    String[] fieldNames=null;
    int[] fieldTypes=null;
    int[] idxFields=null;
    DoubleRect bounds=null;
    // Return parameters
    ParamList useParams = new ParamList();

    tabFilename = FileUtil.addExtension(baseFile, ".tab");


    // Read the TAB file, from the cache when caching is enabled
    tabReader = openTabReader(tabFilename);


    // various types of groups
    switch(tabReader.getType()){
      case TabFileReader.TAB_TYPE_SIMPLE:
      case TabFileReader.TAB_TYPE_SEAMED:{
        ColumnInfo[] columnInfos = tabReader.getColumnInfos();
        datReader = openDatReader(tabReader, baseFile, columnInfos);

        // Build up array of names, types and indices
        // The last field is always the mapinfo id field
        fieldNames = new String[columnInfos.length + 1];
        fieldTypes = new int[columnInfos.length + 1];
        int fieldCount;
        for (fieldCount=0; fieldCount <columnInfos.length;fieldCount++) {
          fieldNames[fieldCount] = columnInfos[fieldCount].getName();
          fieldTypes[fieldCount] = ColumnInfo.convertToTableInfoType(columnInfos[fieldCount].getType());
        }
        fieldNames[fieldCount] = new String("MapInfo_ID");
        fieldTypes[fieldCount] = 4;
        idxFields = new int[1];
        idxFields[0] = fieldCount;  // the last field

        // open map, id and ind files.
        mapFile = openMapFile(FileUtil.addExtension(baseFile, ".map", false));
        idReader = new OffsetTable(FileUtil.addExtension(baseFile, ".id", false));
        indReader = new IndexFile(FileUtil.addExtension(baseFile, ".ind", false), tdName);

        useParams.put("tablename", tdName);
        
        coordSys = mapFile.getCoordSys();
        
        bounds = mapFile.getBounds();
        break;
      }
      case TabFileReader.TAB_TYPE_VIEW:{
        // The base tables named in the view TAB are resolved against the view's own directory.
        String basefile1 = tdPath + tabReader.getName1();
        String basefile2 = tdPath + tabReader.getName2();

        TabFileReader tr1;
        tr1 = new TabFileReader(FileUtil.addExtension(basefile1, ".tab"));
        TabFileReader tr2;
        tr2 = new TabFileReader(FileUtil.addExtension(basefile2, ".tab"));

        IndexFile ir1 = new IndexFile(FileUtil.addExtension(basefile1, ".ind"), tdName);

        // accumulate column info that the base tables define.
        ColumnInfo[] col1 = tr1.getColumnInfos();
        ColumnInfo[] col2 = tr2.getColumnInfos();
        // Holds the first table's columns followed by the second's. ViewDataReader receives them
        // in that order.
        ColumnInfo[] colviews = new ColumnInfo[col1.length + col2.length];
        System.arraycopy(col1, 0, colviews, 0, col1.length);
        System.arraycopy(col2, 0, colviews, col1.length, col2.length);

        DataReader dr1, dr2;
        dr1 = openDatReader(tr1, basefile1, col1);
        dr2 = openDatReader(tr2, basefile2, col2);
            String joinfield = tabReader.getJoinColumnName();
        datReader = new ViewDataReader(dr1, ir1, dr2, joinfield, colviews);

        // This size assumes the join column appears once in each base table and both copies are
        // dropped. For example, 5 + 4 columns give 7 names plus MapInfo_ID, for 8 slots.
        int fmax = colviews.length - 2;  // -2: Don't return join field.
        int fcount = 0;
        // Build up array of names, types and indices
        // The last field is always the mapinfo id field
        fieldNames = new String[fmax+1];
        fieldTypes = new int[fmax+1];
        for (int i=0; i < colviews.length; i++) {
          String tname = colviews[i].getName();
          // Skips every column whose name matches the join field, ignoring case.
          if (tname.equalsIgnoreCase(joinfield)) continue;
          fieldNames[fcount] = tname;
          fieldTypes[fcount] = ColumnInfo.convertToTableInfoType(colviews[i].getType());
          fcount++;
        }
        fieldNames[fcount] = new String("MapInfo_ID");
        fieldTypes[fcount] = 4;
        idxFields = new int[1];
        idxFields[0] = fcount;  // the last field

        // Geometry (MAP, ID, IND) comes from name2, the table opened first in the view TAB. This
        // MapFile bypasses the header cache.
        String tabName = basefile2;
        mapFile = new MapFile(FileUtil.addExtension(tabName, ".map", false));
        idReader = new OffsetTable(FileUtil.addExtension(tabName, ".id", false));
        indReader = new IndexFile(FileUtil.addExtension(tabName, ".ind", false), tdName);

        useParams.put("tablename", tdName);

        coordSys = mapFile.getCoordSys();
        
        bounds = mapFile.getBounds();
      break;
      }
      case TabFileReader.TAB_TYPE_RASTER:
      case TabFileReader.TAB_TYPE_GRID:{
        // Raster and grid tables open no data or MAP files. Their tablename parameter is a file
        // URL built from the TAB's directory and the file named in the TAB.
        useParams.put("tabfilename", tdName);
        rasterUrl = new StringBuffer("file:///")
          .append(tdPath)
          .append(tabReader.getFile()).toString();
        useParams.put("tablename", rasterUrl);
  
        coordSys = tabReader.getRasterCsys();
        useParams.put("coordsys", ParamListUtil.createParamList(coordSys));

        rasterRendition = tabReader.getRasterRendition();
        useParams.put("rasterstyle", ParamListUtil.createParamList(rasterRendition));
        break;
      }
      default:
        throw new TABException("Unknown table type");
    }

    String labelRenderingField = tableDescHelper.getLabelRenditionColumn(); 
    int labelRenderingFieldType = 0;
    // The label column type is read only when a label column is named; otherwise it stays 0.
    if (labelRenderingField != null) {      
      labelRenderingFieldType = tableDescHelper.getLabelRenditionColumnType().intValue();
    }

    // For raster tables fieldNames is null, giving zero fields, and the non-null rasterUrl marks
    // the table as raster.
    tableInfo = new DatTableInfo(useParams, coordSys,
                            fieldNames, fieldTypes, fieldNames == null ? 0 : fieldNames.length,
                            idxFields, rasterUrl != null, 
                            labelRenderingField, labelRenderingFieldType,
                            bounds);
    
    // if the tableinfo constructor fails for some reason, consider this group disposed.
    completeConstruction = true;
  }finally {
    // dispose null-checks each reader, so it copes with a group that failed partway through
    // construction.
    if (!completeConstruction) {
      dispose();
    }
  }
     return;
  }

  /**
   * Given a <code>TabFileReader</code> and a path name, open and return
   * a <code>DataReader</code> instance that will read the corresponding DAT or DBF file.
   *
   * @param tabReader a <code>TabFileReader</code>
   * @param dataPath the fully qualified path to the file.  No extension required.
   * @return a <code>DataReader</code>, which may read a DAT or DBF file.
   */
  protected static DataReader openDatReader(TabFileReader tabReader, 
                                       String dataPath,
                                       ColumnInfo[] dataInfos) 
      throws Exception {

    String ext = null;
    // The extension follows the TAB's type clause; any other DB type is rejected. The data file is
    // decoded with the TAB's charset.
    switch (tabReader.getDBType()) {
    case TabFileReader.DB_TYPE_NATIVE:
      ext = ".dat";
      break;
    case TabFileReader.DB_TYPE_DBF:
      ext = ".dbf";
      break;
    default:
      throw new TABException("Unknown datafile type");
    }

    return new DataFileReader(FileUtil.addExtension(dataPath, ext), dataInfos, tabReader.getCharSet().getEncoding());
  }

  /**
   * Disposes each opened file and nulls its field, so a second call does nothing more. The TAB
   * reader is only dropped, because a cached instance stays in the shared cache. coordSys,
   * rasterUrl and rasterRendition are kept.
   */
  public void dispose() throws Exception {    
    tabReader = null;
    if (mapFile != null) {
      mapFile.dispose(); mapFile = null;
    }
    if (datReader != null) { 
      datReader.dispose(); datReader = null;
    }
    if (idReader != null) { 
      idReader.dispose(); idReader = null;
    }
    if (indReader != null) {
      indReader.dispose(); indReader = null;
    }
    tableInfo = null;
  }

  // -------------------------------------------------------------
  // Accessors for TabFileGroup's component fields
  // -------------------------------------------------------------

  public TabFileReader getTABReader() {
    return tabReader;
  }
  public MapFile getMapFile() {
    return mapFile;
  }
  public DataReader getDATReader() {
    return datReader;
  }
  public OffsetTable getIDReader() {
    return idReader;
  }
  public IndexFile getINDReader() {
    return indReader;
  }
  public DatTableInfo getTableInfo() {
    return tableInfo;
  }
  public String getRasterURL() {
    return rasterUrl;
  }

  public String getTabFilename() {
    return tabFilename;
  }
  
  public CoordSys getCoordSys() {
    return coordSys;
  }
  
  public RasterRendition getRasterRendition() {
    return rasterRendition;
  }
  
  /**
   * A cached entry that reports itself stale is evicted and replaced by a freshly read reader
   * under the same path.
   */
  private static final TabFileReader openTabReader(String path) 
    throws IOException, TABException {
    TabFileReader tfr = null;
    
    if (cachingEnabled) {
      CachedTabReader ctfr = (CachedTabReader)cache.getObject(path);
      if (ctfr != null && ctfr.isStale()) {
        cache.removeObject(path);
        ctfr = null;
      }

      if (ctfr == null) {
        ctfr = new CachedTabReader(new TabFileReader(path));
        cache.addObject(path, ctfr);
      }
      tfr = ctfr.getTabReader();
        
    } else {
      tfr = new TabFileReader(path);
    }    
    return tfr;
  }

  /**
   * The header is read once per path through a temporary MapFile, which is then disposed. Each
   * call still returns its own MapFile, which the caller must dispose.
   */
  private static final MapFile openMapFile(String path) 
    throws Exception {
    MapFile mf = null;
    
    if (cachingEnabled) {
      MapFileHeader header = MapHeaderCache.get(new File(path));
      if (header == null) {
        MapFile tempMapFile = new MapFile(path);      
        header = tempMapFile.getMapHeader();
        tempMapFile.dispose();
        MapHeaderCache.add(new File(path), header);
      }
      mf = new MapFile(path, header);
    } else {
      mf = new MapFile(path);
    }
    
    return mf;
  }

  /**
   * Clears any TAB/MAP caches that exist.
   */
  public static final void clearCaches() {
    cache.clearCache();
    MapHeaderCache.clear();
  }
  
  /**
   * These arrays are null unless the table is raster or grid. Only the first
   * getNumberOfRegistrationPoints pairs are filled.
   */
  public double[] getMapRegistrationPoints() {
      return tabReader.getMapRegistrationPoints();
  }
  
  public double[] getRasterRegistrationPoints() {
      return tabReader.getRasterRegistrationPoints();
  }
  
  public int getNumberOfRegistrationPoints() {
      return tabReader.getNumberOfRegistrationPoints();
  }
  
}
