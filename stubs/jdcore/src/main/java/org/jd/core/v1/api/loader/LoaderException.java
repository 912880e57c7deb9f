/*
 * Stands in for org.jd.core.v1.api.loader.LoaderException of the original jd-core 1.x (org.jd:jd-core, not
 * served by Maven Central). The served fork io.github.nbauma109:jd-core has no such class and its
 * Loader.load(String) throws IOException, so this one is an IOException: a Loader whose load declares
 * "throws LoaderException" then implements the fork's Loader unchanged.
 */
package org.jd.core.v1.api.loader;

import java.io.IOException;

public class LoaderException extends IOException {

	private static final long serialVersionUID = 1L;

	public LoaderException(Throwable cause) {
		super(cause);
	}
}
