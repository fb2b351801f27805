/*
 * Checks that an in-memory image layer survives a trip through XML. The handler writes a query
 * element for a helper built from test blocks, then reads a helper back from a parent element
 * holding that query element. The name, coordinate system, registration points and sampled pixel
 * colours must all match. The test then checks the connection element, and the data provider and
 * provider helper that the handler builds from it.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalberio.dp.jai.JaiDataProviderTest;
import com.zalberio.dp.renderedimage.RenderedImageDataProvider;
import com.zalberio.dp.renderedimage.RenderedImageDataProviderHelper;
import com.zalberio.dp.renderedimage.RenderedImageDataProviderTest;
import com.zalberio.dp.renderedimage.RenderedImageTableDescHelper;

import java.awt.image.RenderedImage;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

/**
 * The XML of an in-memory image layer.
 */
public class RenderedImageLayerXmlHandlerTest {

  @Test
  void xmlRoundTripGivesTheSameLayer() throws Exception {
    RenderedImageLayerXmlHandler handler = new RenderedImageLayerXmlHandler();
    RenderedImageTableDescHelper tdh = RenderedImageDataProviderTest.layer(JaiDataProviderTest.blocks());
    // createTableDescHelper is given the wrapping Layer element, not the query element itself.
    Element parent = new Element("Layer").addContent(handler.createQueryElement(tdh));
    RenderedImageTableDescHelper back = (RenderedImageTableDescHelper) handler.createTableDescHelper(parent);

    assertEquals("layer1", back.getTableName());
    assertEquals(tdh.getCoordSys(), back.getCoordSys());
    assertArrayEquals(tdh.getMapRegistrationPoints(), back.getMapRegistrationPoints());
    assertArrayEquals(tdh.getRasterRegistrationPoints(), back.getRasterRegistrationPoints());
    RenderedImage img = back.getImage();
    // Samples every fifth pixel of a 40 by 40 area, 64 points in all. Each image's own ColorModel
    // turns the pixel into RGB, so the test compares colours rather than raw samples and still
    // passes if the sample layout changes.
    for (int y = 0; y < 40; y += 5) {
      for (int x = 0; x < 40; x += 5) {
        assertEquals(tdh.getImage().getColorModel().getRGB(tdh.getImage().getData().getDataElements(x, y, null)),
                     img.getColorModel().getRGB(img.getData().getDataElements(x, y, null)));
      }
    }

    // Both arguments are null; the URL child must be exactly "renderedimage:", and the same
    // element is then given to both factory methods.
    Element connection = handler.createConnectionElement(null, null);
    assertEquals("renderedimage:", connection.getChildText("URL"));
    assertTrue(handler.createDataProvider(connection) instanceof RenderedImageDataProvider);
    assertTrue(handler.createDataProviderHelper(connection) instanceof RenderedImageDataProviderHelper);
  }
}
