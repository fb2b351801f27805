/*
 * Stand-in for JAI's javax.media.jai.Interpolation (the JAI jar is not on Maven Central): a small
 * replacement that only names the resampling kind; JAI's "Scale" in this stand-in does the work.
 */
package javax.media.jai;

/** A resampling kind for the Scale operation: nearest neighbour or bilinear. */
public class Interpolation {

  public static final int INTERP_NEAREST = 0;
  public static final int INTERP_BILINEAR = 1;

  private final int m_type;

  private Interpolation(int type) {
    m_type = type;
  }

  /** The interpolation of the given kind; any kind but INTERP_NEAREST is done bilinearly. */
  public static Interpolation getInstance(int type) {
    return new Interpolation(type);
  }

  boolean isNearest() {
    return m_type == INTERP_NEAREST;
  }
}
