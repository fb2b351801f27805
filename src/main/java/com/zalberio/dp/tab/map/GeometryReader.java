/*
 * Decodes one geometry record at a time from a geometry block. It reads the record's type code and
 * picks one of seven decoder families, each created on first use and then reused. It has that
 * decoder read the record header. A returned geometry is therefore overwritten by the next record
 * of the same family, so callers must finish with it before reading again. Types with no decoder
 * are skipped using the record sizes in the header's type table, and null is returned;
 * SearchFeatureSet passes over such records.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;

import java.io.IOException;

/**
 * A class for reading .map file geometries.
 * 
 */
class GeometryReader {
    private MapFile mapFile;

    private CoordSys coordSys;

    /**
     * Decoder caches, one per geometry family, all built with the same mapFile and coordSys.
     */
    private TabGeometry arcGeometry = null;

    private TabGeometry ellipseGeometry = null;

    private TabGeometry lineGeometry = null;

    private TabGeometry pointGeometry = null;

    private TabGeometry polygonGeometry = null;

    private TabGeometry rectGeometry = null;

    private TabGeometry roundRectGeometry = null;

    GeometryReader(MapFile mapFile) {
        this(mapFile, mapFile.getCoordSys());
    }

    /**
     * A null cs, as in a query without a coordinate system, also means the map file's own.
     */
    GeometryReader(MapFile mapFile, CoordSys cs) {
        this.mapFile = mapFile;
        this.coordSys = (cs != null) ? cs : mapFile.getCoordSys();
    }

    TabGeometry readGeometry(FeatureReader featureReader) throws IOException {

        // The reader must be inside a block of type 2, which SearchFeatureSet treats as a geometry
        // block.
        if (featureReader.getBlockType() != 2)
            throw new MapFileException("Invalid geometry block");

        int type = TabGeometry.readType(featureReader);
        TabGeometry geom;

        switch (type) {
        case TabGeometry.TYPE_POINT_SYMBOL_COMPRESSED:
        case TabGeometry.TYPE_POINT_SYMBOL:
        case TabGeometry.TYPE_POINT_FONT_COMPRESSED:
        case TabGeometry.TYPE_POINT_FONT:
        case TabGeometry.TYPE_POINT_SYMBOL_FONT_COMPRESSED:
        case TabGeometry.TYPE_POINT_SYMBOL_FONT: {
            // Compressed and plain variants share one decoder; the exact type is passed to
            // readHeader below so it can tell them apart.
            if (pointGeometry == null)
                pointGeometry = new TabPointGeometry(mapFile, coordSys);
            geom = pointGeometry;
            break;
        }

        case TabGeometry.TYPE_LINE_COMPRESSED:
        case TabGeometry.TYPE_LINE: {
            if (lineGeometry == null)
                lineGeometry = new TabLineGeometry(mapFile, coordSys);
            geom = lineGeometry;
            break;
        }

        case TabGeometry.TYPE_POLYLINE_COMPRESSED:
        case TabGeometry.TYPE_POLYLINE:
        case TabGeometry.TYPE_REGION_COMPRESSED:
        case TabGeometry.TYPE_REGION:
        case TabGeometry.TYPE_MULTIPOLYLINE_COMPRESSED:
        case TabGeometry.TYPE_MULTIPOLYLINE:
        case TabGeometry.TYPE_REGION_V450_COMPRESSED:
        case TabGeometry.TYPE_REGION_V450:
        case TabGeometry.TYPE_MULTIPOLYLINE_V450_COMPRESSED:
        case TabGeometry.TYPE_MULTIPOLYLINE_V450: {
            if (polygonGeometry == null)
                polygonGeometry = new TabPolygonGeometry(mapFile, coordSys);
            geom = polygonGeometry;
            break;
        }

        case TabGeometry.TYPE_ARC_COMPRESSED:
        case TabGeometry.TYPE_ARC: {
            if (arcGeometry == null)
                arcGeometry = new ArcGeometry(mapFile, coordSys);
            geom = arcGeometry;
            break;
        }

        case TabGeometry.TYPE_RECT_COMPRESSED:
        case TabGeometry.TYPE_RECT: {
            if (rectGeometry == null)
                rectGeometry = new TabRectGeometry(mapFile, coordSys);
            geom = rectGeometry;
            break;
        }

        case TabGeometry.TYPE_ROUND_RECT_COMPRESSED:
        case TabGeometry.TYPE_ROUND_RECT: {
            if (roundRectGeometry == null)
                roundRectGeometry = new RoundRectGeometry(mapFile, coordSys);
            geom = roundRectGeometry;
            break;
        }

        case TabGeometry.TYPE_ELLIPSE_COMPRESSED:
        case TabGeometry.TYPE_ELLIPSE: {
            if (ellipseGeometry == null)
                ellipseGeometry = new EllipseGeometry(mapFile, coordSys);
            geom = ellipseGeometry;
            break;
        }

        default:
            // unsupported type: skip its record
            if (type >= mapFile.header.typeTableSize)
                throw new MapFileException("Invalid geometry type");
            // The type's table entry with its top bit cleared, minus one, is skipped. For example,
            // an entry of 0x8C gives 12, so 11 bytes are skipped.
            featureReader.skipBytes(mapFile.getTypeCode(type) - 1);
            return null;
        }

        // The reused decoder is refilled from the current position, so the previous result of this
        // family is replaced.
        geom.readHeader(type, featureReader);
        return geom;
    }
}
