/*
 * Keeps a per-user repository of product installers and turns it into runnable install and
 * uninstall scripts. uploadProduct unpacks a payload archive into
 * repoRoot/productID/version/package and adds product.properties and the silent template there.
 * deployProduct then reads that package folder and writes install.properties, a token-substituted
 * silent response file and the two scripts into the environment's
 * cfgmgmt/install/productID/version folder. installProduct runs the script written there, so the
 * three calls must happen in that order. Every path starts from getRepoPath, and getDesignRUs,
 * parseProfileInfo and getProduct read the files that the upload left in the package folder.
 */
package com.tibco.eclipse.p2.installer.helpers;

import com.tibco.eclipse.p2.installer.exceptions.DeploymentFailedException;
import com.tibco.eclipse.p2.installer.exceptions.UnDeploymentFailedException;
import com.tibco.eclipse.p2.installer.model.Environment;
import com.tibco.eclipse.p2.installer.model.Product;
import com.tibco.eclipse.p2.installer.model.Profile;
import com.tibco.eclipse.p2.installer.model.ProfileInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility for managing p2 bundles that contain product artifacts
 *
 */

public class RepoUtils {
	
	public static final String INSTALL_PROP_FILE = "install.properties";
	public static final String SILENT_FILE_TEMPLATE = "silentInstall.template";
	public static final String PRODUCT_PROP_FILE = "product.properties";	
	/**
	 * Starts with a separator so that plain string concatenation onto user.home in getRepoPath
	 * gives a nested path without a missing separator.
	 */
	public static final String REPO_FOLDER = File.separator + ".TIBCO"+File.separator+"repo";
	public static final String PACKAGE_FOLDER = "package";
	public static final String COMMON_FOLDER = "common";
	public static final String BINARIES_FOLDER = "binaries";
	public static final String ASSEMBLIES_FOLDER = "assemblies";
	/**
	 * Name looked up by getRepoPath, first as a system property and then as an environment
	 * variable, to override the default repo root.
	 */
	public static final String TIB_INS_REPO = "TIB_INS_REPO";
	/**
	 * Substring that marks a custom variable's value as the comma list of design feature groups;
	 * it may appear anywhere in the value.
	 */
	public static final String INSTALLER_IU_MATCHER = ".feature.feature.group";
	
	/**
	 * Delete the repo folder
	 * 
	 * @param productID
	 * @param version
	 */
	public static void deleteProductRepoArtifacts(String productID,String version){
        // Removes repoRoot/productID/version with everything under it, including the copied
        // archive, the version-level template and the package folder. A missing folder is a no-op
        // because delRepo returns at once.
        Path repoPath = RepoUtils.getRepoPath();
        Path productFolder = repoPath.resolve(productID);  
        Path versionFolder = productFolder.resolve(version);  

        File version_dir = versionFolder.toFile();
		delRepo(version_dir);
	}
	
	/**
	 * Get the design time RU id from repo.
	 * 
	 * @param productID
	 * @param version
	 * @return the design time RU id from repo
	 */
	static public List<String> getDesignRUs(String productID,String version){
		// Returns null in four cases: the package folder is missing, no FeatureConfig file
		// matches, no variable holds the marker, or any exception is thrown (its stack trace is
		// printed). Otherwise the matching value is split on commas without trimming, so
		// "a.feature.feature.group, b.feature.feature.group" gives two entries, the second with a
		// leading space.
		try
		{
	        Path repoPath = RepoUtils.getRepoPath();
	        Path productFolder = repoPath.resolve(productID);  
	        Path versionFolder = productFolder.resolve(version);  
	        Path packageFolder = versionFolder.resolve(PACKAGE_FOLDER);    
	        
			File package_dir=packageFolder.toFile();
			if(!package_dir.exists()){
				return null;
			}
			// Accepts names that start with "product_", end with ".xml" and contain
			// "_FeatureConfig". Only fcs[0] is used, and File.listFiles has no guaranteed order,
			// so with several matches the one chosen depends on the file system.
			File fcs[]=package_dir.listFiles(new FileFilter(){

				public boolean accept(File pathname) {
					if(pathname.getName().startsWith("product_")
							&&pathname.getName().endsWith(".xml")
							&&pathname.getName().indexOf("_FeatureConfig")>-1){
						
						return true;
					}else{
						return false;
					}
				
				}});
			if(fcs.length<=0){
				return null;
			}
			if(LogHelper.isDebug()){
				LogHelper.debug("getDesignRUs,Getted Design RUs from FeatureConfig file:"+fcs[0]);
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory
			.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(fcs[0]);
	        
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			// Global variable elements are searched first; localVariable elements are tried only
			// when no variable value contains the marker.
			String designFGs = findDesignFeatureGroups(doc,xpath,"/TIBCOInstallerFeatures/customVariables/variable");
		    if(designFGs==null||designFGs.length()==0){
		    	designFGs=findDesignFeatureGroups(doc,xpath,"/TIBCOInstallerFeatures/customVariables/localVariable");
		    }
		    
			if(designFGs!=null&&designFGs.trim().length()>0){
				String[] FGs=designFGs.split(",");
				List<String> list=new ArrayList<String>(FGs.length);
				for(String f:FGs){
					list.add(f);
					if(LogHelper.isDebug()){
						LogHelper.debug("Getted Design Feature Group:"+f);
					}
				}
				return list;
			}
		        
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the whole value attribute of the first node whose value contains
	 * INSTALLER_IU_MATCHER, or null if none does.
	 */
	private static String findDesignFeatureGroups(Document doc,XPath xpath,String expr)throws XPathExpressionException{
		
		XPathExpression findVars = xpath.compile(expr);
		NodeList varList = (NodeList) findVars.evaluate(doc, XPathConstants.NODESET);
		if(varList!=null){
			// Walks the nodes in document order, so the first element whose value attribute
			// contains the marker wins and later matches are ignored.
			for(int i=0;i<varList.getLength();i++){
				Node varNode=varList.item(i);
				NamedNodeMap attributes = varNode.getAttributes();
				
				if(attributes!=null){
					Node varVal=attributes.getNamedItem("value");
					if(varVal!=null
							&&varVal.getNodeValue()!=null
							&&varVal.getNodeValue().indexOf(INSTALLER_IU_MATCHER)>-1){
						
						return varVal.getNodeValue();
					}
				}
				
			}
		}
		return null;
	}
		
	/**
	 * Upload product artifacts to the local p2 repo
	 * 
	 * @param payloadPath source folder where artifacts exists
	 * @throws Exception 
	 */
	public static void uploadProduct(Path payloadPath) throws Exception
	{
		// Becomes true when the payload no longer holds the archive; the copy that an earlier
		// upload left in the version folder is then unpacked again.
		boolean reinstall=false;
		Path installerPropFile = payloadPath.resolve(SetupUtils.getPropFileName());
		// The payload's properties file gives the archive name, version and installer name. A
		// blank archive name means there is no archive for this OS, and the upload stops before
		// any file is touched.
		Product product = getProduct(installerPropFile);
		String archiveName = product.getArchiveName();
		
		if(archiveName == null || archiveName.trim().length() == 0)
		{			
			throw new RuntimeException("Product"
					+ SetupUtils.getProductName(product.getProductID())
					+ " doesn't support installation on current OS!");			
		}
		// Repo folders are keyed by the value SetupUtils.getProductID returns for the raw ID, so
		// callers of the other methods must pass the ID in that form to find these folders.
		String productID = SetupUtils.getProductID(product.getProductID());
		String version = product.getVersion();
		String installerName=product.getInstallerName();
		
		File common_dir=payloadPath.resolve(COMMON_FOLDER).toFile();
		File binaries_dir=payloadPath.resolve(BINARIES_FOLDER).toFile();
				
        Path sourceZip = payloadPath.resolve(archiveName);        
        
        Path repoPath = RepoUtils.getRepoPath();
        Path productFolder = repoPath.resolve(productID);  
        Path versionFolder = productFolder.resolve(version);

        //if something exists, delete it
        if(sourceZip.toFile().exists()){
        	
            // The version folder is wiped first so that files from an older upload of the same
            // version don't mix with the new archive's contents.
            if(versionFolder.toFile().exists()){
            	FileUtils.deleteFolder(versionFolder.toFile(),true);
            }
            FileUtils.copyFile(sourceZip.toFile(), versionFolder.toFile()); 
        }else{
        	// Reinstall path: the archive is read from the version folder. If no earlier upload
        	// put it there, the FileInputStream below throws FileNotFoundException.
        	sourceZip = versionFolder.resolve(archiveName);       	
        	reinstall=true;
        }
        
        FileInputStream fis = new FileInputStream(sourceZip.toFile());        
        BufferedInputStream bis = new BufferedInputStream(fis);
        ZipInputStream zis = new ZipInputStream(bis);
        
        Path packageFolder = versionFolder.resolve(PACKAGE_FOLDER);
        
        // Extracts every archive entry under package, which becomes the folder that deployProduct,
        // getProduct and the feature-config readers all use.
        FileUtils.unzip(packageFolder.toFile(), zis);
        // With shared payload folders, common files go to package/assemblies and binaries go
        // straight into the package folder. The template is then taken from the package; only
        // when the archive has none does the payload's go into the package.
        if(common_dir.exists()||binaries_dir.exists()){
        	Path assembliesFolder=packageFolder.resolve(ASSEMBLIES_FOLDER);
        	
        	File[] commonFiles=common_dir.listFiles();
        	if(commonFiles!=null){
        		for(File f:commonFiles){
        			// Each entry of common is copied into package/assemblies; the null check
        			// covers a missing common folder when only binaries exists.
        			FileUtils.copyFile(f, assembliesFolder.toFile());
        		}
        	}
        	File[] binariesFiles=binaries_dir.listFiles();
        	if(binariesFiles!=null){
        		for(File f:binariesFiles){
        			FileUtils.copyFile(f, packageFolder.toFile());
        		}
        	}
        	
            Path installerExe=packageFolder.resolve(installerName);
            // Extraction through ZipInputStream restores no Unix permission bits, so the installer
            // named in the properties is marked executable explicitly; the boolean result is not
            // checked.
            installerExe.toFile().setExecutable(true);

            Path productPropFile = packageFolder .resolve(RepoUtils.PRODUCT_PROP_FILE);
            
            // Stores the payload properties under the name product.properties, which
            // getProduct(productID, version) and deployProduct read back later.
            FileUtils.copyFileAs(installerPropFile.toFile(), productPropFile.toFile());
            
            Path silentFile =packageFolder.resolve(SILENT_FILE_TEMPLATE); 
            if(!silentFile.toFile().exists()&&payloadPath.resolve(SILENT_FILE_TEMPLATE).toFile().exists()){
            	FileUtils.copyFile(payloadPath.resolve(SILENT_FILE_TEMPLATE).toFile(), packageFolder.toFile());
            }
            if(silentFile.toFile().exists()){
            	// A copy also goes up to the version folder, so the template survives a later
            	// re-extraction of package and stays available to a reinstall.
            	FileUtils.copyFile(silentFile.toFile(), versionFolder.toFile());
            }else{
            	silentFile=versionFolder.resolve(SILENT_FILE_TEMPLATE);
            }
        }else{
            Path installerExe=packageFolder.resolve(installerName);
            installerExe.toFile().setExecutable(true);
            
            Path productPropFile = packageFolder.resolve(RepoUtils.PRODUCT_PROP_FILE);
            
            FileUtils.copyFileAs(installerPropFile.toFile(), productPropFile.toFile());
            
            // Here the template comes from the payload. On a reinstall the payload copy was
            // already deleted, so the path falls back to the version-folder copy from the earlier
            // upload.
            Path silentFile =payloadPath.resolve(SILENT_FILE_TEMPLATE); 
            if(silentFile.toFile().exists()){
            	FileUtils.copyFile(silentFile.toFile(), versionFolder.toFile());
            }else{
            	silentFile=versionFolder.resolve(SILENT_FILE_TEMPLATE);
            }
            if(!reinstall){
            	// On a first upload the template is also put into package, the folder where
            	// deployProduct looks for SILENT_FILE_TEMPLATE.
            	FileUtils.copyFile(silentFile.toFile(), packageFolder.toFile());
            }
        }
        
        //clean up the payload artifacts once everything has been completed
		for(File pf:payloadPath.toFile().listFiles()){
			if(pf.getName().endsWith(".zip")||pf.getName().endsWith(".template")){
				pf.delete();
			}
		}
        // The shared folders are removed only after their files were copied into package above.
        if(common_dir.exists()){
    		FileUtils.deleteFolder(common_dir,false);
        }
        if(binaries_dir.exists()){
    		FileUtils.deleteFolder(binaries_dir,false);
        }
	}
	
	/**
	 * Parse profile information for a product from repository. The order of the
	 * list contains the order in which the profiles are found
	 * 
	 * @param productID
	 * @param version
	 * @return the profile information
	 * @throws RuntimeException
	 */
	public static ProfileInfo parseProfileInfo(String productID,String version) throws RuntimeException
	{
		// Any failure, including the empty-result exception below, is rethrown as a
		// RuntimeException with a fixed message and the original exception as cause. Profiles are
		// added in document order, and a profile is the default only when defaultSelected is
		// exactly "true" (case-sensitive); if the attribute is absent or has any other value, it
		// is not the default.
		try{
			ProfileInfo profileInfo=new ProfileInfo();
			
	        Path repoPath = RepoUtils.getRepoPath();
	        Path productFolder = repoPath.resolve(productID);  
	        Path versionFolder = productFolder.resolve(version);  
	        Path packageFolder = versionFolder.resolve(PACKAGE_FOLDER);    
			
			File package_dir=packageFolder.toFile();
	
			// Uses the same name filter as getDesignRUs, and likewise the first listed match.
			File fcs[]=package_dir.listFiles(new FileFilter(){
	
				public boolean accept(File pathname) {
					if(pathname.getName().startsWith("product_")
							&&pathname.getName().endsWith(".xml")
							&&pathname.getName().indexOf("_FeatureConfig")>-1){
						
						return true;
					}else{
						return false;
					}
				
				}});
			File featureConfigFile=fcs[0];
	
			DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
	
			DocumentBuilder db = dbf.newDocumentBuilder();
	
			Document doc = db.parse(featureConfigFile);
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			// Selects only installProfile elements that are direct children of the root
			// TIBCOInstallerFeatures element.
			XPathExpression findProfiles = xpath
					.compile("/TIBCOInstallerFeatures/installProfile");
	
			NodeList nodelist = (NodeList) findProfiles.evaluate(doc,
					XPathConstants.NODESET);
			
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node pNode=nodelist.item(i);
				NamedNodeMap attributes=pNode.getAttributes();
				
				if(attributes!=null){
					Node defaultSelected = attributes.getNamedItem("defaultSelected");
					Node profileName=attributes.getNamedItem("name");
		            
					Profile p=new Profile();
		            p.setName(profileName.getNodeValue());
		            if(defaultSelected!=null&&"true".equals(defaultSelected.getNodeValue())){
		            	p.setDefaultProfile(true);
		            }else{
		            	p.setDefaultProfile(false);
		            }
		            profileInfo.addProfile(p);
				}
	            
			} 
			if(profileInfo.getProfiles().size() == 0){
				throw new Exception("No profile can be found in FeatureConfig file.");
			}
			return profileInfo;
		}catch(Exception e){
			throw new RuntimeException("Error happens when parsing the profiles from the FeatureConfig file.",e);
		}
		
	}
	
	public static Path getRepoPath()
	{
		// Precedence is system property, then environment variable, then user.home plus
		// REPO_FOLDER. For example, -DTIB_INS_REPO=/opt/r wins even when the environment variable
		// is also set.
		String repoPath = System.getProperty(TIB_INS_REPO);
		if(repoPath == null){
			repoPath = System.getenv(TIB_INS_REPO);
		}
		if(repoPath == null){
			repoPath = System.getProperty("user.home") + REPO_FOLDER ;
		}
		
        return Paths.get(repoPath);
	}	
	
	public static void unDeployProduct(String productID,
			String productVersion) throws Exception{
		
		//Get tib.home, environment info
		String tibcoHome=SetupUtils.getTIBCOHome();		
		// The environment is found from the installation home. Without one,
		// UnDeploymentFailedException is thrown before anything is deleted.
		Environment environment=SetupUtils.getEnvironmentByLocation(tibcoHome);
		if(environment==null){
			throw new UnDeploymentFailedException(productID,productVersion,"Could not retreive environment information for tibco.home ["+tibcoHome+"]");
		}
		
		//Get target folder
		Path configHome = Paths.get(environment.getConfigDir());
		// Targets the product folder itself, not a version subfolder, so the config of every
		// deployed version of this product is removed.
		Path productFolder = configHome.resolve("cfgmgmt").resolve("install").resolve(productID);  

		FileUtils.deleteFolder(productFolder.toFile(), false);
	}

	/** 
	 * Deploy a product by substituting tokens in config files
	 * 
	 * @param productID
	 * @param productVersion
	 * @param profiles
	 * @param needUI
	 * @throws Exception
	 */
	public static void deployProduct(String productID,
										   String productVersion, Collection<String> profiles,
										   boolean needUI)
			throws Exception 
			{
				
		
		// Source folder filled by uploadProduct; the template and product.properties must already
		// exist there.
		Path packageFolder = RepoUtils.getRepoPath()
				        .resolve(productID)
					        .resolve(productVersion)
						        .resolve(PACKAGE_FOLDER);

		//Get tib.home, environment info
		String tibcoHome=SetupUtils.getTIBCOHome();
		
		Environment environment=SetupUtils.getEnvironmentByLocation(tibcoHome);
		if(environment==null){
			throw new DeploymentFailedException(productID,productVersion,"Could not retreive environment information for tibco.home ["+tibcoHome+"]");
		}
		
				//Get target folder
		Path configHome = Paths.get(environment.getConfigDir());
		Path configFolder = configHome.resolve("cfgmgmt")
				                      .resolve("install")
				                      .resolve(productID)
					                  .resolve(productVersion);  
		
			
		// Creates the whole chain of folders and does nothing if they already exist, so a redeploy
		// to the same version works.
		Files.createDirectories(configFolder);
		
		// Response file named productID_version.silent, e.g. "p_1.0.silent", next to
		// install.properties.
		Path silentFile =configFolder.resolve(getSilentFileName(productID, productVersion)); 

		//Create substitution map
		Map<String, String> variables = new HashMap<>();
		
		//Tibco.home will be substituted
		variables.put("TIBCO_HOME", tibcoHome.replace("\\","/"));
		variables.put("ENV_NAME", environment.getName());
		variables.put("CONFIG_HOME", environment.getConfigDir());
		
		//Check if install already exists. Add any properties to the list of variables
		Path propFile=configFolder.resolve(INSTALL_PROP_FILE);
		Properties installProps = new Properties();
		
		// Loading the old file keeps keys from an earlier deploy of this version. putAll below
		// then overwrites only the four keys in variables.
		if(Files.exists(propFile)){			
			try(FileInputStream fis = new FileInputStream(propFile.toFile())){
				installProps.load(fis);
			}
		}

		//Merge old and new profiles. Always write to install.properties
		Collection<String> mergedProfiles=mergeProfiles(profiles,installProps);
		

		// Joins the merged profiles with commas and no spaces, e.g. [Design, Runtime] becomes
		// "Design,Runtime".
		StringBuffer buffer=new StringBuffer();

		for(Iterator<String> iterator=mergedProfiles.iterator();iterator.hasNext();){
			String p=iterator.next();
			buffer.append(p);
			if(iterator.hasNext()){
				buffer.append(",");
			}
		}
		variables.put("PROFILES",buffer.toString());
		
		installProps.putAll(variables);

		try(FileOutputStream os = new FileOutputStream(propFile.toFile())){
			// Rewrites the whole file with a header comment naming the product.
			installProps.store(os, "Updated for product "+productID);
		}
		
		//copy the silent template file and substitute the above tokens
		Path silentFileTemplate = packageFolder.resolve(RepoUtils.SILENT_FILE_TEMPLATE);				
		// Only the four keys in variables are substituted; keys that exist only in the old
		// install.properties are not.
		FileUtils.copyFileAndSubstitute(silentFileTemplate.toAbsolutePath().toString(), 
				              silentFile,
				              variables);
		
		//install.sh
		Path installSh=configFolder.resolve(getInstallFileName());
		
		Path product_properties=packageFolder.resolve(PRODUCT_PROP_FILE);
		// The installer file name comes from the product.properties that the upload stored in the
		// package folder.
		Product product=getProduct(product_properties);
		generateInstallFile(installSh, product, packageFolder, silentFile, needUI);
		
		//uninstall.sh
		Path uninstallSh=configFolder.resolve(getUninstallFileName());
		// The uninstall script gets the home re-read from SetupUtils, not the slash-converted
		// string used for substitution.
		generateUnInstallFile(uninstallSh,product,Paths.get(SetupUtils.getTIBCOHome()),silentFile);
	}
	
	public static void installProduct(String productID,
			   String productVersion, Path silentFileTemplate, Collection<String> profiles)throws Exception{
		
		// Get tib.home, environment info
		String tibcoHome = SetupUtils.getTIBCOHome();
		// Without an environment for the home, a plain Exception is thrown and no process starts.
		Environment environment = SetupUtils.getEnvironmentByLocation(tibcoHome);
		if (environment == null) {
			throw new Exception(
					"Installation faild: Could not retreive environment information for tibco.home "
							+ "[" + tibcoHome + "]");
		}

		// Get target folder
		Path configHome = Paths.get(environment.getConfigDir());
		// Built the same way as in deployProduct; the script must already have been generated at
		// this path.
		Path configFolder = configHome.resolve("cfgmgmt")
				.resolve("install")
				.resolve(productID)
				.resolve(productVersion);

		// install.sh
		Path installSh = configFolder.resolve(getInstallFileName());
		// Stderr is merged into stdout, which is discarded, and the script runs with
		// its own folder as the working directory. This call blocks until the process exits; a
		// non-zero exit code is thrown.
		ProcessBuilder pbi = new ProcessBuilder().redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.command(installSh.toAbsolutePath().toString())
				.directory(installSh.getParent().toFile());
		
		Process process = pbi.start();
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new Exception("Installation faild: The install file exited with code " + exitCode + " [" + installSh + "]");
		}
	}
	
	
	/**
	 * Chooses the script name by OS; deployProduct writes and installProduct runs a file with this
	 * same name.
	 */
	public static String getInstallFileName(){
		if(OSUtils.isWindows()){
			return "install.bat";
		}else{
			return "install.sh";
		}
	}
	
	public static String getUninstallFileName(){
		if(OSUtils.isWindows()){
			return "uninstall.bat";
		}else{
			return "uninstall.sh";
		}
	}
	
	/**
	 * Writes a single command line to targetShell, replacing any existing file. The installer path
	 * comes from the product's installer name under packageFolder.
	 */
	public static void generateInstallFile(Path targetShell,Product product,Path packageFolder,Path silentFile,boolean needUI) throws Exception{

		Objects.requireNonNull(targetShell, "Target install shell or bat file cannot be null");
		Path installer=packageFolder.resolve(product.getInstallerName());
		try(FileOutputStream output = new FileOutputStream(targetShell.toFile())) {
			try(PrintWriter writer = new PrintWriter(output)) {
				
				if(needUI){
					// This passes the running JVM's java.home to the installer. With the UI, the
					// silent flags and response file are left out. Paths are quoted so that a
					// path with spaces stays one argument.
					writer.append("\""+installer.toAbsolutePath().toString()+"\" -is:javahome \""+System.getProperty("java.home")+"\"");
				}else{
					// Silent form: after the javahome option come -silent and -V responseFile=
					// pointing at the substituted response file.
					writer.append("\""+installer.toAbsolutePath().toString()+"\" -is:javahome \""+System.getProperty("java.home")+"\" -silent -V responseFile=\"" + silentFile.toAbsolutePath().toString() + "\"");
				}
				
				//make it executable
				targetShell.toFile().setExecutable(true);
			}
		}
	}

	public static void generateUnInstallFile(Path uninstallSh,
			Product product,Path tibcoHome, Path silentFile) throws Exception{

		// The ID is passed through SetupUtils.getProductID before it is written as
		// uninstallProductID.
		String productID = SetupUtils.getProductID(product.getProductID());
		Objects.requireNonNull(uninstallSh, "Target uninstall shell or bat file cannot be null");		
		// The uninstaller is resolved under the given home. The uninstaller and the arguments quote
		// the response file, product ID and home for paths with spaces.
		Path uninstaller=getUninstallerFile(tibcoHome);
		try(FileOutputStream output = new FileOutputStream(uninstallSh.toFile())) {
			try(PrintWriter writer = new PrintWriter(output)) {
				writer.append("\""+uninstaller.toAbsolutePath().toString()+"\" -silent -V responseFile=\"" + silentFile.toAbsolutePath().toString() + "\"");
				writer.append(" ");
				writer.append("-V uninstallProductID=");
				writer.append("\"" + productID + "\"");
				writer.append(" ");
				writer.append("-V uninstallTIBCOHome=");
				writer.append("\"" + tibcoHome.toAbsolutePath().toString() + "\"");		

				//make it executable
				uninstallSh.toFile().setExecutable(true);
			}
		}
		
	}
	/**
	 * Resolves the uninstaller under home/tools/universal_installer. On Linux, Solaris or Unix the
	 * first name is used if it exists and otherwise the second, which is not checked. Mac and
	 * Windows use one fixed name each, and any other OS gives null. Linux and Unix are tested
	 * before Mac.
	 */
	private static Path getUninstallerFile(Path tibcoHome){

		Path installerFolder=tibcoHome.resolve("tools").resolve("universal_installer");
		Path installer=null;
		if(OSUtils.isLinux() || OSUtils.isSolaris() || OSUtils.isUnix()){
			installer=installerFolder.resolve("TIBCOUniversalInstaller-lnx-x86.bin");
			if(!Files.exists(installer)){
				installer=installerFolder.resolve("TIBCOUniversalInstaller-lnx-x86-64.bin");
			}
		} else if(OSUtils.isMac()){
			installer=installerFolder.resolve("TIBCOUniversalInstaller-mac.command");

		}else if(OSUtils.isWindows()){
			installer=installerFolder.resolve("TIBCOUniversalInstaller-x86-64.exe");
		}
		return installer;
	}
	/**
	 * Old PROFILES entries come first, then the new ones; all are trimmed and later duplicates are
	 * dropped, keeping first-seen order. For example, old "Design, Runtime" with new [Runtime,
	 * Admin] gives [Design, Runtime, Admin].
	 */
	private static Collection<String> mergeProfiles(Collection<String> profiles,
			Properties installProps) throws IOException,
			FileNotFoundException {
		Collection<String> merged=new ArrayList<String>();
		String profilesEntry=installProps.getProperty("PROFILES");
		if(profilesEntry!=null){
			for(String pf:profilesEntry.split(",")){
				if(!merged.contains(pf.trim())){
					merged.add(pf.trim());
				}
			}
		
		}
		for(String value:profiles){
			if(!merged.contains(value.trim())){
				merged.add(value.trim());
			}
		}
		return merged;
	}
	
	private static String getSilentFileName(String productID, String productVersion)
	{
		return productID + "_" + productVersion + ".silent";
	}
	
	/**
	 * Runs uploadProduct on a fixed plugin payload folder and prints any exception instead of
	 * rethrowing it.
	 */
	public static void main(String[] args) 
	{
		try
		{

			Path pluginPath = Paths.get("/home/user/tibcoBW6/studio/3.6/eclipse/plugins/com.tibco.eclipse.p2.bw6.plugin.facebook.payload_1.0.0.201406261749");
	        Path payloadPath = pluginPath.resolve("payload");
	        uploadProduct(payloadPath);
	        Collection<String> profiles = new ArrayList<String>();
	        profiles.add("Design");
	        profiles.add("Runtime");

	        Path silentFileTemplate = Paths.get("/home/user/tibcoBW6/studio/3.6/eclipse/plugins/com.tibco.eclipse.p2.bw6.plugin.facebook.payload_1.0.0.201406261749/payload/silentInstall.template");
			System.setProperty("eclipse.home.location", "file:/home/user/tibcoBW6/studio/3.6/eclipse/");
	        		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads package/product.properties for a product already in the repo. The missing-file
	 * exception is itself caught and wrapped, so the message holds both texts after "<causedBy>".
	 */
	public static Product getProduct(String productID, String productVersion ) throws Exception
	{
		try
		{
	        Path repoPath = RepoUtils.getRepoPath();
	        Path productFolder = repoPath.resolve(productID);  
	        Path versionFolder = productFolder.resolve(productVersion);  
	        Path packageFolder = versionFolder.resolve(PACKAGE_FOLDER);        
			        
					
			Path productPropFile = packageFolder.resolve(RepoUtils.PRODUCT_PROP_FILE);					
			if(!Files.exists(productPropFile))
			{
				throw new Exception("Failed to read product information, product information file not found [" + productPropFile.toString() + "]");
			}
		
			Properties props = new Properties();
			try(FileInputStream fis = new FileInputStream(productPropFile.toFile())){
				props.load(fis);
			}
			 
		
			return Product.newProduct(props);
		}
		catch(Exception ex)
		{
			throw new Exception("Failed to create product information for [" + productID + "], <causedBy> "+ ex.getMessage(), ex);
		}
		
	}

	/**
	 * Loads any properties file into a Product. An I/O or parse failure is rethrown with the file
	 * path and the cause's message.
	 */
	public static Product getProduct(Path installerPropFile ) throws Exception
	{
		try
		{
			Properties props = new Properties();
			try(FileInputStream fis = new FileInputStream(installerPropFile.toFile())){
				props.load(fis);
			}
			
			return Product.newProduct(props);
		}
		catch(Exception ex)
		{
			throw new Exception("Failed to create product from property file configuration [" + installerPropFile.toString() + "], <causedBy> "+ ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * Depth-first: children are deleted before their parent, because File.delete fails on a
	 * non-empty folder. Failed deletes return false and are ignored, so the method never reports
	 * partial removal.
	 */
	public static void delRepo(File fileOrDir) {  
        if (!fileOrDir.exists()) {  
            return;  
        }  
      
        if (fileOrDir.isDirectory() && fileOrDir.listFiles() != null) {  
            for (File childfile : fileOrDir.listFiles()) {  
            	delRepo(childfile);  
            }  
        }  
        try{
        	fileOrDir.delete();
        }catch (Exception e) {}
    }  	
}
