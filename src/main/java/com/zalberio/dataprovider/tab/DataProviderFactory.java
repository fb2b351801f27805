package com.zalberio.dataprovider.tab;

import com.zalberio.dp.DataProvider;
import com.zalberio.mapj.MXJLog;
import com.zalberio.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;

/**
 * Factory class to produce a TAB DataProvider.
 * The provider class is initialized to <code>CompositeTABDataProvider</code>
 * when that class is available and the system property
 * <code>com.zalberio.tab.usereadwrite</code> is true (the default);
 * otherwise <code>ReadOnlyTABDataProvider</code> is used.
 * The provider class can be changed with <code>setProviderClass</code>.
 */
public final class DataProviderFactory {
	private static final String PROPERTY_NAME = "com.zalberio.tab.usereadwrite";
	private static final Class[] NO_ARGS = new Class[] {};
	/**
	 * The same as String.class; selects the public (String) constructor.
	 */
	private static final Class[] STRING_ARGS = new Class[] {new String().getClass()};
	private static final Class READ_WRITE_PROVIDER;
	private static final Class READ_ONLY_PROVIDER;
	/**
	 * Not final, so setProviderClass can change it for every later getDataProvider call.
	 */
	private static Class providerClass; // not final

	static {
		// Each provider is probed by constructing one. Any Exception leaves that class null, and
		// setProviderClass will then reject it.
		Class rwClass = null;
		try {
			rwClass = new CompositeTABDataProvider().getClass();
		} catch (Exception e) {}
		READ_WRITE_PROVIDER = rwClass;

		Class roClass = null;
		try {
			roClass = new ReadOnlyTABDataProvider().getClass();
		} catch (Exception e) {}
		READ_ONLY_PROVIDER = roClass;

		// initialize the provider class
		if (READ_WRITE_PROVIDER == null ||
		    !SystemUtil.getSystemProperty(PROPERTY_NAME, true))
			providerClass = READ_ONLY_PROVIDER;
		else
			providerClass = READ_WRITE_PROVIDER;

		MXJLog.getLog().debug("Initialized tab data provider to "+providerClass);
	}

	/**
	 * Return the DataProvider subclass.
	 * @return the DataProvider subclass
	 */
	private static Class getProviderClass() {
		return providerClass;
	}

	protected static void setProviderClass(Class aProvClass) {
		// Accepts only the two probed classes, by identity. Null, subclasses and any other class
		// throw IllegalArgumentException.
		if (((READ_WRITE_PROVIDER != null) && (READ_WRITE_PROVIDER == aProvClass))||
			((READ_ONLY_PROVIDER != null) && (READ_ONLY_PROVIDER == aProvClass)))
		 {
			MXJLog.getLog().debug("Using tab data provider "+aProvClass);
			providerClass = aProvClass;
		}
		else
			throw new IllegalArgumentException("Invalid TAB dataprovider "+aProvClass);
	}

	private DataProviderFactory() {
	}

	/**
	 * Return a <code>DataProvider</code> instance.
	 * @return a DataProvider instance
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static final DataProvider getDataProvider() throws NoSuchMethodException,
		InstantiationException, IllegalAccessException, InvocationTargetException {

		// A null argument array is allowed for a no-argument constructor. Exceptions thrown by the
		// constructor arrive wrapped in InvocationTargetException.
		return (DataProvider) getProviderClass().getConstructor(NO_ARGS).newInstance(null);
	}

	/**
	 * Return a <code>DataProvider</code> instance.
	 * @return a DataProvider instance
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static final DataProvider getDataProvider(String url) throws NoSuchMethodException,
		InstantiationException, IllegalAccessException, InvocationTargetException {

		// The chosen class must have a public (String) constructor, or NoSuchMethodException is
		// thrown.
		return (DataProvider) getProviderClass().getConstructor(STRING_ARGS).newInstance(url);
		}
}
