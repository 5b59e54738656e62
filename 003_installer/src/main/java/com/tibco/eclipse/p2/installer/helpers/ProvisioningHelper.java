/*
 * Edits an Equinox p2 profile and the framework bundle list when a product payload is installed or
 * removed. New reads the installer-namespace meta requirements of the given IU to pick a subclass,
 * and init pulls the manipulator, profile, provisioning agent and profile registry from the
 * parameters map; every instance operation then works on that shared state. The base code, which
 * the legacy subclass keeps unchanged, locks profiles through the registry's private lock map,
 * copies IUs from the newest stored profile snapshot into the current profile, and ties chosen IUs
 * to the product's payload group IU. It also removes payload IUs and rebuilds the bundle state
 * from bundles.info. The default subclass replaces locking, profile installation and bundle
 * updates with log-only bodies.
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
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;

/**
 * Helper class for performing profile operations. This class is abtracted into
 * two concrete strategies, a legacy and a default one.
 * 
 */
public class ProvisioningHelper {

	//==========================================================================
	//STATIC FIELDS
	//==========================================================================
	public static final String PARAMETER_MANIPULATOR = "manipulator";
	/**
	 * Together with the manipulator key above, this key is read by init from the parameters map:
	 * the manipulator entry is cast to Manipulator and this entry to IProfile.
	 */
	public static final String PARAMETER_PROFILE = "profile";
	public static final String PROP_INSTALLER_IUS = "installer_ius";
	/**
	 * Profile IU property key: arrangeProductIUs sets it to false on the listed IUs and to true on
	 * the payload group IU, and undoArrangeProductIUs sets it back to true on the listed IUs.
	 */
	public static final String PROP_ROOT_IUS = "org.eclipse.equinox.p2.type.root";
	/**
	 * Matched with indexOf together with the product ID, so any IU whose ID contains both
	 * substrings counts as the product's payload group.
	 */
	public static final String PAYLOAD_GROUP_MATCHER = "payload.feature.feature.group";
	/**
	 * Joined around a product ID, prefix and suffix form the payload bundle name that
	 * updateBundles skips; uninstallProfile only checks that an IU ID contains each of them as
	 * well as the product ID.
	 */
	public static final String PAYLOAD_IU_PREFIX = "com.tibco.eclipse.p2.";
	public static final String PAYLOAD_IU_SUFFIX= ".payload";

	//==========================================================================
	//INSTANCE FIELDS
	//==========================================================================
	private Map<String, Object> parameters;
	/**
	 * Set once by init, which New calls right after construction; the instance operations read the
	 * registry, profile and manipulator from these fields.
	 */
	private SimpleProfileRegistry profileRegistry;
	private IProvisioningAgent agent;
	private Manipulator manipulator;
	private IProfile iprofile;
	private IInstallableUnit payloadIU;

	/**
	 * A concrete strategy for IUs that require an older p2 installer version. 
	 */
	private static class LegacyStrategy extends ProvisioningHelper {
		/**
		 * Overrides nothing, so locking, profile copying, IU arranging and bundle updates all run
		 * the inherited base code.
		 */
		LegacyStrategy(){}
	}

	/**
	 * A concrete strategy that leaves IUs and bundles to native p2 management. 
	 */
	private static class DefaultStrategy extends ProvisioningHelper {

		/**
		 * Only four operations are replaced with log-only bodies; uninstallProfile,
		 * arrangeProductIUs, undoArrangeProductIUs and removeLastProfile still run the base code.
		 */
		public DefaultStrategy() {
		}

		/* (non-Javadoc)
		 * @see com.tibco.eclipse.p2.installer.helpers.ProvisioningHelper#lockProfile()
		 */
		@Override
		public void lockProfile() {
			System.out.println("skipping lock of profile, as IUs will be installed natively");
		}

		/* 
		 * (non-Javadoc)
		 * @see com.tibco.eclipse.p2.installer.helpers.ProvisioningHelper#unlockProfile()
		 */
		@Override
		public void unlockProfile() {
			System.out.println("skipping unlock of profile, as IUs will be removed natively");
		}

		/* (non-Javadoc)
		 * @see com.tibco.eclipse.p2.installer.helpers.ProvisioningHelper#installProfile(org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand, java.lang.String, java.lang.String)
		 */
		@Override
		public void installProfile(InstallableUnitOperand operand,
				String productID, String version) {
			// The profile is left untouched, so no IUs are copied from the newest snapshot and
			// arrangeProductIUs is not reached on this path.
			System.out.println("skipping install profile, is IUs are natively managed");
		}

		/* (non-Javadoc)
		 * @see com.tibco.eclipse.p2.installer.helpers.ProvisioningHelper#updateBundles(org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand, java.lang.String)
		 */
		@Override
		public void updateBundles(InstallableUnitOperand operand,
				String productID) {
			System.out.println("skipping update bundles, as bundles are natively managed");
		}


	}


	//==========================================================================
	//STATIC METHODS
	//==========================================================================

	/**
	 * Basic factory for constructing appropriate provisioning helper.
	 * @param parameters
	 * @param iu
	 * @return
	 */
	public static ProvisioningHelper New(Map<String, Object> parameters, IInstallableUnit iu) {
		// A resolved IU is unwrapped to its original so that the meta requirements are read from
		// the InstallableUnit itself.
		InstallableUnit profileIU = null;

		if(iu instanceof ResolvedInstallableUnit){
			profileIU = (InstallableUnit)(((ResolvedInstallableUnit) iu).getOriginal());
		}else if(iu instanceof InstallableUnit){
			profileIU = (InstallableUnit) iu;
		}

		if(profileIU != null){
			Collection<IRequirement> mq = profileIU.getMetaRequirements();
			// The meta requirements are copied into an array before they are scanned.
			IRequirement[] oldReqs = mq.toArray(new IRequirement[mq.size()]);
			for(int i=0; i<oldReqs.length; i++){
				if (!(oldReqs[i] instanceof IRequiredCapability)) {
					continue;
				}
				String namespace = ((IRequiredCapability) oldReqs[i]).getNamespace();
				VersionRange range = ((IRequiredCapability) oldReqs[i]).getRange() ;
				// The range is printed for every IRequiredCapability examined, whatever its
				// namespace.
				System.out.println("p2 installer requirement version: "+range.toString());
				// Only the first meta requirement in the installer namespace decides. If its
				// minimum version is at or below 1.1.3.20161130 the legacy strategy is chosen. A
				// later requirement in the same namespace is never looked at, and meta
				// requirements that are not an IRequiredCapability are skipped.
				if (namespace.equals("com.tibco.eclipse.p2.installer") && range.getMinimum().compareTo(Version.create("1.1.3.20161130"))<=0) {
					System.out.println("choosing legacy strategy");
					// Example: a range of [1.0.0,2.0.0) has minimum 1.0.0, which compares below
					// 1.1.3.20161130, so a LegacyStrategy is returned. A minimum of 1.2.0 compares
					// above it, and the loop moves on to the next requirement.
					ProvisioningHelper strategy = new LegacyStrategy();
					strategy.init(parameters, iu);
					return strategy;
				} 
			}
		}
		// Reached when no examined installer-namespace requirement has a minimum at or below the
		// threshold. It is also reached when the IU is neither a ResolvedInstallableUnit nor an
		// InstallableUnit; a null IU fails both instanceof tests and ends up here.
		System.out.println("choosing default strategy");
		ProvisioningHelper strategy = new DefaultStrategy();
		strategy.init(parameters, iu);
		return strategy;
	}


	//==========================================================================
	//INITIALIZATION
	//==========================================================================
	protected void init(Map<String, Object> parameters, IInstallableUnit iu) {
		// The profile entry is required, because the provisioning agent is taken from it on the
		// next line.
		this.manipulator = (Manipulator) parameters.get(PARAMETER_MANIPULATOR);
		this.iprofile = (IProfile) parameters.get(PARAMETER_PROFILE);
		this.agent = iprofile.getProvisioningAgent();
		// The registry service is cast to SimpleProfileRegistry because validate,
		// listProfileTimestamps, getProfileDataDirectory and the reflective access below all need
		// that class.
		this.profileRegistry = (SimpleProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
		this.payloadIU = iu;
	}

	//==========================================================================
	//PROVISIONING OPERATIONS
	//==========================================================================

	/**
	 * locks profile
	 */
	public void lockProfile() {
		System.out.println("locking profile");
		lockOrUnlock(true);
	}

	/**
	 * unlocks profile
	 */
	public void unlockProfile() {
		System.out.println("unlocking profile");
		lockOrUnlock(false);
	}

	/**
	 * Locks or unlocks the profile
	 * @param lockflag
	 */
	private void lockOrUnlock(boolean lockflag) {

		try {
			// validate turns the IProfile handle into the registry's Profile, and that Profile's
			// ID is the key into the lock map.
			Profile profile = profileRegistry.validate(iprofile);
			// profileLocks is a private field, so it is read through reflection. getDeclaredField
			// searches only the runtime class itself, not its superclasses.
			Field field = profileRegistry.getClass().getDeclaredField("profileLocks");
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, ProfileLock> profileLocks = (Map<String, ProfileLock>)field.get(profileRegistry);
			// Locking and unlocking act on the ProfileLock object that the registry keeps for this
			// profile ID, so this is the registry's own lock rather than a separate one.
			ProfileLock profileLock = profileLocks.get(profile.getProfileId());
			if(lockflag) {
				profileLock.lock();
			} else {
				profileLock.unlock();
			}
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
	 * installs the given profile
	 * @param operand
	 * @param productID
	 * @param version
	 */
	public void installProfile(InstallableUnitOperand operand, String productID, String version) {	
		System.out.println("installing profile for " + productID + " " + version);


		// The current validated profile is the one being edited. The IUs come from the newest
		// stored snapshot, which is this same profile when the registry lists no timestamps.
		Profile profile = profileRegistry.validate(iprofile);
		//use the latest profile version as the source of the IUs
		Profile newProfile=getLastProfile(profile); //--getting the last profile
		
		if(LogHelper.isDebug()){
			LogHelper.debug("installProfile,getted latest profile:"+ newProfile.getTimestamp());
		}
		//add all ius and properties to the current profile
		Iterator<IInstallableUnit> queryResultIt = newProfile.everything();
		while(queryResultIt.hasNext()){
			IInstallableUnit iu = queryResultIt.next();
			
			if(LogHelper.isDebug() && (iu.getId().indexOf("payload")>-1 || iu.getId().indexOf("p2.installer")>-1 || iu.getId().indexOf(productID)>-1)){
				LogHelper.debug("installProfile,read product IUs from latest profile:"+ iu.getId());
			}
			profile.addInstallableUnit(iu);
			Map<String,String> iuProperties = newProfile.getInstallableUnitProperties(iu);
			if(iuProperties != null)
				profile.addInstallableUnitProperties(iu, iuProperties);
		}
		//arrange the design RUs of the product
		List<String> ius = RepoUtils.getDesignRUs(productID, version);
		if( ius!=null && ius.size()>0 ){
			arrangeProductIUs(profile, ius, productID);
		}

		// A single update persists both the copied IUs and the arranged requirements.
		profileRegistry.updateProfile(profile);

	}

	/**
	 * Makes the mandatory meta requirements of the given IU optional.
	 * @param iu
	 */
	public static void changeIUMetaReq(IInstallableUnit iu){
		InstallableUnit profileIU = null;

		if(iu instanceof ResolvedInstallableUnit){
			profileIU = (InstallableUnit)(((ResolvedInstallableUnit) iu).getOriginal());
		}else if(iu instanceof InstallableUnit){
			profileIU = (InstallableUnit) iu;
		}

		if(profileIU != null){
			Collection<IRequirement> mq = profileIU.getMetaRequirements();
			IRequirement[] oldReqs = mq.toArray(new IRequirement[mq.size()]);
			// newReqs has the same length and order as oldReqs, and each slot holds either a
			// rebuilt requirement or the original one.
			IRequirement[] newReqs = new IRequirement[mq.size()];			

			for(int i=0; i<oldReqs.length; i++){
				if (oldReqs[i] instanceof IRequiredCapability) {
					// Only required capabilities with min 1 are rebuilt with optional set. For
					// example, one with min 0, or any requirement of another type, is copied over
					// unchanged.
					if (oldReqs[i].getMin() == 1) {
						String namespace = ((IRequiredCapability) oldReqs[i]).getNamespace();
						String name = ((IRequiredCapability) oldReqs[i]).getName();
						VersionRange range = ((IRequiredCapability) oldReqs[i]).getRange() ;
						IMatchExpression<IInstallableUnit> filter = oldReqs[i].getFilter();
						// recreate the requirement as optional and not multiple
						newReqs[i] = MetadataFactory.createRequirement(namespace, name, range, filter, true, false);
					} else {
						newReqs[i] = oldReqs[i];
					}
				} else {
					//we copy the other meta requirements, as they are.
					newReqs[i] = oldReqs[i];
				}
			}
			// An IU with no meta requirements is left alone. Otherwise the array replaces the meta
			// requirements on the InstallableUnit object itself, which is the original when a
			// resolved wrapper was passed.
			if(newReqs.length >0){
				profileIU.setMetaRequiredCapabilities(newReqs);
			}
		}
	}

	/**
	 * Applies the single-IU version to each profile IU whose ID contains both the product ID and
	 * "payload". Example: with product ID "foo", "a.foo.payload" matches, but "a.foo.feature" does
	 * not.
	 */
	public static void changeIUMetaReq(String productID, Profile profile){
		Iterator<IInstallableUnit> qs = profile.everything();
		while (qs.hasNext()) {
			IInstallableUnit iu = qs.next();
			if(iu.getId()!=null && iu.getId().indexOf(productID)>-1 && iu.getId().indexOf("payload")>-1){
				ProvisioningHelper.changeIUMetaReq(iu);
			}
		}
	}

	public void undoArrangeProductIUs(List<String> ius, String productID){
		try{
			Profile profile = profileRegistry.validate(iprofile);
			// Reverses arrangeProductIUs on the newest stored snapshot rather than on the current
			// profile; the current profile is used only to find that snapshot and to type the
			// reflective lookup.
			Profile newProfile=getLastProfile(profile); //--getting the last profile
			Iterator<IInstallableUnit> qs = newProfile.everything();
			while (qs.hasNext()) {
				IInstallableUnit iu = qs.next();
				//mark the given IUs as ROOT again
				if(ius.contains(iu.getId()) && (iu instanceof InstallableUnit)){
					InstallableUnit profileIU = (InstallableUnit) iu;
					newProfile.setInstallableUnitProperty(profileIU, PROP_ROOT_IUS, Boolean.TRUE.toString());
					if(LogHelper.isDebug()){
						LogHelper.debug("undoArrangeProductIUs,set ROOT IU ID:"+profileIU.getId()+",Version:"+profileIU.getVersion());
					}
				}
				//remove the requirements on the given IUs from the product payload group
				if (iu.getId().indexOf(productID)>-1 && iu.getId().indexOf(PAYLOAD_GROUP_MATCHER)>-1 && iu instanceof InstallableUnit) {
		    		Collection<IRequirement> reqs = iu.getRequirements();
		    		List<IRequirement> keptList = new ArrayList<IRequirement>();
		    		boolean remove = false;
		    		for (IRequirement req : reqs) {
		    			remove = false;
		    			if (req instanceof IRequiredCapability) {
		    				IRequiredCapability cap = (IRequiredCapability)req;
		    				if(ius.contains(cap.getName())){
	    		    			remove = true;
		    				}
		    			}
	    		    	if (!remove) keptList.add(req);
					}
		    		IRequirement[] capabilities = new IRequirement[keptList.size()];
		    		for (int i = 0; i < keptList.size(); i++) {
						capabilities[i] = keptList.get(i);
					}
		    		((InstallableUnit)iu).setRequiredCapabilities(capabilities);
		    	}				
			}

			// saveProfile is not public, so it is looked up by reflection on the registry's own
			// class, with the current profile's runtime class as its parameter type. The edited
			// snapshot is then saved through it instead of through updateProfile.
			Method method = profileRegistry.getClass().getDeclaredMethod("saveProfile", profile.getClass());
			method.setAccessible(true);
			method.invoke(profileRegistry, newProfile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Makes the payload group IU of the product require the given IUs, clears
	 * their ROOT property and marks the payload group IU as ROOT.
	 * @param profile
	 * @param ius
	 * @param productID
	 */
	public void arrangeProductIUs(Profile profile, List<String> ius, String productID){
		System.out.println("arranging product IUs for "+productID);
		List<InstallableUnit> units = new ArrayList<InstallableUnit>();
		IInstallableUnit prodPayloadIU = null;
		//arrange the IUs
		Iterator<IInstallableUnit> qs = profile.everything();
		IRequirement req = null;
		while (qs.hasNext()) {
			IInstallableUnit iu = qs.next();
			// When several IUs match, the last one seen becomes the payload group.
			if (iu.getId().indexOf(productID)>-1 && iu.getId().indexOf(PAYLOAD_GROUP_MATCHER)>-1) {
				prodPayloadIU=iu;
				if(LogHelper.isDebug()){
					LogHelper.debug("arrangeProductIUs,get payload IU ID:"+iu.getId()+",Version:"+iu.getVersion());
				}
			}
			
			// Only listed IDs whose IU is an InstallableUnit are collected; a resolved wrapper
			// with a listed ID is ignored.
			if(ius.contains(iu.getId()) && (iu instanceof InstallableUnit)){
				InstallableUnit profileIU = (InstallableUnit) iu;
				units.add(profileIU);
			}
		}
		// Without a payload group that is an InstallableUnit nothing is changed, and the listed
		// IUs keep their ROOT property.
		if(prodPayloadIU!=null && prodPayloadIU instanceof InstallableUnit){
			InstallableUnit payloadIU =(InstallableUnit) prodPayloadIU;
			List<IRequirement> reqs = new ArrayList<IRequirement>();
			// The group's existing requirements come first, and one requirement is appended for
			// each collected unit.
			reqs.addAll(payloadIU.getRequirements());
			for (InstallableUnit unit : units) {
				// Each unit becomes an optional, non-multiple requirement whose range runs from
				// the minimum version up to and including the unit's own version. Example: a unit
				// at 2.1.0 yields the range [min, 2.1.0].
				VersionRange range = new VersionRange(OmniVersion.createMinVersion(), true, unit.getVersion(), true);
				req = MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, unit.getId(), range, null, true, false);
				reqs.add(req);
				// Setting ROOT to false on a listed unit means it is no longer marked as a root of
				// the profile.
				profile.setInstallableUnitProperty(unit, PROP_ROOT_IUS, Boolean.FALSE.toString());
			}
			IRequirement[] capabilities = new IRequirement[reqs.size()];
    		for (int i = 0; i < reqs.size(); i++) {
				capabilities[i] = reqs.get(i);
			}
			payloadIU.setRequiredCapabilities(capabilities);
			// ROOT is written only when the group does not already hold the string "true".
			String propRootIU = profile.getInstallableUnitProperty(payloadIU,PROP_ROOT_IUS);
			if(!Boolean.TRUE.toString().equals(propRootIU))			
			{
				profile.setInstallableUnitProperty(payloadIU, PROP_ROOT_IUS, Boolean.TRUE.toString());
			}	
		}

	}

	/**
	 * Removes the product payload IUs and the IUs missing from the latest profile version.
	 * @param productID
	 * @param ius 
	 */

	public void uninstallProfile(String productID, List<String> ius) {
		System.out.println("uninstalling profile for " + productID);
		Profile profile = profileRegistry.validate(iprofile);
			
		Profile newProfile=getLastProfile(profile); //--getting the last profile
	
		ArrayList<IInstallableUnit> uninstallIuList = new ArrayList<IInstallableUnit>();
		//collect the IUs missing from the latest profile and the product payload IUs
		Iterator<IInstallableUnit> query = profile.everything();
		while(query.hasNext()){
			IInstallableUnit iu = query.next();
			Iterator<IInstallableUnit> newQuery=newProfile.everything();
			boolean existFlag=false;
			while(newQuery.hasNext()){
				IInstallableUnit newIu=newQuery.next();
				if (iu.equals(newIu)){
					existFlag=true;
					break;
				}
			}
			if(!existFlag){
				
				uninstallIuList.add(iu);
			}
			// The product's payload IUs are listed as well, so a payload IU that is also missing
			// from the snapshot appears in the list twice.
			if(iu.getId().indexOf(productID)>-1 && iu.getId().indexOf(PAYLOAD_IU_PREFIX)>-1 && iu.getId().indexOf(PAYLOAD_IU_SUFFIX) > -1){
				//addd to uninstallation list
				uninstallIuList.add(iu);
			}
			
		}

		//uninstall the IUs
		for (IInstallableUnit iu : uninstallIuList) {
			 // Removal runs in a second pass, after the iteration over the profile has finished.
			 profile.removeInstallableUnit(iu);
			 profile.clearInstallableUnitProperties(iu);
			 if(LogHelper.isDebug()){
				 LogHelper.debug("uninstallProfile, deleted IU ID:"+iu.getId()+",Version:"+iu.getVersion());
			 }
			
		 } 	   
		  // All removals are persisted with one update.
		  profileRegistry.updateProfile(profile);
	}
	
	/**
	 * Deletes the files of the latest profile version.
	 */
	public void removeLastProfile()
	{
		Profile profile = profileRegistry.validate(iprofile);
		Profile newProfile=getLastProfile(profile);
		// Snapshot files sit in the parent folder of the profile data directory, and their names
		// start with their timestamp.
		File pFile = profileRegistry.getProfileDataDirectory(newProfile.getProfileId());
		for(File file : pFile.getParentFile().listFiles()){
			// Only the first file whose name starts with the newest timestamp is deleted before
			// the loop stops. Example: with a newest timestamp of 12345, the first file listed
			// whose name begins with "12345" is removed.
			if(file.getName().startsWith(String.valueOf(newProfile.getTimestamp()))){
				file.delete();
				if(LogHelper.isDebug()){
					LogHelper.debug("Profile "+ "["+newProfile.getTimestamp()+"]" + " Removed!");
				}
				break;
			}
		}
		
	}
	
	/**
	 * @param profile
	 * @return
	 */
	private Profile getLastProfile(Profile profile)
	{
		// Falls back to the given profile when the registry lists no timestamps. Otherwise it
		// takes the last entry of the timestamp array and validates the profile stored under it.
		Profile newProfile=profile;
		long pTimestamps[]=profileRegistry.listProfileTimestamps(profile.getProfileId());
		if(pTimestamps!=null && pTimestamps.length > 0 ){
			IProfile newIProfile=profileRegistry.getProfile(profile.getProfileId(), pTimestamps[pTimestamps.length-1]);
			newProfile = profileRegistry.validate(newIProfile);
			if(LogHelper.isDebug()){
				LogHelper.debug("getLastProfile, profile timestamp ["+ newProfile.getTimestamp()+"]");
			}
			
		}
		return newProfile;
	}
	
	/**
	 * Updates the installed bundles with more recent payload
	 * @param operand
	 * @param productID
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	public void updateBundles(InstallableUnitOperand operand, String productID) {
		System.out.println("updating bundles for "+productID);
		BundlesState bundleState =manipulator.getBundlesState();
		// Without a bundles state there is nothing to update, and the config data is left as it
		// is.
		if(bundleState==null){
			return;
		}
		// Resolving first lets the expected state below reflect the current resolution whenever
		// the state supports it.
		if(bundleState.isFullySupported()){
			bundleState.resolve(true);
		}
		BundleInfo[] currentBInfos=bundleState.getExpectedState();
		if(LogHelper.isDebug()){
			for(int k=0; k<currentBInfos.length;k++){ //log start
				BundleInfo info = currentBInfos[k];
				if(info !=null && (info.getSymbolicName().indexOf("payload")>-1 || info.getSymbolicName().indexOf("p2.installer")>-1)){
					LogHelper.debug("updateBundles,current p2 payload Bundles:"+ info.getSymbolicName()+",Version:"+info.getVersion());
				}
			}
		}
		// Nothing more happens unless one of the current bundles is the simple configurator, which
		// is found by reading each bundle's manifest.
		if(!isTargetConfiguratorBundle(currentBInfos)){
			return;
		}
		Properties properties = new Properties();
		// Example: "-Dfoo=bar" becomes the property foo=bar, while "-Dflag", which has no '=', is
		// ignored.
		String jvmArgs[] = manipulator.getLauncherData().getJvmArgs();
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
		// The config data properties are merged in after the -D values taken from the JVM
		// arguments.
		Utils.appendProperties(properties, manipulator.getConfigData().getProperties());
		
		
		
		// Example: a value of "true", in any letter case, turns on the uninstall pass; a missing
		// property gives false.
		boolean exclusiveInstallation=Boolean.valueOf(properties.getProperty("org.eclipse.equinox.simpleconfigurator.exclusiveInstallation"));
		// getConfigFile throws IllegalStateException when no config location, home or launcher is
		// set, and updateBundles does not catch it.
		File configFile=getConfigFile();
		File installArea = ParserUtils.getOSGiInstallArea(Arrays.asList(manipulator.getLauncherData().getProgramArgs()), manipulator.getConfigData().getProperties(), manipulator.getLauncherData());
		BundleInfo[] toInstall = null;
		try {
			// A missing or unreadable bundles.info, or none that can be placed, gives an empty
			// install list. With exclusive installation on, every currently installed bundle then
			// lands in the uninstall list.
			toInstall = configFile == null ? new BundleInfo[0] : loadConfiguration(new FileInputStream(configFile), installArea.toURI());
		} catch (FileNotFoundException e) {
			toInstall = new BundleInfo[0];
		} catch (IOException e) {
			toInstall = new BundleInfo[0];
		}
		// In exclusive mode, each current bundle whose location equals no location in the install
		// list is queued for uninstall; locations are compared by URI equality only.
		List toUninstall = new LinkedList();
		if (exclusiveInstallation) {
			for (int i = 0; i < currentBInfos.length; i++) {
				boolean install = false;
				for (int j = 0; j < toInstall.length; j++) {
					if (currentBInfos[i].getLocation().equals(toInstall[j].getLocation())) {
						install = true;
						break;
					}
				}
				if (install == false) {
					toUninstall.add(currentBInfos[i]);
				}
			}
		}
		for(int i=0 ; i< toInstall.length ; i++){
			BundleInfo info = toInstall[i];
			if(LogHelper.isDebug() && info !=null && (info.getSymbolicName().indexOf("payload")>-1 || info.getSymbolicName().indexOf("p2.installer")>-1)){
				LogHelper.debug("updateBundles,current p2 payload Bundles:"+ info.getSymbolicName()+",Version:"+info.getVersion());
			}
			//-----------
			if((operand != null && (operand.first() != null && operand.second() != null)) && info.getSymbolicName().equals(new StringBuffer(PAYLOAD_IU_PREFIX).append(productID).append(PAYLOAD_IU_SUFFIX).toString()))
			{
				if(LogHelper.isDebug()){
					LogHelper.debug("updateBundles,ignore old payload bundles:"+ info.getSymbolicName()+",Version:"+info.getVersion());
				}
			}
			else
			{
				// A failing install is dropped, so the remaining bundles are still installed.
				try{
					bundleState.installBundle(toInstall[i]);
				}catch(RuntimeException e){}
			}
		}
		if (exclusiveInstallation) {
			for (Iterator ite = toUninstall.iterator(); ite.hasNext();) {
				BundleInfo bInfo = (BundleInfo) ite.next();
				bundleState.uninstallBundle(bInfo);
			}
		}
		// A second resolve runs after the installs and uninstalls, and the resulting expected
		// state replaces the bundle list in the manipulator's config data.
		bundleState.resolve(true);
		// save config data
		manipulator.getConfigData().setBundles(bundleState.getExpectedState());
		
		
	}

	/**
	 * Returns whether any of the given bundles is the simple configurator.
	 * 
	 * @param bInfos
	 * @return
	 */
	private boolean isTargetConfiguratorBundle(BundleInfo[] bInfos) {
		for(int i=0 ; i< bInfos.length ; i++){
			if(isTargetConfiguratorBundle(bInfos[i].getLocation()))
				return true;
		}
		return false;
	}

	private static boolean isTargetConfiguratorBundle(URI location) {
		// Reads Bundle-SymbolicName from the manifest at the location and keeps only the path part
		// of the clause before comparing, so manifest attributes such as singleton still match.
		String symbolic = Utils.getPathFromClause(Utils.getManifestMainAttributes(location, "Bundle-SymbolicName"));
		return "org.eclipse.equinox.simpleconfigurator".equals(symbolic);
	}
	/**
	 * Calculates the expected payload config file location for the simple
	 * configurator to consume.
	 * 
	 * @return the file location
	 */
	private File getConfigFile() throws IllegalStateException {
		File baseDir = null;
		// fwConfigLocation decides when it is set; otherwise the launcher data's home is used, and
		// then the folder that contains the launcher.
		File fwConfigLoc = manipulator.getLauncherData().getFwConfigLocation();
		if (fwConfigLoc == null) {
			// fwConfigLocation was not defined - lets see what we can use
			baseDir = manipulator.getLauncherData().getHome();
			
			
			if (baseDir == null) {
				if (manipulator.getLauncherData().getLauncher() == null) {
					throw new IllegalStateException("All of fwConfigFile, home, launcher are not set.");
				}
				baseDir = manipulator.getLauncherData().getLauncher().getParentFile();
				
			}
		} else if (!fwConfigLoc.exists()) {
			// fwConfigLocation does not exist: use the parent of an .ini file,
			// otherwise the location itself
			if (fwConfigLoc.getName().endsWith(".ini")) {
				baseDir = fwConfigLoc.getParentFile();
			} else {
				baseDir = fwConfigLoc;
			}
		} else if (fwConfigLoc.isDirectory()) {
			baseDir = fwConfigLoc;
		} else {
			// An existing file, such as an .ini file, yields its parent folder.
			baseDir = fwConfigLoc.getParentFile();
		}
		// Example: a base folder of /app/configuration gives
		// /app/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info.
		File configuratorFolder = new File(baseDir, "org.eclipse.equinox.simpleconfigurator");
		File targetFile = new File(configuratorFolder, "bundles.info");
		// Returns null when the parent folder cannot be created; updateBundles then works from an
		// empty install list.
		if (!Utils.createParentDir(targetFile))
			return null;
		if (LogHelper.isDebug()) {
			LogHelper.debug("getConfigFile, read config file:"+ targetFile);
		}
		return targetFile;
	}
	
	private BundleInfo[] loadConfiguration(BundleContext context, String infoPath) throws IOException {
		// With no path, the configuration URL comes from SimpleConfiguratorImpl. With a path, the
		// file is read from the configuration location's data area.
		URI installArea = EquinoxUtils.getInstallLocationURI(context);
		URL configURL = null;
		InputStream stream = null;
		if (infoPath == null) {
			SimpleConfiguratorImpl simpleImpl = new SimpleConfiguratorImpl(context, null);
			configURL = simpleImpl.getConfigurationURL();
		} else {
			boolean defaultSource = "source.info".equals(infoPath);  //$NON-NLS-1$

			// if the caller simply specifies 'source.info' but
			// actually located in 'org.eclipse.equinox.source' then it is
			// easiest to just calculate that here 
			if (defaultSource)
				infoPath = "org.eclipse.equinox.source/source.info";  //$NON-NLS-1$

			Location configLocation = EquinoxUtils.getConfigLocation(context);

			configURL = configLocation.getDataArea(infoPath);
			try {
				stream = configURL.openStream();
			} catch (FileNotFoundException e) {
				// Only the default source.info falls back to the parent configuration location;
				// any other missing file yields an empty array.
				if (defaultSource && configLocation.getParentLocation() != null) {
					configURL = configLocation.getParentLocation().getDataArea(infoPath);
				} else {
					return new BundleInfo[0];
				}
			}
		}
		if (configURL == null)
			return new BundleInfo[0];
		// The stream is already open when the data-area path opened without error. Otherwise it is
		// opened here, and a missing file yields an empty array.
		if (stream == null)
			try {
				stream = configURL.openStream();
			} catch (FileNotFoundException e) {
				return new BundleInfo[0];
			}
		return loadConfiguration(stream, installArea);
	}

	/**
	 * Returns an array of BundleInfo objects that define the bundles to install,
	 * based on the given stream.
	 */
	@SuppressWarnings("rawtypes")
	private BundleInfo[] loadConfiguration(InputStream stream, URI installArea) throws IOException {
		if (stream == null)
			return new BundleInfo[0];
		// readConfiguration parses the bundles.info lines, resolving entries against the given
		// install area.
		List simpleBundles = SimpleConfiguratorUtils.readConfiguration(stream, installArea);
		BundleInfo[] result = new BundleInfo[simpleBundles.size()];
		int i = 0;
		for (Iterator iterator = simpleBundles.iterator(); iterator.hasNext();) {
			org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo simpleInfo = (org.eclipse.equinox.internal.simpleconfigurator.utils.BundleInfo) iterator.next();
			URI location = simpleInfo.getLocation();
			// A relative location is made absolute against the entry's base location when there is
			// one; without a base location the relative URI is kept as it is.
			if (!location.isAbsolute()) {
				if (simpleInfo.getBaseLocation() != null)
					location = URIUtil.makeAbsolute(location, simpleInfo.getBaseLocation());
			}
			// Converts each simpleconfigurator entry into the frameworkadmin BundleInfo type that
			// the bundles state accepts, keeping its base location.
			BundleInfo bundleInfo = new BundleInfo(simpleInfo.getSymbolicName(), simpleInfo.getVersion(), location, simpleInfo.getStartLevel(), simpleInfo.isMarkedAsStarted());
			bundleInfo.setBaseLocation(simpleInfo.getBaseLocation());
			result[i++] = bundleInfo;
		}
		return result;
	}


}
