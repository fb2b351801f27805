package com.zalberio.dp.renderedimage;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * Connection settings of the RenderedImageDataProvider; it has none of its own.
 */
public class RenderedImageDataProviderHelper extends DataProviderHelperImpl implements Serializable {
}
