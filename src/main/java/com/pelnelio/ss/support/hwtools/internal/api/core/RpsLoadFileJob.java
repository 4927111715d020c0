/*
 * Loads an RPS file onto a device, either as a scheduled job through the inherited run or
 * synchronously through uploadRpsFile. The static helpers hold the function type, arguments and
 * line handler, so both paths run the same function with the same settings. The instance overrides
 * just delegate to those helpers. LoadLineHandler flags any output line containing "error", and
 * doRun turns that flag into an ERROR status whose message is the collected output.
 */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.function.ProgressLineHandler;
import com.pelnelio.ss.platform.api.apack.core.function.SimpleLineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.hwtools.internal.core.Activator;

import jakarta.inject.Inject;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.services.events.IEventBroker;

public class RpsLoadFileJob extends RpsJobBase {
    public static final String JOB_NAME_LOAD_RPS_FILE = "Load Connectivity Firmware";
    private static final String JOB_LABEL = "Loading Connectivity Firmware...";
    private static final int EXPECTED_PROGRESS_TICKS = 100;
    private IDevice device;
    /**
     * Static, so every instance shares one broker. The constructor runs injection against the
     * bundle's service context, and refreshDeviceStatusUI skips posting while this field is still
     * null.
     */
    @Inject private static IEventBroker eventBroker;

    @Override
    protected SimpleLineHandler createLineHandler(IProgressMonitor pm) {
        return sCreateLineHandler(pm);
    }

    private static SimpleLineHandler sCreateLineHandler(IProgressMonitor pm)
    {
        return new LoadLineHandler(CommanderArgs.LOAD_RPS_FILE.id(), pm);
    }

    @Override
    protected String getJobLabel() {
        return JOB_LABEL;
    }

    @Override
    protected FunctionType getFunctionType() {
        return sGetFunctionType();
    }

    private static FunctionType sGetFunctionType() {
        return CommanderArgs.LOAD_RPS_FILE;
    }

    @Override
    protected Map<String, Object> makeJobArguments() {
        return makeJobArguments(device, rpsFile);
    }

    private static Map<String,Object> makeJobArguments(IDevice device, File rpsFile) {
        return CommanderArgs.makeLoadRPSFileArguments(device, rpsFile);
    }

    @Override
    protected int getProgressTicks() {
        // doRun passes this to beginTask, so progress runs over 100 ticks instead of the base
        // class's indeterminate UNKNOWN.
        return EXPECTED_PROGRESS_TICKS;
    }

    /**
     * Handles Commander load RPS command output and provide percentage progress monitor
     */
    private static class LoadLineHandler extends ProgressLineHandler {
        // collects the output so errors can be detected from its text
        StringBuilder output = new StringBuilder();
        /**
         * Once set, this stays true for the handler's lifetime. Each run builds a new handler
         * through sCreateLineHandler, so the flag does not carry over between runs.
         */
        boolean containsError = false;

        public LoadLineHandler(String tag, IProgressMonitor pm) {
            super(tag, pm);
        }

        @Override
        public void handle(IExecutionContext context, String line, IActionParserListener<IExecutionContext> listener) {
            // Null and empty lines are neither collected nor checked, but they still reach the
            // base handler below.
            if (!TextUtils.isEmpty(line)) {
                output.append(line);
                // The match ignores case, so "Error" or "ERROR" anywhere in a line sets the flag.
                if (line.toLowerCase().contains("error")) {
                    containsError = true;
                }
            }

            super.handle(context, line, listener);
        }

        @Override
        public boolean hasError() {
            return containsError;
        }

        @Override
        public String getError() {
            // The message is all the collected output, with lines joined without any separator,
            // not only the line that matched.
            return containsError ? output.toString() : "";
        }

    }

    public RpsLoadFileJob(IDevice device, File rpsFile)
    {
        super(rpsFile, JOB_NAME_LOAD_RPS_FILE);
        this.device = device;
        ContextInjectionFactory.inject(this, EclipseContextFactory.getServiceContext(Activator.getContext()));
    }

    /**
     * Asks the UI to refresh the device status.
     */
    public void refreshDeviceStatusUI() {
        if (eventBroker != null) {
            eventBroker.post("HWTools_RefreshDeviceStatus", null);
        }
    }

    /**
     * Loads the RPS file onto the device without scheduling a job.
     *
     * @param device
     * @param rpsFile
     * @param pm
     * @param timeoutMs
     * @return IStatus - OK if the load did not fail or report an error.
     * @see com.pelnelio.ss.support.hwtools.internal.api.core.RpsJobBase#doRun(IAdapterPackFunction, Map, SimpleLineHandler, String, File, boolean, int, org.eclipse.core.runtime.IProgressMonitor, long)
     */
    public static IStatus uploadRpsFile(IDevice device, File rpsFile, IProgressMonitor pm, long timeoutMs) {
        // Runs on the caller's thread without the class-wide lock that run takes, so it is not
        // serialized with scheduled RPS jobs. A timeoutMs of 0 or less waits for end of input,
        // while a positive value makes doRun return ERROR once that time has passed. Errors are
        // not ignored. If no managed function is found, this returns OK without running anything.
        return doRun(getApackFunction(sGetFunctionType()), makeJobArguments(device, rpsFile),
                sCreateLineHandler(pm), JOB_LABEL, rpsFile, false, EXPECTED_PROGRESS_TICKS, pm, timeoutMs);
    }
}
