/*
 * Runs an adapter pack function that either gets or sets a device's debug mode, chosen by which
 * constructor built the job. A get job is built without a mode. Its GetterLineHandler parses the
 * function's output into supportedModes and currentMode, which callers read after the job is done.
 * run holds the class monitor, starts the function and waits, polling a completion flag. The flag
 * is set by the function's endOfInput callback or by a caught exception.
 */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.Executioner;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.function.SimpleLineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackFunctionFilter;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunctionFilter;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.hwtools.internal.core.Activator;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DebugModeJob extends Job {
    public final static String JOB_NAME_SET = "Setting Debug Mode";
    public final static String JOB_NAME_GET = "Getting Debug Mode";
    /**
     * Static, so shared by every instance: the first guards the complete flag, the second is only
     * a monitor for the timed wait in run.
     */
    private final static Object apackFnDoneLock = new Object();
    private final static Object apackFnWaitLock = new Object();


    private IDevice device;
    private DebugModeType debugModeType = null;
    /**
     * Reset at the start of each run and set from the callback thread, always under
     * apackFnDoneLock.
     */
    private Boolean complete = false;
    /**
     * Both results are written only by GetterLineHandler.endOfInput, so they stay null for set
     * jobs or when the output lacked the matching lines.
     */
    private List<DebugModeType> supportedModes = null;
    private DebugModeType currentMode = null;
    private boolean ignoreErrors = false;

    protected class ExecutionContext implements IExecutionContext {
        protected IDevice device;
        public ExecutionContext(IDevice device) {
        this.device = device;
        }

        @Override
        public String name() {
            // Used as the execution context's name: the device label, or an empty string without a
            // device.
            return device == null ? "" : device.label();
        }
    }

    private class GetterLineHandler extends SimpleLineHandler {

        String currentModeStr = null;
        String supportedModesCsvStr = null;

        public GetterLineHandler(String name, IProgressMonitor pm) {
            super(name, pm);
        }

        @Override
        public void handle(IExecutionContext intermedValue, String line,
                IActionParserListener<IExecutionContext> listener) {
            if (line != null) {
                // The value is the trimmed text between the last ':' and the last ']'; for a line
                // ending "Debug Mode: MCU]" that is "MCU".
                int startIdx = line.lastIndexOf(":");
                int endIdx = line.lastIndexOf("]");

                // Lines without both markers in that order are not parsed but still go to the base
                // handler below.
                if (startIdx == -1 || endIdx == -1 || startIdx >= endIdx) {
                    // doesn't appear to be a parsable string
                } else {
                    String dataStr = line.substring(startIdx + 1, endIdx);

                    if (dataStr != null) {
                        dataStr = dataStr.trim();
                        // A "Debug Mode:" line sets the current mode even if it contains "ERROR".
                        // The mode list is taken only from "mux configurations:" lines without
                        // "ERROR". A later matching line overwrites an earlier one.
                        if (line.contains("Debug Mode:")) {
                            currentModeStr = dataStr;
                        } else {
                            if (line.contains("ERROR") == false) {
                                if (line.contains("mux configurations:")) {
                                    supportedModesCsvStr = dataStr;
                                }
                            }
                        }
                    }
                }
            }
            super.handle(intermedValue, line, listener);
        }

        @Override
        public void endOfInput(IExecutionContext intermedValue, IActionParserListener<IExecutionContext> listener) {
            // Supported modes are parsed first because fromString matches against that list; with
            // no list the current mode resolves to null.
            if (supportedModesCsvStr != null && supportedModesCsvStr.length() > 0) {
                supportedModes = DebugModeType.fromCsvString(supportedModesCsvStr);
            }
            if (currentModeStr != null) {
                currentMode= DebugModeType.fromString(supportedModes, currentModeStr);
            }
            super.endOfInput(intermedValue, listener);
        }

    }

    /**
     * A job with a mode is a set job and reports line-handler errors in its status.
     */
    public DebugModeJob(IDevice device, DebugModeType debugModeType) {
        super(JOB_NAME_SET);
        this.device = device;
        this.debugModeType = debugModeType;
        ignoreErrors = false;
    }

    /**
     * A job without a mode is a get job and ignores line-handler errors.
     */
    public DebugModeJob(IDevice device) {
        super(JOB_NAME_GET);
        this.device = device;
        this.debugModeType = null;
        this.ignoreErrors = true;
    }

    /**
     * The handler, the function type and the task name are all chosen by whether debugModeType is
     * null.
     */
    private SimpleLineHandler createLineHandler(IProgressMonitor monitor) {
        if (debugModeType == null) {
            return new GetterLineHandler(CommanderArgs.GET_DEBUG_MODE.id(), monitor);
        } else {
            return new SimpleLineHandler(CommanderArgs.SET_DEBUG_MODE.id(), monitor);
        }
    }

    private IAdapterPackFunction getApackFunction(IAdapterPackFunctionFilter filter) {
        FunctionType fcnType = debugModeType == null ? CommanderArgs.GET_DEBUG_MODE : CommanderArgs.SET_DEBUG_MODE;
        List<IAdapterPackFunction> fns = AdapterPackManager.instance().findManagedFunctions(fcnType, filter);
        // Null when no function matches the filter; run then skips execution and returns OK.
        return fns.size() > 0 ? fns.get(0) : null;
    }

    private String getTaskName() {
        return  debugModeType == null ? "Getting Debug Mode..." : "Setting Debug Mode...";
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        IStatus status = null;
        // Besides any scheduling rule, this class-wide monitor lets only one DebugModeJob body run
        // at a time.
        synchronized (DebugModeJob.class) {
            SimpleLineHandler lineHandler = createLineHandler(monitor);

            IAdapterPackFunctionFilter filter = new AdapterPackFunctionFilter(device.hardware().targetPart());
            IAdapterPackFunction fn = getApackFunction(filter);

            if (fn != null) {
                monitor.beginTask(getTaskName()
                        , IProgressMonitor.UNKNOWN);

                try {
                    // Reset before execute so a true left from an earlier run cannot end this wait
                    // early.
                    complete = false;
                    // For a get job the mode is null, so the arguments hold only the device
                    // address.
                    Executioner.instance().execute(fn, new ExecutionContext(device), CommanderArgs.makeDebugModeArguments(device, debugModeType), lineHandler,
                            new IActionParserListener<IExecutionContext>() {
                                @Override
                                public void parseAction(IExecutionContext intermedValue, String name, Object... params) {
                                }

                                @Override
                                public void endOfInput(IExecutionContext intermedValue) {
                                    synchronized (apackFnDoneLock) {
                                        complete = true;
                                    }
                                    monitor.done();
                                }
                            });

                } catch (IOException e) {
                    // Marking completion on IOException or ParseException ends the wait at once;
                    // other exception types are not caught here.
                    synchronized (apackFnDoneLock) {
                        complete = true;
                    }
                    status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage());
                } catch (ParseException e) {
                    synchronized (apackFnDoneLock) {
                        complete = true;
                    }
                    status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage());
                }

                Boolean done = false;
                synchronized (apackFnDoneLock) {
                    done = complete;
                }
                // Wait for the fn to complete
                synchronized (apackFnWaitLock) {
                    // Nothing in this class notifies apackFnWaitLock, so each pass waits the full
                    // 100 ms before rechecking the flag.
                    while (done == false) {
                        try {
                            apackFnWaitLock.wait(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        synchronized (apackFnDoneLock) {
                            done = complete;
                        }
                    }
                }
                // Get jobs skip this check, so only an exception status can fail them.
                if (ignoreErrors == false) {
                    if (status == null && lineHandler.hasError()) {
                        status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, lineHandler.getError());
                    }
                }
            }
            // OK is also returned when no matching function was found.
            if (status == null) {
                status = Status.OK_STATUS;
            }
            return status;

        }
    }

    public List<DebugModeType> getSupportedModes() {
        return this.supportedModes;
    }

    public DebugModeType getCurrentMode() {
        return this.currentMode;
    }

}
