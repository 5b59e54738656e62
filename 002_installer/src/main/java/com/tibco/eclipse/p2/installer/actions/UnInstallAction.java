/*
 * Removes an installed product in two phases. First, when Display.getDefault() returns non-null,
 * it unlocks the p2 profile, strips the product's profile properties and design-time IU
 * arrangements, runs the product's uninstall script in a ProvisioningJob and blocks until the job
 * ends, then relocks the profile and, on success, removes the IUs from the profile and updates
 * bundles. Second, it deletes the product's repository artifacts and, if an artifact location was
 * given, removes the payload feature and bundle entries from artifacts.xml and from disk. An error
 * or a cancelled job leaves execute before the second phase.
 */
package com.tibco.eclipse.p2.installer.actions;

import com.tibco.eclipse.p2.installer.helpers.LogHelper;
import com.tibco.eclipse.p2.installer.helpers.ProvisioningHelper;
import com.tibco.eclipse.p2.installer.helpers.RepoUtils;
import com.tibco.eclipse.p2.installer.helpers.SetupUtils;
import com.tibco.eclipse.p2.installer.model.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.statushandlers.StatusManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * P2 uninstall action
 * 
 */
@SuppressWarnings("restriction")
public class UnInstallAction extends ProvisioningAction {
	
    public final static String PARM_AGENT = "agent";
    
	//Get the payload info from the IU adapter, then can uninstall the tibco product .
	public final static String ARTIFACT = "artifact";
	/**
	 * Optional key. When its value is present and not blank, that path is passed to
	 * cleanPayloadFiles after the repository artifacts are deleted.
	 */
	public final static String ARTIFACT_LOCATION = "artifact.location";
	public final static String PROGRAM = "program";
	public final static String PRODUCT_ID = "productID";
	public final static String VERSION = "version";
	public final static String INSTALL_FOLDER = "installFolder";
	
	public final static String PARM_IU = "iu";
	/**
	 * These two classifier values are matched against the classifier attribute of each
	 * artifacts.xml entry in cleanPayloadFiles; entries with any other classifier are kept.
	 */
	public final static String TYPE_FEATURE = "org.eclipse.update.feature";
	public final static String TYPE_BUNDLE = "osgi.bundle";
	
    /**
     * Runs the product's uninstall file from the config folder, updates the p2 profile
     * and cleans the product artifacts.
     * 
     * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#execute(java.util.Map)
     */
    @SuppressWarnings("unchecked")
	@Override
    public IStatus execute(Map<String, Object> parameters) {
    	
    	// The install folder is stored in SetupUtils before any other SetupUtils or RepoUtils
    	// call. A missing required key throws IllegalArgumentException instead of returning an
    	// error status.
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
    	
    	// The derived ID, together with the version, builds both the script's config folder path
    	// and the repository paths that are cleaned at the end.
    	final String productID = SetupUtils.getProductID(param);
    	final String productName = SetupUtils.getProductName(parameters);

    	// we need the final product version to uninstall installer
    	final String productVersion;
    	if (parameters.containsKey(VERSION)) {
    		productVersion = (String)parameters.get(VERSION);
    	}else{
    		throw new IllegalArgumentException("Missing version argument type for p2 action");
    	}
    	
    	// location of the payload artifact, cleaned after uninstallation
    	String artifactLocation = null;
    	// artifactLocation stays null when the key is absent, and cleanPayloadFiles is then
    	// skipped.
    	if (parameters.containsKey(ARTIFACT_LOCATION)) {
    		artifactLocation = (String)parameters.get(ARTIFACT_LOCATION);
    	}
   	
    	// iu is read without a null check and is dereferenced only when debug logging is on.
    	IInstallableUnit iu = (IInstallableUnit)parameters.get(PARM_IU);
    	if (LogHelper.isDebug()){
    		LogHelper.debug("InstallAction entered,iu:"+iu.getId()+",Version:" + iu.getVersion());
    	}
    	
        // One helper is built from the same parameter map and is shared by every profile step
        // below, including the unlock and lock around the job.
        final ProvisioningHelper p2Helper = new ProvisioningHelper(parameters);

        // The profile changes and the script run only inside this block. The repository cleanup
        // after the block runs whether or not a display exists.
        if(Display.getDefault()!=null){
        	
            final ProvisioningUI pui = ProvisioningUI.getDefaultUI();
			// runModal does the script work; the calling thread schedules the job and waits on
			// join further down.
			final ProvisioningJob pjob = new ProvisioningJob("Uninstalling " + productName, pui.getSession()) { //$NON-NLS-1$
	
				@Override
                public IStatus runModal(IProgressMonitor monitor) {
					
	                try{
		                monitor.beginTask(productName + " is being uninstalled", 100);
		 				
		                //1. get the environment information to see the TIBCO HOME
		               String tibcoHome = SetupUtils.getTIBCOHome();
		               Environment environment = SetupUtils.getEnvironmentByLocation(tibcoHome);
		               if (null == environment){
		                   throw new Exception("Uninstallation failed: Could not retreive environment information for tibco.home [" + tibcoHome + "]");
		               }
		               
		               //2. to get uninstall file in the product's config folder
		               Path configHome = Paths.get(environment.getConfigDir());

		               // For example, a config dir /cfg, productID P and version 2.1 give
		               // /cfg/cfgmgmt/install/P/2.1, and the uninstall file name from RepoUtils is
		               // resolved inside it.
		               Path configFolder = configHome.resolve("cfgmgmt").resolve("install").resolve(productID).resolve(productVersion);
		               Path unInstallSh = configFolder.resolve(RepoUtils.getUninstallFileName());
		               // A missing script is thrown here, turned into an ERROR status by the catch
		               // below, and becomes a RuntimeException in execute.
		               if (!unInstallSh.toFile().exists()){
		                   throw new Exception("Uninstallation failed: The uninstall file is not exist. [" + unInstallSh.toString() +"]");
		               }
		               // exec the file
		               final AtomicBoolean done = new AtomicBoolean(false);
		               final AtomicReference<Exception> failure = new AtomicReference<>();
		               // The script runs on its own thread so the loop below can keep reporting
		               // progress. The done flag and the failure reference are atomics because
		               // both threads use them.
		               Runnable runnable = new Runnable() {
		       		    @Override
		      		    public void run() {
		      		        try {
		      		        	// The output is discarded, so a full pipe cannot
		      		        	// block the script.
		      		        	Process process = 
		      		        			new ProcessBuilder().redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).command(
		      		        					unInstallSh.toAbsolutePath().toString()).directory(unInstallSh.getParent().toFile()).start();
		      		        	int exitCode = process.waitFor();
		      		        	// A non-zero exit code is stored as a failure. done is also set in
		      		        	// finally, so the polling loop ends even when start or waitFor
		      		        	// throws.
		      		        	if (exitCode != 0) {
		      		        		failure.set(new Exception("Uninstallation failed: The uninstall file exited with code " + exitCode + ". [" + unInstallSh.toString() + "]"));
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
			
		      		// The loop polls once per second and reports 2 units each pass, so the
		      		// progress shown is a rough estimate, not a measure of script progress.
		      		while(!done.get()){
		                TimeUnit.SECONDS.sleep(1);
		                monitor.subTask("Uninstalling " + productName);
                        monitor.worked(2);	
		      		}
		      		// A script that could not run or exited with a non-zero code fails the job.
		      		if (failure.get() != null) {
		      			// Rethrowing hands the stored exception to the catch below, which turns
		      			// its message and cause into an ERROR status.
		      			throw failure.get();
		      		}
		                                    
		                monitor.worked(100);
	
	                return Status.OK_STATUS;
                }catch(Exception ex){
	                return new Status(IStatus.ERROR,"com.tibco.eclipse.p2.installer" ,ex.getMessage(),ex);
                }
	}
	
	};
	
        
        // The profile is unlocked before the property removal and IU arrangement, and it stays
        // unlocked while the job runs. The finally after join locks it again.
        p2Helper.unlockProfile();
        
        // 1 remove profile properties 
        p2Helper.removeLastProfile();
        
        // 1.5 remove design time information
        List<String> ius = RepoUtils.getDesignRUs(productID,productVersion);
        // A null or empty design-time list skips undoArrangeProductIUs.
        if(ius!=null&&!ius.isEmpty()){
        	 // 1.5.1 undo arrange profile props before uninstall all IU from profile
            p2Helper.undoArrangeProductIUs(ius,productID);
        }
        
        // 2. uninstall product pay files
        pui.schedule(pjob, StatusManager.LOG);
        
        // suspend and wait for the end of the launching.
        try {
        	// While the job runs, the caller waits here. An interrupt restores the thread's
        	// interrupt flag and returns ERROR, which also skips the repository cleanup at the
        	// end.
        	pjob.join();
        } catch (InterruptedException e) {
        	Thread.currentThread().interrupt();
        	return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", "Uninstallation of " + productName + " was interrupted", e);
        }finally{
            p2Helper.lockProfile();
        }

        
        // ERROR becomes a RuntimeException and CANCEL an ERROR status. Both leave the method
        // before the IUs are removed from the profile and the repository artifacts below are
        // cleaned.
        if( pjob.getResult().getSeverity() == IStatus.ERROR ) {
            // The message and cause come from the job's status, so a script failure or a missing
            // environment shows up here as the cause.
            throw new RuntimeException("Failed to uninstall TIBCO Product ["+ productName + " ] to tibco home <causedBy>" + pjob.getResult().getMessage(),
                pjob.getResult().getException());
        }
        // A cancelled job is reported as ERROR, using the job's message.
        if( pjob.getResult().getSeverity() == IStatus.CANCEL ) {
            return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", pjob.getResult().getMessage());
        }     
        // 2 uninstall profile; the same ius list, possibly null or empty, is passed here.
        p2Helper.uninstallProfile(productID,ius);
        // 3 update bundles
        p2Helper.updateBundles(null,null);
            
        }

    	// This point is reached when no display exists, or when the job ended with a severity
    	// other than ERROR or CANCEL.
    	if(LogHelper.isDebug()){
    		LogHelper.debug("start to clean the product artifacts: productID=" + productID+",productVersion="+productVersion);
    	}
    	
    	// The product's repository artifacts are deleted before the payload files, so both kinds
    	// of cleanup run on the same pass.
    	RepoUtils.deleteProductRepoArtifacts(productID, productVersion);
    	// A location that is only whitespace counts as absent.
    	if(artifactLocation!=null&&artifactLocation.trim().length()>0) {
    	    cleanPayloadFiles(artifactLocation);
    	}

    	return Status.OK_STATUS;
    }
    

    /**
     * Derives bundle and feature names from the payload path, removes the matching entries from
     * the artifacts.xml two folders up, lowers its size attribute, and writes it back. It then
     * deletes the matching feature entries and the payload bundle. Any exception is printed and
     * swallowed, so a failure leaves the steps after it undone.
     */
    private void cleanPayloadFiles(String artifactLocation) {
        try {

            Path payloadBundlePath = Paths.get(artifactLocation);
            // formated as payload bundles
            // repo/repo/plugins/<bundle id>.payload_<version>
            File bundleFile = payloadBundlePath.toFile();
            // When the payload path no longer exists, the method returns before artifacts.xml is
            // read.
            if(!bundleFile.exists()) {
                return; // something wrong or this payload files have been deleted in normal uninstallation.
            }
            // this is payload directory or payload bundle
            // strip the file extension of a jarred bundle.
            String bundleName = null;
            if(bundleFile.isDirectory()) {
                bundleName = bundleFile.getName();
            }else {
                // A jarred bundle such as com.p.payload_1.0.0.jar becomes com.p.payload_1.0.0. A
                // file name without a dot makes lastIndexOf return -1, substring throws, and the
                // catch below ends the cleanup.
                bundleName = bundleFile.getName().substring(0, bundleFile.getName().lastIndexOf("."));
            }
            // For example, com.p.payload_1.0.0 maps to the feature name
            // com.p.payload.feature_1.0.0.
            String featureName = bundleName.replace(".payload_", ".payload.feature_");
            //REPO/repo/plugins/<bundle id>.payload_<version>
            //REPO/repo/artifacts.xml
            Path artifactPath = payloadBundlePath.getParent().getParent().resolve("artifacts.xml");
            // artifacts.xml is found two levels above the payload path, beside the plugins folder.
            File artifactFile = artifactPath.toFile();
            // load artifact xmlfiles
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Loading of external general entities, external parameter entities and the external
            // DTD is turned off before artifacts.xml is parsed.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(artifactFile);

            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            // When no /repository/artifacts node exists, evaluate yields null, the removal and
            // size steps are skipped, and the unchanged document is still written back.
            XPathExpression expr = xpath.compile("/repository/artifacts");
            Node artifactsNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
            // remove nodes associated with the installed product name.
            List<Node> removalNodes = new ArrayList<Node>();
            if(artifactsNode instanceof Element){
                NodeList nodelist = ((Element)artifactsNode).getChildNodes();
                // The child list also holds text nodes. Their attributes are null, so only element
                // entries are examined.
                for(int i=0;nodelist!=null&&i<nodelist.getLength();i++){
                    Node artifact = nodelist.item(i);
                    NamedNodeMap attributes = artifact.getAttributes();
                    if(artifact instanceof Element&&attributes!=null){
                        // classifier, id and version identify the feature and bundle artifacts.
                        Node classifierNode = attributes.getNamedItem("classifier");
                        String classifier = classifierNode.getNodeValue();
                        Node idNode = attributes.getNamedItem("id");
                        String id = idNode.getNodeValue();
                        Node versionNode = attributes.getNamedItem("version");
                        String version = versionNode.getNodeValue();

                        // An entry matches when id, an underscore and version, joined, equal the
                        // feature name for feature entries or the bundle name for bundle entries.
                        // For example, id com.p.payload with version 1.0.0 matches bundle name
                        // com.p.payload_1.0.0.
                        if(TYPE_FEATURE.equals(classifier)&&(featureName.equals(new StringBuffer(id).append("_").append(version).toString()))){
                            // Matches are only collected in this loop. They are removed after it
                            // ends, so the child list is not changed while it is being read.
                            removalNodes.add(artifact);
                        } else if(TYPE_BUNDLE.equals(classifier)&&(bundleName.equals(new StringBuffer(id).append("_").append(version).toString()))){
                            // delete bundle node
                            removalNodes.add(artifact);
                        }
                    }
                }
            }
            // reset the size information of the artifact root node
            if(artifactsNode!=null){
                NamedNodeMap attributes = artifactsNode.getAttributes();
                if(attributes!=null&&removalNodes.size()>0){
                    Node sizeNode = attributes.getNamedItem("size");
                    if(sizeNode.getNodeValue()!=null&&sizeNode.getNodeValue().trim().length()>0){
                        // The size attribute drops by the number of removed entries, so 12 with 2
                        // removals becomes 10. A non-numeric value throws, and the catch skips the
                        // write-back and all deletions.
                        int size = Integer.parseInt(sizeNode.getNodeValue());
                        size = size-removalNodes.size();
                        sizeNode.setNodeValue(String.valueOf(size));
                    }
                }
                // Each matched entry is detached from its own parent, the artifacts element.
                for(Node node:removalNodes){
                    if(node instanceof Element){
                        ((Element)node).getParentNode().removeChild(node);
                    }
                }
            }
            
            if (LogHelper.isDebug()){
                LogHelper.debug("write back to artifact starting!" + payloadBundlePath.toString());
            }
            
            // writing back to the xml
            TransformerFactory transFactory= TransformerFactory.newInstance();
            Transformer transFormer= transFactory.newTransformer();
            DOMSource domSource = new DOMSource(doc);
            
            // The DOM is serialized first with the transformer's default output settings, so a
            // failing transform leaves the file as it was; then the file is deleted, recreated and
            // filled.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamResult xmlResult = new StreamResult(out);
            transFormer.transform(domSource, xmlResult);
            if(artifactFile.exists()){
                artifactFile.delete();
            }
            artifactFile.createNewFile();
            Files.write(artifactFile.toPath(), out.toByteArray());
            
            if (LogHelper.isDebug()){
                LogHelper.debug("write back to artifact done!" + payloadBundlePath.toString());
            }
            
            // REPO/repo/features/
            Path featurePath = payloadBundlePath.getParent().getParent().resolve("features");
            File featureDir = featurePath.toFile();
            if(featureDir.exists()){
                // Every entry in the features folder whose name starts with the feature name is
                // passed to RepoUtils.delRepo, so both a jarred feature and a feature folder
                // match.
                for(File file:featureDir.listFiles()){
                    if(file.getName().startsWith(featureName)){
                        // delete feature files
                        if (LogHelper.isDebug()){
                            LogHelper.debug("Deleting payload feature files after uninstallation:" + payloadBundlePath.toString());
                        }
                        RepoUtils.delRepo(file);
                    }
                }
            }
            // delete payload bundle files
            if (LogHelper.isDebug()){
                LogHelper.debug("Deleting payload bundle files after uninstallation:" + payloadBundlePath.toString());
            }
            // The payload bundle, as a file or a folder, is deleted last, after artifacts.xml has
            // been rewritten and the feature entries deleted.
            RepoUtils.delRepo(bundleFile);
        } catch (Exception e) {
            e.printStackTrace();
        } 
        
    }

    /**
     * Implement undo to do nothing.
     *
     * 
     * @see org.eclipse.equinox.p2.engine.spi.ProvisioningAction#undo(java.util.Map)
     */
	@Override
    public IStatus undo(Map<String, Object> parameters) {
		// Returns null, not a status object, so no rollback work is done.
		return null;

    }    
}
