package com.zalberio.tab.io.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.io.FileUtil;
import com.zalberio.tab.TABException;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.TableRecord;
import com.zalberio.tab.TabMetaData;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.ColumnDescriptor;
import com.zalberio.tab.io.RecordStore;
import com.zalberio.tab.io.FileAccess;
import com.zalberio.tab.TabCharSet;
import com.zalberio.tab.ColumnMetaData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Class used to read and write the header of .TAB files.
 */
public final class TabFile extends FileAccess implements RecordStore {

	// keywords and column type names used in .TAB files
	private static final String BEGIN_METADATA	= "begin_metadata";
	private static final String END_METADATA	= "end_metadata";
	private static final String SEAMLESS_FLAG	= "\\IsSeamless";
	private static final String LINE_SEPARATOR	= "\r\n";
	private static final String CHAR_TYPE		= "Char";
	private static final String INTEGER_TYPE	= "Integer";
	private static final String SMALLINT_TYPE	= "Smallint";
	private static final String FLOAT_TYPE		= "Float";
	private static final String DECIMAL_TYPE	= "Decimal";
	private static final String DATE_TYPE		= "Date";
	private static final String LOGICAL_TYPE	= "Logical";

	/**
   * Construct a TabFile instance from an existing file given by directory and name.
   *
   * @param directory - the directory where the files reside
   * @param name - the name of the file without extension
   * @param access - access type
   */
	public TabFile(String directory, String name, int access, MapInfoTable table)
  throws FileNotFoundException, IOException {
		// check that .TAB file exists
		String filePathName = FileUtil.addExtension(directory + File.separatorChar + name, ".tab", false);
		if(filePathName == null) filePathName= directory + File.separatorChar+ name + ".tab";

		File file = new File(filePathName);

		// throw a File not found exception if the file is not found
		if(!file.exists()) {
			throw new FileNotFoundException(file.toString());
		} else {
			// set the Java IO file which is used as source for the tab file
			setFile(file);
		}
	}

	/**
   * Construct a new TabFile instance from a file directory and name.
   * Note that the access type and table metadata are not used by this method.
   *
   * @param directory - the directory where the files reside
   * @param name - the name of the file without extension
   * @param access - access type
   */
	public TabFile(String directory, String name, int access, MapInfoTable table,
                 TableDescriptor tDesc)
    throws FileNotFoundException, IOException {
		// set the Java IO file which is used as source for the tab file
		setFile(new File(directory, name + ".tab"));
	}

	/**
   * Does nothing for .TAB files.
   */
	public void flush() throws IOException { }

	/**
   * Delete this file from disk
   */
	public boolean delete() throws IOException {
		// Locking the File object serializes this with the other operations that lock the same
		// instance.
		synchronized(getFile()) {
			return getFile().delete();
		}
	}

	/**
   * Create a new, empty file on disk corresponding to this file
   */
	public boolean createNewFile() throws IOException {
		synchronized(getFile()) {
			return getFile().createNewFile();
		}
	}

	/**
   * Copies this Tab file to a specified directory, with given name and a .tab extension.
   *
   * @param directory - the directory the file is copied to
   * @param name - the name of the file to copy to
   */
	public void copyTo(String directory, String name) throws IOException {
		super.copyTo(new File(directory, name + ".tab"));
	}

	/**
   * Renames this file to another name in a specific directory
   * @param directory - the directory to rename to
   * @param name - the name of the file to rename to
   */
	public boolean renameTo(String directory, String name) throws IOException {
		synchronized(getFile()) {
			return this.getFile().renameTo(new File(directory, name + ".tab"));
		}
	}

	/**
	 * The record store operations do nothing; this class deals only with the header.
	 */
	public void addRecord(TableRecord tr) throws IOException { }
	public void addRecords(List lRecs) throws IOException { }
	public void deleteRecord(int i, TableRecord tr) throws IOException { }
	public void deleteRecords(List lIds) throws IOException { }
	public void getRecord(int recordNo, TableRecord tr) throws IOException { }
	public void updateRecord(int i, TableRecord tr) throws IOException { }
	public void updateRecords(List lRecs) throws IOException { }

	/**
	 * Writes the .TAB header described by the given descriptor to this file.
	 *
	 * @param tDesc - a TableDescriptor which is used as source of data
	 */
	public void writeHeader(TableDescriptor tDesc) throws IOException {
	  synchronized(getFile()) {
      // The header is encoded in the table's own charset, which parse later reads back from the
      // !charset line.
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
          new FileOutputStream(this.getFile()), tDesc.getCharSet().getJavaIOEncoding()));

      try {
        // !table
        writer.write("!table" + LINE_SEPARATOR);
				// !version (at least 300)
				writer.write("!version " + (tDesc.getVersion() < 300 ?
                                    300 : tDesc.getVersion()) + LINE_SEPARATOR);

				writer.write("!charset " + tDesc.getCharSet().getName() + LINE_SEPARATOR);
				writer.write(LINE_SEPARATOR); // blank line

	        // Definition Table (Note: 2 indent spaces required)
	        writer.write("Definition Table" + LINE_SEPARATOR);
	        // The charset name is quoted here, unlike on the !charset line.
	        writer.write("  Type NATIVE Charset \"" + tDesc.getCharSet().getName() + "\"" + LINE_SEPARATOR);
	        writer.write("  Fields " + tDesc.getColumnCount() + LINE_SEPARATOR);

	        // Write column metadata
	        Iterator cols = tDesc.getColumnMetaDatas();
	        while(cols.hasNext()) {
	          ColumnDescriptor col = (ColumnDescriptor) cols.next();

            // indent spaces required
            writer.write("    " + col.getName() + " ");

            // These type codes must stay in step with the codes assigned in parse. An unknown code
            // writes no type name.
            switch(col.getType()) {
              case ColumnDescriptor.TYPE_CHAR:
                // e.g., Char(21)
								writer.write(CHAR_TYPE);
                writer.write(" (" + col.getPrecision()[0] + ")");
                break;
              case ColumnDescriptor.TYPE_DECIMAL:
              {
                // e.g., Decimal(30, 2)
								writer.write(DECIMAL_TYPE);
                writer.write(" (" + col.getPrecision()[0] + ", " + col.getPrecision()[1] + ")");
                break;
              }
              case ColumnDescriptor.TYPE_INT:
                // e.g., Integer
								writer.write(INTEGER_TYPE);
                break;

              case ColumnDescriptor.TYPE_SMALLINT:
                // e.g., Smallint
                writer.write(SMALLINT_TYPE);
                break;

			  case ColumnDescriptor.TYPE_LOGICAL:
                // e.g., Logical
								writer.write(LOGICAL_TYPE);
                break;
              case ColumnDescriptor.TYPE_DATE:
                // e.g., Date
								writer.write(DATE_TYPE);
                break;
              case ColumnDescriptor.TYPE_FLOAT:
                // e.g., Float
								writer.write(FLOAT_TYPE);
                break;
				default:
				    break;
            }

            // A negative index writes nothing, and parse then keeps its default of -1.
            if(col.getIndex() >= 0) {
              writer.write(" Index " + col.getIndex());
            }

            // The ';' terminator is a delimiter for parse's tokenizer.
            writer.write(" ;" + LINE_SEPARATOR);
	        } // end while

        // Read Only
        if(tDesc.isReadOnly()) {
          writer.write("ReadOnly" + LINE_SEPARATOR);
        }

        // MetaData
        Iterator metaKeys = tDesc.getMetaDataKeys();
        if(metaKeys.hasNext()) {
          writer.write(BEGIN_METADATA + LINE_SEPARATOR);
          while(metaKeys.hasNext()) {
             String key = (String) metaKeys.next();
             String value = tDesc.getMetaData(key);
             // Keys and values are written inside quotes, which parse strips again.
             writer.write("\"" + key +"\" = \"" + value + "\"" + LINE_SEPARATOR);
          }
          writer.write(END_METADATA + LINE_SEPARATOR);
        }
      } finally {
        // The writer is closed even when a write fails, so the file handle is released.
        writer.close();
      }
	  }
	}

	/**
   * Parse the file and populate the metadata passed in.
   *
   * @param tMD the metadata to populate
   */
  public void parse(TabMetaData tMD) throws IOException, TABException {
    // read file line by line and parse MetaData info
    BufferedReader bReader = new BufferedReader(new InputStreamReader(new FileInputStream(getFile())));

    try {
			String line = bReader.readLine();

			// MetaData - !table
			if(line == null ||  !line.toLowerCase().startsWith("!table")) {
				throw new TABException(getFile() + ": missing !table line");
			}

			// MetaData - !version
			line = bReader.readLine();
			if(line == null ||  !line.toLowerCase().startsWith("!version")) {
				throw new TABException(getFile() + ": missing !version line");
			} else {
				// "!version" is 8 characters long, so "!version 300" yields "300".
				tMD.setVersion(Integer.parseInt(line.substring(8).trim()));
			}
			// Files older than 300 have no !charset line, so the reader keeps the platform default
			// encoding.
			if(tMD.getVersion() >= 300) {
				// MetaData - !charset
				line = bReader.readLine();
				if(line == null ||  !line.toLowerCase().startsWith("!charset")) {
					throw new TABException(getFile() + ": missing !charset line");
				} else {
					// check for valid charset, set char set to windowsLatin1 if it can't be determined
					String charsetName = line.substring(8).trim();
					TabCharSet cSet = TabCharSet.getCharSet(charsetName);
					if(cSet == null) {
						cSet = TabCharSet.windowsLatin1;
					}
					tMD.setCharSet(cSet);

					if(!charsetName.equals(TabCharSet.windowsLatin1)) {
						// reopen the file reader with a new charset encoding
						bReader.close();
						// The reopened reader starts again at the top of the file, so the !table,
						// !version and !charset lines are read once more by the loop below, where
						// they match no keyword and are skipped.
						bReader = new BufferedReader(new InputStreamReader(
								      new FileInputStream(getFile()), tMD.getCharSet().getJavaIOEncoding()));
					}
				}
			}

			// Files older than version 300 spell the column count keyword "fields:".
			String fieldsToken = tMD.getVersion() >= 300 ? "fields" : "fields:";

			// now loop thru reading the table MetaData up to the begin_metadata line.
			line = bReader.readLine();
			while((line != null) && !line.toLowerCase().startsWith(BEGIN_METADATA)) {
				// ignore definition line
				String tempLine = line.toLowerCase();
				if(tempLine.startsWith("definition")) {
					// do nothing
				}
				// get open table MetaData (TAB type)
				else if(tempLine.startsWith("open")) {
					// An "open" line marks the table type; raster and seamless tables override it
					// later.
					tMD.setTABType(TableDescriptor.TAB_TYPE_VIEW);
				}
				// get definition MetaData (table type)
				else if(tempLine.trim().startsWith("type")) {
					int typeIndex = tempLine.indexOf("type");
					// find the end of the type information
					int charsetIndex = tempLine.indexOf("charset");
					// tempLine is the lower-cased copy of line, so an index found in it is used to
					// cut the original text. "  Type NATIVE Charset ..." yields "NATIVE".
					int endIndex = (charsetIndex > 0) ? charsetIndex : line.length();
					String typeStr = line.substring(typeIndex + 4, endIndex).trim();

					if(typeStr.startsWith("\"")) {
						// The first and last characters are dropped on the assumption that the
						// value is wrapped in quotes.
						typeStr = typeStr.substring(1, typeStr.length()-1);
					}
					if(typeStr.equalsIgnoreCase("dbf")) {
						tMD.setDBType(TableDescriptor.DB_TYPE_DBF);
					} else {
						if(typeStr.equalsIgnoreCase("native")) {
							tMD.setDBType(TableDescriptor.DB_TYPE_NATIVE);
						} else {
							if(typeStr.equalsIgnoreCase("raster")) {
								// raster tables are read only and followed by their control points
								tMD.setTABType(TableDescriptor.TAB_TYPE_RASTER);
								tMD.setReadOnly(true);
								// This consumes every control point line, so the outer loop
								// resumes after the last one.
								readRasterPoints(bReader, tMD);
							}
						}
					}
				} else if(tempLine.trim().startsWith("file")) {
					// parse the file name
					String temp =line.substring(tempLine.indexOf("file") + 4).trim();
					if(temp.startsWith("\"")) {
						temp = temp.substring(1, temp.length() - 1);
					}

					tMD.setRasterFile(temp);
				} else if(tempLine.trim().startsWith("units")) {
					// parse the coord units
					String temp = line.substring(tempLine.indexOf("units") + 5, line.length()).trim();
					if(temp.startsWith("\"")) {
						temp = temp.substring(1, temp.length() - 1);
					}

					tMD.setRasterUnits(temp);
				} else if(tempLine.trim().startsWith("coordsys")) {
					// parse the coord sys line
					CoordSys tempCoordSys = null;
					// Any failure while building the coordinate system is rethrown as a
					// TABException.
					try {
						tempCoordSys = CoordSys.createFromMapBasic(line.trim());
					} catch(Exception e) {
						throw new TABException(e);
					}
					tMD.setCoordSys(tempCoordSys);
				} // readonly metadata
				else if(tempLine.trim().startsWith("readonly")) {
					tMD.setReadOnly(true);
				} // column metadata
				else if(tempLine.trim().startsWith(fieldsToken)) {
					// get the column metadata
					int fieldsIndex = tempLine.indexOf(fieldsToken);
					String columnCountStr = line.substring(fieldsIndex + fieldsToken.length()).trim();

					// The count tells how many following lines are read as column definitions.
					int columnCount = Integer.parseInt(columnCountStr);
					// loop thru columns and extracting info
					for(int i = 0; i < columnCount; i++) {
						// start parsing text
						String name, type;
						int[] precision = null;
						int typeCode = 0;
						int indexCode = -1;

						line = bReader.readLine();

						// Space and ';' are both delimiters, so "Decimal (30, 2) ;" gives the
						// tokens "Decimal", "(30," and "2)". This relies on writeHeader putting a
						// space between the type name and "(".
						StringTokenizer tokenizer = new StringTokenizer(line.trim(), " ;");

						name = tokenizer.nextToken();
						type = tokenizer.nextToken();

						// The names are compared case-sensitively. A type that matches none of
						// them keeps typeCode 0, the same as Char.
						if(CHAR_TYPE.equals(type)) {
							typeCode = ColumnDescriptor.TYPE_CHAR;
						} else {
							if(INTEGER_TYPE.equals(type)) {
								typeCode = ColumnDescriptor.TYPE_INT;
							} else {
								if(SMALLINT_TYPE.equals(type)) {
									typeCode = ColumnDescriptor.TYPE_SMALLINT;
								} else {
									if(FLOAT_TYPE.equals(type)) {
										typeCode = ColumnDescriptor.TYPE_FLOAT;
									} else {
										if(DECIMAL_TYPE.equals(type)) {
											typeCode = ColumnDescriptor.TYPE_DECIMAL;
										} else {
											if(DATE_TYPE.equals(type)) {
												typeCode = ColumnDescriptor.TYPE_DATE;
											} else {
												if(LOGICAL_TYPE.equals(type)) {
													typeCode = ColumnDescriptor.TYPE_LOGICAL;
												}
											}
										}
									}
								}
							}
						}
						while(tokenizer.hasMoreTokens()) {
							String tempS = tokenizer.nextToken();

							// parse precision
							if(tempS.startsWith("(")) {
								// check for number format (##, ##)
								if(tempS.endsWith(",")) {
									precision = new int[2];
									// "(30," becomes 30 by dropping the leading "(" and the
									// trailing ","; the following "2)" becomes 2 by dropping the
									// ")".
									precision[0] = Integer.parseInt(tempS.substring(1, tempS.length() - 1));
									tempS = tokenizer.nextToken();
									precision[1] = Integer.parseInt(tempS.substring(0, tempS.length() - 1));
								} // (##) int only
								else {
									precision = new int[1];
									// A single-value precision such as "(21)" gives 21.
									precision[0] = Integer.parseInt(tempS.substring(1, tempS.length() - 1));
								}

							} // indexCode
							else if(tempS.equalsIgnoreCase("Index")) {
								indexCode = Integer.parseInt(tokenizer.nextToken());
							}
						} // while
						// add it to the metadata object
						ColumnMetaData columnMetaData = new ColumnMetaData(name, typeCode, precision, indexCode);
						tMD.addColumn(columnMetaData);
					}
				}
				line = bReader.readLine();
			}

			// Read lines of optional metadata
			if(line != null && line.toLowerCase().startsWith(BEGIN_METADATA)) {
				while ((line = bReader.readLine()) != null) {
					if(line.toLowerCase().startsWith(END_METADATA))
						break;
					line = line.trim();
					int idx = line.indexOf("=");
					String key = line.substring(0,idx).trim();
					String value = null;
					// If a quote follows '=', the value is on the same line; otherwise the whole
					// next line is taken as the value.
					if (line.indexOf("\"", idx) != -1) {
						value=line.substring(idx+1).trim();
					} else {
						value=bReader.readLine();
					}
					// The first and last characters of both key and value are dropped, matching
					// the quotes that writeHeader puts around each.
					tMD.addMetaData(key.substring(1,key.length()-1),value.substring(1,value.length()-1));	//remove quotes round the data
				}
			}
			// This check runs after all other lines are read, so a true seamless flag overrides
			// any TAB type set earlier. Boolean.valueOf accepts only "true", ignoring case.
			if(tMD.getMetaData(SEAMLESS_FLAG) != null) {
				if(Boolean.valueOf(tMD.getMetaData(SEAMLESS_FLAG)).booleanValue()) {
					// seamless table
					tMD.setTABType(TableDescriptor.TAB_TYPE_SEAMED);
				}
			}
    } finally {
      bReader.close();
    }
  }

  /**
   * Utility method for parsing raster .TAB file point data
   */
  private void readRasterPoints(BufferedReader bReader,
                                                TabMetaData tMD) throws IOException {
		double[] mapPoints = null, rasterPoints = null;
		String[] rasterNames = null;
     // Names are indexed by offset/2, so 100 coordinates and 50 names together hold at most 50
     // control points.
     mapPoints = new double[100];
     rasterPoints = new double[100];
     rasterNames = new String[50];
     int offset = 0;
     String line = null;
     StringTokenizer tokenizer = null;
     while (true) {
       line = bReader.readLine();
       line = line.trim();
       tokenizer = new StringTokenizer(line);

       // read one row of point data: (x,y) (x,y) followed by two words and a label; a trailing comma means more rows follow
       mapPoints[offset] = Double.parseDouble(tokenizer.nextToken(",").substring(1));
       // For "(100.5,200.25) (0,0) ..." the token "(100.5" gives 100.5, and ",200.25" gives 200.25
       // once its first character is dropped.
       mapPoints[offset+1] = Double.parseDouble(tokenizer.nextToken(")").substring(1));
       // This skips the text between the map point and the raster point.
       tokenizer.nextToken("(");
       rasterPoints[offset] = Double.parseDouble(tokenizer.nextToken(",").substring(1));
       rasterPoints[offset+1] = Double.parseDouble(tokenizer.nextToken(")").substring(1));
       tokenizer.nextToken(" ");
       tokenizer.nextToken(" ");
       String name = tokenizer.nextToken("").trim();
       if(name.startsWith("\"")) {
         // Each point takes two coordinate slots but one name slot.
         rasterNames[offset/2] = name.substring(1, name.length() - 1);
       } else {
         rasterNames[offset/2] = name;
       }
       offset += 2;
       // Only a trailing comma means another control point line follows.
       if(!line.endsWith(",")) break;
     }
     // Only the points read are handed on, so their count is the arrays' length.
     tMD.setRasterMapPoints(Arrays.copyOf(mapPoints, offset));
     tMD.setRasterScreenPoints(Arrays.copyOf(rasterPoints, offset));
  }
}
