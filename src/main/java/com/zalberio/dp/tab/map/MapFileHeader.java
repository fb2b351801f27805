/*
 * Parses the .map header and builds the file's coordinate system and style tables. It reads the
 * 256-byte type table and fixed little-endian integer fields. It then reads the projection and
 * datum fields the version provides and combines a reference system with an affine transform built
 * from scale, skew and axis-order signs. Finally it walks the linked chain of style blocks into
 * four lists, each starting with a default entry. The fields are package-visible and are read
 * directly by MapFile, GeometryReader and SearchFeatureSet.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.HorizontalDatum;
import com.zalberio.coordsys.NonEarthCoordinateSystem;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.SpatialReferenceSystem;
import com.zalberio.io.LittleEndianDataInput;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.FontName;
import com.zalberio.tab.styles.FontStyle;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.IntRect;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * MapFile header.
 * 
 */
public class MapFileHeader {
	int reserved = 0;

	// pen styles
	List pens;

	// brush styles
	List brushes;

	// symbol styles
	List symbols;

	// font styles
	List fonts;

	/* Format fields */

	CoordSys coordSys;

	/**
	 * Filled first from the start of the file; the low seven bits of each entry give a record size
	 * used through MapFile.getTypeCode.
	 */
	byte[] typeTable = new byte[MapFile.TYPE_TABLE_SIZE];

	int magic;

	short version;

	short headerSize;

	double unitScale;

	IntRect bounds = new IntRect();

	IntRect extent = new IntRect();

	int firstBlockOffset;

	int indexOffset;

	int styleBlockStart;

	int dataOffset;

	int dataSize;

	int levelOffset;

	int levelSize;

	int indexSize;

	short nonEarthUnitCode;

	short levelCount;

	short coordExponent;

	short axisOrder;

	boolean datumless;

	short typeTableSize;

	short penCount;

	short brushCount;

	short symbolCount;

	short fontCount;

	short styleBlockCount;

	short projectionCode;

	short ellipsoidCode;

	short unitCode;

	double scaleX;

	double scaleY;

	double skewX;

	double skewY;

	double[] projectionParams = new double[6];

	double datumDx;

	double datumDy;

	double datumDz;

	double datumRx;

	double datumRy;

	double datumRz;

	double datumScale;

	double meridianLongitude;

	boolean hasAffine;

	short affineCount;

	double[] affineParams = new double[6];

	void read(RandomAccessFile file, MapFile mapFile) throws Exception {

		// All multi-byte values are little-endian; the seek is needed because the header starts at
		// offset 0, wherever the shared file pointer is.
		DataInput dataInput = new LittleEndianDataInput(file);
		file.seek(0);

		// type table
		dataInput.readFully(typeTable);

		// integers
		magic = dataInput.readInt();
		if (magic != MapFile.MAGIC_NUMBER)
			throw new MapFileException("Invalid header");
		version = dataInput.readShort();
		headerSize = dataInput.readShort();
		unitScale = dataInput.readDouble();
		bounds.read(dataInput);
		extent.read(dataInput);
		firstBlockOffset = dataInput.readInt();
		indexOffset = dataInput.readInt();
		styleBlockStart = dataInput.readInt();
		dataOffset = dataInput.readInt();
		dataSize = dataInput.readInt();
		levelOffset = dataInput.readInt();
		levelSize = dataInput.readInt();
		indexSize = dataInput.readInt();

		// These 14 bytes are passed over unread.
		dataInput.skipBytes(14);
		nonEarthUnitCode = (short) dataInput.readUnsignedByte();
		levelCount = (short) dataInput.readUnsignedByte();
		coordExponent = (short) dataInput.readUnsignedByte();
		axisOrder = (short) dataInput.readUnsignedByte();

		datumless = dataInput.readBoolean();
		typeTableSize = (short) dataInput.readUnsignedByte();
		penCount = (short) dataInput.readUnsignedByte();
		brushCount = (short) dataInput.readUnsignedByte();
		symbolCount = (short) dataInput.readUnsignedByte();
		fontCount = (short) dataInput.readUnsignedByte();
		styleBlockCount = (short) dataInput.readUnsignedByte();

		// A table declaring fewer than 51 entries is overwritten with TabGeometry.TYPE_SIZES and
		// treated as 51 long, so type checks and record skipping use those sizes.
		if (typeTableSize < 51) {
			// smaller type table: patch it with the default type sizes
			typeTableSize = 51;

			System.arraycopy(TabGeometry.TYPE_SIZES, 0, typeTable, 0,
					TabGeometry.TYPE_SIZES.length);
		}

		SpatialReferenceSystem refSystem;
		// Version 200 and up reads an explicit projection; older files get either the datumless
		// geographic system or a non-earth system built from nonEarthUnitCode.
		if (version >= 200) {
			dataInput.skipBytes(4);
			projectionCode = (short) dataInput.readUnsignedByte();
			ellipsoidCode = (short) dataInput.readUnsignedByte();
			unitCode = (short) dataInput.readUnsignedByte();

			scaleX = dataInput.readDouble();
			scaleY = dataInput.readDouble();
			skewX = dataInput.readDouble();
			skewY = dataInput.readDouble();

			for (int i = 0; i < 6; ++i)
				projectionParams[i] = dataInput.readDouble();

			datumDx = dataInput.readDouble();
			datumDy = dataInput.readDouble();
			datumDz = dataInput.readDouble();

			LinearUnit unit = UnitFactory.createLinearUnit(unitCode);
			HorizontalDatum datum;
			PrimeMeridian meridian;
			Ellipsoid ellipsoid = new Ellipsoid(ellipsoidCode);
			// Version 400 and up adds three rotations, a scale and a prime meridian. Versions 200
			// to 399 use the three-shift datum and Greenwich.
			if (version >= 400) {
				datumRx = dataInput.readDouble();
				datumRy = dataInput.readDouble();
				datumRz = dataInput.readDouble();
				datumScale = dataInput.readDouble();
				meridianLongitude = dataInput.readDouble();

				datum = new HorizontalDatum(ellipsoid, datumDx, datumDy,
						datumDz, datumRx, datumRy, datumRz, datumScale);
				meridian = new PrimeMeridian(meridianLongitude);
			} else {
				datum = new HorizontalDatum(ellipsoid, datumDx, datumDy, datumDz);
				meridian = PrimeMeridian.greenwich;
			}

			refSystem = CoordSys.createReferenceSystem(projectionCode, unit,
					datum, meridian, projectionParams);

			// version 5 extensions
			if (version >= 500) {
				// Version 500 and up adds an affine flag, a count, six skipped bytes and six
				// affine parameters. Otherwise hasAffine stays false.
				hasAffine = dataInput.readBoolean();
				this.affineCount = (short) dataInput.readUnsignedByte();
				dataInput.skipBytes(6);

				for (int i = 0; i < 6; ++i)
					affineParams[i] = dataInput.readDouble();
			}
		} else {
			// Both axes get 10 to the power of coordExponent, divided by unitScale for non-earth
			// files when it is non-zero. For example, an exponent of 6 with unitScale 2 gives
			// 500000.
			double scale = Math.pow(10, coordExponent);

			if (datumless)
				refSystem = GeographicCoordinateSystem.datumless;
			else {
				refSystem = new NonEarthCoordinateSystem(UnitFactory
						.createLinearUnit(nonEarthUnitCode));
				if (unitScale != 0)
					scale /= unitScale;
			}

			scaleX = scale;
			scaleY = scale;
			skewX = skewY = 0.0f;
		}

		// axis order decides the sign of each axis
		int signX = (axisOrder == 1 || axisOrder == 4) ? 1 : -1;
		int signY = (axisOrder == 1 || axisOrder == 2) ? 1 : -1;

		// Each skew term takes the sign of its own axis, like the scale beside it.
		AffineTransform affine = new AffineTransform(scaleX * signX, skewX
				* signX, scaleY * signY, skewY * signY);
		if (hasAffine) {
			AffineTransform affine2 = new AffineTransform(affineParams);
			// When an affine block was read, its transform is combined with the scaled one, and
			// the result replaces it.
			affine = new AffineTransform(affine2, affine);
		}
		coordSys = new CoordSys(refSystem, affine, axisOrder, 1.0);
		// Style blocks are read last, through a FeatureReader on the same MapFile and its open
		// file.
		readStyleBlocks(mapFile);
	}

	private void readStyleBlocks(MapFile map) throws IOException {

		// The capacity is the count plus one for the default entry added first.
		pens = new ArrayList(penCount + 1);
		brushes = new ArrayList(brushCount + 1);
		symbols = new ArrayList(symbolCount + 1);
		fonts = new ArrayList(fontCount + 1);
		// Each list starts with a default at index 0, so the file's first style sits at index 1,
		// and MapFile's out-of-range lookups return the default.
		pens.add(Pen.DEFAULT_PEN);
		brushes.add(Brush.DEFAULT_BRUSH);
		symbols.add(Symbol.DEFAULT_SYMBOL);
		fonts.add(FontName.DEFAULT_FONT);

		FeatureReader featureReader = new FeatureReader(map);

		int offset = styleBlockStart, blockCount = 0;
		// The chain ends at a zero next-offset or after styleBlockCount blocks, whichever comes
		// first.
		while (offset != 0 && blockCount < styleBlockCount) {

			// read block

			featureReader.seek(offset);

			// Every block in the chain must have block type 5.
			if (featureReader.getBlockType() != 5)
				throw new MapFileException("Invalid style block");
			int p = featureReader.getBlockEnd();

			// Records run until the block end. Each has a type byte and an int size, but the
			// position moves only by what the chosen read method consumes.
			while (featureReader.getPosition() < p) {
				int type = featureReader.readUnsignedByte(), size = featureReader
						.readInt();
				switch (type) {
				case MapFile.STYLE_PEN: {
					pens.add(readPen(featureReader));
					break;
				}

				case MapFile.STYLE_BRUSH: {
					brushes.add(readBrush(featureReader));
					break;
				}

				case MapFile.STYLE_FONT: {
					fonts.add(readFont(featureReader));
					break;
				}

				case MapFile.STYLE_SYMBOL: {
					symbols.add(readSymbol(featureReader));
					break;
				}

				default:
					throw new MapFileException("Invalid style type");
				}
			}
			offset = featureReader.getNextOffset();
			blockCount++;
		}

	}

	private final static Pen readPen(DataInput dataInput) throws IOException {
		int t = dataInput.readUnsignedByte();
		int n = dataInput.readUnsignedByte();
		int s = dataInput.readUnsignedByte();

		// read colour data
		int red = dataInput.readUnsignedByte();
		int green = dataInput.readUnsignedByte();
		int blue = dataInput.readUnsignedByte();
		Color colour = new Color(red, green, blue);

		// A non-zero s or a t above 7 marks a width given in tenths. When t is 8 or more, t minus
		// 8 becomes the high byte. For example, t=9 and s=44 give 300, a width of 30.0.
		if ((s != 0) || t > 7) {

			short s1 = (short) (s & 0xFF);
			if (t >= 8) {
				t = (t - 8);
				s1 = (short) (((s & 0xFF) << 0) + ((t & 0xFF) << 8));
			}

			return new Pen(s1 / 10.0f, n, colour);
		}

		// A t of 0 with n other than 1 is turned into t=1, n=2.
		if (t == 0 && n != 1) {
			t = 1;
			n = 2;
		}
		return new Pen(t, n, colour);
	}

	private final static Brush readBrush(DataInput dataInput)
			throws IOException {

		short index = (short) dataInput.readUnsignedByte();
		boolean isOpaque = dataInput.readBoolean();
		Color fgColour = new Color(dataInput.readUnsignedByte(), dataInput
				.readUnsignedByte(), dataInput.readUnsignedByte());
		Color bgColour = new Color(dataInput.readUnsignedByte(), dataInput
				.readUnsignedByte(), dataInput.readUnsignedByte());

		return new Brush(fgColour, bgColour, isOpaque, index);
	}

	private final static FontName readFont(DataInput dataInput)
			throws IOException {
		// The name occupies a fixed 32 bytes and ends at the first zero byte, or after all 32 if
		// there is none. It is decoded with the platform charset.
		byte[] b = new byte[32];
		dataInput.readFully(b);
		int len = 0;
		while (len < b.length && b[len] != 0)
			len++;
		return new FontName(new String(b, 0, len));
	}

	/**
	 * Layout: four single bytes (index, height, style, angle), then two RGB triples.
	 */
	public final static FontStyle readFontPen(DataInput dataInput)
			throws IOException {
		char index = (char) dataInput.readUnsignedByte();
		int height = dataInput.readUnsignedByte();
		short style = (short) dataInput.readUnsignedByte();
		short angle = (short) dataInput.readUnsignedByte();
		Color fgColor = new Color(dataInput.readUnsignedByte(),
				dataInput.readUnsignedByte(), dataInput
						.readUnsignedByte());
		Color bgColor = new Color(dataInput.readUnsignedByte(),
				dataInput.readUnsignedByte(), dataInput
						.readUnsignedByte());
		return new FontStyle(index, height, style, angle, fgColor, bgColor);
	}

	public final static Symbol readSymbol(DataInput dataInput)
			throws IOException {
		// Index and size are little-endian shorts; one byte is skipped before the RGB colour.
		char index = (char) dataInput.readShort();
		short size = dataInput.readShort();
		dataInput.skipBytes(1);
		Color colour = new Color(dataInput.readUnsignedByte(), dataInput
				.readUnsignedByte(), dataInput.readUnsignedByte());
		return new Symbol(index, size, colour);
	}
}
