package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.FileUtilities;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/*
 *  GeoTiff files are either big-endian (Motorola) or little-endian (Intel).
 *<P>
 * A standard tiff file has an "image file directory", or IFD.  The first two bytes of the IFD are the number
 * of entries it has.  Each entry belongs to a category.  Its data type describes waht type the data is.   Its
 * default count references the number of the data type.
 * <P>
 * The following is the data type and size in memory
 * <br> 1 - byte	8 bit unsigned integer
 * <br> 2 - ascii	ASCII string terminated by nul
 * <br> 3 - short	16 bit unsigned integer
 * <br> 4 - long	32 bit unsigned integer
 * <br> 5 - rational	fraction, 2 longs
 * <br> 6 - sbyte	signed 8 bit integer
 * <br> 7 - undefined
 * <br> 8 - sshort	signed 2 byte integer
 * <br> 9 - slong	signed 4 byte integer
 * <br> 10 - srational	signed fraction, 2 signed longs.
 * <br> 11 - float	single-precision IEEE floating-point
 * <br> 12- double	double-precision IEEE floating-point
 * 
 */

public class GeoTIFFInfo
{
static final short SBYTE = 6;

static final short UNDEFINED = 7;

static final short SSHORT = 8;

static final short SLONG = 9;

static final short SRATIONAL = 10;

static final short FLOAT = 11;

static final short DOUBLE = 12;

static final short BYTE = 1;

static final short ASCII = 2;

static final short SHORT = 3;

static final short LONG = 4;

static final short RATIONAL = 5;

	RandomAccessFile 	m_file;
	/**
	 * True when the header says Intel order; every read helper swaps bytes only when this is set.
	 */
	boolean				m_bReadIntel = false;
	/**
	 * File offset just after the two-byte entry count, used to rescan the directory from the
	 * start.
	 */
	long				m_firstTag;
	ImageRegistration	m_imageRegistration;
	int					m_width;
	int					m_length;
	int					m_IFD;

	private final boolean printTIFFInfo = false;

/**
 * Parses the header, first IFD and GeoKeys. Any missing piece ends in an exception, and the file
 * is always closed.
 */
public GeoTIFFInfo(String filename)throws FileNotFoundException, IOException
{
	try
	{
	m_imageRegistration = new ImageRegistration(filename);
	m_file = new RandomAccessFile(filename, "r");
	
	//Get endian format.  Possibly intel or motorolla.
	int endian = m_file.readShort();
	// Nothing to do: RandomAccessFile already reads big-endian.
	if (endian == 0x4D4D)  //Motorolla format
	{
		
	}
	else if (endian == 0x4949)  //Intel format
	{
		m_bReadIntel = true;	
	}
	else
	{
		throw new RuntimeException("Format unknown: " + filename);
	}

	// Read through the endian-aware helper, so 2A 00 in an Intel file gives 42.
	int fortyTwo = readUnsignedShort();
	if (fortyTwo != 42)
		throw new RuntimeException("Could not find the number 42: " + filename);

	//Get either the offset to the first IFD.  Remember IFD's contains information
	//about a particular band.  The offset is from the beginning
	//of the file.
	m_IFD = readInt();
	
	//seek to first IFD to get total number of directory entries.  Always two bytes
	  m_file.seek(m_IFD);
	  int dirCount = readUnsignedShort();
	  
	  //Remember where the directory entries start
	  m_firstTag = m_file.getFilePointer();
	  
	  
	  int currTag = readUnsignedShort();
	  int numDesc = 0;
	  int numRasters = 0;
	  int entryIndex = 0;
	  // Each IFD entry is 12 bytes: tag 2, type 2, count 4, value-or-offset 4. The loop stops at
	  // ModelTiepointTag or after dirCount entries.
	  while (currTag != 33922 && numDesc < dirCount)
	  {
	  	numDesc++;
	  			  
		  int dataType = readUnsignedShort();
		  
		  int valueCount = readInt();
		  
		  
		  //Tricky, see if the data type corresponds to bytes stored in a four byte word.  That is, the data is
		  //unsigned short and it is one of the first entries.
		  //Note that this different than how most data is stored, i.e. not left justified by default
		  int valueInDir; 
		  // A single short sits in the first two bytes of the four-byte value field, so it is read
		  // as a short and the padding skipped. Only the first three entries get this treatment.
		  if (dataType == SHORT && entryIndex <= 2)
		  {
		  	valueInDir = readUnsignedShort();
		  	readUnsignedShort(); //ignore the last two bytes  
		  }
		  else
			  //Only data representing the total bytes can be represented in a word.
		  	valueInDir = readInt();
		  entryIndex++;
		 	  
		  switch(currTag)
		  {
			//pixels width
			case 256:
			 m_width = valueInDir;
			 m_imageRegistration.setWidth(m_width);
			 break;
			 
			//number of rows or pixel length
			case 257:
			 m_length = valueInDir;
			 m_imageRegistration.setHeight(m_length);
			 break;
		  }
		  currTag = readUnsignedShort();
	  }
	  // Every entry was read without meeting ModelTiepointTag.
	  if (numDesc == dirCount)
	  	throw new RuntimeException("ModelTiepointTag not found.");
	
	  //Read ModelTiepointTag.  Basically the third coordinate is model space.
	  int pointsFound = 0;
	  if (currTag == 33922)
	  {
	  	int dataType = readUnsignedShort();
	  	
	  	//Would have to implement more type checking if other types.
	  	if (dataType != DOUBLE)
	  		throw new RuntimeException("Error reading type");
	  		
	  	//Number of doubles stored
	  	int count = readInt();
	  	
	  	//Value or offset to value
	  	int offset = readInt();
	  	
	  	m_file.seek( offset);
	  	
	   	//frequently ModelTiepointTag contains more than three reference points.
	   	//Here we are only interest in the first three points, which contain the raster and model coordinates.
	  	if (count % 6 != 0)
	  		throw new RuntimeException("Odd number of points");
	  	
	  	// Each tie point is six doubles: raster I,J,K then model X,Y,Z. A count of 12 gives 2
	  	// points; points past the third are read and ignored.
	  	pointsFound = count/6;
	  	
	  	for (int i = 0; i < pointsFound; i++)
		{
			TriplePoint rasterPoint = new TriplePoint(readDouble(), readDouble(), readDouble());
			TriplePoint modelPoint = new TriplePoint(readDouble(), readDouble(), readDouble());
			
			switch (i)
			{
				case 0:	m_imageRegistration.setFirstPoint(rasterPoint, modelPoint);
						break;
				
				case 1:	m_imageRegistration.setSecondPoint(rasterPoint, modelPoint);
						break;
				
				case 2:	m_imageRegistration.setThirdPoint(rasterPoint, modelPoint);
						break;
			}
		}
	  }
	  
	  //If ModelTiepointTag did not have enough points, find ModelPixelScaleTag, and refactor from there
	  if (pointsFound < 3)
	  {
	  	//Position file at start of file directory.
	  	m_file.seek(m_firstTag);
	  	currTag = readUnsignedShort();
		int i = 0;

		while (currTag != 33550 && i < dirCount)
		  {
			i++;
			//skip data type, count and value or offset
			m_file.seek(m_file.getFilePointer()+10);
		  currTag = readUnsignedShort();
		  }
			
		if (i == dirCount)
			throw new RuntimeException("Not enough info to compute points");
			
		if (currTag == 33550)
		{
		// The scale is applied relative to point one, so it cannot be derived without it.
		if (pointsFound < 1)
			throw new RuntimeException("Need at least one point to compute points by scale");
			
		//ignore data type
		readUnsignedShort();
		//read total number of instances
		int totNumInst = readInt();
		//value or offset, read offset
		int offset = readInt();
		
		//Specific for the ModelPixelScaleTag
		if (totNumInst != 3)
			throw new RuntimeException("ModelPixelScaleTag count incorrect");
			
		//Advanced to offset
		m_file.seek(offset);
		
		//Read ScaleX and ScaleY in Model Space.
		double ScaleX = readDouble();
		double ScaleY = readDouble();
		
		//If only one point, create the second point, and then the third
		if (pointsFound == 1)
		{
			// Fresh zero points are needed because createRasterPoint writes into the existing
			// raster object.
			m_imageRegistration.setSecondPoint(new TriplePoint(0,0,0), new TriplePoint(0,0,0));
			createRasterPoint(m_imageRegistration,1);
			
			//compute model point
			transformToModelSpaceViaScale(m_imageRegistration.m_secondPoint, m_imageRegistration.m_firstPoint, ScaleX, ScaleY);
			pointsFound++;
		}
		
		// Runs as well after the block above, so one tie point grows to three.
		if (pointsFound == 2)
		{
			m_imageRegistration.setThirdPoint(new TriplePoint(0,0,0), new TriplePoint(0,0,0));
			createRasterPoint(m_imageRegistration,2);
			
			//compute model point
			transformToModelSpaceViaScale(m_imageRegistration.m_thirdPoint, m_imageRegistration.m_firstPoint, ScaleX, ScaleY);
			pointsFound++;
		}
			
		}
	}	
		
		//Find coordinate system, through micsys key (GTModelTypeGeoKey)
	
		//Position file at start of file directory.
		m_file.seek(m_firstTag);
	
		currTag = readUnsignedShort();
		int i = 0;
	
		while (currTag != 34735 && i < dirCount)
		{
			//skip data type, count and value or offset
			m_file.seek(m_file.getFilePointer()+10);
		currTag = readUnsignedShort();
		i++;
		}
		
		if (i == dirCount)
			throw new RuntimeException("GeoKeyDirectoryTag not found");
		
		//Find GeoKeyDirectoryTag, Coordinate System information
		readUnsignedShort();  //ignore type
		//read total number of instances
		int totNumInst = readInt();
		//value or offset, read offset
		int offset = readInt();
		
		//Advance to offset
		m_file.seek(offset);
				
		i = 0;
		int GTModelTypeGeoKey = readUnsignedShort();
		// Each GeoKey entry is four shorts (8 bytes); after the key id, 6 bytes reach the next id.
		while (GTModelTypeGeoKey != 1024 && i < totNumInst)
		{
			i++;
			
			//Advance six bytes
			m_file.seek(m_file.getFilePointer()+6);
			
			GTModelTypeGeoKey = readUnsignedShort();
		}
		
		if (i == totNumInst)
			throw new RuntimeException("GTModelTypeGeoKey not found");
		
		readUnsignedShort();  //read tag location
		readUnsignedShort();  //read count
		// The key's value: 1 or 2 is accepted, anything else throws.
		int offsetValue = readUnsignedShort();
		
		//index back to beginning of buffer
		m_file.seek(offset);
		
		switch (offsetValue)
		{
			case 1:	//ModelTypeGeographic
			case 2: //ModelProjected
				break;
			
			default:
				throw new RuntimeException("Coordinate System information not found");
		}
		
		//seek for ProjectedCSTypeGeokey	
		i = 0;
		int ProjectedCSTypeGeoKey = readUnsignedShort();
		
		// Whichever of ProjectedCSTypeGeoKey or GeographicTypeGeoKey comes first is used.
		while (ProjectedCSTypeGeoKey != 2048 && ProjectedCSTypeGeoKey != 0x0C00 && i < totNumInst)
		{
			i++;
			
			//Advance six bytes
			m_file.seek(m_file.getFilePointer()+6);
			
			ProjectedCSTypeGeoKey = readUnsignedShort();
		}
		
		if (i == totNumInst)
			throw new RuntimeException("ProjectedCSTypeGeokey or GeographicTypeGeoKey not found");
			
		readUnsignedShort();  //read tag location
		readUnsignedShort();  //read count
		int csValue = readUnsignedShort();
		
		InputStream is = FileUtilities.getFileAsStream("micsys.txt");
		if (is == null)
		{
			MXJLog.getLog().error("micsys.txt not found, geotiff files cannot be used");
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String csstring;
		try
		{
			// micsys.txt names each line's EPSG code as "\pn" at the end of its quoted name.
			String value = "\\p" + csValue + "\"";
			do
			{
				csstring = br.readLine();
				if (csstring == null)
					throw new IOException("Coordinate System not found");

			}
			while (csstring.indexOf(value) == -1);
		}
		catch (IOException e)
		{
			// End of file and read errors both surface as "Coordinate System not found", keeping
			// the cause.
			IOException e2 = new IOException("Coordinate System not found");
			e2.initCause(e);
			throw e2;
		}
		finally
		{
			br.close();
		}
		
		try
		{
			// The matched line is parsed as PRJ text; parse failures are rethrown unchecked.
			m_imageRegistration.m_coordSys = CoordSys.createFromPRJ(csstring);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	finally
	{
	    // Runs on success and on every thrown exception, so the handle never outlives the
	    // constructor.
	    if(m_file != null)
	    {
			m_file.close();
			m_file = null;
	    }
	}
}

public ImageRegistration getImageRegistration()
{
	return m_imageRegistration;	
}

private double readDouble()throws IOException
{
	//Little-endian byte order
	if (m_bReadIntel)
	{
		int value1 = m_file.readUnsignedByte();
		int value2 = m_file.readUnsignedByte();
		int value3 = m_file.readUnsignedByte();
		int value4 = m_file.readUnsignedByte();
		int value5 = m_file.readUnsignedByte();
		int value6 = m_file.readUnsignedByte();
		int value7 = m_file.readUnsignedByte();
		
		// Bytes arrive least significant first; the eighth becomes bits 56-63. 1F 85 EB 51 B8 1E
		// 09 40 gives 3.14.
		long longValue = ((long) m_file.readUnsignedByte() << 56) +
				      ((value7 & 255L) << 48) + 
					  ((value6 & 255L) << 40) +
					  ((value5 & 255L) << 32) +
				      ((value4 & 255L) << 24) +
  					  ((value3 & 255L) << 16) +
					  ((value2 & 255L) << 8) +
					  ((value1 & 255L) << 0);
			
		return Double.longBitsToDouble(longValue);
	}
	else 
	{
		return m_file.readDouble(); 
	}
}

private int readUnsignedShort()throws IOException
{
	if (m_bReadIntel)
	{
		int value1 = m_file.readUnsignedByte();
		int value2 = m_file.readUnsignedByte();
		
		// Low byte first: bytes 34 12 give 0x1234.
		return (value2 << 8) + value1;
	}
	else
		return m_file.readUnsignedShort();
}


private int readInt()throws IOException
{
	if (m_bReadIntel)
	{
		int value1 = m_file.readUnsignedByte();
		int value2 = m_file.readUnsignedByte();
		int value3 = m_file.readUnsignedByte();
		int value4 = m_file.readUnsignedByte();		
		// The fourth byte lands in bit 31, so the result is a signed int.
		return (value4 << 24) + (value3 << 16) + (value2 << 8) + value1;
	}
	else
		return m_file.readInt();
}

/**
 * Worked example: first raster (0,0), model (100,500), point raster (99,0), ScaleX 2 gives model x
 * 99*2+100 = 298 and y 500. Raster y grows downward, so model y is subtracted.
 */
private void transformToModelSpaceViaScale(RegistrationPoint point, RegistrationPoint firstPoint, double ScaleX, double ScaleY)
{
	//Logic is first point raster minus current point, multiply diff times scale, then add 
	//first point in model space.
	point.m_model.m_x = ((point.m_raster.m_x - firstPoint.m_raster.m_x)*ScaleX) + firstPoint.m_model.m_x;
	point.m_model.m_y = firstPoint.m_model.m_y - ((point.m_raster.m_y - firstPoint.m_raster.m_y)*ScaleY);
}

/**
 * Based on the first registration point and size of image, 2nd and 3rd registration points can be inferred in
 * raster coordinates.
 */
private void createRasterPoint(ImageRegistration imageRegistration, int pointIndex )
{
	switch (pointIndex)
	{
		//First point should be set.
		case 0:
			imageRegistration.m_firstPoint.m_raster.m_x = 0;
			imageRegistration.m_firstPoint.m_raster.m_y = 0;
			imageRegistration.m_firstPoint.m_raster.m_z = 0;
		break;
		
		case 1:
			imageRegistration.m_secondPoint.m_raster.m_y = imageRegistration.m_firstPoint.m_raster.m_y;
			if ( imageRegistration.m_firstPoint.m_raster.m_x < m_width/2)
				imageRegistration.m_secondPoint.m_raster.m_x = m_width-1;
			else
				imageRegistration.m_secondPoint.m_raster.m_x = 0;
	
			imageRegistration.m_secondPoint.m_raster.m_z = 0;
		break;
	
		case 2:
		{	
			// Point two shares point one's row, so yDistance is normally 0 and the else branch
			// puts point three in point one's column.
			int yDistance = (int)Math.abs(imageRegistration.m_firstPoint.m_raster.m_y -  imageRegistration.m_secondPoint.m_raster.m_y);
			int xDistance = (int)Math.abs(imageRegistration.m_firstPoint.m_raster.m_x -  imageRegistration.m_secondPoint.m_raster.m_x);
			
			// Equal distances would leave the three points unable to span both axes.
			if (xDistance == yDistance)
				throw new RuntimeException("Duplicate points found");
				
			if (yDistance > xDistance)
			{
				if ( imageRegistration.m_firstPoint.m_raster.m_x < m_width/2)
					imageRegistration.m_thirdPoint.m_raster.m_x = m_width-1;
				else
					imageRegistration.m_thirdPoint.m_raster.m_x = 0;
					
				imageRegistration.m_thirdPoint.m_raster.m_y = imageRegistration.m_firstPoint.m_raster.m_y ;
			}
			else
			{
				if (imageRegistration.m_firstPoint.m_raster.m_y <= m_length/2)
					imageRegistration.m_thirdPoint.m_raster.m_y = m_length-1;		
				else
					imageRegistration.m_thirdPoint.m_raster.m_y = 0;
					
				imageRegistration.m_thirdPoint.m_raster.m_x = imageRegistration.m_firstPoint.m_raster.m_x;
			}
			
			imageRegistration.m_thirdPoint.m_raster.m_z = 0;
		}
		break;
	}
}

}
