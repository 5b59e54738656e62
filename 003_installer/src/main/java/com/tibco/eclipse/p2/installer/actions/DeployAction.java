/*
 * Runs as a p2 provisioning action that deploys a product with a chosen set of installation
 * profiles. It reads and checks the required parameters from the action map, then gathers an
 * optional numbered profile list and matches it against the ProfileInfo that RepoUtils parses for
 * the product. When a display is present, it runs RepoUtils.deployProduct inside a ProvisioningJob
 * scheduled through ProvisioningUI and blocks until that job ends. The job's final severity is
 * then turned into an exception, a CANCEL status or OK.
 */
package com.tibco.eclipse.p2.installer.actions;

import com.tibco.eclipse.p2.installer.helpers.RepoUtils;
import com.tibco.eclipse.p2.installer.helpers.SetupUtils;
import com.tibco.eclipse.p2.installer.model.ProfileInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

public class DeployAction extends ProvisioningAction {
	public final static String SLF_TEMPLATE = "slftemplate";
	/**
	 * Used as a key prefix: profiles arrive as "profile.0", "profile.1" and so on, read in order
	 * until the first index that is absent.
	 */
	public final static String PROFILE = "profile";// profile.counter
	public final static String PRODUCT_ID = "productID";
	public final static String VERSION = "version";
	private final static String NEED_UI = "install_with_ui";
	public final static String INSTALL_FOLDER = "installFolder";

	public DeployAction() {
	}

	/**
	 * A missing installFolder, productID, version or install_with_ui key throws
	 * IllegalArgumentException instead of returning an error status. The install folder is handed
	 * to SetupUtils before the product ID and name are looked up.
	 */
	public IStatus execute(Map<String, Object> parameters) {
		if (parameters.containsKey(INSTALL_FOLDER)) {
			String installFolder = (String) parameters.get(INSTALL_FOLDER);
			SetupUtils.setInstallFolder(installFolder);
		} else {
			throw new IllegalArgumentException("Missing installer folder argument for p2 action"); //$NON-NLS-1$
		}

		String val = null;
		if (parameters.containsKey(PRODUCT_ID)) {
			val = (String) parameters.get(PRODUCT_ID);
		} else {
			throw new IllegalArgumentException("Missing product ID argument for p2 action"); //$NON-NLS-1$
		}
		final String productID = SetupUtils.getProductID(val);
		final String productName = SetupUtils.getProductName(parameters);

		if (parameters.containsKey(VERSION)) {
			val = (String) parameters.get(VERSION);
		} else {
			throw new IllegalArgumentException("Missing version argument type for [" + productName + "] for p2 action"); //$NON-NLS-1$
		}
		final String productVersion = val;

		final boolean needUI;
		if (parameters.containsKey(NEED_UI)) {
			val = (String) parameters.get(NEED_UI);
			// Boolean.valueOf yields true only for "true" in any letter case; any other string, or
			// null, gives false.
			needUI = Boolean.valueOf(val);
		} else {
			throw new IllegalArgumentException("Missing " + NEED_UI + " argument type for [" + productName + "] for p2 action"); //$NON-NLS-1$
		}

		boolean hasSpecialProfiles = false; //check if we only need to install subset of the profiles
		int index = 0;
		String profileArg = PROFILE + "." + index; //$NON-NLS-1$
		List<String> profiles = new ArrayList<String>();
		// The scan stops at the first gap, so with only profile.0 and profile.2 present, only
		// profile.0 is read.
		while (parameters.containsKey(profileArg)) {
			val = (String) parameters.get(profileArg);
			profiles.add(val);
			hasSpecialProfiles = true;
			index++;
			profileArg = PROFILE + "." + index; //$NON-NLS-1$
		}
		
		Collection<String> pfs = null;
		ProfileInfo pi = RepoUtils.parseProfileInfo(productID, productVersion);
		// Requested names that ProfileInfo does not contain are dropped silently; if every one is
		// dropped, pfs is empty and the check below throws.
		if (hasSpecialProfiles) {
			pfs = new ArrayList<>();
			for (String profileName : profiles) {
				if (pi.contains(profileName)) {
					pfs.add(profileName);
				}
			}
		} else {
			// install the default configuration set
			pfs = pi.getDefaultProfiles();
		}

		if (pfs == null || pfs.size() == 0) {
			throw new IllegalArgumentException("Missing installation profile(s) for [" + productName + "] "); //$NON-NLS-1$
		}

		// With no display, nothing is deployed and OK is returned.
		if (Display.getDefault() != null) {
			ProvisioningUI pui = ProvisioningUI.getDefaultUI();
			// A final copy is needed because pfs is reassigned and so cannot be captured by the
			// anonymous job.
			final Collection<String> pfsToInstall = pfs;
			ProvisioningJob pjob = new ProvisioningJob("Deploying product [" + productName + "] to TIBCO Home", //$NON-NLS-1$
					pui.getSession()) {

				@Override
				public IStatus runModal(IProgressMonitor monitor) {
					try {
						monitor.beginTask(productName + " is being deployed", 100);

						RepoUtils.deployProduct(productID, productVersion, pfsToInstall, needUI);

						// Cancellation is checked only after deployProduct returns, so a cancel
						// request cannot stop a deployment already under way.
						if (monitor.isCanceled()) {
							return new Status(IStatus.CANCEL, "com.tibco.eclipse.p2.installer", "Deployment of product was cancelled ");
						}
						monitor.worked(100);
						return Status.OK_STATUS;
					} catch (Exception e) {
						return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", e.getMessage(), e);
					}
				}
			};

			pui.schedule(pjob, StatusManager.LOG);
			try {
				// join blocks the caller until the job finishes; on interruption the thread's
				// interrupt flag is restored and CANCEL is returned.
				pjob.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return new Status(IStatus.CANCEL, "com.tibco.eclipse.p2.installer", "Deployment of product was interrupted");
			}

			// ERROR is rethrown as a RuntimeException carrying the job's exception as its cause,
			// CANCEL is passed back as a status, and any other severity falls through to OK.
			if (pjob.getResult().getSeverity() == IStatus.ERROR) {
				throw new RuntimeException(
						"Failed to deploy TIBCO Product [" + productName + " ]to tibco home <causedBy>" + pjob.getResult().getMessage(),
						pjob.getResult().getException());
			}
			if (pjob.getResult().getSeverity() == IStatus.CANCEL) {
				return new Status(IStatus.CANCEL, "com.tibco.eclipse.p2.installer", pjob.getResult().getMessage());
			}
		}
		return Status.OK_STATUS;
	}

	public IStatus undo(Map<String, Object> parameters) {
		return null;
	}

}
