/*
 * Edits a p2 profile and the launcher's bundle list for an installed product. The constructor
 * takes a parameter map holding a Manipulator and an IProfile, and init derives the provisioning
 * agent and the profile registry from that profile. Each profile operation validates the current
 * profile and fetches the newest stored snapshot through getLastProfile. It then either copies
 * snapshot content into the current profile and persists it with updateProfile, or edits the
 * snapshot and saves it through the registry's private saveProfile, reached by reflection.
 * updateBundles reads bundles.info through getConfigFile and loadConfiguration, reconciles it with
 * the bundle state, and writes the result into the manipulator's config data.
 */
package com.tibco.eclipse.p2.installer.helpers;

import org.eclipse.equinox.internal.simpleconfigurator.SimpleConfiguratorImpl;
import org.eclipse.equinox.internal.simpleconfigurator.utils.EquinoxUtils;
import org.eclipse.equinox.internal.simpleconfigurator.utils.SimpleConfiguratorUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.equinox.internal.frameworkadmin.equinox.ParserUtils;
import org.eclipse.equinox.internal.frameworkadmin.utils.Utils;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.ProfileLock;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.internal.p2.metadata.OmniVersion;
import org.eclipse.equinox.internal.p2.metadata.ResolvedInstallableUnit;
import org.eclipse.equinox.internal.provisional.frameworkadmin.BundlesState;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;

public class ProvisioningHelper{
	/**
	 * Keys under which the constructor's map must hold the Manipulator and the IProfile.
	 */
	public static final String PARAMETER_MANIPULATOR = "manipulator";
	public static final String PARAMETER_PROFILE = "profile";

	public static final String PROP_INSTALLER_IUS = "installer_ius";
	/**
	 * Profile property on an IU; the string "true" marks a root IU and "false" demotes it.
	 */
	public static final String PROP_ROOT_IUS = "org.eclipse.equinox.p2.type.root";
	/**
	 * Substring that, together with the product id, identifies the product's payload group IU in a
	 * profile.
	 */
	public static final String PAYLOAD_GROUP_MATCHER = "payload.feature.feature.group";
	/**
	 * Prefix and suffix around a product id form the payload bundle name; for product id demo this
	 * is the prefix, then demo, then .payload.
	 */
	public static final String PAYLOAD_IU_PREFIX = "com.tibco.eclipse.p2.";
	public static final String PAYLOAD_IU_SUFFIX = ".payload";

	private Map<String, Object> parameters;
	private SimpleProfileRegistry profileRegistry;
	private IProvisioningAgent agent;
	private Manipulator manipulator;
	private IProfile iprofile;
	
	/**
	 * Both map entries must be present: init calls getProvisioningAgent on the profile, and it
	 * casts the registry service to SimpleProfileRegistry, which the reflective calls below rely
	 * on.
	 */
	public ProvisioningHelper(Map<String, Object> parameters){
		this.parameters = parameters;

		this.init();
	}

	private void init(){ // internal init
		this.manipulator = (Manipulator) this.parameters.get(PARAMETER_MANIPULATOR);
		this.iprofile = (IProfile) this.parameters.get(PARAMETER_PROFILE);
		
		this.agent = iprofile.getProvisioningAgent();
		this.profileRegistry = (SimpleProfileRegistry) this.agent.getService(IProfileRegistry.SERVICE_NAME);
	}

	/**
	 * lockProfile and unlockProfile act on the same registry lock object, so callers pair them
	 * around profile edits.
	 */
	public void lockProfile(){
		this.lockOrUnlock(true);
	}

	public void unlockProfile(){
		this.lockOrUnlock(false);
	}	

	/**
	 * The registry keeps its locks in a private map named profileLocks, read here by reflection
	 * and keyed by profile id. Only the reflection exceptions are caught and printed; in that case
	 * the lock state is unchanged and the caller is not told.
	 */
	@SuppressWarnings("unchecked")
	private void lockOrUnlock(boolean lockflag){
		try {
			// validate yields the registry's concrete Profile, whose id is the key into the lock
			// map.
			Profile profile = this.profileRegistry.validate(this.iprofile);
			Field field = profileRegistry.getClass().getDeclaredField("profileLocks");
			field.setAccessible(true);

			Map<String, ProfileLock> profileLocks = (Map<String, ProfileLock>)field.get(profileRegistry);
			ProfileLock profileLock = profileLocks.get(profile.getProfileId());

			if(lockflag)
				profileLock.lock();	
			else
				profileLock.unlock();	
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every IU of the newest snapshot, with its properties, into the current profile. It
	 * then groups the product's design IUs under the payload IU and persists the current profile.
	 * The version only selects the design IU list from RepoUtils.
	 */
	@SuppressWarnings("unchecked")
	public void installProfile(InstallableUnitOperand operand,String productID,String version){
		Profile profile = this.profileRegistry.validate(this.iprofile); // get current profile

		Profile newProfile = getLastProfile(profile);// get last profile

        if (LogHelper.isDebug()){
        	LogHelper.debug("installProfile,getted latest profile:"+newProfile.getTimestamp());
		}
        
        // Units already in the current profile are added again; properties are copied only when
        // the snapshot has some for the unit.
        Iterator<IInstallableUnit> queryResultIt = newProfile.everything();
		while (queryResultIt.hasNext()) {		
			IInstallableUnit iu = queryResultIt.next();
	        // Debug output is limited to ids containing payload, p2.installer or the product id,
	        // to keep the log short.
	        if (LogHelper.isDebug() && (iu.getId().indexOf("payload")>-1 || iu.getId().indexOf("p2.installer")>-1 || iu.getId().indexOf(productID)>-1)){
	        	LogHelper.debug("installProfile,read product IUs from latest profile:" + iu.getId());
			}
			profile.addInstallableUnit(iu);
			Map<String, String> iuProperties = newProfile.getInstallableUnitProperties(iu);
			if(iuProperties != null){
				profile.addInstallableUnitProperties(iu, iuProperties);			
			}
		}
		// A null or empty list from RepoUtils leaves every root flag as copied from the snapshot.
		List<String> ius = RepoUtils.getDesignRUs(productID,version);
		if(ius != null && ius.size()>0) {
			arrangeProductIUs(profile,ius,productID);
		}
		// flush
		this.profileRegistry.updateProfile(profile);
	}
		
	/**
	 * change the payload iu meta req as optional,because some payload iu with false IU dependence.
	 * 
	 * @param iu
	 */
	public void changeIUMetaReq(IInstallableUnit iu){
		// A resolved unit wraps the stored InstallableUnit, so the original is unwrapped and
		// edited; units of any other type are left untouched.
		InstallableUnit profileIU = null;
		if( iu instanceof ResolvedInstallableUnit){
			profileIU = (InstallableUnit) ((ResolvedInstallableUnit)iu).getOriginal();
		}else if (iu instanceof InstallableUnit){
			profileIU = (InstallableUnit)iu;
		}
		if(profileIU != null){
			Collection<IRequirement> mq = profileIU.getMetaRequirements();
			// newReqs is filled index by index, so each rebuilt requirement keeps the position of
			// the one it replaces.
			IRequirement[] oldReqs = mq.toArray(new IRequirement[mq.size()]);
			IRequirement[] newReqs = new IRequirement[mq.size()];
			for(int i = 0; i < oldReqs.length ; i++){
				// Only capability requirements with a minimum of 1 are rebuilt. They keep
				// namespace, name, range and filter, and become optional and non-multiple; any
				// other requirement is reused as it is.
				if(oldReqs[i] instanceof IRequiredCapability && oldReqs[i].getMin()==1){
					String namespace = ((IRequiredCapability) oldReqs[i]).getNamespace();
					String name = ((IRequiredCapability) oldReqs[i]).getName();
					VersionRange range = ((IRequiredCapability) oldReqs[i]).getRange();
					IMatchExpression<IInstallableUnit> filter = oldReqs[i].getFilter();
					newReqs[i] = MetadataFactory.createRequirement(namespace, name, range, filter, true, false);
				}else {
					newReqs[i] = oldReqs[i];
				}
			}
			// With no meta requirements the array is empty and the unit is not modified.
			if(newReqs.length>0)
				profileIU.setMetaRequiredCapabilities(newReqs);									

		}
	}
	
	/**
	 * change the payload iu meta req as optional,because some payload iu with false IU dependence.
	 * 
	 * @param productID
	 * @param profile
	 */
	public void changeIUMetaReq(String productID,Profile profile){
		// Matching is by substring, so product id ab also selects a unit named abc.payload; units
		// with a null id are skipped.
		Iterator<IInstallableUnit> qs = profile.everything();
		while (qs.hasNext()) {		
			IInstallableUnit iu = qs.next();						
			if ( iu.getId()!=null && iu.getId().indexOf(productID)>-1 && iu.getId().indexOf("payload")>-1 ){
				changeIUMetaReq(iu);
			}				
		}
	}
	
	/**
	 * undo arrange,restore all ius as root ius and remove them from the payload IU's requirements,
	 * then save the last profile.
	 * 
	 * @param ius	featureIDs
	 * @param productID
	 */
	@SuppressWarnings("unchecked")
	public void undoArrangeProductIUs(List<String> ius,String productID) {
		
		try {
			// Works on the newest snapshot rather than the current profile, and saves that
			// snapshot at the end.
			Profile profile = this.profileRegistry.validate(this.iprofile); // get current profile
			Profile newProfile = getLastProfile(profile);// get last profile
			
			Iterator<IInstallableUnit> qs = newProfile.everything();
			while (qs.hasNext()) {		
				IInstallableUnit iu = qs.next();						
				// Each listed IU that is a plain InstallableUnit is marked root again, reversing
				// the false flag set by arrangeProductIUs.
				if( ius.contains(iu.getId()) && iu instanceof InstallableUnit){
					InstallableUnit profileIU = (InstallableUnit)iu;

					newProfile.setInstallableUnitProperty(profileIU, PROP_ROOT_IUS, Boolean.TRUE.toString());																
					if (LogHelper.isDebug()){
	    				LogHelper.debug("undoArrangeProductIUs,set ROOT IU ID:"+ profileIU.getId()+",Version:"+profileIU.getVersion());    					
	    			}
				}										
				// Only payload groups of this product that are InstallableUnit are edited.
				// Requirements naming one of the given ius are dropped; the kept ones stay in their
				// original order.
				if ( iu.getId().indexOf(productID)>-1 && iu.getId().indexOf(PAYLOAD_GROUP_MATCHER)>-1
						&& iu instanceof InstallableUnit){
					Collection<IRequirement> reqs = iu.getRequirements();
					List<IRequirement> keptList = new ArrayList<IRequirement>(); 
					for(IRequirement req : reqs){
						boolean remove = false;
						if(req instanceof IRequiredCapability){					
							IRequiredCapability cap = (IRequiredCapability) req;
							// A requirement is dropped when its capability name equals a listed IU
							// id, whatever its namespace or range.
							if(ius.contains(cap.getName())){
								remove = true;
							}
						}
						if(!remove)
							keptList.add(req);
					}
					
					//set requriements
					IRequirement[] capabilities = new IRequirement[keptList.size()];
					for(int i = 0; i < keptList.size(); i++){
						capabilities[i] =keptList.get(i);
					}
					((InstallableUnit)iu).setRequiredCapabilities(capabilities);
				}				
			}
						
		    // flush
		    Method method  = profileRegistry.getClass().getDeclaredMethod("saveProfile", profile.getClass());
		    // saveProfile is not public on the registry, hence reflection. The lookup uses the
		    // runtime class of the current profile as the exact parameter type, and it writes the
		    // edited snapshot instead of going through updateProfile.
		    method.setAccessible(true);
		    method.invoke(profileRegistry, newProfile);	
		} catch (Exception e) {
			// Every failure, reflective ones included, is printed and rethrown unchecked.
			// In-memory edits already made to the snapshot stay on that object unsaved.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * register all given feature IUs as transitive requirements of the product payload IU.
	 * the feature IUs are no longer root IUs, the payload IU is marked as root IU.
	 *  
	 * @param profile
	 * @param ius
	 * @param productID
	 */
	@SuppressWarnings("unchecked")
	public void arrangeProductIUs(Profile profile,List<String> ius,String productID) {

		// Collects the payload group IU and the listed feature IUs in one pass; if several units
		// match the payload pattern, the last one iterated is used.
		List<InstallableUnit> units = new ArrayList<InstallableUnit>();
		IInstallableUnit prodPayloadIU = null;
		Iterator<IInstallableUnit> qs = profile.everything();
		while (qs.hasNext()) {		
			IInstallableUnit iu = qs.next();						
					
			if ( iu.getId().indexOf(productID)>-1 && iu.getId().indexOf(PAYLOAD_GROUP_MATCHER)>-1  ){
				prodPayloadIU = iu;
				if (LogHelper.isDebug()){
    				LogHelper.debug("arrangeProductIUs,get payload IU ID:"+ iu.getId()+",Version:"+iu.getVersion());    					
    			}
			}				
			if( ius.contains(iu.getId()) && iu instanceof InstallableUnit){
				InstallableUnit profileIU = (InstallableUnit)iu;
				
				units.add(profileIU);							
			}										
		}
		
		// When no payload group IU exists, or it is not an InstallableUnit, nothing changes and
		// the listed IUs keep their root flag.
		if( prodPayloadIU!=null && prodPayloadIU instanceof InstallableUnit){
			InstallableUnit payloadIU = (InstallableUnit)prodPayloadIU;
			
			List<IRequirement> reqs = new ArrayList<IRequirement>();
			// Existing requirements come first and new ones are appended, so a second call appends
			// another set for the same units.
			reqs.addAll(payloadIU.getRequirements());
			for(InstallableUnit unit : units ){
				// Each range runs from the minimal version to the unit's own version, both
				// inclusive; a unit at 1.2.0 gets the range [min, 1.2.0]. The requirement is
				// optional and non-multiple.
				VersionRange range = new VersionRange(OmniVersion.createMinVersion(), true, unit.getVersion(),true);
				IRequirement req = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, unit.getId(),range, null, true,false);
				reqs.add(req);
				// The demoted unit gets the string "false" instead of losing the property;
				// undoArrangeProductIUs later sets it back to "true".
				profile.setInstallableUnitProperty(unit, PROP_ROOT_IUS, Boolean.FALSE.toString());
			}
			
			//set requriements
			IRequirement[] capabilities = new IRequirement[reqs.size()];
			for(int i = 0; i < reqs.size(); i++){
				capabilities[i] =reqs.get(i);
			}
			payloadIU.setRequiredCapabilities(capabilities);

			// set transitive payload IU as ROOT IU.
			String propRootIU = profile.getInstallableUnitProperty(payloadIU, PROP_ROOT_IUS);
			if(!Boolean.TRUE.toString().equals(propRootIU)){
				profile.setInstallableUnitProperty(payloadIU, PROP_ROOT_IUS, Boolean.TRUE.toString());
			}
		}
	}

	/**
	 * Removes from the current profile every IU absent from the newest snapshot, plus the
	 * product's payload IUs, and persists the result. With no stored timestamps the snapshot is
	 * the current profile itself, so only payload-named IUs go.
	 */
	@SuppressWarnings("unchecked")
	public void uninstallProfile(String productID,List<String> ius) {
		Profile profile = this.profileRegistry.validate(this.iprofile); // get current profile

		Profile newProfile = getLastProfile(profile);// get last profile
		
		IInstallableUnit iu;
		ArrayList<IInstallableUnit> uninstallIuList=new ArrayList<IInstallableUnit>();

		Iterator<IInstallableUnit> query= profile.everything();
		while (query.hasNext()) {
			iu=query.next();
			boolean existFlag=false;
			// Each current unit is checked against every snapshot unit with equals, a full nested
			// scan.
			Iterator<IInstallableUnit> newQuery= newProfile.everything();
			while (newQuery.hasNext()) {	
				IInstallableUnit newIu=newQuery.next();
				if(iu.equals(newIu)){
					existFlag=true;
					break;
				} 
			}
			if(!existFlag) uninstallIuList.add(iu);
			// Payload units are matched by the product id plus the prefix and suffix as separate
			// substrings, independently of the snapshot check above.
			if ( iu.getId().indexOf(productID)>-1 && iu.getId().indexOf(PAYLOAD_IU_PREFIX)>-1 && iu.getId().indexOf(PAYLOAD_IU_SUFFIX)>-1){
				uninstallIuList.add(iu);
			}

			
		}
		
		for (IInstallableUnit instanceUnit : uninstallIuList) {
			// Properties are cleared along with the unit so that no root flag remains keyed to it.
			profile.removeInstallableUnit(instanceUnit);
			profile.clearInstallableUnitProperties(instanceUnit);
        	
        	if (LogHelper.isDebug()){
        		LogHelper.debug("uninstallProfile, deleted IU ID:"+ instanceUnit.getId()+",Version:"+instanceUnit.getVersion());
        	}
		}
		
		
		this.profileRegistry.updateProfile(profile);
		
	}


	/**
	 * remove last profile as uninstall strategy
	 */
	public void removeLastProfile(){
		// Deletes, in the parent of the profile's data directory, the first file whose name starts
		// with the newest timestamp, for example 12345 for snapshot 12345. Only that one file
		// goes, and the delete result is not checked.
		Profile profile = this.profileRegistry.validate(this.iprofile); // get current profile

		Profile newProfile = getLastProfile(profile);// get last profile

		File pFile = profileRegistry.getProfileDataDirectory(newProfile.getProfileId());
		for(File file : pFile.getParentFile().listFiles()){
			if(file.getName().startsWith(String.valueOf(newProfile.getTimestamp()))){
				file.delete();
				if (LogHelper.isDebug()){
					LogHelper.debug("Profile ["+newProfile.getTimestamp()+"] Removed!");
				}
				return;
			}
		}
	}
	
	/**
	 * Takes the last element of the registry's timestamp list as the newest snapshot; with no
	 * timestamps the given profile is returned unchanged.
	 */
	private Profile getLastProfile(Profile profile){
		Profile newProfile = profile;
		
		long[] pTimestamps = profileRegistry.listProfileTimestamps(profile.getProfileId());
		if(pTimestamps!=null && pTimestamps.length>0){ // use profile with the latest timestamp
			IProfile newIProfile = profileRegistry.getProfile(profile.getProfileId(), pTimestamps[pTimestamps.length-1]);
	        newProfile = profileRegistry.validate(newIProfile);        
			if (LogHelper.isDebug()){
				LogHelper.debug("getLastProfile, profile timestamp ["+newProfile.getTimestamp()+"]");			
			}
		}
		return newProfile;
	}	
	
	/**
	 * Aligns the launcher's bundle list with bundles.info. The operand, when it has both sides,
	 * makes the product's payload bundle be skipped.
	 */
	public void updateBundles(InstallableUnitOperand operand, String productID){
		BundlesState bundleState = manipulator.getBundlesState();
		// Without a bundle state there is nothing to reconcile.
		if (bundleState == null)
			return;

		// The state is resolved before reading it only when the manipulator fully supports
		// resolution.
		if (bundleState.isFullySupported()) {
			bundleState.resolve(true);
		}			
		
		BundleInfo[] currentBInfos = bundleState.getExpectedState();
		if (LogHelper.isDebug()){
		    for (int k = 0; k < currentBInfos.length; k++) {
		    	BundleInfo info = currentBInfos[k];
		    	if(info!=null && ( info.getSymbolicName().indexOf("payload")>-1|| info.getSymbolicName().indexOf("p2.installer")>-1)){
		    		LogHelper.debug("updateBundles,current p2 payload Bundles:"+ info.getSymbolicName()+",Version:"+info.getVersion());
		    	}
				
			}
		}
		// The update applies only to installations whose current bundles include the simple
		// configurator, since bundles.info belongs to it.
		if(!isTargetConfiguratorBundle(currentBInfos)){
			return;
		}
		Properties properties = new Properties();

		// properties from JVM parameters
		String[] jvmArgs = manipulator.getLauncherData().getJvmArgs();
		// Each -Dkey=value argument becomes a property, so -Dfoo=bar gives foo with value bar. An
		// argument without = is skipped, and -D=x yields an empty key.
		for (int i = 0; i < jvmArgs.length; i++) {
			if (jvmArgs[i].startsWith("-D")) {
				int index = jvmArgs[i].indexOf("=");
				if (index > 0 && jvmArgs[i].length() > 2) {
					String key = jvmArgs[i].substring(2, index);
					String value = jvmArgs[i].substring(index + 1);
					properties.setProperty(key, value);
				}
			}
		}

		// properties from config.ini
		Utils.appendProperties(properties, manipulator.getConfigData().getProperties());

		// Boolean.valueOf is true only for the text true in any letter case; an absent property
		// gives false.
		boolean exclusiveInstallation =
			(Boolean.valueOf(properties.getProperty("org.eclipse.equinox.simpleconfigurator.exclusiveInstallation"))).booleanValue();

		
		File configFile = getConfigFile();
		// The OSGi install area resolves relative bundles.info entries in loadConfiguration.
		File installArea = ParserUtils.getOSGiInstallArea(Arrays.asList(manipulator.getLauncherData().getProgramArgs()), manipulator.getConfigData().getProperties(), manipulator.getLauncherData());
		BundleInfo[] toInstall = null;
		try {
			// If bundles.info is missing, unreadable or cannot be placed, toInstall is empty. Then
			// nothing is installed, and in exclusive mode every current bundle is queued for uninstall.
			toInstall = configFile == null ? new BundleInfo[0] : loadConfiguration(new FileInputStream(configFile), installArea.toURI());
		} catch (FileNotFoundException e) {
			toInstall = new BundleInfo[0];
		} catch (IOException e) {
			toInstall = new BundleInfo[0];
		}

		List toUninstall = new LinkedList();

		// In exclusive mode each current bundle whose location URI equals no bundles.info entry is
		// queued for uninstall, so bundles.info is the complete list.
		if (exclusiveInstallation) {
			for (int i = 0; i < currentBInfos.length; i++) {
				boolean install = false;
				for (int j = 0; j < toInstall.length; j++) {
					if (currentBInfos[i].getLocation().equals(toInstall[j].getLocation())) { // toInstall[j].getLocation() are absolute location
						install = true;
						break;
					}
				}
				if (!install) {
					toUninstall.add(currentBInfos[i]);
				}
			}
		}

		for (int i = 0; i < toInstall.length; i++) {

    	BundleInfo info = toInstall[i];
    	if(LogHelper.isDebug() && info!=null && ( info.getSymbolicName().indexOf("payload")>-1
    			|| info.getSymbolicName().indexOf("p2.installer")>-1)){
    		LogHelper.debug("updateBundles,current p2 payload Bundles:"+ info.getSymbolicName()+",Version:"+info.getVersion());
    	}    		
    	
			// During an update, with both operand sides set, the product's payload bundle named
			// prefix, id, suffix is not reinstalled from bundles.info.
			if(operand != null && operand.first()!= null && operand.second()!=null 
					&& info.getSymbolicName().equals(new StringBuffer(PAYLOAD_IU_PREFIX).append(productID).append(PAYLOAD_IU_SUFFIX).toString())){
				if (LogHelper.isDebug()){
					LogHelper.debug("updateBundles,ignore old payload bundles:"+ info.getSymbolicName()+",Version:"+info.getVersion());
				}					
				continue;
			}
			// A runtime failure on one bundle is swallowed so that the remaining bundles are still
			// installed.
			try {
				bundleState.installBundle(toInstall[i]);
			} catch (RuntimeException e) {
			}
		}

		if (exclusiveInstallation) {
			Iterator ite = toUninstall.iterator();
			while (ite.hasNext()) {
				BundleInfo bInfo = (BundleInfo) ite.next();
				bundleState.uninstallBundle(bInfo);
			}
		}

		// Uninstalls happen after installs, and the state is resolved again before its expected
		// state becomes the config data's bundle list; saving that config is left to the caller.
		bundleState.resolve(true);
		
		
		manipulator.getConfigData().setBundles(bundleState.getExpectedState());

	}
	
	/**
	 * True as soon as any bundle's manifest names the simple configurator; an empty array gives
	 * false.
	 */
	private boolean isTargetConfiguratorBundle(BundleInfo[] bInfos){
		for(int i=0;i<bInfos.length;i++){
			if(isTargetConfiguratorBundle(bInfos[i].getLocation())){
				return true;
			}
		}
		return false;
	}
	/**
	 * The symbolic name header is cut to its path part, so attributes after a semicolon do not
	 * break the comparison.
	 */
	private static boolean isTargetConfiguratorBundle(URI location) {
		String symbolic = Utils.getPathFromClause(Utils.getManifestMainAttributes(location, "Bundle-SymbolicName"));
		return "org.eclipse.equinox.simpleconfigurator".equals(symbolic);
	}
	
	/**
	 * The base directory comes first from the framework config location. Without it, the launcher
	 * home is used, then the launcher's parent folder; when none is set the method throws
	 * IllegalStateException.
	 */
	private File getConfigFile() throws IllegalStateException {
		File fwConfigLoc = manipulator.getLauncherData().getFwConfigLocation();
		File baseDir = null;
		if (fwConfigLoc == null) {
			baseDir = manipulator.getLauncherData().getHome();
			if (baseDir == null) {
				if (manipulator.getLauncherData().getLauncher() == null)
					throw new IllegalStateException("All of fwConfigFile, home, launcher are not set.");
				baseDir = manipulator.getLauncherData().getLauncher().getParentFile();
			}
		} else {
			// An existing location is used as a directory, or its parent when it is a file.
			if (fwConfigLoc.exists()) {
				if (fwConfigLoc.isDirectory()) {
					baseDir = fwConfigLoc;
				} else {
					baseDir = fwConfigLoc.getParentFile();
				}
			} else {
				// A location that does not exist counts as a file only when it ends in .ini;
				// otherwise it is treated as the directory itself.
				if (fwConfigLoc.getName().endsWith(".ini")) {
					// Assume baseDir path ends with configuration/
					baseDir = fwConfigLoc.getParentFile();
				} else {
					baseDir = fwConfigLoc;
				}
			}
		}
		File  configuratorFolder = new File(baseDir, "org.eclipse.equinox.simpleconfigurator");
		File targetFile = new File(configuratorFolder, "bundles.info");
		// null is returned when the simple configurator folder cannot be created, and
		// updateBundles then works with an empty bundle list.
		if (!Utils.createParentDir(targetFile)) {
			return null;
		}
	       if (LogHelper.isDebug()){
	    		LogHelper.debug("getConfigFile, read config file:"+ targetFile);
	    	}		
		return targetFile;
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private BundleInfo[] loadConfiguration(BundleContext context, String infoPath) throws IOException {
		// Relative entries are resolved against the install location taken from the bundle
		// context.
		URI installArea = EquinoxUtils.getInstallLocationURI(context);
		URL configURL = null;
		InputStream stream = null;

		// A null path uses the configurator's own configuration URL; any other path names a data
		// area under the config location.
		if (infoPath == null) {
			SimpleConfiguratorImpl simpleImpl = new SimpleConfiguratorImpl(context, null);
			configURL = simpleImpl.getConfigurationURL();		
		} else {
			// a bare "source.info" names the default source bundles info
			boolean defaultSource = "source.info".equals(infoPath);
			// The bare name source.info is rewritten to its folder path under the equinox source
			// directory.
			if (defaultSource) {
				infoPath = "org.eclipse.equinox.source/source.info";
			}

			Location configLocation = EquinoxUtils.getConfigLocation(context);
			configURL = configLocation.getDataArea(infoPath);
			try {
				stream = configURL.openStream();
			} catch (FileNotFoundException fnfe) {
				// attempt the parent location for the default source info if it has not been found
				if (defaultSource && configLocation.getParentLocation() != null) {
					configURL = configLocation.getParentLocation().getDataArea(infoPath);
				} else {
					return new BundleInfo[0];
				}
			}
		}

		if (configURL == null) {
			return new BundleInfo[0];
		}

		if (stream == null) {
			try {
				stream = configURL.openStream();
			} catch (FileNotFoundException e) {
				return new BundleInfo[0];
			}
		}

		return loadConfiguration(stream, installArea);

	}

	@SuppressWarnings("rawtypes")
	private BundleInfo[] loadConfiguration(InputStream stream, URI installArea) throws IOException {
		// A null stream yields an empty array instead of an exception.
		if (stream == null)
			return new BundleInfo[0];

		List simpleBundles = SimpleConfiguratorUtils.readConfiguration(stream, installArea);
		BundleInfo[] result = new BundleInfo[simpleBundles.size()];
		int i = 0;
		for (Iterator iterator = simpleBundles.iterator(); iterator.hasNext();) {
			org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo simpleInfo = (org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo) iterator.next();
			URI location = simpleInfo.getLocation();

			// transform to absolute location if it is relative
			if( !location.isAbsolute() && simpleInfo.getBaseLocation()!=null)
			{
				location = URIUtil.makeAbsolute(location, simpleInfo.getBaseLocation());
			}
			// Each simple configurator entry is converted to a framework admin BundleInfo that
			// keeps its start level, its started flag and its base location, in file order.
			BundleInfo bundleInfo = new BundleInfo(simpleInfo.getSymbolicName(), simpleInfo.getVersion(), location, simpleInfo.getStartLevel(), simpleInfo.isMarkedAsStarted());
			bundleInfo.setBaseLocation(simpleInfo.getBaseLocation());

			result[i++] = bundleInfo;
		}

		return result;
	}
		
}
