package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;

import org.jdom.Element;

/**
 * The base of the handlers that write a layer's data provider, connection and table to XML and
 * read them back.
 */
public abstract class LayerXMLHandlerImpl {

	public abstract Element createConnectionElement(DataProviderRef dpr, DataProviderHelper dph) throws Exception;

	public abstract DataProvider createDataProvider(Element connectionPropertiesElement) throws Exception;

	public abstract DataProviderHelper createDataProviderHelper(Element connElement) throws Exception;

	public abstract Element createQueryElement(TableDescHelper tdh) throws Exception;

	public abstract TableDescHelper createTableDescHelper(Element parentElement) throws Exception;

	/**
	 * The URL of the data provider the reference names, under the handler's protocol, e.g.
	 * "renderedimage:" followed by the reference's name.
	 */
	protected String addRemoteUrl(String protocol, DataProviderRef dpr) {
		return protocol + (dpr == null ? "" : dpr.toString());
	}
}
