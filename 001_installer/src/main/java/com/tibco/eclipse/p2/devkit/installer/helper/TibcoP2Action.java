/*
 * Runs a subclass's doExecute as a p2 provisioning job and waits for it to finish, so the p2
 * engine sees its outcome before it goes on. Subclasses supply the work and the job name. Undo
 * does nothing.
 */
package com.tibco.eclipse.p2.devkit.installer.helper;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

public abstract class TibcoP2Action extends ProvisioningAction {

	public IStatus execute(final Map<String, Object> parameters) {
		final String jobName = getJobName();
		// When no Display is returned, no job is scheduled, doExecute is never run and OK is
		// returned.
		final Display display = Display.getDefault();
		if (display != null) {
			final ProvisioningUI pui = ProvisioningUI.getDefaultUI();
			final ProvisioningJob pjob = new ProvisioningJob(jobName, pui.getSession()) {

				@Override
				public IStatus runModal(IProgressMonitor monitor) {
					try {
						monitor.beginTask("Executing job:" + jobName, 100);
						doExecute(parameters);
						monitor.worked(100);
					} catch (Exception e) {
						// A failure in doExecute is caught here and becomes an ERROR status. The
						// check after join turns it into a RuntimeException that carries only this
						// message, not the cause.
						return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.devkit.installer", "Failed execute " + jobName, e);
					}
					return Status.OK_STATUS;
				}

			};
			pui.schedule(pjob, StatusManager.LOG);
			try {
				// Blocks the calling thread until runModal has finished, so the result read below
				// is final.
				pjob.join();
			} catch (InterruptedException e) {
				// Restores the thread's interrupt flag before reporting the interruption as an
				// error.
				Thread.currentThread().interrupt();
				return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.devkit.installer", "Interrupted " + jobName, e);
			}
			// Errors are rethrown as unchecked exceptions, and a cancel becomes an error status. Any
			// other code yields OK.
			if (pjob.getResult().getSeverity() == IStatus.ERROR) {
				throw new RuntimeException(pjob.getResult().getMessage());
			} else if (pjob.getResult().getSeverity() == IStatus.CANCEL) {
				return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.devkit.installer", pjob.getResult().getMessage());
			}
		}
		return Status.OK_STATUS;
	}

	public abstract void doExecute(Map<String, Object> parameters) throws Exception;

	public abstract String getJobName();

	@Override
	public IStatus undo(Map<String, Object> parameters) {
		// Returns null because no undo is done.
		return null;
	}
}
