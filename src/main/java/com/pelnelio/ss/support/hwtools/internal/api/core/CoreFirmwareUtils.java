/*
 * Parses an adapter firmware file name into an OSGi Version, or throws a CoreException when no
 * version pattern is found.
 */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.ss.support.hwtools.internal.core.Activator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.Version;

public class CoreFirmwareUtils {

	public static Version getAdapterFirmwareFileVersion(String filename) throws CoreException {
        // Case-insensitive; the unescaped dot matches any character. For example,
        // "adapter_1v4p2b1234.bin" gives "1.4.2.1234", and "x_1V4P2.bin" gives "1.4.2".
        Pattern regex = Pattern.compile("_(\\d+)v(\\d+)p(\\d+)b?(\\d+)?.", Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(filename);

        if (matcher.find()) {
            String osgiVersion = matcher.group(1) + "." + matcher.group(2) + "." + matcher.group(3);
            if (matcher.group(4) != null && !matcher.group(4).isEmpty()) {
                osgiVersion += "." + matcher.group(4);
            }
            return new Version(osgiVersion);
        }
        throw Activator.reporter.newCoreException("Unable to parse adapter firmware version from " + filename);
    }

}
