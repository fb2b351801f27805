package com.zalberio.dp.util;

import com.zalberio.mapj.MXJLog;
import com.zalberio.rf.grid.Grid;

import org.apache.commons.logging.Log;

/**
 * A class which attempts to load in a grid class (read in a grid file of a specified coverage type) 
 * from various classes which will do the trick
 */
public class GridHandlerFactory {

	private final static Log log = MXJLog.getLog("com.zalberio.dp.util.GridHandlerFactory");
	private static final Class gridReaderClass;
	static {
		// Tries the reader class first and falls back to the second name. If neither loads,
		// gridReaderClass stays null.
		Class clazz = null;
		//This would be the magic needed to pull in a genuine Northwood Grid file
		try {
			clazz = Class.forName("com.decibelplanner.grid.NwSGridReader");
		} catch (Throwable t) {
			//not there so let's try something new
			try {
				clazz = Class.forName("com.decibelplanner.grid.NwSGrid");
			} catch (Throwable t2) {
				log.info("No classes found to read Northwood Grid files.");
			}
		}
		gridReaderClass = clazz;
	}

	/**
	 * Get a grid handler
	 * @return a class which will attempt to read in a grid from a file
	 */
	public final static Grid getNWGrid() {
		try {
			// Each call makes a new instance through the public no-argument constructor. Any
			// failure, including no class having loaded, surfaces as a RuntimeException.
			return (Grid) gridReaderClass.newInstance();
		} catch (Throwable t) {
			throw new RuntimeException(t);	
		}
	}
}
