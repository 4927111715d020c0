/*
 * Checks the parsing of firmware versions from adapter and SE image file names, from an adapter's
 * version text, and from Wi-Fi version strings. It also checks that Wi-Fi strings convert back and
 * that Wi-Fi versions are ordered.
 */
package com.pelnelio.ss.support.hwtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnelio.ss.platform.host.Host;
import com.pelnelio.ss.support.hwtools.api.core.SDKWifiUtility;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.api.core.CoreFirmwareUtils;
import com.pelnelio.ss.support.hwtools.internal.core.Activator;

import org.eclipse.core.runtime.CoreException;
import org.junit.Test;
import org.osgi.framework.Version;

public class FirmwareVersionTest {

	/** Started for the plug-in's reporter. */
	static final Host HOST = TestHost.HOST;

	@Test
	public void adapterFirmwareVersionFromFileName() throws CoreException {
		// "1v4p6b1300" gives 1.4.6 with qualifier 1300; a name with no b part, as in 1v2p3, gives
		// no qualifier.
		assertEquals(new Version(1, 4, 6, "1300"), CoreFirmwareUtils.getAdapterFirmwareFileVersion("/fw/adapter_fw_1v4p6b1300.emz"));
		assertEquals(new Version(1, 2, 3), CoreFirmwareUtils.getAdapterFirmwareFileVersion("/fw/siwg917_se_fw_1v2p3.hex"));
		// A name without a version must throw a CoreException whose status names this plug-in.
		try {
			CoreFirmwareUtils.getAdapterFirmwareFileVersion("/fw/readme.txt");
			fail();
		} catch (CoreException e) {
			assertEquals(Activator.PLUGIN_ID, e.getStatus().getPlugin());
		}
	}

	@Test
	public void adapterFirmwareVersionString() {
		assertEquals(new Version(1, 4, 4, "1234"), AdapterUtils.parseFirmwareVersion("1v4p4b1234"));
		// Bad or null text gives null rather than an exception.
		assertNull(AdapterUtils.parseFirmwareVersion("xv4p4b1234"));
		assertNull(AdapterUtils.parseFirmwareVersion("1.4.4"));
		assertNull(AdapterUtils.parseFirmwareVersion(null));
	}

	@Test
	public void wifiVersionStringToVersionAndBack() {
		// The seven parts of "1711.2.10.1.0.0.4" become 2.10.1 with qualifier "0-0-4-1711": the
		// leading part moves to the end of the qualifier, and versionToWifiString reverses this.
		Version version = SDKWifiUtility.wifiStringToVersion("1711.2.10.1.0.0.4");
		assertEquals(new Version("2.10.1.0-0-4-1711"), version);
		assertEquals("1711.2.10.1.0.0.4", SDKWifiUtility.versionToWifiString(version));
		// Four parts are read as a plain version, while three parts give null.
		assertEquals(new Version("2.10.1.4"), SDKWifiUtility.wifiStringToVersion("2.10.1.4"));
		assertNull(SDKWifiUtility.wifiStringToVersion("2.10.1"));
	}

	@Test
	public void wifiVersionsThatDifferInTheQualifierCompareByNumber() {
		Version older = SDKWifiUtility.wifiStringToVersion("1711.2.10.1.0.0.4");
		Version newer = SDKWifiUtility.wifiStringToVersion("1711.2.10.1.0.0.10");
		// As strings, "0-0-10-1711" would sort before "0-0-4-1711", so compareVersions must order
		// the qualifier parts by number; a null version sorts below any version.
		assertTrue(SDKWifiUtility.compareVersions(older, newer) < 0);
		assertTrue(SDKWifiUtility.compareVersions(newer, older) > 0);
		assertTrue(SDKWifiUtility.compareVersions(null, older) < 0);
	}
}
