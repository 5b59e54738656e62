/*
 * Drives removal of a product from a parameter map. execute checks installFolder, productID and
 * version, records the install folder with SetupUtils and builds a ProvisioningHelper for the IU.
 * When a default display exists, it prepares the profile and runs the uninstall script in a modal
 * job, then waits for that job and relocks the profile. Only if the job neither failed nor was
 * cancelled does it remove the product's units and update bundles. After that step, or directly
 * when no display exists, the product's repo artifacts are deleted. cleanPayloadFiles then removes
 * the matching feature and bundle from the payload repository's artifacts.xml and from disk.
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
 * Provisioning action that removes an installed product. It runs the product's uninstall script
 * inside a modal provisioning job, then relocks the profile, uninstalls the product's units and
 * updates bundles; last it deletes the product's repo copy and cleans its payload files out of the
 * install folder. installFolder, productID and version are required; a missing one throws
 * IllegalArgumentException.
 */
public class UnInstallAction extends ProvisioningAction{
	public static final String PARM_AGENT = "agent";
	public static final String ARTIFACT = "artifact";	
	public static final String ARTIFACT_LOCATION = "artifact.location";
	public static final String PROGRAM = "program";	
	public static final String PRODUCT_ID = "productID";	
	public static final String VERSION = "version";	
	public static final String INSTALL_FOLDER="installFolder";
	public static final String PARM_IU = "iu";

	public static final String TYPE_FEATURE = "org.eclipse.update.feature";
	public static final String TYPE_BUNDLE = "osgi.bundle";
	
	public IStatus execute(Map<String,Object> parameters){
		if(!parameters.containsKey(INSTALL_FOLDER)){
			throw new IllegalArgumentException("Missing installer folder argument for p2 action");
		}
		String productID = null;
		String productVersion = null;
		// The install folder is recorded before productID is checked, so it is already set even
		// when a later argument check throws.
		SetupUtils.setInstallFolder((String)parameters.get(INSTALL_FOLDER));
		
		if(!parameters.containsKey(PRODUCT_ID)){
			throw new IllegalArgumentException("Missing product ID argument for p2 action");
		}else{
			productID = (String)parameters.get(PRODUCT_ID);
			// The raw productID parameter is replaced by what SetupUtils.getProductID returns, and
			// that value is used for the config path, the design units and the repo cleanup.
			productID = SetupUtils.getProductID(productID);
			// The name comes from the whole parameter map and is used only in progress text and
			// error messages.
			final String productName = SetupUtils.getProductName(parameters);
		
			if(!parameters.containsKey(VERSION)){
				throw new IllegalArgumentException("Missing version argument type for p2 action");
			}else{
				productVersion = (String)parameters.get(VERSION);
			}
		
			String artifactLocation = null;
			if(parameters.containsKey(ARTIFACT_LOCATION)){
				artifactLocation = (String)parameters.get(ARTIFACT_LOCATION);
			}
			// Final copies let the anonymous job and its runnable capture the product ID and
			// version.
			final String installID = productID;
			final String newInstalledVersion = productVersion;
			
			IInstallableUnit iu = (IInstallableUnit) parameters.get(PARM_IU);
			
			if(LogHelper.isDebug()){LogHelper.debug("InstallAction entered,iu:"+iu.getId()+",Version:"+iu.getVersion());}
			// All profile operations below (unlock, rearrange, lock, uninstall, update) go through
			// this one helper built from the parameters and the IU.
			ProvisioningHelper p2Helper = ProvisioningHelper.New(parameters, iu);
			// Without a default display the script, the profile changes and the unit removal are
			// all skipped, and only the artifact cleanup below runs.
			if(Display.getDefault()!=null){
				ProvisioningUI pui = ProvisioningUI.getDefaultUI();
				final String progName = "Uninstalling "+productName;
				ProvisioningJob pjob = new ProvisioningJob(progName, pui.getSession()){
					@Override
					public IStatus runModal(IProgressMonitor monitor) {
						try{
							 monitor.beginTask(productName+" is being uninstalled", 100);
							// Run the product's uninstall script from its config folder before its IUs are removed
							String tibcoHome = SetupUtils.getTIBCOHome();
							// A null environment fails the job: the exception is caught below and
							// turned into an ERROR status carrying its message.
							Environment environment = SetupUtils.getEnvironmentByLocation(tibcoHome);
							if(environment==null){
								throw new Exception("Uninstallation failed: Could not retreive environment information for tibco.home ["+tibcoHome+"]");
							}
							Path configHome = Paths.get(environment.getConfigDir());
							// For product "a" at version "1.0" the script folder is
							// <configDir>/cfgmgmt/install/a/1.0.
							final Path configFolder = configHome.resolve("cfgmgmt").resolve("install").resolve(installID).resolve(newInstalledVersion);
							final Path unInstallSh = configFolder.resolve(RepoUtils.getUninstallFileName());
							// A missing script fails the job before any process is started.
							if(!unInstallSh.toFile().exists()){
								throw new Exception("Uninstallation failed: The uninstall file is not exist. ["+unInstallSh.toString()+"]");
							}
							// The script runs on its own thread so this job can keep reporting
							// progress. The flag is set in finally, so the poll loop ends even
							// when the process fails to start or the wait is interrupted. Its
							// output is discarded so that a full pipe cannot block it.
							final AtomicBoolean done = new AtomicBoolean(false);
							final AtomicReference<Exception> failure = new AtomicReference<>();
							Runnable runnable = new Runnable(){
								@Override
								public void run() {
									try {
										// The script runs with its own folder as the working
										// directory, and stderr is merged into the discarded
										// output.
										Process process = new ProcessBuilder()
							    			.redirectErrorStream(true)
							    			.redirectOutput(ProcessBuilder.Redirect.DISCARD)
							    			.command(unInstallSh.toAbsolutePath().toString())
							    			.directory(unInstallSh.getParent().toFile())
											.start();
										// waitFor blocks only the helper thread; a non-zero code
										// is stored as the failure that the job rethrows after the
										// poll loop.
										int exitCode = process.waitFor();
										if(exitCode != 0){
											failure.set(new Exception("Uninstallation failed: The uninstall file exited with code "+exitCode+". ["+unInstallSh.toString()+"]"));
										}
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
						    
						    // The loop polls once a second and adds 2 of the 100 work units each
						    // time, so a 30 second script reports 60. It never checks for
						    // cancellation; a script that could not run or exited with a non-zero
						    // code fails the job.
						    while(!done.get()){
						    	TimeUnit.SECONDS.sleep(1);
					    		monitor.subTask("Uninstalling "+productName);
								monitor.worked(2);
						    }
						    if(failure.get() != null){
						    	// The rethrown failure lands in the catch below, so an
						    	// IOException, an interruption or a bad exit code all become an
						    	// ERROR status.
						    	throw failure.get();
						    }
						    // Reports the task complete once the script has exited with code 0.
						    monitor.worked(100);
							return Status.OK_STATUS;
						}catch(Exception e){
							return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", e.getMessage() ,e);
						}
					}
				};
				
				// The profile is unlocked, the last profile removed and the design units
				// rearranged before the script job is scheduled; the finally below relocks the
				// profile whether the join finishes or is interrupted.
				p2Helper.unlockProfile();
				p2Helper.removeLastProfile();
				// getDesignRUs may return null or an empty list; in that case the rearrange step
				// is skipped, but the same value is still passed to uninstallProfile.
				List<String> ius = RepoUtils.getDesignRUs(productID, newInstalledVersion);
				if(ius != null && !ius.isEmpty())
					p2Helper.undoArrangeProductIUs(ius, productID);
				// StatusManager.LOG has the job's result logged; join then blocks this caller
				// until runModal has returned.
				pui.schedule(pjob, StatusManager.LOG);
				try {
					pjob.join();
				} catch (InterruptedException e) {
					// The interrupt flag is restored for callers; the profile is still relocked by
					// the finally, and no units are removed.
					Thread.currentThread().interrupt();
					return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", "Uninstallation of "+productName+" was interrupted", e);
				}finally{
					p2Helper.lockProfile();
				}
				// An ERROR result is rethrown with the job's cause. A cancelled job is reported as
				// an ERROR status, not thrown. Either way the product's units stay in the profile.
				if(pjob.getResult().getSeverity() == IStatus.ERROR){
					throw new RuntimeException("Failed to uninstall TIBCO Product ["+productName+" ] to tibco home <causedBy>"+pjob.getResult().getMessage(),pjob.getResult().getException());
				}else if(pjob.getResult().getSeverity() == IStatus.CANCEL){
					return new Status(IStatus.ERROR, "com.tibco.eclipse.p2.installer", pjob.getResult().getMessage());
				}
				// Reached only after the script exited successfully; the units are removed under
				// the final product ID, then bundles are updated.
				p2Helper.uninstallProfile(installID, ius);
				p2Helper.updateBundles(null, null);
			}
			
			if(LogHelper.isDebug()){LogHelper.debug("start to clean the product artifacts: productID="+productID+",productVersion="+productVersion);}
			
			// Repo artifacts are deleted under the normalized product ID and the given version,
			// even when no display existed.
			RepoUtils.deleteProductRepoArtifacts(productID, productVersion);
			// Payload cleanup needs a non-blank artifact.location; without one, only the repo
			// artifacts are removed.
			if(artifactLocation != null && artifactLocation.trim().length()>0){
				cleanPayloadFiles(artifactLocation);
			}
			return Status.OK_STATUS;
		}
	}
	
	/**
   	 * Clean the payload feature and bundle 
   	 * @param artifactLocation
   	 */
   	private void cleanPayloadFiles(String artifactLocation){
   		// Every failure in this method is printed and swallowed, so execute still returns OK when
   		// cleanup fails part way.
   		try{
  			Path payloadBundlePath = Paths.get(artifactLocation);

  			File bundleFile = payloadBundlePath.toFile();
  			// A payload that is already gone leaves artifacts.xml and the features folder
  			// untouched.
  			if(!bundleFile.exists()){
  				return;
  			}
  			
  			String  bundleName = null;
  			// A directory keeps its full name and a file drops its last extension.
  			// "x.payload_1.0.0.jar" gives bundle "x.payload_1.0.0" and feature
  			// "x.payload.feature_1.0.0".
  			if(bundleFile.isDirectory()){
  				bundleName = bundleFile.getName();
  			}else{
  				bundleName = bundleFile.getName().substring(0,bundleFile.getName().lastIndexOf("."));
  			}
  			
  			String featureName = bundleName.replace(".payload_", ".payload.feature_");
  			
  			//remove the payload feature and bundle entries from artifacts.xml
   			Path artifactPath = payloadBundlePath.getParent().getParent().resolve("artifacts.xml");

   			// artifacts.xml sits two levels above the payload, e.g. <repo>/plugins/x.jar resolves
   			// to <repo>/artifacts.xml.
   			File artifactFile = artifactPath.toFile();
   			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off, and entity references are
            // not expanded while parsing.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(artifactFile);

            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
           
            XPathExpression expr = xpath.compile("/repository/artifacts");
            
            Node artifactsNode = (Node)expr.evaluate(doc, XPathConstants.NODE);
            // Matches are gathered first and removed after the loop, because getChildNodes is live
            // and removing during iteration would shift the indexes.
            List<Node> removalNodes = new ArrayList<Node>();
            if (artifactsNode instanceof Element) {
            	NodeList nodelist = ((Element)artifactsNode).getChildNodes();
                for(int i=0;nodelist!=null && i<nodelist.getLength();i++){
                	Node artifact = nodelist.item(i);
                    NamedNodeMap attributes = artifact.getAttributes();
                    // Only element children with attributes are checked, which skips whitespace
                    // text nodes between entries.
                    if(artifact instanceof Element && attributes!=null){
                    	Node classifierNode = attributes.getNamedItem("classifier");
                    	String classifier = classifierNode.getNodeValue();
                    	
                    	Node idNode = attributes.getNamedItem("id");
                    	String id = idNode.getNodeValue();
                    	
                    	Node versionNode = attributes.getNamedItem("version");
                    	String version = versionNode.getNodeValue();
                    	
                    	if(TYPE_FEATURE.equals(classifier)){
                    		// An entry matches when "id_version" equals the derived name: feature
                    		// entries are compared with featureName and bundle entries with
                    		// bundleName.
                    		if(featureName.equals(new StringBuffer(id).append("_").append(version).toString())){
                    			removalNodes.add(artifact);
                    		}
                    	}else if(TYPE_BUNDLE.equals(classifier)){
                    		if(bundleName.equals(new StringBuffer(id).append("_").append(version).toString())){
                    			removalNodes.add(artifact);
                    		}
                    	}
                    }
                }
            }
            
            if(artifactsNode != null){
            	NamedNodeMap attributes = artifactsNode.getAttributes();
            	if(attributes!=null && removalNodes.size()>0){
            		Node sizeNode = attributes.getNamedItem("size");
            		if(sizeNode.getNodeValue()!=null && sizeNode.getNodeValue().trim().length()>0){
            			// The size attribute drops by the number of removed entries: size 10 with
            			// 2 matches becomes 8. A blank size is left unchanged.
            			int size = Integer.parseInt(sizeNode.getNodeValue());
            			size = size - removalNodes.size();
            			sizeNode.setNodeValue(String.valueOf(size));
            		}
            	}
            	
                for(Node node : removalNodes){
                	if(node instanceof Element){
                		((Element)node).getParentNode().removeChild(node);
                	}
                }
            }
            
            if(LogHelper.isDebug()){LogHelper.debug("write back to artifact starting!"+payloadBundlePath.toString());}
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transFormer = transFactory.newTransformer();
            DOMSource domSource = new DOMSource(doc);
            
            // The whole document is serialized first, so a failing transform leaves the file as it
            // was; then the file is deleted, recreated and written.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamResult xmlResult = new StreamResult(out);
            transFormer.transform(domSource, xmlResult);
            if(artifactFile.exists()){
            	artifactFile.delete();
            }
            artifactFile.createNewFile();
            Files.write(artifactFile.toPath(), out.toByteArray());
            if(LogHelper.isDebug()){LogHelper.debug("write back to artifact done!"+payloadBundlePath.toString());}
            
 			//Delete payload
            Path featurePath = payloadBundlePath.getParent().getParent().resolve("features");
            File featureDir = featurePath.toFile();

	        if(featureDir.exists()){
        		File[] files = featureDir.listFiles();
        		for(File file : files){
        			// The prefix match catches both a feature folder "x.payload.feature_1.0.0" and
        			// a file "x.payload.feature_1.0.0.jar".
        			if(file.getName().startsWith(featureName)){
        				if(LogHelper.isDebug()){ LogHelper.debug("Deleting payload feature files after uninstallation:"+payloadBundlePath.toString());}
        				RepoUtils.delRepo(file);
        			}
        		}
	        }

			if(LogHelper.isDebug()){LogHelper.debug("Deleting payload bundle files after uninstallation:"+payloadBundlePath.toString());}
			// The payload bundle itself is deleted last, after artifacts.xml has been rewritten
			// and the features removed.
			RepoUtils.delRepo(bundleFile);
   		}catch(Exception e){
   			e.printStackTrace();
   		}
   	}

	@Override
	public IStatus undo(Map<String, Object> parameters) {
		return null;
	}
	
}
