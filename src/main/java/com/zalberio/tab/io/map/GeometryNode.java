/*
 * Interface for a node of the map file's spatial tree, implemented by GeometryBlock: search, add
 * with splitting, delete by offset, bounds, child counts and reading.
 */
package com.zalberio.tab.io.map;

import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.SpatialFilter;
import com.zalberio.util.IntRect;

import java.util.List;

interface GeometryNode {

	public void search(IntRect internalFilter, SpatialFilter filter, List results);

	/**
	 * GeometryBlock returns false when the offset lies outside its own 512-byte block.
	 */
	public boolean delete(int offset, AbstractGeometry geometry);

	public void add(AbstractGeometry geometry);

	public void split();

	public IntRect getMBR();

	public int getChildCount();
	
	public void getLeafGeometries(List results);

	public void readBlock();
}
