/*
 * Reads, keeps and rewrites the header of a map file held in an MIByteBuffer, and runs geometry
 * queries, inserts and deletes through the block tree whose root sits at firstBlockOffset. The
 * first two constructors call readHeader and the third calls initFromCoordSys; either one fills
 * the header fields and builds coordTransform, the affine map between user coordinates and the
 * integer system coordinates stored in blocks, which every toSystemCoordinates and
 * toUserCoordinates call relies on. The small setters write each changed header value straight
 * back at its fixed byte offset, so the fields and the buffer stay in step. Blocks come from a
 * free list headed by firstUnusedOffset, or from growing the file, and freed blocks are pushed
 * back onto that list. cachedRoot keeps the index-branch root between queries and must be cleared
 * whenever the root moves or changes.
 */
package com.zalberio.tab.io.map;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.HorizontalDatum;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.NonEarthCoordinateSystem;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.ProjectedCoordinateSystem;
import com.zalberio.coordsys.Projection;
import com.zalberio.coordsys.SpatialReferenceSystem;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.MapInfoTable;
import com.zalberio.tab.SpatialFilter;
import com.zalberio.tab.TableDescriptor;
import com.zalberio.tab.TabLogger;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.geom.AreaFeature;
import com.zalberio.tab.geom.LineFeature;
import com.zalberio.tab.geom.PointFeature;
import com.zalberio.tab.io.FileAccess;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.unit.UnitUtil;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class MapFile extends FileAccess
{
	/**
	 * Used by deleteGeometry to zero the deleted row's offset.
	 */
	private IdFile idFile;
	/**
	 * Filled from the buffer at the end of readHeader, added to by addGeometry, and written back
	 * through writeStyleBlocks.
	 */
	private StyleTable styleTable = new StyleTable(this);

	public IdFile getIDFile () {
		return idFile;
	}
	/**
	 * Every method here asks for the buffer again instead of keeping one, and an IOException from
	 * the superclass comes out as an unchecked RuntimeException.
	 */
	protected MIByteBuffer getBuffer () throws TABRuntimeException {
		MIByteBuffer buf = null;
		try {
			buf = super.getBuffer();
		} catch (IOException e) {
			throw new RuntimeException( e);
		}
		return buf;
	}

	/**
	 * Opens an existing file and parses its header at once, so the file must already start with a
	 * valid header; otherwise readHeader throws "Invalid MAP header".
	 */
	public  MapFile (File fileName, int access, MapInfoTable mt, IdFile idFile) throws IOException, FileNotFoundException
	{
		super (fileName, access, mt);
		entireBounds.initBounds();
		viewBounds = new IntRect ();
	    viewBounds.initBounds();
		firstBlockOffset = 0;
		// These arrays must exist before readHeader runs, because it fills projectionParams and
		// projAffineInfo element by element.
		projectionParams = new double [PARAM_COUNT];
		projAffineInfo = new double [6];
		this.idFile = idFile;
		readHeader();
	}

	/**
	 * Builds on another MapFile through the superclass and then parses the header again from this
	 * object's buffer, so both end up with header fields of their own.
	 */
	public MapFile (MapFile mf, MapInfoTable mt, IdFile idFile) throws IOException {
		super (mf, mt);
		entireBounds.initBounds();
		viewBounds = new IntRect ();
	    viewBounds.initBounds();
		firstBlockOffset = 0;
		projectionParams = new double [PARAM_COUNT];
		projAffineInfo = new double [6];
		this.idFile = idFile;
		readHeader();
	}

	/**
	 * Sets up a new file from the table's coordinate system. No header bytes are written here; the
	 * fields only reach the buffer when writeHeader is called, and systemCoordSys stays null
	 * because only readHeader sets it.
	 */
	public MapFile (File fileName, int mode, MapInfoTable mt, IdFile idFile, TableDescriptor td)
		throws IOException, FileNotFoundException
	{
		super(fileName, mode, mt);
		entireBounds.initBounds();
		viewBounds = new IntRect();
		viewBounds.initBounds();
		firstBlockOffset = 0;
		projectionParams = new double[PARAM_COUNT];
		projAffineInfo = new double[6];
		this.idFile = idFile;
		// IOExceptions pass through unchanged, while any other failure while deriving header
		// values is wrapped in a RuntimeException.
		try {
			initFromCoordSys(td.getCoordSys());
		} catch (IOException ie) {
			throw ie;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

   	//queryWithinRect
	public List queryWithinRect (DoubleRect dr, SpatialFilter sc)
	{
		IntRect untransDr;
		// The query rectangle is turned into integer system coordinates so that it can be compared
		// with the bounds stored in the blocks.
		MIByteBuffer buffer = getBuffer();

		List containedGeoms = new ArrayList ();

		untransDr = toSystemCoordinates(dr);
		CoordTransform untrans = new CoordTransform(userCoordSys, userCoordSys);
		untrans.forward(dr);

		// The filter is first tested against the bounds of the whole file; when that test fails
		// the tree is never read and the list comes back empty.
		if (sc.test(untransDr, entireBounds)) {
			buffer.position(firstBlockOffset);
			GeometryNode node = cachedRoot;
			if(null == node) {
				try {
					// The block at firstBlockOffset has to be a tree node; any other block type
					// fails the cast and is reported as an unexpected block in this file.
					node = (GeometryNode) MapBlock.createBlock( buffer, this);
				} catch (ClassCastException e) {
					throw new TABRuntimeException( "Unexpected block encountered in " + getFileName() + ": "+e.getMessage());
				}
				node.readBlock();
				// Only an index-branch root is cached, so a root that is a single geometry block
				// is re-read on every query. setFirstBlockOffset, addGeometry and deleteGeometry clear the
				// cache whenever the root moves or changes.
				if(node instanceof IndexBranch) {
				    cachedRoot = node;
				}
			}
			// The search adds every geometry that passes the filter to containedGeoms, which is
			// the list this method returns.
			node.search (untransDr, sc, containedGeoms);
		}

		return containedGeoms;
	}

	/**
	 * Returns null when the block holding the offset is marked unused, and throws when it is
	 * neither unused nor a geometry block.
	 */
	public AbstractGeometry getGeometry (int offset)
	{
		MIByteBuffer buffer = getBuffer();

		// Rounds the offset down to the start of its block; for example offset 1300 gives 1300 %
		// 512 = 276, so the block starts at 1024.
		buffer.position(offset - (offset % BLOCK_SIZE));
		short blockType = MapBlock.peekBlockType(buffer);
		switch (blockType){
			case MapBlock.TYPE_UNUSED:
				return null;
			case MapBlock.TYPE_GEOMETRY:
				GeometryBlock gb = new GeometryBlock (buffer, this,
						offset - (offset % BLOCK_SIZE));
				return gb.getGeometry (offset);
			default:
				throw new TABRuntimeException( "The offset "
						+ "(" +offset+ ") in the id file does not reference a geometry in the map file " +
					 "(" +buffer.getName()+ ". Block type " +blockType+ " encountered.");
		}
	}

	/**
	 * Registers the styles, bumps the per-kind count, finds or creates the root, and then adds the
	 * geometry and writes the updated bounds and style blocks back to the header.
	 */
	public void addGeometry (AbstractGeometry ag)
	{
		MIByteBuffer buffer = getBuffer();
		ag.setMAPFile(this);
		Style[] styles = ag.getStyles();
		int numStyles = styles.length;
		for(int i=0; i<numStyles; i++) {
			// Font-pen styles are not put into the style table; every other style is.
			if(styles[i].getType() != Style.TYPE_FONTPEN) {
				styleTable.addStyle(styles[i]);
			}
		}

		// Each counter is written to its header slot straight away, so the header count always
		// matches the geometries added.
		if (ag instanceof PointFeature) {
			incrementPointCount ();
		} else if (ag instanceof LineFeature) {
			incrementLineCount ();
		} else if (ag instanceof AreaFeature) {
			incrementAreaCount ();
		} else {
			incrementMiscCount ();
		}

		GeometryNode gn = null;
		// An existing root is re-read from the buffer on each add rather than taken from
		// cachedRoot, which the add makes stale.
		cachedRoot = null;
		// A root is read only when the offset points past the first block and the header records
		// at least one level; otherwise the tree is treated as empty.
		if (firstBlockOffset >= BLOCK_SIZE && numLevels != 0) // an R-tree root already exists
		{
			buffer.position (firstBlockOffset);
			gn = (GeometryNode) MapBlock.createBlock(buffer, this);
			gn.readBlock();
		} else {
			// The first geometry starts a one-level tree. numLevels goes from 0 to 1, the new
			// geometry block's offset is stored at header offset 304, and the view bounds are
			// widened to the geometry.
			incrementLevels ();
			firstBlockOffset = getUnusedOffset();
			gn = new GeometryBlock(buffer, this, firstBlockOffset);
			buffer.putInt(304, firstBlockOffset);
			viewBounds.merge(ag.getInternalBounds());
			writeViewBounds();
			// entireBounds is reset here so that the merge after the add leaves it equal to the
			// new geometry's bounds alone.
			entireBounds.initBounds();
		}
		gn.add(ag);
		// The file bounds only grow on insert; shrinking them is left to deleteGeometry.
		entireBounds.merge(ag.getInternalBounds());
		writeEntireBounds();
		writeStyleBlocks();

	}

	/**
	 * Removes the geometry from the tree, lowers the matching count and zeroes the row's entry in
	 * the id file. The return value is whatever the tree delete reports.
	 */
	public boolean deleteGeometry (int currIdOffset, AbstractGeometry ag) throws IOException
	{
		MIByteBuffer buffer = getBuffer();

		IntRect geomIntRect = ag.getInternalBounds();
		// Sorting puts min and max in order so that the edge comparisons below see the same
		// ordering that entireBounds uses.
		geomIntRect.sort();

		if (ag instanceof PointFeature) {
			decrementPointCount ();
		} else if (ag instanceof LineFeature) {
			decrementLineCount ();
		} else if (ag instanceof AreaFeature) {
			decrementAreaCount ();
		} else {
			decrementMiscCount ();
		}

		buffer.position (firstBlockOffset);
		// The delete can drop entries from the root, so a cached copy would go stale.
		cachedRoot = null;
		// The root is always read fresh from the buffer here, because cachedRoot has just been
		// cleared.
		GeometryNode gn = (GeometryNode) MapBlock.createBlock(buffer, this);
		gn.readBlock();
		boolean ok = gn.delete (currIdOffset, ag);
		idFile.setOffset (ag.getRowId(), 0);

		// The file bounds can only shrink when the removed geometry lay on one of their edges, so
		// only then are they recomputed from the root's MBR; a geometry wholly inside them leaves
		// them unchanged.
		if (entireBounds.xmin == geomIntRect.xmin ||
			entireBounds.ymin == geomIntRect.ymin ||
			entireBounds.xmax == geomIntRect.xmax ||
			entireBounds.ymax == geomIntRect.ymax)
		{
			entireBounds = gn.getMBR ();
		}
		return ok;
	}

	public DoubleRect getBounds() {
		return toUserCoordinates(entireBounds);
	}

	/**
	 * Writes the view rectangle at header offset 288, the same four ints readHeader reads after
	 * the file bounds. The buffer position is left after the last int.
	 */
	private void writeViewBounds ()
	{
		MIByteBuffer buffer = getBuffer();

		buffer.position (288);
		buffer.putInt (viewBounds.xmin); buffer.putInt (viewBounds.ymin);
		buffer.putInt (viewBounds.xmax); buffer.putInt (viewBounds.ymax);
	}

	/**
	 * Writes the file bounds at header offset 272, straight after the 256-byte size table, the
	 * magic number, version, block size and units-per-coordinate double.
	 */
	private void writeEntireBounds ()
	{
		MIByteBuffer buffer = getBuffer();

		buffer.position (272);
		buffer.putInt (entireBounds.xmin); buffer.putInt (entireBounds.ymin);
		buffer.putInt (entireBounds.xmax); buffer.putInt (entireBounds.ymax);
	}

	/**
	 * Saves and restores the position, so a header update does not disturb whatever read or write
	 * is in progress at the current position.
	 */
	private void writeByteAt (int offset, byte v)
	{
		MIByteBuffer buffer = getBuffer();

		int oldOff = buffer.position();
		buffer.position (offset);
		buffer.put (v);
		buffer.position (oldOff);
	}

	/**
	 * Same position-preserving write as writeByteAt, for a four-byte int.
	 */
	private void writeIntAt (int offset, int v)
	{
		MIByteBuffer buffer = getBuffer();

		int oldOff = buffer.position();
		buffer.position(offset);
		buffer.putInt(v);
		buffer.position (oldOff);
	}

	/**
	 * Reads the header fields in their fixed order, builds the reference system from the
	 * version-dependent fields, sets up coordTransform and the two CoordSys objects, and finally
	 * reads the style tables.
	 */
	void readHeader () throws IOException
	{
		TabLogger.getLog().trace("MAPFile...");
		MIByteBuffer buffer = getBuffer();

		// The header starts at byte 0 with the 256-entry geometry size table; the "0-3" style
		// comments below count from just after that table.
		buffer.rewind();

		buffer.get(geometrySizeTable);

		magicNumber = buffer.getInt(); // 0-3
		// A wrong magic number stops parsing before any other field is trusted.
		if (magicNumber != MAGIC_NUMBER)
		{
			throw new TABRuntimeException ("Invalid MAP header");
		}
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  Magic Number: " + magicNumber);

		version = buffer.getShort(); // 4-5
		TabLogger.getLog().trace(  (buffer.position() - 2) + "  Version: " + version);

		blockSize = buffer.getShort(); // 6-7
		TabLogger.getLog().trace(  (buffer.position() - 2) + "  Block Size: " + blockSize);

		unitsPerCoord = buffer.getDouble(); // 8-15
		TabLogger.getLog().trace(  (buffer.position() - 8) + "  Units per coord: " + unitsPerCoord);

		entireBounds.set(buffer.getInt(), buffer.getInt(),
			buffer.getInt(), buffer.getInt());
		TabLogger.getLog().trace(  (buffer.position() - 16) + "  Entire Bounds: " + entireBounds);

		viewBounds.set(buffer.getInt(), buffer.getInt(),
			buffer.getInt(), buffer.getInt());
		TabLogger.getLog().trace(  (buffer.position() - 16) + "  Devault view bounds: " + viewBounds);

		firstBlockOffset = buffer.getInt();
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  First block offset: " + firstBlockOffset);

		firstUnusedOffset = buffer.getInt();
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  First unused offset: " + firstUnusedOffset);

		firstStyleOffset = buffer.getInt();
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  First style offset: " + firstStyleOffset);

		numPoints = buffer.getInt();
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  Num of points: " + numPoints);

		numLines = buffer.getInt();
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  Num of lines: " + numLines);

		numAreas = buffer.getInt();
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  Num of areas: " + numAreas);

		numMisc = buffer.getInt();
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  Num of misc: " + numMisc);

		maxVarLengthData = buffer.getInt();
		TabLogger.getLog().trace(  (buffer.position() - 4) + "  Max var length data: " + maxVarLengthData);

		// Fourteen reserved bytes bring the position to 350, where the single-byte fields begin;
		// incrementLevels and setNumStyleBlocks rely on numLevels being at 351 and numStyleBlocks
		// at 360.
		buffer.position(buffer.position() + 14); // skip reserved A

		upcUnits = (byte) (buffer.get() & 0xFF);
		TabLogger.getLog().trace(  (buffer.position() - 1) + "  UPC units: " + upcUnits);

		numLevels = (byte) (buffer.get() & 0xFF);
		TabLogger.getLog().trace(  (buffer.position() - 1) + "  Num of levels: " + numLevels);

		numShifts = (byte) (buffer.get() & 0xFF);
		TabLogger.getLog().trace(  (buffer.position() - 1) + "  Num of shifts: " + numShifts);

		sysQuadrant = (byte) (buffer.get() & 0xFF);
        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Sys quadrant: " + sysQuadrant);

		isSpherical = (buffer.get() != 0);
        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Is spherical: " + isSpherical);

		numGeometryTypes = (byte) (buffer.get() & 0xFF);
        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Num of geometry types: " + numGeometryTypes);

		numPens = (byte) (buffer.get() & 0xFF);
        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Num of pens: " + numPens);

		numBrushes = (byte) (buffer.get() & 0xFF);
        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Num of brushes: " + numBrushes);

		numSymbols = (byte) (buffer.get() & 0xFF);
        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Num of symbols: " + numSymbols);

		numFonts = (byte) (buffer.get() & 0xFF);
        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Num of fonts: " + numFonts);

		numStyleBlocks = (byte) (buffer.get() & 0xFF);
        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Num of style blocks: " + numStyleBlocks);

		// A file that declares fewer geometry types than this code knows gets its size table
		// replaced by the built-in sizes. GEOMETRY_SIZES must fit in the 256-byte table.
		if (numGeometryTypes < AbstractGeometry.NUM_TYPES)
		{
			numGeometryTypes = AbstractGeometry.NUM_TYPES;
			System.arraycopy (AbstractGeometry.GEOMETRY_SIZES, 0, geometrySizeTable,
				0, AbstractGeometry.GEOMETRY_SIZES.length);
		}

		SpatialReferenceSystem srs;

		// only some variations have these fields, so read them
		// in conditional blocks, depending on version.
		if (version >= 200)
		{
			// From version 200 on, the coordinate system, multipliers, offsets, projection
			// parameters and datum shifts follow four reserved bytes.
			buffer.position(buffer.position() + 4); // skip RESERVEDB

			coordSysType = (byte) (buffer.get() & 0xFF);
	        TabLogger.getLog().trace(  (buffer.position() - 1) + "  CoordSys type: " + coordSysType);

			ellipsoidIndex = (byte) (buffer.get() & 0xFF);
	        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Ellipsoid: " + ellipsoidIndex);

			coordUnits = (byte) (buffer.get() & 0xFF);
	        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Coord units: " + coordUnits);

			multiplierX = buffer.getDouble();
	        TabLogger.getLog().trace(  (buffer.position() - 8) + "  MultiplierX: " + multiplierX);

			multiplierY = buffer.getDouble();
	        TabLogger.getLog().trace(  (buffer.position() - 8) + "  MultiplierY: " + multiplierY);

			offsetX = buffer.getDouble();
	        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Offset X: " + offsetX);

			offsetY = buffer.getDouble();
	        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Offset Y: " + offsetY);

			for (int i = 0; i < PARAM_COUNT; i++){
				projectionParams[i] = buffer.getDouble();
			}

			datumShiftX = buffer.getDouble();
	        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Datum shift x: " + datumShiftX);

			datumShiftY = buffer.getDouble();
	        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Datum shift y: " + datumShiftY);

			datumShiftZ = buffer.getDouble();
	        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Datum shift z: " + datumShiftZ);

			// The unit and ellipsoid are looked up by the index bytes just read.
			LinearUnit linearUnit = UnitFactory.createLinearUnit (coordUnits);
			Ellipsoid ellipsoid = new Ellipsoid(ellipsoidIndex);
			HorizontalDatum horDatum = null;
			PrimeMeridian primeMeridian = null;
			// Datum rotations, scale and prime meridian exist only from version 400; older files
			// get a shift-only datum on the Greenwich meridian.
			if (version >= 400)
			{
				datumRotateX = buffer.getDouble();
		        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Datum rotate x: " + datumRotateX);

				datumRotateY = buffer.getDouble();
		        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Datum rotate y: " + datumRotateY);

				datumRotateZ = buffer.getDouble();
		        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Datum rotate z: " + datumRotateZ);

				datumScaleAdjust = buffer.getDouble();
		        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Datum scale adjust: " + datumScaleAdjust);

				primeMeridianLongitude = buffer.getDouble();
		        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Datum prime meridian: " + primeMeridianLongitude);

				horDatum = new HorizontalDatum(ellipsoid,
						datumShiftX, datumShiftY, datumShiftZ,
						datumRotateX, datumRotateY, datumRotateZ, datumScaleAdjust);
				primeMeridian = new PrimeMeridian(primeMeridianLongitude);
			}
			else
			{
				horDatum = new HorizontalDatum(ellipsoid,
						datumShiftX, datumShiftY, datumShiftZ);
				primeMeridian = PrimeMeridian.greenwich;
			}

			// The reference system is built before the version-500 affine fields are read, so
			// those fields never change srs itself.
			srs = CoordSys.createReferenceSystem(coordSysType, linearUnit,
					horDatum, primeMeridian, projectionParams);

			// Version 500 adds the projection-affine flag, the user unit byte, six reserved bytes
			// and six affine coefficients. For older files projAffine keeps its default of false.
			if (version >= MapFile.VERSION_500)
			{
				projAffine = buffer.get() != 0;
		        TabLogger.getLog().trace(  (buffer.position() - 1) + "  Proj affine: " + projAffine);

				userCoordUnits = (byte) (buffer.get() & 0xFF);
		        TabLogger.getLog().trace(  (buffer.position() - 1) + "  User coord units: " + userCoordUnits);

				buffer.position (buffer.position() + 6); // Skip reserved C

				for (int i = 0; i < 6; i++)
				{
					projAffineInfo[i] = buffer.getDouble();
			        TabLogger.getLog().trace(  (buffer.position() - 8) + "  Proj affine info " + i + ": " + projAffineInfo[i]);
				}
			}
		}
		else
		{
			// Before version 200 the scale comes from the decimal shift count. For example,
			// numShifts 2 gives 100, and a non-spherical file with unitsPerCoord 0.5 then gets 100
			// / 0.5 = 200. Spherical files keep 10^numShifts and use the datumless geographic
			// system.
			double scale = Math.pow (10, numShifts);
			if (isSpherical) {
				srs = GeographicCoordinateSystem.datumless;
			} else {
				srs = new NonEarthCoordinateSystem(UnitFactory.createLinearUnit(upcUnits));
				if (unitsPerCoord != 0)	scale /= unitsPerCoord;
			}
			multiplierX = multiplierY = scale;
			offsetX = offsetY = 0;
		}

		// Initialize the affine transforms between user and system coordinates.

		int quadXScale = (sysQuadrant == 1 ||
						  sysQuadrant == 4) ? 1 : -1;
		int quadYScale = (sysQuadrant == 1 ||
						  sysQuadrant == 2) ? 1 : -1;

		// The quadrant flips the axis signs: quadrants 1 and 4 keep x positive, and quadrants 1
		// and 2 keep y positive. For example, quadrant 2 with a multiplier of 1,000,000 gives a
		// scale of -1,000,000 for x and +1,000,000 for y.
		double miScaleX  = quadXScale * multiplierX;
		double miTransX  = quadXScale * offsetX;
		double miScaleY  = quadYScale * multiplierY;
		double miTransY  = quadYScale * offsetY;

		// coordTransform always stays the plain quadrant and multiplier transform. Only
		// coordFromAffine, which feeds systemCoordSys, may be composed with the projection affine
		// below.
		AffineTransform coordFromAffine =
				new AffineTransform(miScaleX, miTransX, miScaleY, miTransY);
		coordTransform =
				new AffineTransform(miScaleX, miTransX, miScaleY, miTransY);

		AffineTransform userAffine = null;
		// With the affine flag set, userCoordSys gets the six stored coefficients alone, while
		// systemCoordSys gets them composed with the multiplier transform. Without it, both use an
		// identity-constructed affine and the multiplier transform respectively.
		if (projAffine)
		{
			if (srs instanceof ProjectedCoordinateSystem)
			{
				projection = ((ProjectedCoordinateSystem) srs).getProjection();
			}
			userAffine = new AffineTransform (projAffineInfo);
			coordFromAffine = new AffineTransform (userAffine, coordFromAffine);
		}
		else
		{
			userAffine = new AffineTransform ();
		}

		try
		{
			// Any failure while building either CoordSys is rethrown unchecked, which aborts the
			// constructor.
			userCoordSys = new CoordSys (srs, userAffine, sysQuadrant, 1.0);
			systemCoordSys = new CoordSys (srs, coordFromAffine, sysQuadrant, 1.0);
			TabLogger.getLog().debug("CoordSys: " + userCoordSys.toMapBasicString());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		// The style tables are read last, after every header field they might depend on has been
		// set.
		styleTable.readStyleTables(buffer);

	}

	/**
	 * Null for a file built through initFromCoordSys, because only readHeader assigns this field.
	 */
	public CoordSys getSystemCoordSys ()
	{
		return systemCoordSys;
	}


	 //writeHeader
	public void writeHeader () throws IOException
	{
        // Writes every header field in exactly the order readHeader reads it, so the two methods
        // must change together.
        TabLogger.getLog().trace("Writing map header");
		int fileSize = getFileSize();
		// A file shorter than the 312-byte header is grown first, with zero bytes, so that the
		// absolute writes below fit.
		if (fileSize < MapFile.HEADER_SIZE_312)
		{
			super.expandFile (1024, (byte) 0);
		}

		MIByteBuffer buffer = getBuffer();

		buffer.position (0);

		buffer.put(geometrySizeTable);

		// Magic number
		buffer.putInt (magicNumber);
		// Version
		buffer.putShort (version);
		// Blocksize
		buffer.putShort (blockSize);
		// Units per coordinate
		buffer.putDouble (unitsPerCoord);
		// Entire bounds
		buffer.putInt(entireBounds.xmin); buffer.putInt (entireBounds.ymin);
		buffer.putInt(entireBounds.xmax); buffer.putInt (entireBounds.ymax);
		buffer.putInt(viewBounds.xmin); buffer.putInt (viewBounds.ymin);
		buffer.putInt(viewBounds.xmax); buffer.putInt (viewBounds.ymax);
		buffer.putInt (firstBlockOffset);  buffer.putInt (firstUnusedOffset);
		buffer.putInt (firstStyleOffset);
		buffer.putInt (numPoints); buffer.putInt (numLines); buffer.putInt (numAreas); buffer.putInt (numMisc);
		buffer.putInt (maxVarLengthData);
		// Fourteen zero bytes fill the reserved area so that upcUnits lands at offset 350, as
		// readHeader expects.
		for (int i = 0; i < 14; i++)
		{
			buffer.put ((byte) 0);
		}
		buffer.put (upcUnits); buffer.put (numLevels); buffer.put (numShifts); buffer.put (sysQuadrant);
		buffer.put (isSpherical ? (byte) 1 : (byte) 0);
		buffer.put (numGeometryTypes);
		buffer.put (numPens); buffer.put (numBrushes); buffer.put (numSymbols); buffer.put (numFonts);
		buffer.put (numStyleBlocks);

		// only write a few fields based on version
		if (version >= 200)
		{
			// These four zero bytes match the reserved bytes readHeader skips before coordSysType.
			for (int i = 0; i < 4; i++)
			{
				buffer.put ((byte) 0);	// Pad for alignment
			}

			buffer.put (coordSysType);
			buffer.put (ellipsoidIndex);
			buffer.put (coordUnits);

			buffer.putDouble (multiplierX);
			buffer.putDouble (multiplierY);
			buffer.putDouble (offsetX);
			buffer.putDouble (offsetY);

			for (int i = 0; i < PARAM_COUNT; i++)
			{
				buffer.putDouble (projectionParams[i]);
			}

			buffer.putDouble (datumShiftX);
			buffer.putDouble (datumShiftY);
			buffer.putDouble (datumShiftZ);
		}

		// Version 400 fields come right after the datum shifts written above, which is where
		// readHeader expects them.
		if (version >= 400)
		{
			buffer.putDouble (datumRotateX);
			buffer.putDouble (datumRotateY);
			buffer.putDouble (datumRotateZ);
			buffer.putDouble (datumScaleAdjust);
			buffer.putDouble (primeMeridianLongitude);
		}

		// The six zero bytes match the reserved area readHeader skips between the user unit byte
		// and the affine coefficients.
		if (version >= MapFile.VERSION_500)
		{
			buffer.put (projAffine ? (byte) 1 : (byte) 0);
			buffer.put (userCoordUnits);
			for (int i = 0; i < 6; i++)
			{
				buffer.put ((byte) 0);
			}
			for (int i = 0; i < 6; i++)
			{
				buffer.putDouble (projAffineInfo[i]);
			}
		}

		// The style tables are written after the fixed header, through the style table.
		writeStyleBlocks ();
	}

	public void writeStyleBlocks ()
	{
		styleTable.writeStyleTables(getBuffer());
	}

    /**
     * Derives every header field for a new version-500 file from a coordinate system, then builds
     * coordTransform with the same quadrant rule readHeader uses.
     */
    private void initFromCoordSys (CoordSys cs) throws Exception
    {
		magicNumber = MAGIC_NUMBER;
		version = VERSION_500;
	    blockSize = BLOCK_SIZE;
		numGeometryTypes = AbstractGeometry.NUM_TYPES;
		System.arraycopy (AbstractGeometry.GEOMETRY_SIZES, 0, geometrySizeTable,
			0, AbstractGeometry.GEOMETRY_SIZES.length);

		userCoordSys = cs;
		// Type 0 with a linear unit index marks a non-earth system; such a system gets no datum or
		// ellipsoid fields.
		if (userCoordSys.isNonEarth())
		{
			coordSysType = 0;
			coordUnits = (byte) UnitUtil.getLinearUnitIndex(userCoordSys.getLinearUnit ());
		}
		else
		{
			// Long/lat systems get type 1, the spherical flag and an angular unit index. Projected
			// systems take their type and up to PARAM_COUNT parameters from the projection, and
			// fall back to type 0 when the projection is of another kind.
			if (userCoordSys.isLongLat ())
	        {
	            coordSysType = 1;
	            isSpherical = true;
				coordUnits = (byte) UnitUtil.getAngularUnitIndex (
						userCoordSys.getAngularUnit ());
	        }
	        else
	        {
				coordUnits = (byte) UnitUtil.getLinearUnitIndex (
						userCoordSys.getLinearUnit ());
				Projection proj = userCoordSys.getProjection ();
				if (proj instanceof MIProProjection)
				{
					MIProProjection miProj = (MIProProjection) proj;
					coordSysType = (byte) miProj.getType ();
					double[] miProProjParam = miProj.getParamArray(AngularUnit.degree, miProj.getLinearUnit ());
					// Copies the parameters in degrees and in the projection's own linear unit;
					// the source array must not be longer than projectionParams.
					System.arraycopy (miProProjParam, 0, projectionParams, 0, miProProjParam.length);
				}
				else
				{
					coordSysType = 0;
				}
	        }

			// The ellipsoid index, datum shifts, rotations, scale and prime meridian, converted to
			// degrees, all come from the system's geographic base.
			GeographicCoordinateSystem gcs = userCoordSys.getGeographicCoordinateSystem ();
			HorizontalDatum hDatum = gcs.getHorizontalDatum ();
			PrimeMeridian primeMeridian = gcs.getPrimeMeridian ();
			ellipsoidIndex = (byte) hDatum.getEllipsoid().getIndex();
			datumShiftX = hDatum.getShiftX();
			datumShiftY = hDatum.getShiftY ();
			datumShiftZ = hDatum.getShiftZ ();
			datumRotateX = hDatum.getRotateX ();
			datumRotateY = hDatum.getRotateY ();
			datumRotateZ = hDatum.getRotateZ ();
			datumScaleAdjust = hDatum.getScaleAdjust ();
			primeMeridianLongitude = AngularUnit.degree.convert(
					primeMeridian.getLongitude (), primeMeridian.getAngularUnit ());
		}

		// Meters are used when the system reports no linear unit.
		LinearUnit linearUnit = (cs.getLinearUnit () != null ? cs.getLinearUnit () : LinearUnit.meter);
		if (cs.isLongLat ())
        {
			sysQuadrant = 2;
            // 10e5 equals 1,000,000, matching numShifts 6, so one degree becomes a million system
            // units. Quadrant 2 flips the x sign.
            multiplierX = 10e5;
	        numShifts = 6;
		}
		else if (cs.isProjected ())
	    {
			sysQuadrant = 1;
			// For a unit with 1 meter per unit this gives 100,000,000 / 4,007,516, about 24.95
			// system units per unit.
			multiplierX = (10e7 * linearUnit.getMetersPerUnit ()) / STANDARD_SCALE;
	        numShifts = 1;
	    }
	    else
	    {
			sysQuadrant = 1;
			multiplierX = 1;
	        numShifts = 1;
	    }
        multiplierY = multiplierX;
        offsetY = offsetX = 0;

		// unitsPerCoord is 1.0 converted from the angular unit (degree when none is reported) into
		// linearUnit.
		upcUnits = (byte) UnitUtil.getLinearUnitIndex(linearUnit);
		unitsPerCoord = UnitUtil.convert (1.0, (cs.getAngularUnit () != null ? cs.getAngularUnit () : AngularUnit.degree), linearUnit);

		int quadXScale = (sysQuadrant == 1 ||
						  sysQuadrant == 4) ? 1 : -1;
		int quadYScale = (sysQuadrant == 1 ||
						  sysQuadrant == 2) ? 1 : -1;

		double miScaleX  = quadXScale * multiplierX;
		double miTransX  = quadXScale * offsetX;
		double miScaleY  = quadYScale * multiplierY;
		double miTransY  = quadYScale * offsetY;

		// Offsets are always zero here, so only the quadrant signs and the multipliers shape the
		// transform.
		coordTransform =
				new AffineTransform(miScaleX, miTransX, miScaleY, miTransY);
    }

	/**
	 * Masks off the top bit of the table byte. For example, a stored 0x85 reads as the Java byte
	 * -123, and -123 & 0x7F gives 5.
	 */
	public int getGeometrySize (int geometryType)
	{
		return (geometrySizeTable[geometryType] & 0x7F);
	}

	short getVersion()
	{
		return version;
	}

	short getBlockSize ()
	{
		return blockSize;
	}

	IntRect getEntireBounds ()
	{
		return entireBounds;
	}

    IntRect getSystemViewBounds()
    {
        return viewBounds;
    }

    public DoubleRect getViewBounds()
	{
		return toUserCoordinates(viewBounds);
	}

	/**
	 * The new rectangle is converted to system coordinates and written to header offset 288 at
	 * once.
	 */
	public void setViewBounds (DoubleRect dr)
	{
	    viewBounds = toSystemCoordinates(dr);
	    writeViewBounds();
	}

	public int getNumPointGeometries ()
	{
		return numPoints;
	}

	/**
	 * Each of these counter methods changes the field and rewrites its header slot: points at 316,
	 * lines at 320, areas at 324 and misc at 328.
	 */
	private void incrementPointCount ()
	{
		numPoints++;
		writeIntAt (316, numPoints);
	}

	private void decrementPointCount ()
	{
		numPoints--;
		writeIntAt (316, numPoints);
	}

	public int getNumLineGeometries ()
	{
		return numLines;
	}

	private void incrementLineCount ()
	{
		numLines++;
		writeIntAt (320, numLines);
	}

	private void decrementLineCount ()
	{
		numLines--;
		writeIntAt (320, numLines);
	}

	public int getNumAreaGeometries ()
	{
		return numAreas;
	}

	private void incrementAreaCount ()
	{
		numAreas++;
		writeIntAt (324, numAreas);
	}

	private void decrementAreaCount ()
	{
		numAreas--;
		writeIntAt (324, numAreas);
	}

	public int getNumMiscGeometries ()
	{
		return numMisc;
	}

	private void incrementMiscCount ()
	{
		numMisc++;
		writeIntAt (328, numMisc);
	}

	private void decrementMiscCount ()
	{
		numMisc--;
		writeIntAt (328, numMisc);
	}

	/**
	 * numLevels is a single header byte at offset 351, and addGeometry treats 0 as an empty tree.
	 */
	void incrementLevels ()
	{
		numLevels++;
		writeByteAt (351, numLevels);
	}

	void decrementLevels ()
	{
		numLevels--;
		writeByteAt (351, numLevels);
	}


	public int getNumStyleBlocks ()
	{
		return numStyleBlocks;
	}

	/**
	 * The value is cast to a byte before it is stored at offset 360, so only its low eight bits
	 * are kept.
	 */
	public void setNumStyleBlocks (int i)
	{
		numStyleBlocks = (byte) i;
		writeByteAt (360, numStyleBlocks);
	}

	public int getFirstStyleOffset ()
	{
		return firstStyleOffset;
	}

	public void setFirstStyleOffset (int o)
	{
		firstStyleOffset = o;
		writeIntAt (312, firstStyleOffset);
	}

	/**
	 * Sets the number of each kind of style in this table. A max of 256 styles of each style type are allowed.
	 * @param p number of pen styles
	 * @param b number of brush styles
	 * @param s number of symbol styles
	 * @param f number of font styles
	 * @throws TABRuntimeException if any of the parameters are greater than 255
	 */
	public void setNumberOfStyles (int p, int b, int s, int f)
	{
		// Do bounds checking
		if (!(p<=255 && b<=255 && s<=255 && f<=255) ) {
			throw new TABRuntimeException ("Exceeded limit of 256 styles");
		}
		// Values up to 255 fit the unsigned byte on disk; for example 200 is held as the Java byte
		// -56 with the same bits.
		numPens = (byte) p;
		numBrushes = (byte) b;
		numSymbols = (byte) s;
		numFonts = (byte) f;
		MIByteBuffer buffer = getBuffer();
		int oldPos = buffer.position();
		// The four counts occupy consecutive header bytes 356 to 359, in the same order readHeader
		// reads them.
		buffer.position(356);
		buffer.put(numPens);
		buffer.put(numBrushes);
		buffer.put(numSymbols);
		buffer.put(numFonts);
		buffer.position(oldPos);
	}

	/**
	 * A value of 0 (or less) means the free list is empty, and getUnusedOffset then grows the file
	 * instead.
	 */
	public void setFirstUnusedOffset (int newOffset)
	{
		firstUnusedOffset = newOffset;
		writeIntAt (308, firstUnusedOffset);
	}

	/**
	 * Retrieves the CoordSys for this map
	 */
	public CoordSys getCoordSys() {
		return userCoordSys;
	}

	/**
	 * Moving the root invalidates the cached root, so the cache is cleared before the offset
	 * changes.
	 */
	void setFirstBlockOffset (int offset)
	{
		cachedRoot = null;

		firstBlockOffset = offset;
		writeIntAt (304, firstBlockOffset);
	}

	/**
	 * Returns the offset of a block the caller may overwrite: the head of the free list, or, when
	 * the list is empty, the first block of space newly appended to the file.
	 */
	public int getUnusedOffset()
	{
		MIByteBuffer buffer = getBuffer();
		int offset = firstUnusedOffset;

		// The free list is not empty, so hand out its head. The block getNextUnusedBlock returns
		// becomes the new head, and a null result empties the list.
		if (firstUnusedOffset > 0) { //There are unused blocks
			UnusedBlock ub = new UnusedBlock (buffer, this, firstUnusedOffset);
			ub.readBlock();
			MapBlock mb = ub.getNextUnusedBlock ();
			if (mb != null) {
				mb.readBlock();
				setFirstUnusedOffset (mb.getBlockOffset());
			} else {
				setFirstUnusedOffset(0);
			}

		} else {
			try {
				// We must append a block at the end of the file to satisfy the request.
				offset = buffer.limit();
				// Expand by several blocks at once to avoid repeated calls to expandFile
				this.expandFile(FileAccess.EXPAND_SIZE * BLOCK_SIZE, (byte) 0);
				// Now we must parse out the newly allocated file space into blocks that are initalized as "Deleted"
				int i = buffer.limit()-BLOCK_SIZE;
				// The new blocks other than the returned one are pushed onto the free list from
				// the last one down. For example, growing from 2048 to 4096 bytes returns 2048 and
				// pushes 3584, 3072 and 2560, which leaves 2560 at the head of the list.
				while(i>offset)
				{
					markBlockUnused(i);
					i-=BLOCK_SIZE;
				}
			} catch( IOException e) {
				throw  new RuntimeException(e);
			}
		}
		return offset;

	}

	/**
	 * Deletes the specified block from the MapFile. It will become the first linked block in the list of unused blocks
	 *
	 * @param offset -- The byte offset of the block to delete.
	 */
	public void deleteBlock(int offset) {
		// Frees a block and whatever hangs off it, then restores the buffer position the caller
		// had.
		MIByteBuffer buffer = getBuffer();
		int oldPos = buffer.position();

		buffer.position(offset);
		// The two-byte type at the start of the block decides how much more gets freed.
		short dataType = MapBlock.peekBlockType(buffer);

		int curPos = offset;

		switch(dataType) {
			case MapBlock.TYPE_GEOMETRY:
				// Delete the geometry block's first data block as well
				GeometryBlock geomBlock = new GeometryBlock(buffer, this, offset);
				geomBlock.readBlock();
				int nextBlockOffset = geomBlock.getFirstDataBlockOffset();
				// The first data block is freed as well, but only when its offset is above 512 for
				// files before version 500 and above 1024 from version 500 on.
				if(nextBlockOffset > getDefaultBlockSize()) {
					deleteBlock(nextBlockOffset);
				}
				markBlockUnused(offset);
				break;
			case MapBlock.TYPE_DATA:
			case MapBlock.TYPE_STYLE:
				// Traverse the linked list of data blocks and mark them all as deleted
				while(curPos > 0) {
					// Data and style blocks keep the next block's offset at byte 4; the chain is
					// followed until that offset is zero or negative.
					int nextOffset = buffer.getInt(curPos + 4);
					markBlockUnused(curPos);
					curPos = nextOffset;
				}
				break;
			default:
				markBlockUnused(offset);
		}

		buffer.position(oldPos);
	}

	/**
	 * 512 bytes for files before version 500 and 1024 bytes from version 500 on; deleteBlock uses
	 * this as a threshold.
	 */
	private int getDefaultBlockSize() {
		return version < MapFile.VERSION_500 ? BLOCK_SIZE : BLOCK_SIZE * 2;
	}

	/**
	 * Pushes one block onto the free list: the type becomes unused, the old head is stored at byte
	 * 2, and the block becomes the new head.
	 */
	private void markBlockUnused(int offset) {
		MIByteBuffer buffer = getBuffer();
		// Only block-aligned offsets are accepted; for example 1030 throws, because 1030 % 512 is
		// 6.
		if(offset % BLOCK_SIZE != 0) {
			throw new TABRuntimeException("Unable to delete block: position is not at the beginning of a block.");
		}
		buffer.putShort(offset, MapBlock.TYPE_UNUSED);
		buffer.putInt(offset+2, firstUnusedOffset);
		setFirstUnusedOffset(offset);
	}

	public StyleTable getStyleTable ()
	{
		return styleTable;
	}

	/**
	 * Runs the inverse of coordTransform over from.length/2 x,y pairs, so a trailing odd value is
	 * left alone.
	 */
	public void toUserCoordinates (double[] from, double[] to)
	{
		coordTransform.safeInverse(from, 0, to, 0, from.length/2);
	}

	public DoubleRect toUserCoordinates (IntRect ir)
	{
		double[] from = new double[4];
		from[0] = ir.xmin;
		from[1] = ir.ymin;
		from[2] = ir.xmax;
		from[3] = ir.ymax;
		// Converts in place inside the scratch array: min and max corners become two points, and
		// they are not reordered afterwards.
		toUserCoordinates(from, from);
		return new DoubleRect(from[0], from[1], from[2], from[3]);
	}

	public DoublePoint toUserCoordinates (IntPoint ip)
	{
		double[] from = new double[2];
		from[0] = ip.x;
		from[1] = ip.y;
		toUserCoordinates(from, from);
		return new DoublePoint(from[0], from[1]);
	}

	public DoublePoint toUserCoordinates (DoublePoint ip)
	{
		double[] from = new double[2];
		from[0] = ip.x;
		from[1] = ip.y;
		toUserCoordinates(from, from);
		return new DoublePoint(from[0], from[1]);
	}

	/**
	 * The (int) cast drops the fraction toward zero, so -2.7 becomes -2, and values outside the
	 * int range become Integer.MIN_VALUE or Integer.MAX_VALUE.
	 */
	public int[] toSystemCoordinates (double[] pts)
	{
		double[] tmp = new double[pts.length];
		int[] intPts = new int[pts.length];
		toSystemCoordinates(pts, tmp);
		for(int i=0; i<tmp.length; i++) intPts[i] = (int) tmp[i];
		return intPts;
	}

	public void toSystemCoordinates (double[] from, double[] to)
	{
		coordTransform.forward(from, 0, to, 0, from.length/2);
	}

	/**
	 * Both scale getters read coordTransform alone, so any projection affine does not affect them.
	 */
	public double getScaleFactorX() {
		double[] matrix = new double[6];
		coordTransform.getCoefficients(matrix);
		return matrix[0];
	}

	public double getScaleFactorY() {
		double[] matrix = new double[6];
		coordTransform.getCoefficients(matrix);
		return matrix[4];
	}

	public IntRect toSystemCoordinates (DoubleRect dr)
	{
		double[] pts = new double[4];
		pts[0] = dr.xmin;
		pts[1] = dr.ymin;
		pts[2] = dr.xmax;
		pts[3] = dr.ymax;
		int[] intPts = toSystemCoordinates(pts);
		return new IntRect(intPts[0], intPts[1], intPts[2], intPts[3]);
	}

	public IntPoint toSystemCoordinates (DoublePoint point)
	{
		double[] pts = new double[2];
		pts[0] = point.x;
		pts[1] = point.y;
		int[] intPts = toSystemCoordinates(pts);
		return new IntPoint(intPts[0], intPts[1]);
	}


	/**
	 * Reads the root fresh from firstBlockOffset and prints the tree depth-first, starting with an
	 * empty prefix.
	 */
	public void printRTree (PrintStream ps)
	{
		MIByteBuffer buffer = getBuffer ();
		ArrayList[] rTreeLevels = new ArrayList[numLevels];
		for (int i = 0; i < rTreeLevels.length; i++)
		{
			rTreeLevels[i] = new ArrayList ();
		}

		buffer.position (firstBlockOffset);
		GeometryNode gn = (GeometryNode) MapBlock.createBlock( buffer, this);
		gn.readBlock ();

		printNode (ps, gn, "");
	}

	/**
	 * Prints each node's offset and MBR. Leaves print one line per geometry with its row id and
	 * bounds, and branches recurse with "|-----" added to the prefix for each level.
	 */
	private void printNode (PrintStream ps, GeometryNode gn, String preStr)
	{
		ps.println (preStr + " " + ((MapBlock) gn).getBlockOffset () + ": " + gn.getMBR ());
		for (int i = 0; i < gn.getChildCount (); i++)
		{
			if (gn instanceof GeometryBlock)
			{
				AbstractGeometry ag = ((GeometryBlock) gn).getGeometryAt (i);
				ps.println(preStr + "--|--- " + ag.getRowId() + ": " + ag.getInternalBounds ());
			}
			else
			{
				printNode (ps, ((IndexBranch) gn).getChild (i), preStr + "|-----");
			}
		}
	}

	/**
	 * Marks a geometry deleted without touching the tree, the counters or the bounds: DELETED_MASK
	 * is ORed into the int that starts one byte after the offset.
	 */
	public void deleteGeometry (int offset)
	{
		MIByteBuffer buf = getBuffer ();
		int value = buf.getInt (offset + 1);
		int newValue = value | AbstractGeometry.DELETED_MASK;
		buf.putInt (offset + 1, newValue);
	}

	/* ********************* Constants *********************************/
	private static final int STANDARD_SCALE = 4007516;
	// the file's basic block size
	final static int BLOCK_SIZE = 0x200; // (512)

	/**
	 * readHeader refuses any file whose header does not hold this value.
	 */
	private static final int MAGIC_NUMBER = 42424242;

	// versions in each format
	private static final int VERSION_500 = 0x01F4; // (500)

	/**
	 * The number of projection parameter doubles stored in the header, and the size of
	 * projectionParams.
	 */
	private static final int PARAM_COUNT = 6;

	private static final int VERSION_105 = 0x0069; // (105)
	private static final int VERSION_216 = 0x00D8; // (216)
	private static final int HEADER_SIZE_256 = 0x0100; // (256)
	/**
	 * writeHeader grows any file shorter than this header size before writing into it.
	 */
	private static final int HEADER_SIZE_312 = 0x0138; // (312)
	private static final int HEADER_SIZE_312_ALT = 0x0138; // (312)

	/**
	 * userCoordSys is what callers see through getCoordSys; systemCoordSys also carries the
	 * projection affine when one is present.
	 */
	private CoordSys userCoordSys;
	private CoordSys systemCoordSys = null;
	/**
	 * Maps user coordinates forward to system integers and back through its inverse. It is built
	 * from the quadrant signs, the multipliers and the offsets only.
	 */
	private AffineTransform coordTransform;
	private Projection projection = null;

	/**
	 * Holds the root node between queries. It is only ever set to an index branch and is cleared
	 * by setFirstBlockOffset, addGeometry and deleteGeometry.
	 */
	private GeometryNode cachedRoot = null;

	/**
	 * The table used to determine geometry type size.
	 */
	byte[] geometrySizeTable = new byte[256];
/**
	 * The values which mark the file as a valid Map file.
	 */
	int magicNumber;

	/**
	 * The version number of the MIFile format
	 */
	short version;
	/**
	 * Size of a data "block" in the file
	 */
	short blockSize;

	/**
	 * Units per coordinate.
	 */
	double unitsPerCoord;

	/**
	 * A rectangle which bounds all the geometric information within the file.
	 */
	IntRect entireBounds = new IntRect();

	/**
	 * The default view bounds of the file.
	 */
	IntRect viewBounds;;

	/**
	 * The offset into this file that is the first block that contains geometric information
	 */
	int firstBlockOffset;

	/**
	 * The unused offset into the file so that geometry can be added to the file as easily as possible.
	 */
	int firstUnusedOffset;

	/**
	 * The offset where style information can be found in the Map file.
	 */
	int firstStyleOffset;

	/**
	 * The number of point geometries in the file.
	 */
	int numPoints;

	/**
	 * The number of line geometries in the file.
	 */
	int numLines;

	/**
	 * The number of area geometries in the file.
	 */
	int numAreas;

	/**
	 * The number of non-point, non-line, and non-area geometries in the file.
	 */
	int numMisc;

	/**
	 * The maximum length of any variable length field.
	 */
	int maxVarLengthData;

	/**
	 * Index of the linear unit of the coordinates.
	 */
	byte upcUnits;

	/**
	 * The number of R-Tree levels.
	 */
	byte numLevels;

	/**
	 * The number of decimal shifts applied to coordinates.
	 */
	byte numShifts;

	/**
	 * A value representing the Quadrant in which the x and y coordinates increase.
	 */
	byte sysQuadrant;

	/**
	 * Indicates whether the x,y coordinate system is spherical.
	 * The value is set to 1 if the coordinate system is spherical (long/lat).
	 */
	boolean isSpherical;

	/**
	 * The number of geometry types possible in this file.
	 */
	byte numGeometryTypes;

	/**
	 * The number of pens that reside in this file.
	 */
	byte numPens;

	/**
	 * The number of brushes that reside in this file.
	 */
	byte numBrushes;

	/**
	 * The number of symbols that reside in this file.
	 */
	byte numSymbols;

	/**
	 * The number of fonts that reside in this file.
	 */
	byte numFonts;

	/**
	 * The number of blocks devoted to styles in this file.
	 */
	byte numStyleBlocks;

	/**
	 * Specifies the coordSysType
	 */
	byte coordSysType;

	/**
	 * Specifies the ellipsoid
	 */
	byte ellipsoidIndex;

	/**
	 * Specifies the units on the map
	 */
	byte coordUnits;

	/**
	 * MultiplierX for the map
	 */
	double multiplierX;
	/**
	 * Paired with multiplierX; together they scale x and y before the quadrant sign is applied.
	 */
	double multiplierY;
	/**
	 * Offsets added to the transform. initFromCoordSys sets them to zero, and files before version
	 * 200 always get zero.
	 */
	double offsetX;
	double offsetY;
	/**
	 * Holds PARAM_COUNT doubles, read and written in order straight after the offsets.
	 */
	double [] projectionParams;
	/**
	 * Datum shifts, present from version 200 on; they are the only datum values files before
	 * version 400 carry.
	 */
	double datumShiftX;
	double datumShiftY;
	double datumShiftZ;
	/**
	 * Rotations and scale adjust are only read and written for version 400 and later.
	 */
	double datumRotateX;
	double datumRotateY;
	double datumRotateZ;
	double datumScaleAdjust;
	/**
	 * Kept in degrees; initFromCoordSys converts the meridian longitude to degrees before storing
	 * it.
	 */
	double primeMeridianLongitude;
	/**
	 * True only when a version-500 header sets it; it decides whether projAffineInfo is applied
	 * when the CoordSys objects are built.
	 */
	boolean projAffine;
	byte userCoordUnits;
	/**
	 * Six affine coefficients, used only when projAffine is true and written only for version 500
	 * and later.
	 */
	double [] projAffineInfo;
}
