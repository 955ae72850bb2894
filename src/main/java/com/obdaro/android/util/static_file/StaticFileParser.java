/*
 * Callbacks for one static resource named by its basename: called with the file when it is
 * available, or told of an error or that the file was ignored.
 */
package com.obdaro.android.util.static_file;

import java.io.File;

public interface StaticFileParser {
	public String getBasename();

	public boolean staticFileAvailable(File staticFile, boolean fetched)
			throws Exception;

	public void staticFileError() throws Exception;

	public void staticFileIgnored() throws Exception;
}
