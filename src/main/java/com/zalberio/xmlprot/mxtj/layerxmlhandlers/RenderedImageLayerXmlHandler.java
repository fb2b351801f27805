/*
 * Converts a rendered-image layer's table description to and from an XML ServerQuery element, and
 * supplies the connection element, data provider and provider helper for that layer type.
 * createQueryElement writes the table name plus a property set holding the coordinate system
 * string, the image as a base64 PNG data URI, and the map and raster registration points as
 * comma-separated numbers. createTableDescHelper reads that same property set back, so the
 * property names and the point format used by the two methods must stay in step.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.renderedimage.RenderedImageDataProvider;
import com.zalberio.dp.renderedimage.RenderedImageDataProviderHelper;
import com.zalberio.dp.renderedimage.RenderedImageTableDescHelper;
import com.zalberio.graphics.image.ImageUtil;
import java.util.Base64;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.MapCommonElements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * This class provides XML protocol (de)serialization services for RenderedImageDataProvider.
 *
 */

public class RenderedImageLayerXmlHandler extends LayerXMLHandlerImpl {

	/**
	 * Prefix handed to addRemoteUrl when building the connection element.
	 */
	private static final String PROTOCOL = "renderedimage:";

	public Element createConnectionElement(DataProviderRef dpr, DataProviderHelper dph) throws Exception {
		return MapCommonElements.createConnection(addRemoteUrl(PROTOCOL, dpr), null, null, null);
	}

	public DataProvider createDataProvider(Element connectionPropertiesElement) throws Exception {
		return new RenderedImageDataProvider();
	}

	public Element createQueryElement(TableDescHelper tdh) throws Exception {
		RenderedImageTableDescHelper riTableDescHelper = (RenderedImageTableDescHelper) tdh;
		Element tableElement = MapCommonElements.createTable(riTableDescHelper.getTableName(), null, false);
		Element serverQueryElement = new Element("ServerQuery");
		serverQueryElement.addContent(tableElement);

		// create png bytes
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The image is always written as PNG, whatever its source format, so the matching
		// "image/png" data URI below is correct.
		ImageUtil.toStreamAsMime(bos, riTableDescHelper.getImage(), "image/png");
		bos.close();
		// Base64 lets the binary PNG travel inside an XML attribute value.
		String pngStream64 = Base64.getEncoder().encodeToString(bos.toByteArray());

		// Registration points arrive as flat x,y arrays, e.g. {10.0, 20.0, 30.0, 40.0} becomes
		// "10.0,20.0,30.0,40.0".
		String mapRegPtsStr = pointsToCommaSeperatedValues(riTableDescHelper.getMapRegistrationPoints());
		String rasterRegPtsStr = pointsToCommaSeperatedValues(riTableDescHelper.getRasterRegistrationPoints());
		Properties props = new Properties();
		props.setProperty("coordsys", riTableDescHelper.getCoordSys().computeMapInfoString(false));
		props.setProperty("image", "data:image/png;base64," + pngStream64);
		props.setProperty("mapRegPts", mapRegPtsStr);
		props.setProperty("rasterRegPts", rasterRegPtsStr);
		
		serverQueryElement.addContent(MapCommonElements.createPropertySet(props));

		return serverQueryElement;
	}

	public TableDescHelper createTableDescHelper(Element parentElement) throws Exception {
		Element serverQueryElement = parentElement.getChild("ServerQuery");
		String tableName = serverQueryElement.getChildTextTrim("Table");

		Element psetElement = serverQueryElement.getChild("PropertySet");
		final List propertyElements = psetElement.getChildren("Property");

		CoordSys coordSys = null;
		BufferedImage bufferedImage = null;
		DoublePoint mapRegPoints[] = null;
		DoublePoint rasterRegPoints[] = null;

		for (Iterator it = propertyElements.iterator(); it.hasNext();) {
			Element propertyElement = (Element) it.next();
			final String name = propertyElement.getAttributeValue("Name");
			final String value = propertyElement.getAttributeValue("Value");

			if ("coordsys".equals(name)) {
				coordSys = CoordSysXMLCreator.createFromMapInfoString(value);
			}
			else if ("image".equals(name)) {
				URI imageUri = new URI(value);
				// The scheme test ignores case, and any non-data URI is refused before
				// ImageUtil.getImage is asked to load it.
				if (!"data".equalsIgnoreCase(imageUri.getScheme())) {
					throw new Exception("Unsupported image URI scheme: " + imageUri.getScheme());
				}
				bufferedImage = ImageUtil.getImage(imageUri);
			}
			else if ("mapRegPts".equals(name)) {
				mapRegPoints = commaSeperatedValuesToDoublePoints(value);
			}
			else if ("rasterRegPts".equals(name)) {
				rasterRegPoints = commaSeperatedValuesToDoublePoints(value);
			}

			else {
				// Unknown property names fail the whole parse rather than being skipped.
				throw new Exception("Unexpected property: " + name);
			}
		}
		// A property absent from the XML leaves its value null here.
		return new RenderedImageTableDescHelper(tableName, coordSys, bufferedImage,
												mapRegPoints, rasterRegPoints);
	}

	private static DoublePoint[] commaSeperatedValuesToDoublePoints(final String str) {
		String[] parts = str.split(",");
		// Integer division pairs values as x,y; with an odd count the last value is dropped, so
		// "1,2,3" yields the single point (1.0, 2.0).
		DoublePoint[] points = new DoublePoint[parts.length / 2];
		for (int i = 0, n = parts.length / 2; i < n; i++) {
			points[i] = new DoublePoint(
				Double.parseDouble(parts[2 * i]), Double.parseDouble(parts[2 * i + 1])
			);
		}
		return points;
	}

	private static String pointsToCommaSeperatedValues(final double[] doubles) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < doubles.length; i++) {
			buf.append(Double.toString(doubles[i]));
			buf.append(',');
		}
		// Removes the trailing comma appended after the final value.
		return buf.substring(0, buf.length() - 1);
	}

	public DataProviderHelper createDataProviderHelper(Element connElement) throws Exception {
		return  new RenderedImageDataProviderHelper();
	}
}
