package com.pelnelio.ss.platform.api.content.core.asset;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

/** Stands in for the IDE platform: the host's service that turns asset:// URIs into files. */
public interface IAssetService {

	File resolveAsset(URI uri, boolean refresh, IProgressMonitor monitor) throws IOException;
}
