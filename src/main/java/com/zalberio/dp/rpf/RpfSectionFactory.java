/*
 * Builds RPF section objects from a numeric section id, mapping each supported RpfSection id
 * constant to its concrete class through one switch. The reading overloads first create the empty
 * section and then call its read method, so the stream must already be positioned at the start of
 * that section's data; the header overload passes the given Properties through unchanged.
 */
package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfSectionFactory
{
  /**
   * Creates an empty RpfSection of the type sectionId.
   * 
   * @param sectionId int
   * @return RpfSection
   */
  public static RpfSection createSection(int sectionId)  
  {
    RpfSection section;
    switch (sectionId)
    {
      case RpfSection.ID_COVERAGE_SECTION:
        section = new RpfCoverageSection();
        break;
      case RpfSection.ID_COMPRESSION_SECTION:
        section = new RpfCompressionSection();
        break;
      case RpfSection.ID_COMPRESSION_LOOKUP_SUBSECTION:
        section = new RpfCompressionLookupSubsection();
        break;
      case RpfSection.ID_COLORGRAY_SECTION_SUBHEADER:
        section = new RpfColorGraySectionSubheader();
        break;
      case RpfSection.ID_COLORMAP_SUBSECTION:
        section = new RpfColormapSubsection();
        break;
      case RpfSection.ID_IMAGE_DESCR_SUBHEADER:
        section = new RpfImageSection();
        break;
      case RpfSection.ID_MASK_SUBSECTION:
        section = new RpfMaskSubsection();
        break;
      case RpfSection.ID_SPATIAL_DATA_SUBSECTION:
        section = new RpfSpatialDataSubsection();
        break;
      // Ids without a case, such as ID_LOCATION_SECTION or ID_BOUNDARIES, fail here with an
      // unchecked RuntimeException instead of RpfFormatException.
      default:
        throw new RuntimeException("Can't find RPF section with id=" + sectionId);
    }
    return section;
  }
  
  public static RpfSection createSection(int sectionId, ImageInputStream stream)
    throws IOException, RpfFormatException
  {
    // Passes a null section header, so the section is read without header information.
    return createSection(sectionId, stream, null);
  }
  
  
  /**
   * Creates the RpfSection of the type sectionId and reads it from the given stream.
   */
  public static RpfSection createSection(int sectionId, ImageInputStream stream, Properties sectionheader)
    throws IOException, RpfFormatException
  {
    RpfSection section = createSection(sectionId);
    section.read(stream,sectionheader);
    return section;
  }

}
