/*
 * Runs as a p2 provisioning action that installs a product by executing its install script, then
 * records the result in the p2 profile. After checking parameters, it builds a ProvisioningHelper,
 * unlocks the profile and schedules a ProvisioningJob. That job finds the environment's config
 * folder, locates the script under cfgmgmt/install/<productID>/<version>, writes env.properties
 * beside it and runs the script on a worker thread while it polls for completion. Once the job has
 * succeeded, the helper installs the profile and updates bundles, and the product's payload repo
 * is removed except for its FeatureConfig files.
 */
package com.tibco.eclipse.p2.installer.actions;

import com.tibco.eclipse.p2.installer.helpers.LogHelper;
import com.tibco.eclipse.p2.installer.helpers.ProvisioningHelper;
import com.tibco.eclipse.p2.installer.helpers.RepoUtils;
import com.tibco.eclipse.p2.installer.helpers.SetupUtils;
import com.tibco.eclipse.p2.installer.model.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;

public class InstallAction extends ProvisioningAction {
	public final static String ARTIFACT = "artifact";
	public final static String PROGRAM = "program";
	public final static String PRODUCT_ID = "productID";
	public final static String VERSION = "version";
	public final static String OPERAND = "operand";
	public final static String INSTALL_FOLDER = "installFolder";
	public final static String PARM_IU = "iu";

	public InstallAction() {
	}

	/**
	 * installFolder, productID and version are required and throw IllegalArgumentException when
	 * absent. operand stays null if its key is missing or holds another type, and iu is read
	 * without a check.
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

		InstallableUnitOperand operand = null;
		if (parameters.containsKey(OPERAND) && parameters.get(OPERAND) instanceof InstallableUnitOperand) {
			operand = (InstallableUnitOperand) parameters.get(OPERAND);
		}

		IInstallableUnit iu = (IInstallableUnit) parameters.get(PARM_IU);
		if (LogHelper.isDebug())
			LogHelper.debug(
					"InstallAction entered,iu:" + iu.getId() + ",Version:" + iu.getVersion());

		final String productID = SetupUtils.getProductID(val);
		final String productName = SetupUtils.getProductName(parameters);

		if (parameters.containsKey(VERSION)) {
			val = (String) parameters.get(VERSION);
		} else {
			throw new IllegalArgumentException("Missing version argument type for p2 action"); //$NON-NLS-1$
		}

		// The helper is built from the same parameters and iu before the job; it is used around
		// the job to unlock and relock the profile, and afterwards to update it.
		final ProvisioningHelper p2Helper = ProvisioningHelper.New(parameters, iu);
		final String productVersion = val;

		if (Display.getDefault() != null) {
			ProvisioningUI pui = ProvisioningUI.getDefaultUI();
			ProvisioningJob pjob = new ProvisioningJob(
					"Installing " + productName, //$NON-NLS-1$
					pui.getSession()) {

				@Override
				public IStatus runModal(IProgressMonitor monitor) {
					try {

						monitor.beginTask(productName + " is being installed", 100);

						final String tibcoHome = SetupUtils.getTIBCOHome();
						// The environment is looked up from the home folder; a null result throws,
						// and the catch below turns that into an ERROR status.
						Environment environment = SetupUtils.getEnvironmentByLocation(tibcoHome);
						if (environment == null) {
							throw new Exception(MessageFormat.format(
									"Installation failed: Could not retreive environment information for tibco.home [{0}]",
									tibcoHome));
						}
						Path configHome = Paths.get(environment.getConfigDir());
						// For productID "p" and version "1.0" this is
						// <configDir>/cfgmgmt/install/p/1.0, and the script is the RepoUtils
						// install file name inside it.
						Path configFolder = configHome.resolve("cfgmgmt").resolve("install").resolve(productID)
								.resolve(productVersion);
						Path installSh = configFolder.resolve(RepoUtils.getInstallFileName());
						// A missing script fails the job before any worker thread is started.
						if (!installSh.toFile().exists()) {
							throw new Exception(MessageFormat.format(
									"Installation failed: The install file is not exist. [{0}]",
									installSh.toString()));
						}

						// These two atomics are shared between the worker thread and the job
						// thread, so each write by the worker is visible to the polling loop.
						final AtomicBoolean done = new AtomicBoolean(false);
						final AtomicReference<Exception> failure = new AtomicReference<>();
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								try {
									// The script runs with its own folder as the working
									// directory, and stderr is merged into stdout, which is
									// discarded so that a full pipe cannot block the script.
									ProcessBuilder builder = new ProcessBuilder().redirectErrorStream(true)
											.redirectOutput(ProcessBuilder.Redirect.DISCARD)
											.command(installSh.toAbsolutePath().toString())
											.directory(installSh.getParent().toFile());
									Map<String, String> penv = builder.environment();

									// Store the process environment next to the install script
									Path envFile = configFolder.resolve("env.properties");
									// env.properties is written before the process starts, so it
									// records the environment the script receives; it is
									// overwritten on every run. If writing fails, the IOException
									// is recorded as the failure and the script never runs.
									try (FileOutputStream os = new FileOutputStream(envFile.toFile())) {
										Properties envProps = new Properties();
										envProps.putAll(penv);
										envProps.store(os, "Updated for product cool" + productID);
									}

									Process process = builder.start();

									// waitFor blocks the worker until the script exits; a non-zero
									// code is stored as the failure, but done is still set so that
									// polling ends.
									int exitCode = process.waitFor();
									if (exitCode != 0) {
										failure.set(new Exception(MessageFormat.format(
												"Installation failed: The install file exited with code {0}. [{1}]", exitCode,
												installSh.toString())));
									}
									done.set(true);
								} catch (IOException e) {
									e.printStackTrace();
									failure.set(e);
								} catch (InterruptedException e) {
									e.printStackTrace();
									failure.set(e);
								} finally {
									done.set(true);
								}
							}
						};
						// The worker runs outside the job; the job thread learns its outcome only
						// through done and failure.
						new Thread(runnable).start();
						// Polls once per second and adds 2 units of progress per tick. The loop
						// ends when the worker finishes; a script that could not run or exited
						// with a non-zero code fails the job.
						while (!done.get()) {
							TimeUnit.SECONDS.sleep(1L);
							monitor.subTask("Installing " + productName);
							// beginTask declared 100 units, so after about 50 seconds of polling
							// the reported progress already reaches the total; a 10-second script
							// adds 20 units here, then 100 more below.
							monitor.worked(2);
						}
						if (failure.get() != null) {
							// Rethrowing sends the worker's exception into the catch below, where
							// it becomes the ERROR status of the job.
							throw failure.get();
						}

						monitor.worked(100);
						return Status.OK_STATUS;
					} catch (Exception e) {
						return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", e.getMessage(), e);
					}
				}
			};
			// The profile is unlocked while the job runs and relocked in finally. installProfile
			// and updateBundles run only once the job has ended without error or cancel.
			p2Helper.unlockProfile();
			pui.schedule(pjob, StatusManager.LOG);
			try {
				pjob.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupted wait returns ERROR, not CANCEL, and the finally block still
				// relocks the profile before returning.
				return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", "Installation of " + productName + " was interrupted", e);
			} finally {
				p2Helper.lockProfile();
			}
			// ERROR is rethrown as a RuntimeException, while CANCEL is returned as an ERROR
			// status; either way installProfile, updateBundles and the repo removal are skipped.
			if (pjob.getResult().getSeverity() == IStatus.ERROR) {
				throw new RuntimeException("Failed to install TIBCO Product [" + productName + " ] to tibco home <causedBy>"
						+ pjob.getResult().getMessage(), pjob.getResult().getException());
			}
			if (pjob.getResult().getSeverity() == IStatus.CANCEL) {
				return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", pjob.getResult().getMessage());
			}
			p2Helper.installProfile(operand, productID, productVersion);
			p2Helper.updateBundles(operand, productID);
			// the product's repo copy is no longer needed, its FeatureConfig file is kept
			delPayloadRepo(RepoUtils.getRepoPath().resolve(productID).resolve(productVersion).toFile());
		}
		// With no display, no script runs, the profile is left unchanged and OK is returned.
		return Status.OK_STATUS;
	}

	/**
	 * Deletes depth-first, children before their parent. A file is kept when its name starts with
	 * "product_", ends with ".xml" and contains "_FeatureConfig", for example
	 * product_x_FeatureConfig.xml. A folder is deleted only once it is empty, so every folder
	 * above a kept file stays.
	 */
	public void delPayloadRepo(File fileOrDir) {
		if (!fileOrDir.exists()) {
			return;
		}
		if (fileOrDir.isDirectory() && fileOrDir.listFiles() != null) {
			for (File child : fileOrDir.listFiles()) {
				delPayloadRepo(child);
			}
		}
		try {
			if ((fileOrDir.isFile() && fileOrDir.getName().startsWith("product_") && fileOrDir.getName().endsWith(".xml"))
					&& fileOrDir.getName().indexOf("_FeatureConfig") > -1) {
				return;
			}
			if (fileOrDir.isDirectory() && fileOrDir.listFiles().length > 0) {
				return;
			}
			// The boolean result of delete is not checked, so an entry that cannot be removed
			// stays in place, and so do its parent folders.
			fileOrDir.delete();
		} catch (Exception e) {
		}

	}

	public IStatus undo(Map<String, Object> parameters) {
		return null;
	}

}
