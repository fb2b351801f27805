package com.zalberio.coordsys;

/**
 * A 2D affine transform x' = A*x + B*y + C, y' = D*x + E*y + F, with the coefficients in the
 * order of a MapBasic "Affine Units" clause. In a CoordSys it maps coordinates of the reference
 * system to the CoordSys's own coordinates (for example .MAP integer coordinates or device
 * pixels).
 */
public class AffineTransform
{
    private final double m_a, m_b, m_c, m_d, m_e, m_f;

    /**
     * The identity.
     */
    public AffineTransform()
    {
        this(1, 0, 1, 0);
    }

    /**
     * A scale and a translation on each axis: x' = scaleX*x + transX, y' = scaleY*y + transY.
     */
    public AffineTransform(double scaleX, double transX, double scaleY, double transY)
    {
        this(new double[] {scaleX, 0, transX, 0, scaleY, transY});
    }

    /**
     * From the six coefficients A, B, C, D, E, F.
     */
    public AffineTransform(double[] c)
    {
        m_a = c[0];
        m_b = c[1];
        m_c = c[2];
        m_d = c[3];
        m_e = c[4];
        m_f = c[5];
    }

    /**
     * The concatenation that applies first, then second.
     */
    public AffineTransform(AffineTransform first, AffineTransform second)
    {
        this(new double[] {
            second.m_a * first.m_a + second.m_b * first.m_d,
            second.m_a * first.m_b + second.m_b * first.m_e,
            second.m_a * first.m_c + second.m_b * first.m_f + second.m_c,
            second.m_d * first.m_a + second.m_e * first.m_d,
            second.m_d * first.m_b + second.m_e * first.m_e,
            second.m_d * first.m_c + second.m_e * first.m_f + second.m_f});
    }

    /**
     * Transforms n interleaved x,y pairs; src and dst may be the same array.
     */
    public void forward(double[] src, int srcOff, double[] dst, int dstOff, int n)
    {
        for (int i = 0; i < 2 * n; i += 2) {
            double x = src[srcOff + i];
            double y = src[srcOff + i + 1];
            dst[dstOff + i] = m_a * x + m_b * y + m_c;
            dst[dstOff + i + 1] = m_d * x + m_e * y + m_f;
        }
    }

    /**
     * Applies the inverse to n interleaved x,y pairs; src and dst may be the same array.
     * Throws an IllegalStateException if the transform cannot be inverted.
     */
    public void safeInverse(double[] src, int srcOff, double[] dst, int dstOff, int n)
    {
        double det = m_a * m_e - m_b * m_d;
        if (det == 0)
            throw new IllegalStateException("Affine transform " + this + " has no inverse");
        for (int i = 0; i < 2 * n; i += 2) {
            double x = src[srcOff + i] - m_c;
            double y = src[srcOff + i + 1] - m_f;
            dst[dstOff + i] = (m_e * x - m_b * y) / det;
            dst[dstOff + i + 1] = (m_a * y - m_d * x) / det;
        }
    }

    /**
     * Copies A, B, C, D, E, F into c[0..5].
     */
    public void getCoefficients(double[] c)
    {
        c[0] = m_a;
        c[1] = m_b;
        c[2] = m_c;
        c[3] = m_d;
        c[4] = m_e;
        c[5] = m_f;
    }

    boolean isIdentity()
    {
        return equals(new AffineTransform());
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AffineTransform))
            return false;
        AffineTransform t = (AffineTransform) o;
        return m_a == t.m_a && m_b == t.m_b && m_c == t.m_c && m_d == t.m_d && m_e == t.m_e
            && m_f == t.m_f;
    }

    public int hashCode()
    {
        // + 0.0 makes -0.0 hash like 0.0, as equals treats them
        return java.util.Arrays.hashCode(new double[] {m_a + 0.0, m_b + 0.0, m_c + 0.0, m_d + 0.0,
            m_e + 0.0, m_f + 0.0});
    }

    public String toString()
    {
        return "[" + m_a + ", " + m_b + ", " + m_c + ", " + m_d + ", " + m_e + ", " + m_f + "]";
    }
}
