/*
 * Finds an adapter's firmware version and debug-mode details, and uploads new firmware to it.
 * Ethernet devices are read from their detection infos and queried through a DebugModeJob in the
 * background. USB devices are read from their hardware inspection info on the caller's thread.
 * Debug-mode jobs scheduled through scheduleDebugModeJob share one scheduling rule, so only one of
 * them runs at a time. upload runs the write-firmware adapter pack function and blocks, polling a
 * flag that the function's end-of-input callback sets, before it refreshes the device.
 */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.java.utils.api.IObjectConsumer;
import com.pelnelio.ss.platform.api.apack.core.execution.Executioner;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.function.ProgressLineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackFunctionFilter;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunctionFilter;
import com.pelnelio.ss.platform.api.apack.ip.IpDiscoveryKey;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.DeviceUtils;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.core.detection.IDeviceDetectionInfo;
import com.pelnelio.ss.support.hwtools.internal.core.Activator;
import com.pelnelio.ss.support.mcu.api.part.core.MCUUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.osgi.framework.Version;

public class AdapterUtils {
    private static final String DEBUG_MODE = "debugMode";
    private static final String SUPPORTED_DEBUG_MODES = "supportedDebugModes";
    private static final String FIRMWARE_VERSION = "adapterFirmware";
    /**
     * Used when no supported-mode string is read from a USB device; fromCsvString turns it into
     * the four modes OFF, MCU, IN and OUT.
     */
    private static final String DEFAULT_SUPPORTED_DEBUG_MODES = "OFF,MCU,IN,OUT";

    /**
     * Result handed to the completion listener; either field may be null, for example when the
     * job's output had no mode list or the current mode matches no supported mode.
     */
    public static class DebugModeInfo {
        public List<DebugModeType> supportedDebugModes;
        public DebugModeType currentDebugMode;

        DebugModeInfo(List<DebugModeType> supportedDebugModes, DebugModeType currentDebugMode) {
            this.supportedDebugModes = supportedDebugModes;
            this.currentDebugMode = currentDebugMode;
        }
    }

    /**
     * Return standard firmware version string from the device detection info
     * or null when not found
     */
    public static String getFirmwareVersionString(IDevice device) {
        // A null device gives null; a device with an adapter IP address is looked up through its
        // detection infos, any other through its inspection info.
        if (device != null) {
            String firmware = null;
            if (device.hardware().adapterIPAddress() != null) {
                // Detection infos are scanned in order and the first non-null firmware property
                // wins; the remaining infos are not read.
                for (IDeviceDetectionInfo info : device.detectionInfos()) {
                    firmware = (String) info.properties().get(IpDiscoveryKey.FIRMWARE_VERSION);
                    if (firmware != null)
                        break;
                }
            } else {
                if (device.hardware().inspectionInfo() != null) {
                    try {
                        firmware = device.hardware().inspectionInfo().value(FIRMWARE_VERSION);
                    } catch (IOException e) {
                        Activator.reporter.logException(e);
                    }
                }
            }
            return firmware;
        }
        return null;
    }

    public static Version parseFirmwareVersion(String firmwareVersion) {
        if (firmwareVersion != null) {
            // The groups are greedy, so "1v4p2b1234" gives major 1, minor 4, micro 2 and qualifier
            // "1234"; the last 'b' ends group 3.
            Pattern versionPattern = Pattern.compile("(.*)v(.*)p(.*)b(.*)");
            Matcher matcher = versionPattern.matcher(firmwareVersion);

            if (matcher.find()) {
                try {
                    return new Version(Integer.parseInt(matcher.group(1)),
                            Integer.parseInt(matcher.group(2)),
                            Integer.parseInt(matcher.group(3)),
                            matcher.group(4));
                } catch (Exception e) {
                    Activator.reporter.logException(e);
                }
            }
        }
        return null;
    }

    public static Version getFirmwareVersion(IDevice device) {
        return parseFirmwareVersion(getFirmwareVersionString(device));
    }

    /**
     * Returns true only when the listener has already been called on this thread (USB). Ethernet
     * devices return false and get the listener call later, when the job finishes. Other devices
     * return false and the listener is never called.
     */
    public static boolean getDebugModeInfoAsync(IDevice device, IObjectConsumer<DebugModeInfo> completionListener) {
        if (DeviceUtils.isEthernetDevice(device)) {
            getDebugModeInfoIp(device, completionListener);
            return false;
        }
        if (DeviceUtils.isUsbDevice(device)) {
            completionListener.accept(getDebugModeInfoUsb(device));
            return true;
        }
        return false;
    }

    private static void getDebugModeInfoIp(IDevice device, IObjectConsumer<DebugModeInfo> completionListener) {
        DebugModeJob debugModeJob = new DebugModeJob(device);
        // done runs once the job has finished, whatever status run returned, so the getters below
        // read the values the job parsed.
        debugModeJob.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if (completionListener != null) {
                    completionListener.accept(new DebugModeInfo(debugModeJob.getSupportedModes(), debugModeJob.getCurrentMode()));
                }
                super.done(event);
            }
        });
        // Goes through the shared rule so this query never runs at the same time as another job
        // scheduled with scheduleDebugModeJob.
        scheduleDebugModeJob(debugModeJob);
    }

    private static DebugModeInfo getDebugModeInfoUsb(IDevice device) {
        if (device == null) {
            return null;
        }
        List<DebugModeType> debugModeTypes = new ArrayList<>();
        DebugModeType currentDebugMode = null;
        String supportedDebugModesStr = null;
        String currentDebugModeStr = null;
        // Both keys are read under one try; if the first read throws, neither value is set and the
        // defaults below apply.
        if (device.hardware().inspectionInfo() != null) {
            try {
                supportedDebugModesStr = device.hardware().inspectionInfo().value(SUPPORTED_DEBUG_MODES);
                currentDebugModeStr = device.hardware().inspectionInfo().value(DEBUG_MODE);
            } catch (IOException e) {
                Activator.reporter.logException(e);
            }
        }
        // Covers no inspection info, a read failure, and a null value alike.
        if (supportedDebugModesStr == null) {
            supportedDebugModesStr = DEFAULT_SUPPORTED_DEBUG_MODES;
        }
        debugModeTypes = DebugModeType.fromCsvString(supportedDebugModesStr);
        if (currentDebugModeStr != null) {
            // The current mode stays null when none was read or when it matches no entry of the
            // supported list.
            currentDebugMode = DebugModeType.fromString(debugModeTypes, currentDebugModeStr);
        }
        return new DebugModeInfo(debugModeTypes, currentDebugMode);
    }


    /**
     * Scheduling rule shared by all commander-type jobs, so that only one of
     * these jobs is executing at a time.
     */
    private static ISchedulingRule debugModeSchedulingRule = new ISchedulingRule() {

        // Both methods accept only this same rule instance. Jobs holding it therefore conflict
        // only with each other, and a job may nest the rule inside itself.
        @Override
        public boolean isConflicting(ISchedulingRule rule) {
            if (rule == this) {
                return true;
            }
            return false;
        }

        @Override
        public boolean contains(ISchedulingRule rule) {
            if (rule == this) {
                return true;
            }
            return false;
        }
    };

    public static void scheduleDebugModeJob(Job job) {
        // The rule is set before schedule so this run is queued under it.
        job.setRule(debugModeSchedulingRule);
        job.schedule();
    }

    public static boolean isJlinkAdapter(IDevice device) {
        return MCUUtils.isAdapterTypeJLink(device);
    }

    public static boolean isHWToolsAdapter(IDevice device) {
        // Ethernet adapters are excluded before the J-Link check, so only non-Ethernet J-Link
        // adapters count.
        if (DeviceUtils.isEthernetDevice(device))  {
            return false;
        }
        return isJlinkAdapter(device);
    }



    /**
     * Guards the completion flag in upload, which the end-of-input callback writes and the calling
     * thread polls.
     */
    private static final Object uploadLockObj = new Object();

    /**
     * Run adapter pack function to upload firmware.
     */
    public static IStatus upload(IDevice device, IPath image, IProgressMonitor monitor) {
        IStatus status = null;
        // A one-element array gives the anonymous listener a mutable flag it can set while the
        // variable stays final.
        final boolean[] uploadComplete = new boolean[1];
        ProgressLineHandler lineHandler = new WstkFwUploadLineHandler(CommanderArgs.WRITE_FIRMWARE.id(), monitor);

        IAdapterPackFunctionFilter filter = new AdapterPackFunctionFilter(device.hardware().targetPart());
        List<IAdapterPackFunction> fns = AdapterPackManager.instance().findManagedFunctions(CommanderArgs.WRITE_FIRMWARE, filter);
        // With assertions disabled, the first matching function is used whatever the count.
        assert fns.size() == 1;
        IAdapterPackFunction fn = fns.get(0);
        // Total work is 100 units, all reported at once from endOfInput.
        monitor.beginTask("Copying " + image + " to " + device.label(), 100);
        try {
            // The wait loop below relies on endOfInput, not on the return of execute, to know when
            // the function is done.
            Executioner.instance().execute(fn
                    , () -> {return device == null ? "" : device.label();}
                    , CommanderArgs.makeUploadArguments(device, image.toOSString())
                    , lineHandler
                    , new IActionParserListener<IExecutionContext>() {
                        @Override
                        public void parseAction(IExecutionContext intermedValue, String name, Object... params) {
                        }
                        @Override
                        public void endOfInput(IExecutionContext intermedValue) {
                            synchronized (uploadLockObj) {
                                uploadComplete[0] = true;
                            }
                            monitor.worked(100);
                            monitor.done();
                        }
                    });
        } catch (Exception e) {
            // On failure the flag is set here, so the wait loop ends at once and the exception's
            // status is kept.
            synchronized (uploadLockObj) {
                uploadComplete[0] = true;
            }
            status = Activator.reporter.newStatus(IStatus.ERROR, e.getMessage(), e);
        }
        boolean done = false;
        synchronized (uploadLockObj) {
            done = uploadComplete[0];
        }
        // Wait until the upload function has finished
        while(!done) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (uploadLockObj) {
                done = uploadComplete[0];
            }
        }

        // Refresh the device after the upload
        DeviceManager.instance().refresh(device);
        // A status from an exception takes precedence over an error recorded by the line handler.
        if (status == null && lineHandler.hasError()) {
            status = Activator.reporter.newStatus(IStatus.ERROR, lineHandler.getError(), null);
        }

        if (status == null)
            status = Status.OK_STATUS;
        return status;
    }
}
