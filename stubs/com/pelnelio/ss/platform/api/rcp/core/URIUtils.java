package com.pelnelio.ss.platform.api.rcp.core;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/** Stands in for the IDE platform: URI helpers. */
public class URIUtils {

	/** @return the path of a file: URI; another scheme throws. */
	public static IPath resolveURIToPath(URI uri) throws IOException {
		if (!"file".equals(uri.getScheme())) {
			throw new IOException("Not a file URI: " + uri);
		}
		return new Path(new File(uri).getAbsolutePath());
	}
}
