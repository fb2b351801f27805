/*
 * Pairs one pixel position with its map position, each as x, y, z.
 */
package com.zalberio.dp.geotiff;

import java.io.Serializable;

public class RegistrationPoint implements Serializable
{
public TriplePoint	m_raster;
public TriplePoint	m_model;
}
