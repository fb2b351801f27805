package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
* This class is meant for creating a table .TAB geotiff file.  There are three points of reference
* capable of mapping the coordinates of an image.  This class holds information in order to create
* a tab file.
*/

public class ImageRegistration implements Serializable
{

	String				m_filename;		
	CoordSys			m_coordSys;
	RegistrationPoint	m_firstPoint = new RegistrationPoint();
	RegistrationPoint	m_secondPoint = new RegistrationPoint();
	RegistrationPoint	m_thirdPoint = new RegistrationPoint();
	/**
	 * -1 until GeoTIFFInfo reads the width and length tags.
	 */
	private int			m_imageWidth = -1;
	private int			m_imageHeight = -1;

	

public ImageRegistration(String filename)
{
	m_filename = filename;
}

/**
 * Stores the given objects as they are; later changes to them show here.
 */
public void	setFirstPoint(TriplePoint raster, TriplePoint model)
{
	m_firstPoint.m_model = model;
	m_firstPoint.m_raster = raster;
}

public RegistrationPoint getFirstPoint()
{
	return m_firstPoint;
}

public void	setSecondPoint(TriplePoint raster, TriplePoint model)
{
	m_secondPoint.m_model = model;
	m_secondPoint.m_raster = raster;
}

public RegistrationPoint getSecondPoint()
{
	return m_secondPoint;
}

public void	setThirdPoint(TriplePoint raster, TriplePoint model)
{
	m_thirdPoint.m_model = model;
	m_thirdPoint.m_raster = raster;
}

public RegistrationPoint getThirdPoint()
{
	return m_thirdPoint;
}

public void setCoordSys(CoordSys cs)
{
	m_coordSys = cs;
}

/**
 * Returns the coordinate system of the image registration.
 */
public CoordSys getCoordSys()
{
	return m_coordSys;
}

int getWidth()
{
	return m_imageWidth;
}

void setWidth(int width)
{
	m_imageWidth = width;
}

int getHeight()
{
	return m_imageHeight;
}

void setHeight(int height)
{
	m_imageHeight = height;
}

/**
* Creates a tab file describing the image registration.
*@param filename the tab file.
*/
public void toFile(String filename)throws Exception
{
		FileOutputStream fos = new FileOutputStream(filename);
		PrintWriter os = new PrintWriter(fos);

		os.println("!table");
		os.println("!version 300");
		os.println("!charset WindowsLatin1");
		os.println();
		
		String str = "Definition Table";
		os.println(str);
		// named relative to the .TAB, as TAB readers resolve it
		os.println("  File \"" +  new File(filename).getAbsoluteFile().getParentFile().toPath().relativize(new File(m_filename).getAbsoluteFile().toPath()) + "\"");
		str = "  Type \"Raster\"";
		os.println(str);
		str = "  (" + m_firstPoint.m_model.m_x + "," +  m_firstPoint.m_model.m_y+  ")" +  
		" ("+ m_firstPoint.m_raster.m_x + "," +  m_firstPoint.m_raster.m_y+ ") Label "  + "\"Pt 1\",";
		os.println(str);
		str = "  (" + m_secondPoint.m_model.m_x + "," +  m_secondPoint.m_model.m_y+  ")" +  
		" ("+ m_secondPoint.m_raster.m_x + "," +  m_secondPoint.m_raster.m_y+ ") Label "  + "\"Pt 2\",";
		os.println(str);
		str = "  (" + m_thirdPoint.m_model.m_x + "," +  m_thirdPoint.m_model.m_y+  ")" +  
		" ("+ m_thirdPoint.m_raster.m_x + "," +  m_thirdPoint.m_raster.m_y+ ") Label "  + "\"Pt 3\"";
		os.println(str);
		// the points are in the image's coordinate system, and in its units
		str = m_coordSys == null ? "CoordSys Earth Projection 1, 0" : m_coordSys.toMapBasicString();
		os.println(str);
		str = "Units \"" + (m_coordSys == null || m_coordSys.getLinearUnit() == null ? "degree" : m_coordSys.getLinearUnit().getName()) + "\"";
		os.println(str);
				
		// Flushing before close pushes the buffered text into fos.
		os.flush();
		os.close();
		
		fos.close();
}

}
