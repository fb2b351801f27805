package com.zalberio.dp.rpf;

import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

/**
 * Base class for all RPF Subsections.
 *
 * Defines the section types as integers.
 */
public abstract class RpfSection
{
  protected RpfSection ()
  {
  }

  /**
   * Creates the section and reads it from the given stream without a section header.
   */
  protected RpfSection (ImageInputStream stream)
    throws IOException, RpfFormatException
  {
    // Subclass read() runs here, before the subclass's own field initializers. A subclass must not
    // give initial values to fields that read() sets, or they overwrite what was read.
    this();
    read(stream);
  }

  /**
   * Reads the section from the stream without a section header.
   */
  public void read(ImageInputStream stream)
  throws IOException, RpfFormatException
{
  // Implementations of read(stream, header) must therefore accept a null header.
  read(stream, null);
}
  /**
   * Reads the section from the stream using the given section header, which may be null.
   * Implemented by derived classes.
   */
  public abstract void read(ImageInputStream stream, Properties sectionheader)
    throws IOException, RpfFormatException;


  // Section ids
  public final static int ID_BOUNDARIES = 3;
  /**
   * Only ids in the 0x80 range below are mapped to classes by RpfSectionFactory, and only some of
   * them.
   */
  public final static int ID_FRAMES = 4;
  public final static int ID_COVERAGE = 6;
  public final static int ID_COMPRESSION = 8;
  public final static int ID_CLUT = 9;
  public final static int ID_IMAGE = 10;

  public final static int ID_HEADER_SECTION = 0x80;
  public final static int ID_LOCATION_SECTION=0x81;
  public final static int ID_COVERAGE_SECTION=0x82;
  public final static int ID_COMPRESSION_SECTION=0x83;
  public final static int ID_COMPRESSION_LOOKUP_SUBSECTION=0x84;
  public final static int ID_COMPRESSION_PARAMETER_SUBSECTION=0x85;
  public final static int ID_COLORGRAY_SECTION_SUBHEADER=0x86;
  public final static int ID_COLORMAP_SUBSECTION=0x87;
  public final static int ID_IMAGE_DESCR_SUBHEADER=0x88;
  public final static int ID_IMAGE_DISPLAY_PARAM_SUBHEADER=0x89;
  public final static int ID_MASK_SUBSECTION=0x8a;
  public final static int ID_COLOR_CONVERTER_SUBSECTION=0x8b;
  public final static int ID_SPATIAL_DATA_SUBSECTION=0x8c;
  public final static int ID_ATTRIBUTE_SECTION_SUBHEADER=0x8d;
  public final static int ID_ATTRIBUTE_SUBSECTION=0x8e;
  public final static int ID_EXPLICIT_AREAL_TABLE=0x8f;
  public final static int ID_RELATED_IMAGE_SECTION_SUBHEADER=0x90;
  public final static int ID_RELATED_IMAGE_SUBSECTION=0x91;
  public final static int ID_REPLACE_UPDATE_SECTION_SUBHEADER=0x92;
  public final static int ID_REPLACE_UPDATE_TABLE=0x93;
  public final static int ID_BOUNDARY_SECTION_SUBHEADER=0x94;
  public final static int ID_BOUNDARY_RECTANGLE_TABLE=0x95;
  public final static int ID_FRAME_FILE_INDEX_SUBHEADER=0x96;
  public final static int ID_FRAME_FILE_INDEX_SUBSECTION=0x97;
  public final static int ID_COLOR_TABLE_SECTION_SUBHEADER=0x98;
  public final static int ID_COLOR_TABLE_INDEX_RECORD=0x99;
}
