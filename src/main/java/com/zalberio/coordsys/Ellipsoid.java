package com.zalberio.coordsys;

/**
 * An ellipsoid, known by its MapInfo ellipsoid number (as in .MAP headers and in the 999 and
 * 9999 datum forms of CoordSys clauses).
 */
public class Ellipsoid
{
    /** Rows of {number, semi-major axis in meters, inverse flattening (0 for a sphere)}. */
    private static final double[][] TABLE = {
        {0, 6378137.0, 298.257222101},        // GRS 80
        {1, 6378135.0, 298.26},               // WGS 72
        {2, 6378160.0, 298.25},               // Australian
        {3, 6378245.0, 298.3},                // Krassovsky
        {4, 6378388.0, 297.0},                // International 1924
        {5, 6378388.0, 297.0},                // Hayford
        {6, 6378249.145, 293.465},            // Clarke 1880
        {7, 6378206.4, 294.9786982},          // Clarke 1866
        {8, 6378450.047484481, 294.9786982},  // Clarke 1866 (Michigan)
        {9, 6377563.396, 299.3249646},        // Airy 1930
        {10, 6377397.155, 299.1528128},       // Bessel 1841
        {11, 6377276.345, 300.8017},          // Everest (India 1830)
        {12, 6370997.0, 0},                   // Sphere
        {13, 6377340.189, 299.3249646},       // Airy 1930 (Ireland 1965)
        {14, 6377483.865, 299.1528128},       // Bessel 1841 (Schwarzeck)
        {15, 6378249.145326, 293.4663076},    // Clarke 1880 (Arc 1950)
        {16, 6378249.2, 293.46598},           // Clarke 1880 (Merchich)
        {17, 6377304.063, 300.8017},          // Everest (W. Malaysia and Singapore 1948)
        {18, 6378166.0, 298.3},               // Fischer 1960
        {19, 6378155.0, 298.3},               // Fischer 1960 (South Asia)
        {20, 6378150.0, 298.3},               // Fischer 1968
        {21, 6378160.0, 298.247167427},       // GRS 67
        {22, 6378200.0, 298.3},               // Helmert 1906
        {23, 6378270.0, 297.0},               // Hough
        {24, 6378160.0, 298.25},              // South American
        {25, 6378300.583, 296.0},             // War Office
        {26, 6378165.0, 298.3},               // WGS 60
        {27, 6378145.0, 298.25},              // WGS 66
        {28, 6378137.0, 298.257223563},       // WGS 84
        {29, 6378137.01, 298.257223563},      // WGS 84 (MapInfo datum 0)
        {30, 6378249.2, 293.4660213},         // Clarke 1880 (IGN)
        {31, 6378140.0, 298.257222},          // IAG 75
        {32, 6378137.0, 298.257},             // MERIT 83
        {33, 6378157.5, 298.25},              // New International 1967
        {34, 6376896.0, 302.78},              // Walbeck
        {35, 6377492.0176, 299.15281},        // Bessel 1841 (NGO 1948)
        {36, 6378293.639, 294.26068},         // Clarke 1858
        {37, 6378249.136, 293.46631},         // Clarke 1880 (Jamaica)
        {38, 6378300.79, 293.46623},          // Clarke 1880 (Palestine)
        {39, 6377298.556, 300.8017},          // Everest (Brunei and East Malaysia)
        {40, 6377301.243, 300.80174},         // Everest (India 1956)
        {41, 6378160.0, 298.247},             // Indonesian
        {42, 6378145.0, 298.25},              // NWL 9D
        {43, 6378135.0, 298.26},              // NWL 10D
        {44, 6378136.2, 298.25722},           // OSU86F
        {45, 6378136.3, 298.25722},           // OSU91A
        {46, 6376523.0, 308.64},              // Plessis 1817
        {47, 6378297.0, 294.73},              // Struve 1860
        {48, 6377304.063, 300.8017},          // Everest (West Malaysia 1969)
        {49, 6377542.178, 299.325},           // Irish (WOFO)
        {50, 6377309.613, 300.8017},          // Everest (Pakistan)
        {51, 6378135.0, 298.257},             // ATS77
        {52, 6378136.0, 298.257839303},       // PZ90
        {53, 6378140.0, 298.257},             // Xian 1980
        {54, 6378137.01, 298.257223563},      // WGS 84 (MapInfo datum 157)
    };

    private final int m_index;

    /**
     * The ellipsoid with the given MapInfo number; an unknown number is an error.
     */
    public Ellipsoid(int index)
    {
        if (index < 0 || index >= TABLE.length)
            throw new IllegalArgumentException("Unknown ellipsoid number " + index);
        m_index = index;
    }

    public int getIndex()
    {
        return m_index;
    }

    /**
     * The proj4 parameters of the ellipsoid: semi-major and semi-minor axis in meters.
     */
    String toProj4()
    {
        double a = TABLE[m_index][1];
        double rf = TABLE[m_index][2];
        return "+a=" + a + " +b=" + (rf == 0 ? a : a * (1 - 1 / rf));
    }

    public boolean equals(Object o)
    {
        return o instanceof Ellipsoid && ((Ellipsoid) o).m_index == m_index;
    }

    public int hashCode()
    {
        return m_index;
    }
}
