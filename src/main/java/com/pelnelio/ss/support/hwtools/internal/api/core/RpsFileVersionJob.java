/*
 * Queries an RPS file for its firmware version through the shared RpsJobBase run path and takes
 * the version from the tool's output lines. The base run builds arguments with makeJobArguments,
 * executes the function named by getFunctionType and passes each output line to the handler from
 * createLineHandler. The inner handler writes any match into the outer job's fileVersion field.
 * Call getFileVersionString only after run returns, because the field is filled during the run.
 */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.function.SimpleLineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class extends {@link RpsJobBase}
 * to submit commander jobs to get the file version from the Commander RPS File.
 * The resulting <class>IStatus</class> object returned
 * from {@link #run(org.eclipse.core.runtime.IProgressMonitor)}
 * contains the error information from the execution of the command.
 *
 */
public class RpsFileVersionJob extends RpsJobBase {
    public static final String JOB_NAME_RPS_FILE_VERSION = "Getting File Version";
    /**
     * Group 1 captures the text between "Firmware version " and " : ", and group 2 captures the
     * rest. Group 1 is greedy, so with several " : " separators it runs to the last one. For
     * example, "Firmware version abc : 1.2" gives "abc" and "1.2".
     */
    private static final String FW_VERSION_TAG = "^Firmware version\\s(.*)\\s:\\s(.*)";
    private static final String FW_VERSION_FULL_TAG = "string";
    protected static Pattern versionPattern = Pattern.compile(FW_VERSION_TAG);
    /**
     * Set by the inner handler during run. It stays null when no output line matches, and holds
     * the last match when several lines match.
     */
    String fileVersion;

    @Override
    protected SimpleLineHandler createLineHandler(IProgressMonitor monitor) {
        return new GetterLineHandler(CommanderArgs.LOAD_RPS_FILE.id(), monitor);
    }

    @Override
    protected String getJobLabel() {
        return "Reading RPS File Version...";
    }

    @Override
    protected FunctionType getFunctionType() {
        return CommanderArgs.READ_RPS_FILE_VERSION;
    }

    @Override
    protected Map<String, Object> makeJobArguments() {
        return CommanderArgs.makeRPSFileVersionArguments(rpsFile);
    }

    /**
     * Parse the commander RPS file output for firmware version information.
     *
     */
    private class GetterLineHandler extends SimpleLineHandler {
        public GetterLineHandler(String name, IProgressMonitor pm) {
            super(name, pm);
        }

        @Override
        public void handle(IExecutionContext context, String line, IActionParserListener<IExecutionContext> listener) {
            if (line != null) {
                // Trimming first lets indented lines match the ^-anchored pattern.
                Matcher matcher = versionPattern.matcher(line.trim());
                if (matcher.find()) {
                    // get the pieces
                    String versionType = matcher.group(1).trim();
                    String versionString = matcher.group(2).trim();
                    if (versionType.contains(FW_VERSION_FULL_TAG)) {
                        fileVersion = versionString;
                    }
                }
            }
            // Each line goes on to the base handler, whether or not it matched.
            super.handle(context, line, listener);
        }
    }

    public RpsFileVersionJob(File rpsFile) {
        super(rpsFile, JOB_NAME_RPS_FILE_VERSION);
    }

    public String getFileVersionString() {
        return fileVersion;
    }
}
