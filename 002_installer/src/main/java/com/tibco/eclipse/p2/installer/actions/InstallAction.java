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

/**
 * P2 install action
 * 
 */
public class InstallAction extends ProvisioningAction {

	//Get the payload info from the IU adapter, then can install the tibco product .
	public final static String ARTIFACT = "artifact";
	public final static String PROGRAM = "program";
	public final static String PRODUCT_ID = "productID";
	public final static String VERSION = "version";
	public final static String OPERAND = "operand";
	public final static String INSTALL_FOLDER = "installFolder";
	
	public final static String PARM_IU = "iu";
	
    /** 
     * Runs the product's install file from the config folder and updates the p2 profile.
     *  
     * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#execute(java.util.Map)
     */
    @SuppressWarnings("unchecked")
	@Override
    public IStatus execute(Map<String, Object> parameters) {
    	
    	if (parameters.containsKey(INSTALL_FOLDER)) {
    		SetupUtils.setInstallFolder((String)parameters.get(INSTALL_FOLDER));
    	}else{
    		throw new IllegalArgumentException("Missing installer folder argument for p2 action");
    	}

    	String param = null;
    	if (parameters.containsKey(PRODUCT_ID)) {
    		param = (String)parameters.get(PRODUCT_ID);
    	}else{
    		throw new IllegalArgumentException("Missing product ID argument for p2 action");
    	}
   	
    	InstallableUnitOperand operand = null;
    	// Optional. When absent or of another type it stays null and is passed as null to
    	// installProfile and updateBundles.
    	if (parameters.containsKey(OPERAND) && (parameters.get(OPERAND) instanceof InstallableUnitOperand)) {
    		operand = (InstallableUnitOperand)parameters.get(OPERAND);
    	}
    	IInstallableUnit iu = (IInstallableUnit)parameters.get(PARM_IU);
    	if (LogHelper.isDebug()){
    		LogHelper.debug("InstallAction entered,iu:"+iu.getId()+",Version:" + iu.getVersion());
    	}
    	
    	final String productID = SetupUtils.getProductID(param);
    	final String productName = SetupUtils.getProductName(parameters);
    	// we need know the final product version to delete installer payload bundle
    	final String productVersion;
    	// Required, because the version selects both the config folder with the install file and
    	// the payload folder deleted after success.
    	if (parameters.containsKey(VERSION)) {
    		productVersion = (String)parameters.get(VERSION);
    	}else{
    		throw new IllegalArgumentException("Missing version argument type for p2 action");
    	}
    	
        final ProvisioningHelper p2Helper = new ProvisioningHelper(parameters);

        //To install the product payload first, and then install features and bundles.
        // install product pay files
        if(Display.getDefault()!=null){
            final ProvisioningUI pui = ProvisioningUI.getDefaultUI();
			final ProvisioningJob pjob = new ProvisioningJob("Installing " + productName, pui.getSession()) { //$NON-NLS-1$
	
				@Override
                public IStatus runModal(IProgressMonitor monitor) {
					
	                try{
		               monitor.beginTask(productName + " is being installed", 100);
		 				
		                //1. get the environment information to see the TIBCO HOME
		               String tibcoHome = SetupUtils.getTIBCOHome();
		               Environment environment = SetupUtils.getEnvironmentByLocation(tibcoHome);
		               if (null == environment){
		                   throw new Exception("Installation failed: Could not retreive environment information for tibco.home [" + tibcoHome + "]");
		               }
		               
		               //2. to get install file in the product's config folder
		               Path configHome = Paths.get(environment.getConfigDir());

		               // Example: config dir /cfg, product "p" and version "1.0" give
		               // /cfg/cfgmgmt/install/p/1.0.
		               Path configFolder = configHome.resolve("cfgmgmt").resolve("install").resolve(productID).resolve(productVersion);
		               Path installSh = configFolder.resolve(RepoUtils.getInstallFileName());
		               if (!installSh.toFile().exists()){
		                   throw new Exception("Installation failed: The install file is not exist. [" + installSh.toString() +"]");
		               }
		               // exec the file
		               final AtomicBoolean done = new AtomicBoolean(false);
		               final AtomicReference<Exception> failure = new AtomicReference<>();
		               Runnable runnable = new Runnable() {
		       		    @Override
		      		    public void run() {
		      		        try {
		      		        	// The output is discarded, so a full pipe cannot
		      		        	// block the script.
		      		        	ProcessBuilder builder = 
		      		        			new ProcessBuilder().redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).command(
		      		        					installSh.toAbsolutePath().toString()).directory(installSh.getParent().toFile());
		      		        	
    		        			Map<String, String> penv = builder.environment();
    		        			// The environment the script will inherit is written to
    		        			// env.properties next to the install file before start, replacing
    		        			// any earlier copy.
    		        			Path envFile = configFolder.resolve("env.properties");
    		        			
    		        			try(FileOutputStream os = new FileOutputStream(envFile.toFile())){
    		        				Properties envProps = new Properties();
    		        				envProps.putAll(penv);
        		        			envProps.store(os,"Updated for product cool"+productID);
        		        			
    		        			}
    		        			
		      		        	Process process = builder.start();
		      		        	int exitCode = process.waitFor();
		      		        	if (exitCode != 0) {
		      		        		failure.set(new Exception("Installation failed: The install file exited with code " + exitCode + ". [" + installSh.toString() + "]"));
		      		        	}
		      		        	done.set(true);
			      		    } catch (IOException e) {
					            e.printStackTrace();
					            failure.set(e);
					        } catch (InterruptedException e) {
                                e.printStackTrace();
                                failure.set(e);
					        }finally{
					        	done.set(true);
					        }
		      		     }

		      		};
		      		
		      		new Thread(runnable).start();
		      		while(!done.get()){
		                // Each second reports 2 more units of the 100. A 10-second run reports 20
		                // units before the final 100.
		                TimeUnit.SECONDS.sleep(1);
		                monitor.subTask("Installing " + productName);
                        monitor.worked(2);	
		      		}
		      		// A script that could not run or exited with a non-zero code fails the job.
		      		if (failure.get() != null) {
		      			throw failure.get();
		      		}

	                monitor.worked(100);
	
	                return Status.OK_STATUS;
                } catch(Exception ex) {
	                return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", ex.getMessage(), ex);
                }
	}

	};

	
            // The profile is unlocked only while the job runs. It is locked again in finally, so
            // the updates below always run with it locked.
            p2Helper.unlockProfile();
            pui.schedule(pjob, StatusManager.LOG);
            
            // suspend and wait for the end of the installation.
            try {
            	pjob.join();
            } catch (InterruptedException e) {
            	Thread.currentThread().interrupt();
            	return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", "Installation of " + productName + " was interrupted", e);
            }finally{
            	p2Helper.lockProfile();
            }
            
            
            // ERROR becomes a RuntimeException carrying the job's message and cause. CANCEL
            // becomes an ERROR status. Neither case reaches the profile updates or the payload
            // deletion.
            if( pjob.getResult().getSeverity() == IStatus.ERROR ) {
                throw new RuntimeException("Failed to install TIBCO Product ["+ productName + " ] to tibco home <causedBy>" + pjob.getResult().getMessage(),
                    pjob.getResult().getException());
            }
            if( pjob.getResult().getSeverity() == IStatus.CANCEL ) {
                return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", pjob.getResult().getMessage());
            }     
            
            //install finished, adjust the related profile items if needed
            p2Helper.installProfile(operand,productID,productVersion);
            p2Helper.updateBundles(operand,productID);
            
	    	//delete payload bundle
            Path payloadFolder = RepoUtils.getRepoPath().resolve(productID).resolve(productVersion);
            
            delPayloadRepo(payloadFolder.toFile());
 	    	
        }	

    	return Status.OK_STATUS;
    }
    
    /**
     * Deletes depth-first, so a directory is removed only after its children. Files whose name
     * starts with "product_", contains "_FeatureConfig" and ends with ".xml" are kept. Any
     * directory still holding one is not empty and so stays too. For example,
     * "product_abc_FeatureConfig.xml" survives while "product_abc.xml" is deleted. A failed delete
     * is ignored.
     */
    public void  delPayloadRepo(File fileOrDir){
    	if(!fileOrDir.exists()) return;
    	if(fileOrDir.isDirectory() && fileOrDir.listFiles() != null){
    		File[] child = fileOrDir.listFiles();
    		for(File childfile:child){
    			delPayloadRepo(childfile);
    		}
    	}
    	try{
    		// keep the product feature configuration files
    		if(fileOrDir.isFile()&&fileOrDir.getName().startsWith("product_")&&fileOrDir.getName().endsWith(".xml")&&(fileOrDir.getName().indexOf("_FeatureConfig")>-1)){
    			return;
    		}
    		if(fileOrDir.isDirectory()&&fileOrDir.listFiles().length>0){
    			return;
    		}

    		fileOrDir.delete();
    	}catch(Exception e){
    		
    	}
    	
    }
    /**
     * Implement undo to do nothing.
     * 
     * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#undo(java.util.Map)
     */
	@Override
    public IStatus undo(Map<String, Object> parameters) {
		return null;
    }
    
}
