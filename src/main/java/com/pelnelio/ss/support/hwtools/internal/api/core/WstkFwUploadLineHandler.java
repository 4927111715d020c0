/*
 * Passes Commander output from a WSTK firmware upload to ProgressLineHandler, and shows any
 * message-box text that handler records as a notification through the registered notification
 * service.
 */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.function.ProgressLineHandler;
import com.pelnelio.ss.platform.api.rcp.core.INotificationService;
import com.pelnelio.ss.support.hwtools.internal.core.Activator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.ServiceReference;

/**
 * This class handles Commander tool output for uploading WSTK firmware.
 *
 */
class WstkFwUploadLineHandler extends ProgressLineHandler {

    public WstkFwUploadLineHandler(String tag, IProgressMonitor pm) {
        super(tag, pm);
    }

    @Override
    public void handle(IExecutionContext context, String message, IActionParserListener<IExecutionContext> listener) {
        // The base handler runs first, so any message-box text in this line is recorded before the
        // check below.
        super.handle(context, message, listener);
        if(hasMessageBoxMessage()) {
            String dlgMessage = getMessageBoxMessage();
            // The message is cleared before the service lookup, so each one is shown at most once.
            // If no notification service is registered, the message is dropped.
            clearMessageBoxMessage();

            ServiceReference<?> serviceReference = Activator.getContext().getServiceReference(INotificationService.class.getName());
            INotificationService service = serviceReference == null ? null
                    : (INotificationService)Activator.getContext().getService(serviceReference);
            if (service!=null) {
                service.showNotification("Firmware Update Warning", dlgMessage, 2, true);
            }
        }
    }
}
