package com.zalberio.coordsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.dataprovider.tab.TabFileReader;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoordSysTest {

    /**
     * A raster TAB in UTM whose registration points are given in degrees: TabFileReader reads
     * the clause up to its own Units line and converts the points into the projection. Reference:
     * the Transverse Mercator example of Snyder, Map Projections: A Working Manual, p. 269
     * (Clarke 1866, 40.5N 73.5W, central meridian 75W gives x = 127106.5 m, y = 4484124.4 m).
     */
    @Test
    void rasterTabPointsInDegreesGoIntoItsProjection(@TempDir Path dir) throws Exception {
        Path tab = dir.resolve("img.tab");
        Files.writeString(tab, "!table\n!version 300\n\nDefinition Table\n  File \"img.png\"\n"
            + "  Type \"RASTER\"\n  (-73.5,40.5) (0,0) Label \"Pt 1\",\n  (-75,40.5) (100,0) Label \"Pt 2\"\n"
            + "  CoordSys Earth Projection 8, 62, \"m\", -75, 0, 0.9996, 500000, 0\n  Units \"degree\"\n");
        TabFileReader reader = new TabFileReader(tab.toString());
        assertTrue(reader.getRasterCsys().isProjected());
        double[] map = reader.getMapRegistrationPoints();
        assertEquals(627106.5, map[0], 0.05);
        assertEquals(4484124.4, map[1], 0.05);
        assertEquals(500000, map[2], 1e-6);
    }

    /** Earth with projection, explicit datums with affine and bounds, and non-earth clauses. */
    @Test
    void clausesRoundTrip() throws Exception {
        String[] clauses = {
            "CoordSys Earth Projection 8, 104, \"m\", -123, 0, 0.9996, 500000, 0",
            "CoordSys Earth Projection 3, 9999, 10, 582, 105, 414, -1.04, -0.35, 3.08, 8.3, 2.5,"
                + " \"km\", 10, 52, 35, 65, 4000, 2800 Affine Units \"km\", 2, 0, 1, 0, -2, 3"
                + " Bounds (-100, -50) (100, 50)",
            "CoordSys Earth Projection 1, 999, 7, -8, 160, 176",
            "CoordSys NonEarth Units \"ft\" Affine Units \"ft\", 1, 0, 0, 0, -1, 0 Bounds (0, 0) (10, 20)",
        };
        for (String clause : clauses)
            assertEquals(clause, CoordSys.createFromMapBasic(clause).toMapBasicString());

        assertEquals(CoordSys.longLatWGS84, CoordSys.createFromMapBasic("coordsys earth projection 1, 104"));
        assertEquals("CoordSys NonEarth Units \"ft\" Affine Units \"ft\", 1, 0, 0, 0, -1, 0",
            CoordSys.createFromMapBasic(clauses[3]).computeMapInfoString(false));
    }

    @Test
    void unknownNumbersAreNamed() {
        Exception e = assertThrows(IllegalArgumentException.class,
            () -> CoordSys.createFromMapBasic("CoordSys Earth Projection 77, 104, \"m\", 0"));
        assertTrue(e.getMessage().contains("projection number 77"), e.getMessage());
        e = assertThrows(IllegalArgumentException.class,
            () -> CoordSys.createFromMapBasic("CoordSys Earth Projection 8, 4242, \"m\", 0"));
        assertTrue(e.getMessage().contains("datum number 4242"), e.getMessage());
    }

    /**
     * The same Snyder example as a UTM zone 18 point (NAD 27, EPSG 26718), both ways; and the
     * Lambert Conformal Conic example of EPSG Guidance Note 7-2 (NAD 27 / Texas South Central,
     * US survey feet): 28.5N 96W gives E = 2963503.91, N = 254759.80.
     */
    @Test
    void projectedPointsMatchReferences() throws Exception {
        CoordSys utm = CoordSysFactory.createCoordSys("EPSG:26718");
        CoordTransform ct = new CoordTransform(utm, CoordSys.createFromMapBasic("CoordSys Earth Projection 1, 62"));
        DoublePoint p = new DoublePoint(627106.5, 4484124.4);
        ct.forward(p);
        assertEquals(-73.5, p.x, 1e-6);
        assertEquals(40.5, p.y, 1e-6);
        double[] xy = {-73.5, 40.5};
        ct.inverse(xy, 0, 1);
        assertEquals(627106.5, xy[0], 0.05);
        assertEquals(4484124.4, xy[1], 0.05);

        CoordSys lcc = CoordSys.createFromMapBasic("CoordSys Earth Projection 3, 62, \"survey ft\", -99,"
            + " 27.833333333333, 28.383333333333, 30.283333333333, 2000000, 0");
        p = new DoublePoint(-96, 28.5);
        new CoordTransform(CoordSys.createFromMapBasic("CoordSys Earth Projection 1, 62"), lcc).forward(p);
        assertEquals(2963503.91, p.x, 0.01);
        assertEquals(254759.80, p.y, 0.01);
    }

    /**
     * Datum shifts against the examples of EPSG Guidance Note 7-2: a geocentric translation
     * WGS 84 to ED50, and WGS 72 to WGS 84 with a rotation (given as position vector rz = +0.554";
     * MapInfo's 9999 form writes the rotation with the opposite sign), whose WGS 84 result
     * (3657660.78, 255778.43, 5201387.75) m is 4.0001539E 55.0000249N.
     */
    @Test
    void datumShiftsMatchReferences() throws Exception {
        CoordSys ed50 = CoordSys.createFromMapBasic("CoordSys Earth Projection 1, 999, 4, -84.87, -96.49, -116.95");
        DoublePoint p = new DoublePoint(2 + 7 / 60.0 + 46.38 / 3600, 53 + 48 / 60.0 + 33.82 / 3600);
        new CoordTransform(CoordSys.longLatWGS84, ed50).forward(p);
        assertEquals(2 + 7 / 60.0 + 51.477 / 3600, p.x, 1e-6);
        assertEquals(53 + 48 / 60.0 + 36.565 / 3600, p.y, 1e-6);

        CoordSys wgs72 = CoordSys.createFromMapBasic(
            "CoordSys Earth Projection 1, 9999, 1, 0, 0, 4.5, 0, 0, -0.554, 0.219, 0");
        p = new DoublePoint(4, 55);
        new CoordTransform(wgs72, CoordSys.longLatWGS84).forward(p);
        assertEquals(4.0001539, p.x, 1e-6);
        assertEquals(55.0000249, p.y, 1e-6);
    }

    /**
     * A pixel CoordSys: a UTM map view of 100 km by 100 km on 1000 by 1000 pixels, y down.
     * A lon/lat rectangle lands on the pixels of its bent outline: the lowest northing of its
     * southern side is on the central meridian, not at a corner.
     */
    @Test
    void rectangleLandsOnDevicePixels() throws Exception {
        CoordSys utm = CoordSysFactory.createCoordSys("EPSG:32610");
        CoordSys pixels = new CoordSys(utm, new AffineTransform(0.01, -4000, -0.01, 55000));

        DoubleRect r = new DoubleRect(450000, 5450000, 460000, 5470000);
        CoordTransform toPixels = new CoordTransform(utm, pixels);
        toPixels.forward(r);
        assertRect(500, 300, 600, 500, r, 1e-9);
        toPixels.inverse(r);
        assertRect(450000, 5450000, 460000, 5470000, r, 1e-6);

        CoordTransform ct = new CoordTransform(CoordSys.longLatWGS84, pixels);
        DoubleRect ll = new DoubleRect(-123.5, 49, -122.5, 49.5);
        DoubleRect px = new DoubleRect();
        ct.forward(ll, px);
        DoublePoint south = new DoublePoint(-123, 49);
        DoublePoint corner = new DoublePoint(-123.5, 49);
        ct.forward(south);
        ct.forward(corner);
        assertEquals(south.y, px.ymax, 1e-9);
        assertTrue(corner.y < south.y - 1);
        assertEquals(corner.x, px.xmin, 1e-9);
    }

    /**
     * micsys.txt: EPSG codes resolve to their systems; every line parses, and the first line
     * holding a code's digits is that code's own line, as GeoTIFFInfo's search needs.
     */
    @Test
    void epsgCodesResolveThroughMicsys() throws Exception {
        assertEquals("CoordSys Earth Projection 8, 104, \"m\", -123, 0, 0.9996, 500000, 0",
            CoordSysFactory.createCoordSys("EPSG:32610").toMapBasicString());
        assertEquals(CoordSys.longLatWGS84, CoordSysFactory.createCoordSys("epsg:4326"));
        assertEquals(LinearUnit.surveyFoot, CoordSysFactory.createCoordSys("EPSG:2272").getLinearUnit());
        IOException e = assertThrows(IOException.class, () -> CoordSysFactory.createCoordSys("EPSG:999999"));
        assertTrue(e.getMessage().contains("EPSG:999999"));

        List<String> lines;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(FileUtilities.getFileAsStream("micsys.txt")))) {
            lines = br.lines().collect(Collectors.toList());
        }
        Pattern code = Pattern.compile("\\\\p(\\d+)\"");
        for (String line : lines) {
            Matcher m = code.matcher(line);
            if (!m.find())
                continue;
            String c = m.group(1);
            assertEquals(line, lines.stream().filter(l -> l.contains(c)).findFirst().get());
            CoordSys.createFromPRJ(line);
        }
    }

    /**
     * A .MAP header's reference system written as a clause (its datum found by its parameters,
     * else written out) and read back equal through CoordSysXMLCreator.
     */
    @Test
    void xmlStringRoundTrip() throws Exception {
        LinearUnit m = UnitFactory.createLinearUnit((short) 7);
        double[] params = {-75, 0, 0.9996, 500000, 0, 0};
        SpatialReferenceSystem nad27 = CoordSys.createReferenceSystem((short) 8, m,
            new HorizontalDatum(new Ellipsoid((short) 7), -8, 160, 176), PrimeMeridian.greenwich, params);
        CoordSys cs = new CoordSys(nad27, new AffineTransform(), (byte) 1, 1.0);
        String s = CoordSysXMLCreator.getMapInfoString(cs);
        assertEquals("CoordSys Earth Projection 8, 62, \"m\", -75, 0, 0.9996, 500000, 0", s);
        assertEquals(cs, CoordSysXMLCreator.createFromMapInfoString(s));

        SpatialReferenceSystem custom = CoordSys.createReferenceSystem((byte) 1, null,
            new HorizontalDatum(new Ellipsoid(4), 1, 2, 3, 0.1, 0.2, 0.3, 4), new PrimeMeridian(2.5), params);
        cs = new CoordSys(custom, new AffineTransform(1000, 5, -1000, 7), (short) 2, 1.0);
        assertEquals(cs, CoordSysXMLCreator.createFromMapInfoString(cs.computeMapInfoString(false)));
    }

    private static void assertRect(double xmin, double ymin, double xmax, double ymax, DoubleRect r, double tol) {
        assertEquals(xmin, r.xmin, tol);
        assertEquals(ymin, r.ymin, tol);
        assertEquals(xmax, r.xmax, tol);
        assertEquals(ymax, r.ymax, tol);
    }
}
