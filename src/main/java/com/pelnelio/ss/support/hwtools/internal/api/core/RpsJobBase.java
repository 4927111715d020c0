package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.java.utils.api.ILineHandler;
import com.pelnelio.java.utils.runtime.RuntimeUtils;
import com.pelnelio.ss.platform.api.apack.core.execution.Executioner;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.function.SimpleLineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackJob;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackJobCreator;
import com.pelnelio.ss.support.hwtools.internal.core.Activator;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This class is the base class for jobs that use the adapter pack execution environment to run commander.
 */
public abstract class RpsJobBase extends Job {
    /** Used to synchronize adapter pack function completion.*/
    protected static final Object apackFnDoneLock = new Object();
    /** Used to synchronize adapter pack function completion.*/
    protected static final Object apackFnWaitLock = new Object();

    /**
     * The file given to the execution context, the job arguments and the mock-output lookup.
     */
    protected File rpsFile;
    protected boolean complete = false;
    /**
     * When true, errors reported by the line handler do not become an error status.
     */
    protected boolean ignoreErrors = false;

    protected RpsJobBase(File rpsFile, String name) {
        super(name);
        this.rpsFile = rpsFile;
    }

    protected abstract SimpleLineHandler createLineHandler(IProgressMonitor pm);

    protected abstract String getJobLabel();

    protected abstract FunctionType getFunctionType();

    /**
     * Gets the time to setup for the expected optional progress.  The default is -1, which means do not setup.
     * @return the number of progress ticks, or -1
     */
    protected int getProgressTicks() {
        // When passed to beginTask, this gives indeterminate progress rather than a tick count.
        return IProgressMonitor.UNKNOWN;
    }

    /**
     * Makes the CommanderArgs arguments.
     * @return the arguments for the job.
     */
    protected abstract Map<String, Object> makeJobArguments();

    protected static class ExecutionContext implements IExecutionContext {
        protected File file;

        public ExecutionContext(File file) {
            this.file = file;
        }

        @Override
        public String name() {
            // A null file gives an empty name rather than throwing.
            return file == null ? "" : file.toString(); //$NON-NLS-1$
        }


    }

    protected static IAdapterPackFunction getApackFunction(FunctionType fcnType) {
        List<IAdapterPackFunction> fns = AdapterPackManager.instance().findManagedFunctions(fcnType);
        // Only the first registered function is used. With none, doRun skips execution and returns
        // OK.
        return fns.isEmpty() ? null : fns.get(0);
    }


    /**
     * Runs the commander function of this job and waits for it to complete.
     * This should be run in a non-UI thread.
     * @param monitor The progress monitor to update the progress bar in the UI
     * @return the status of the commander runs.  An error status is returned if the commander output reports an error.
     */
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // only one RPS job runs at a time
        synchronized (RpsJobBase.class) {
            // The class lock runs one run() at a time across all subclasses. Static callers of
            // doRun do not take this lock. A zero timeout means run() waits until completion.
            IStatus status = RpsJobBase.doRun(getApackFunction(getFunctionType()), makeJobArguments(), createLineHandler(monitor),
                    getJobLabel(), rpsFile, ignoreErrors, getProgressTicks(), monitor, 0);

            return status != null ? status : Status.OK_STATUS;
        }
    }

    /**
     * Runs the given adapter pack function and waits until it completes or the timeout expires.
     * This should be run in a non-UI thread.
     * @param pm The progress monitor to update the progress bar in the UI
     * @return the status of the commander runs.  An error status is returned if the commander output reports an error
     * or the timeout expires first.
     */
    protected static IStatus doRun(IAdapterPackFunction fn, Map<String,Object> args, SimpleLineHandler lineHandler,
            String label, File rpsFile, boolean ignoreErrors, int progressTicks, IProgressMonitor pm, long waitTimeoutMs ) {
        // An array, so the anonymous listener can set the flag from whichever thread ends the
        // input.
        final boolean [] complete = new boolean[1];
        IStatus status = null;

        if (fn != null) {
            // setup the progress (or the indeterminate flag)
            pm.beginTask(label, progressTicks);
            try {
                RpsJobBase.execute(fn, new ExecutionContext(rpsFile), args,
                        lineHandler, new IActionParserListener<IExecutionContext>() {
                            @Override
                            public void parseAction(
                                    IExecutionContext context, String line, Object... args) {
                                // not used
                            }

                            @Override
                            public void endOfInput(IExecutionContext context) {
                                // This may run before execute returns, as on the JUnit path. That
                                // is why the flag is read once before the wait loop.
                                synchronized (apackFnDoneLock) {
                                    complete[0] = true;
                                }
                                pm.done();
                            }
                        }, rpsFile);
            } catch (IOException | ParseException e) {
                // On failure the flag is marked done, so the wait loop exits at once and the
                // exception's status is kept. pm.done is not called on this path.
                synchronized (apackFnDoneLock) {
                    complete[0] = true;
                }
                status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage());
            }
            // check to see if we already complete - otherwise it seems there is a race condition.
            boolean done = false;
            synchronized (apackFnDoneLock) {
                done = complete[0];
            }

            // wait until the job is complete
            synchronized (apackFnWaitLock) {
                // Zero or a negative timeout leaves this at 0, meaning wait without limit.
                long stopWaitingTime = 0;

                if (waitTimeoutMs > 0) {
                    stopWaitingTime = System.currentTimeMillis() + waitTimeoutMs;
                }

                //wait for both synchronized and done.
                while (!done) {
                    try {
                        // The flag is rechecked at least every 100 ms, so completion does not
                        // depend on a notify.
                        apackFnWaitLock.wait(100);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored; waiting continues until done or timed
                        // out.
                        Thread.currentThread().interrupt();
                    }
                    // check again without synchronizing both (to avoid a deadlock)
                    synchronized (apackFnDoneLock) {
                        done = complete[0];
                    }

                    // check for a timeout
                    if (!done && stopWaitingTime > 0 && System.currentTimeMillis() > stopWaitingTime) {
                        done = true;
                        status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                                label + " did not finish within " + waitTimeoutMs + " ms");
                    }
                }
            }

            // check the output for an error reported by the line handler
            if (!ignoreErrors && status == null) {
                if (lineHandler.hasError()) {
                    status = new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                            lineHandler.getError());
                }
            }
        }
        return status != null ? status : Status.OK_STATUS;
    }

    /**
     * Invokes the adapter pack execution service, or mocks this method
     * during test scenarios
     * @param jobCreator
     * @param context
     * @param argsMap
     * @param lineHandler
     * @param parser
     * @param rpsFile
     * @return the IAdapterPackJob returned from the execution service, and null if it was mocked
     * @throws IOException
     * @throws ParseException
     */
    public static IAdapterPackJob execute(IAdapterPackJobCreator jobCreator, IExecutionContext context,
            Map<String, Object> argsMap, ILineHandler<IExecutionContext> lineHandler,
            IActionParserListener<IExecutionContext> parser, File rpsFile)
            throws IOException, ParseException {
        // Under JUnit, mock lines for this file name are fed to the handler. endOfInput is always
        // called, so doRun's wait ends, and null is returned.
        if (RuntimeUtils.isJUnitRunning()) {
            // we are running via JUNIT, so only call the line handler with the override output
            if (mockLines != null && mockLines.containsKey(rpsFile.getName())) {
                for (String line : mockLines.get(rpsFile.getName())) {
                    lineHandler.handle(context, line, parser);
                }
            }
            parser.endOfInput(context);
            return null;
        } else {
            return Executioner.instance().execute(jobCreator, context, argsMap, lineHandler, parser);
        }
    }

    /**
     * Mock output lines used in junits, keyed by RPS file name.
     */
    private static Map<String,String[]> mockLines;

    /**
     * Used for testing in junits. Sets the output lines returned for each RPS file name.
     * @param lines
     */
    public static void __testSetMockJobOutput(Map<String,String[]> lines) {
        // Static and shared by every job until replaced.
        mockLines = lines;
    }
}
