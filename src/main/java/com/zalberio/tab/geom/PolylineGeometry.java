package com.zalberio.tab.geom;

import com.zalberio.dp.PointList;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.tab.io.map.GeometryBlock;
import com.zalberio.tab.io.map.MapFile;
import com.zalberio.tab.io.map.PagedBuffer;
import com.zalberio.tab.styles.Pen;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

import java.util.Arrays;

/**
 * A geometry of one or more point lists (sections) whose vertices live in the data blocks of its
 * geometry block. The record holds the data offset and size, the section count (not for codes 7
 * and 8, which have one section), the label point, the bounds and the pen. Codes with several
 * sections start their data with one header per section: vertex count (a short, an int for codes
 * 46 to 50), hole count, bounds and the offset of its vertices, counted as if every header took
 * 24 bytes (28 for codes 46 to 50) and every vertex 8. Start codes store the label, bounds and
 * vertices as shorts from the record's own origin, the centre of its bounds.
 */
public abstract class PolylineGeometry extends AbstractGeometry {

    private static final int SMOOTH_FLAG = 0x80000000;

    /**
     * User coordinates, x,y pairs per section, as given to the constructor. While set they take
     * precedence; getInternalBounds and writeData convert them and then clear them.
     */
    private double[][] pointLists = null;
    private DoublePoint label = null;

    private int[][] sysLists = new int[0][];
    private int[] holes = new int[0];
    private IntPoint sysLabel = new IntPoint();
    private IntRect sysBounds = new IntRect();
    private Pen pen = null;
    private boolean smooth = false;
    private byte typeCode;
    private int nextList = 0;

    PolylineGeometry(byte typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * @param xyLists one array of x,y pairs per section, in the table's coordinate system
     * @param labelPoint the label point, or null for the centre of the bounds
     */
    protected PolylineGeometry(double[][] xyLists, DoublePoint labelPoint, Pen pen, byte typeCode) {
        if (xyLists == null || xyLists.length == 0) {
            throw new IllegalArgumentException("Point lists cannot be empty");
        }
        this.pointLists = xyLists;
        this.label = labelPoint;
        this.pen = pen;
        this.typeCode = typeCode;
    }

    /**
     * The copy holds the source's points in user coordinates, pending like a constructed one.
     */
    protected PolylineGeometry(PolylineGeometry other) {
        super(other);
        pointLists = new double[other.getPointListCount()][];
        other.rewind();
        for (int i = 0; i < pointLists.length; i++) {
            pointLists[i] = ((PointListImpl) other.getNextPointList()).m_pts;
        }
        other.rewind();
        label = other.getCentroid();
        pen = new Pen(other.getPen());
        smooth = other.smooth;
        typeCode = other.typeCode;
    }

    /** The code of the family for the given form: start code when compressed. */
    protected abstract byte chooseTypeCode(boolean compressed, boolean v450);

    /** Reads the styles that follow the pen, if any. */
    protected void readBrush(MIByteBuffer in) {
    }

    protected void writeBrush(MIByteBuffer out) {
    }

    protected byte getTypeCode() {
        return typeCode;
    }

    protected void setTypeCode(byte typeCode) {
        this.typeCode = typeCode;
    }

    private static boolean isSingle(int code) {
        return code == TYPE_7 || code == TYPE_8;
    }

    private static boolean isV450(int code) {
        return code >= TYPE_46 && code <= TYPE_50;
    }

    public int getByteSize() {
        updateTypeCode();
        return GEOMETRY_SIZES[getTypeCode()] & 0x7F;
    }

    /**
     * The start form is chosen when the bounds and the label lie within a short of the origin.
     */
    protected void updateTypeCode() {
        IntRect b = getInternalBounds();
        IntPoint org = origin();
        boolean compressed = fits(b.xmin - (long) org.x) && fits(b.xmax - (long) org.x)
            && fits(b.ymin - (long) org.y) && fits(b.ymax - (long) org.y)
            && fits(sysLabel.x - (long) org.x) && fits(sysLabel.y - (long) org.y);
        boolean v450 = isV450(typeCode);
        for (int i = 0; i < sysLists.length; i++) {
            v450 |= sysLists[i].length / 2 > Short.MAX_VALUE;
        }
        setTypeCode(chooseTypeCode(compressed, v450));
    }

    private static boolean fits(long v) {
        return v >= Short.MIN_VALUE && v <= Short.MAX_VALUE;
    }

    private IntPoint origin() {
        return new IntPoint((int) (((long) sysBounds.xmin + sysBounds.xmax) / 2),
                            (int) (((long) sysBounds.ymin + sysBounds.ymax) / 2));
    }

    protected void readData(MIByteBuffer in, PagedBuffer dataPage) {
        int code = getTypeCode();
        boolean compressed = isStartCode(code);
        int coordPtr = in.getInt();
        int dataSize = in.getInt();
        smooth = (dataSize & SMOOTH_FLAG) != 0;
        dataSize &= ~SMOOTH_FLAG;
        int sections = isSingle(code) ? 1 : in.getShort();
        IntPoint org = new IntPoint(0, 0);
        if (compressed) {
            int lx = in.getShort();
            int ly = in.getShort();
            org = new IntPoint(in.getInt(), in.getInt());
            sysLabel = new IntPoint(lx + org.x, ly + org.y);
            int xmin = in.getShort() + org.x;
            int ymin = in.getShort() + org.y;
            int xmax = in.getShort() + org.x;
            sysBounds = new IntRect(xmin, ymin, xmax, in.getShort() + org.y);
        } else {
            int lx = in.getInt();
            sysLabel = new IntPoint(lx, in.getInt());
            int xmin = in.getInt();
            int ymin = in.getInt();
            int xmax = in.getInt();
            sysBounds = new IntRect(xmin, ymin, xmax, in.getInt());
        }
        pen = getMapFile().getStyleTable().getPen(MIByteBuffer.unsignByte(in.get()));
        readBrush(in);

        // The data block is read through its own view; the shared position is put back so the
        // geometry block goes on with its next record.
        int pos = in.position();
        PagedBuffer data = new PagedBuffer(in, getMapFile(), coordPtr);
        data.readBlock();
        int[] counts = new int[sections];
        int[] firsts = new int[sections];
        holes = new int[sections];
        if (isSingle(code)) {
            counts[0] = dataSize / (compressed ? 4 : 8);
        } else {
            int headers = sections * (isV450(code) ? 28 : 24);
            for (int i = 0; i < sections; i++) {
                counts[i] = isV450(code) ? data.getInt() : data.getShort();
                holes[i] = data.getShort();
                for (int j = 0; j < 4; j++) {
                    if (compressed) {
                        data.getShort();
                    } else {
                        data.getInt();
                    }
                }
                firsts[i] = (data.getInt() - headers) / 8;
            }
        }
        int total = 0;
        for (int i = 0; i < sections; i++) {
            total = Math.max(total, firsts[i] + counts[i]);
        }
        int[] all = new int[total * 2];
        for (int i = 0; i < all.length; i += 2) {
            if (compressed) {
                all[i] = data.getShort() + org.x;
                all[i + 1] = data.getShort() + org.y;
            } else {
                all[i] = data.getInt();
                all[i + 1] = data.getInt();
            }
        }
        data.dispose();
        in.position(pos);
        sysLists = new int[sections][];
        for (int i = 0; i < sections; i++) {
            sysLists[i] = new int[counts[i] * 2];
            System.arraycopy(all, firsts[i] * 2, sysLists[i], 0, counts[i] * 2);
        }
    }

    protected void writeData(MIByteBuffer out) {
        updateTypeCode();
        int code = getTypeCode();
        boolean compressed = isStartCode(code);
        boolean v450 = isV450(code);
        IntPoint org = origin();
        int sections = sysLists.length;

        GeometryBlock block = getGeometryBlock();
        PagedBuffer data = block.getDataBlock();
        if (data == null) {
            data = block.createDataBlock();
        }
        int coordPtr = data.offset();
        int dataSize = 0;
        if (!isSingle(code)) {
            int vertexOffset = sections * (v450 ? 28 : 24);
            for (int i = 0; i < sections; i++) {
                int n = sysLists[i].length / 2;
                if (v450) {
                    data.putInt(n);
                } else {
                    data.putShort((short) n);
                }
                data.putShort((short) holes[i]);
                IntRect b = bounds(sysLists[i]);
                putCoord(data, b.xmin, b.ymin, compressed, org);
                putCoord(data, b.xmax, b.ymax, compressed, org);
                data.putInt(vertexOffset);
                vertexOffset += 8 * n;
                dataSize += (v450 ? 4 : 2) + 2 + (compressed ? 8 : 16) + 4;
            }
        }
        for (int i = 0; i < sections; i++) {
            for (int j = 0; j < sysLists[i].length; j += 2) {
                putCoord(data, sysLists[i][j], sysLists[i][j + 1], compressed, org);
            }
            dataSize += sysLists[i].length * (compressed ? 2 : 4);
        }

        out.putInt(coordPtr);
        out.putInt(smooth ? dataSize | SMOOTH_FLAG : dataSize);
        if (!isSingle(code)) {
            out.putShort((short) sections);
        }
        if (compressed) {
            out.putShort((short) (sysLabel.x - org.x));
            out.putShort((short) (sysLabel.y - org.y));
            out.putInt(org.x);
            out.putInt(org.y);
        } else {
            out.putInt(sysLabel.x);
            out.putInt(sysLabel.y);
        }
        putCoord(out, sysBounds.xmin, sysBounds.ymin, compressed, org);
        putCoord(out, sysBounds.xmax, sysBounds.ymax, compressed, org);
        out.put((byte) getMapFile().getStyleTable().getId(getPen()));
        writeBrush(out);
    }

    private static void putCoord(MIByteBuffer out, int x, int y, boolean compressed, IntPoint org) {
        if (compressed) {
            out.putShort((short) (x - org.x));
            out.putShort((short) (y - org.y));
        } else {
            out.putInt(x);
            out.putInt(y);
        }
    }

    private static void putCoord(PagedBuffer out, int x, int y, boolean compressed, IntPoint org) {
        if (compressed) {
            out.putShort((short) (x - org.x));
            out.putShort((short) (y - org.y));
        } else {
            out.putInt(x);
            out.putInt(y);
        }
    }

    private static IntRect bounds(int[] xy) {
        int xmin = Integer.MAX_VALUE, ymin = Integer.MAX_VALUE;
        int xmax = Integer.MIN_VALUE, ymax = Integer.MIN_VALUE;
        for (int i = 0; i < xy.length; i += 2) {
            xmin = Math.min(xmin, xy[i]);
            xmax = Math.max(xmax, xy[i]);
            ymin = Math.min(ymin, xy[i + 1]);
            ymax = Math.max(ymax, xy[i + 1]);
        }
        return new IntRect(xmin, ymin, xmax, ymax);
    }

    /**
     * Converts pending user coordinates to system coordinates. Without a label point the centre
     * of the bounds is used. A region's hole counts are worked out from its rings.
     */
    public IntRect getInternalBounds() {
        if (pointLists != null) {
            MapFile mapFile = getMapFile();
            sysLists = new int[pointLists.length][];
            int[] all = new int[0];
            for (int i = 0; i < pointLists.length; i++) {
                sysLists[i] = mapFile.toSystemCoordinates(pointLists[i]);
                int[] joined = new int[all.length + sysLists[i].length];
                System.arraycopy(all, 0, joined, 0, all.length);
                System.arraycopy(sysLists[i], 0, joined, all.length, sysLists[i].length);
                all = joined;
            }
            sysBounds = bounds(all);
            sysLabel = (label != null) ? mapFile.toSystemCoordinates(label) : origin();
            holes = new int[sysLists.length];
            for (int i = 0, j; i < sysLists.length && getType() == 3; i = j) {
                for (j = i + 1; j < sysLists.length && inside(sysLists[j], sysLists[i]); j++);
                holes[i] = j - i - 1;
            }
            pointLists = null;
            label = null;
        }
        return sysBounds;
    }

    /**
     * Whether the first vertex of ring lies inside outer, by GeoUtilities' even-odd test.
     */
    private static boolean inside(int[] ring, int[] outer) {
        return GeoUtilities.inRings(new double[][] {Arrays.stream(outer).asDoubleStream().toArray()}, ring[0], ring[1]);
    }

    public int getPointListCount() {
        return (pointLists != null) ? pointLists.length : sysLists.length;
    }

    public void rewind() {
        nextList = 0;
    }

    /**
     * Returns a fresh copy of the next section in user coordinates, or null after the last.
     */
    public PointList getNextPointList() {
        if (nextList >= getPointListCount()) {
            return null;
        }
        double[] pts;
        if (pointLists != null) {
            pts = pointLists[nextList].clone();
        } else {
            int[] sys = sysLists[nextList];
            pts = new double[sys.length];
            for (int i = 0; i < sys.length; i++) {
                pts[i] = sys[i];
            }
            getMapFile().toUserCoordinates(pts, pts);
        }
        nextList++;
        return new PointListImpl(pts);
    }

    /**
     * The label point.
     */
    public DoublePoint getCentroid() {
        if (pointLists != null) {
            if (label != null) {
                return new DoublePoint(label);
            }
            DoubleRect b = getBounds();
            return new DoublePoint((b.xmin + b.xmax) / 2.0, (b.ymin + b.ymax) / 2.0);
        }
        return getMapFile().toUserCoordinates(sysLabel);
    }

    public DoubleRect getBounds() {
        double[] corners;
        if (pointLists != null) {
            double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE;
            double xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
            for (int i = 0; i < pointLists.length; i++) {
                for (int j = 0; j < pointLists[i].length; j += 2) {
                    xmin = Math.min(xmin, pointLists[i][j]);
                    xmax = Math.max(xmax, pointLists[i][j]);
                    ymin = Math.min(ymin, pointLists[i][j + 1]);
                    ymax = Math.max(ymax, pointLists[i][j + 1]);
                }
            }
            corners = new double[] {xmin, ymin, xmax, ymax};
        } else {
            corners = new double[] {sysBounds.xmin, sysBounds.ymin, sysBounds.xmax, sysBounds.ymax};
            getMapFile().toUserCoordinates(corners, corners);
        }
        // A quadrant with a negative scale turns the corners round.
        return new DoubleRect(Math.min(corners[0], corners[2]), Math.min(corners[1], corners[3]),
                              Math.max(corners[0], corners[2]), Math.max(corners[1], corners[3]));
    }

    public Pen getPen() {
        if (pen == null) {
            pen = getDefaultPen();
        }
        return pen;
    }
}
