package com.zalberio.dp.geotiff;

import java.io.Serializable;

/**
 * A point with x, y and z, in raster (I,J,K) or model (X,Y,Z) space.
 */
public class TriplePoint implements Serializable
{
public double	m_x;
public double	m_y;
public double	m_z;

public TriplePoint(double x, double y, double z)
{
	m_x = x;
	m_y = y;
	m_z = z;
}
}
