/*
 * Uploads a product payload when run as a p2 action. execute resolves the artifact location, reads
 * the product from the installer property file in its payload folder, and, when a default display
 * exists, runs RepoUtils.uploadProduct in a modal provisioning job. It then joins the job and maps
 * its result: an ERROR is rethrown and a CANCEL is returned as CANCEL. Without a display nothing
 * is uploaded and OK is returned.
 */
package com.tibco.eclipse.p2.installer.actions;

import com.tibco.eclipse.p2.installer.helpers.RepoUtils;
import com.tibco.eclipse.p2.installer.helpers.SetupUtils;
import com.tibco.eclipse.p2.installer.model.Product;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

public class UploadAction extends ProvisioningAction {
	public static final String ARTIFACT = "artifact";
	public static final String PROGRAM = "program";
	public static final String INSTALL_FOLDER="installFolder";
	
	public IStatus execute(Map<String,Object> parameters){
		String artifact = null;
		if(parameters.containsKey(ARTIFACT) ){
			artifact = (String)parameters.get(ARTIFACT);
			// The literal "@artifact" placeholder is replaced by the artifact location that p2
			// resolves from the parameters; a resolution failure returns that exception's status.
			if(artifact.equals("@artifact")){
				try {
					artifact = Util.resolveArtifactParam(parameters);
				} catch (CoreException e) {
					return e.getStatus();
				}
			}
		}
		SetupUtils.setInstallFolder((String)parameters.get(INSTALL_FOLDER));
		// The property file is read from <artifact>/payload/<property file name>, and the whole
		// payload folder is what gets uploaded.
		Path payloadPath = Paths.get(artifact).resolve("payload");
		Path installerPropFile = payloadPath.resolve(SetupUtils.getPropFileName());
		Product p =  null;
		try {
			// Any failure to read the product aborts the action with a RuntimeException that
			// carries the artifact path and the cause.
			p = RepoUtils.getProduct(installerPropFile);
		} catch (Exception e) {
			throw new RuntimeException("Upload of product to TIBCO Repository failed for ["+artifact.toString()+"], <causedBy> "+e.getMessage(),e);
		}
		
		final String productName = SetupUtils.getProductName(p.getProductID());
		if(Display.getDefault()!=null){
			ProvisioningUI pui = ProvisioningUI.getDefaultUI();
			final String progName = "Uploading product ["+productName+"] to TIBCO Repository";
			ProvisioningJob pjob = new ProvisioningJob(progName, pui.getSession()){
				@Override
				public IStatus runModal(IProgressMonitor monitor) {
					try{
						monitor.beginTask(productName+" is being uploaded", 100);
						RepoUtils.uploadProduct(payloadPath);

						// Cancellation is checked only after uploadProduct returns, so a cancel
						// request never stops an upload that is under way.
						if (monitor.isCanceled()) {
							return new Status(IStatus.CANCEL,"com.tibco.eclipse.p2.installer", "Upload of product was cancelled ");
						} 
						monitor.worked(100);
						return Status.OK_STATUS;
					}catch(Exception e){
						return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", "Failed to upload product ["+productName+"] to TIBCO Repository "+e.getMessage() ,e);
					}
				}
			};
			pui.schedule(pjob, StatusManager.LOG);
			try {
				pjob.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// The interrupt flag is restored and the action reports CANCEL, whereas the
				// uninstall action reports ERROR in that case.
				return new Status(IStatus.CANCEL, "com.tibco.eclipse.p2.installer", "Upload of product was interrupted");
			}
			// A failed upload is rethrown with the job's message and cause, while a cancelled one
			// is passed back as a CANCEL status.
			if(pjob.getResult().getSeverity() == IStatus.ERROR){
				throw new RuntimeException("Failed to upload TIBCO Product ["+productName+" ] to TIBCO repository, <causedBy>"+pjob.getResult().getMessage(),pjob.getResult().getException());
			}else if(pjob.getResult().getSeverity() == IStatus.CANCEL){
				return new Status(IStatus.CANCEL, "com.tibco.eclipse.p2.installer", pjob.getResult().getMessage());
			}
			
		}
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus undo(Map<String, Object> parameters) {
		return null;
	}
}
