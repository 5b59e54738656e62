/*
 * Stand-in for the host program, the Eclipse IDE that loads the installer plug-ins as p2
 * touchpoint actions; the IDE itself is not rebuilt. This example does the host's part of an
 * install or uninstall with the real Eclipse classes and no more: it starts an embedded Equinox
 * framework with what the IDE would have started (the framework's state service, the p2 engine,
 * the p2 UI over a provisioning agent, the part's own Bundle-Activator), plays the p2 engine for one
 * profile under the install folder (profile lock, product IU and operand, the framework manipulator
 * of the install folder), and calls the part's actions, found by name in its plugin.xml, with the
 * parameters that p2 hands over.
 *
 * Usage: EclipseHost action[,action...] key=value... (installFolder is required)
 */
package host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxFwAdminImpl;
import org.eclipse.equinox.internal.p2.core.ProvisioningAgent;
import org.eclipse.equinox.internal.p2.engine.EngineActivator;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.internal.provisional.frameworkadmin.LauncherData;
import org.eclipse.equinox.internal.provisional.frameworkadmin.Manipulator;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EclipseHost {
	private static final String PROFILE_ID = "SDKProfile";
	private static final String INSTALLER_NAMESPACE = "com.tibco.eclipse.p2.installer";

	/** The framework's context; the framework and the activators start once per run. */
	private static BundleContext context;

	private final SimpleProfileRegistry registry;
	private final Manipulator manipulator;

	public EclipseHost(Path installFolder) throws Exception {
		ProvisioningAgent agent = new ProvisioningAgent();
		start(agent);
		agent.setBundleContext(context);
		Path registryFolder = Files.createDirectories(installFolder.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry"));
		registry = new SimpleProfileRegistry(agent, registryFolder.toFile());
		agent.registerService(IProfileRegistry.SERVICE_NAME, registry);
		if (registry.getProfile(PROFILE_ID) == null) {
			registry.addProfile(PROFILE_ID, Map.of(IProfile.PROP_INSTALL_FOLDER, installFolder.toString()));
		}
		EquinoxFwAdminImpl frameworkAdmin = new EquinoxFwAdminImpl();
		frameworkAdmin.activate(context);
		frameworkAdmin.setPlatformAdmin(context.getService(context.getServiceReference(PlatformAdmin.class)));
		manipulator = frameworkAdmin.getManipulator();
		LauncherData launcherData = manipulator.getLauncherData();
		launcherData.setHome(installFolder.toFile());
		launcherData.setLauncher(installFolder.resolve("eclipse").toFile());
		launcherData.setFwConfigLocation(installFolder.resolve("configuration").toFile());
		launcherData.setFwJar(new File(Framework.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		Path configIni = installFolder.resolve("configuration/config.ini");
		if (Files.exists(configIni)) {
			manipulator.load();
		}
	}

	private static synchronized void start(IProvisioningAgent agent) throws Exception {
		if (context != null) {
			return;
		}
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host-osgi").toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		new org.eclipse.osgi.compatibility.state.Activator().start(context);
		new EngineActivator().start(context);
		context.registerService(IProvisioningAgent.class, agent, null);
		new ProvUIActivator().start(context);
		URL manifestUrl = new URL(pluginXml(), "META-INF/MANIFEST.MF");
		try (InputStream in = manifestUrl.openStream()) {
			String activator = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
			if (activator != null) {
				((BundleActivator) Class.forName(activator).getDeclaredConstructor().newInstance()).start(context);
			}
		}
	}

	private static URL pluginXml() {
		return EclipseHost.class.getClassLoader().getResource("plugin.xml");
	}

	/**
	 * Runs one action as the p2 engine does: the profile is locked for the action; the parameters
	 * get the product's IU, its operand, the profile and the manipulator beside the given strings;
	 * the profile is committed when the action returns OK.
	 */
	public IStatus run(String actionName, Map<String, Object> parameters) throws Exception {
		Profile profile = (Profile) registry.getProfile(PROFILE_ID);
		registry.lockProfile(profile);
		try {
			String productID = (String) parameters.get("productID");
			IInstallableUnit iu = productUnit(productID, (String) parameters.get("version"), (String) parameters.get("installerVersion"));
			boolean uninstall = actionName.equals("uninstall");
			if (!uninstall) {
				profile.addInstallableUnit(iu);
			}
			parameters.put("iu", iu);
			parameters.put("operand", uninstall ? new InstallableUnitOperand(iu, null) : new InstallableUnitOperand(null, iu));
			parameters.put("profile", profile);
			parameters.put("manipulator", manipulator);
			IStatus status = action(actionName).execute(parameters);
			if (status.isOK()) {
				if (uninstall) {
					profile.removeInstallableUnit(iu);
				}
				registry.updateProfile(profile);
			}
			return status;
		} finally {
			registry.unlockProfile(profile);
		}
	}

	public IProfile getProfile() {
		return registry.getProfile(PROFILE_ID);
	}

	private static IInstallableUnit productUnit(String productID, String version, String installerVersion) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId("com.tibco.eclipse.p2." + productID + ".payload");
		description.setVersion(Version.create(version == null ? "1.0.0" : version));
		if (installerVersion != null) {
			VersionRange range = new VersionRange(Version.create(installerVersion), true, Version.MAX_VERSION, true);
			description.setMetaRequirements(new IRequirement[] {
					MetadataFactory.createRequirement(INSTALLER_NAMESPACE, INSTALLER_NAMESPACE, range, null, false, false) });
		}
		return MetadataFactory.createInstallableUnit(description);
	}

	private static ProvisioningAction action(String name) throws Exception {
		try (InputStream in = pluginXml().openStream()) {
			NodeList actions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("action");
			for (int i = 0; i < actions.getLength(); i++) {
				Element action = (Element) actions.item(i);
				if (action.getAttribute("name").equals(name)) {
					return (ProvisioningAction) Class.forName(action.getAttribute("class")).getDeclaredConstructor().newInstance();
				}
			}
		}
		throw new IllegalArgumentException("No action named " + name + " in plugin.xml");
	}

	public static void main(String[] args) {
		Map<String, String> strings = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			strings.put(pair[0], pair[1]);
		}
		int failed = 0;
		try {
			EclipseHost host = new EclipseHost(Paths.get(strings.get("installFolder")));
			for (String name : args[0].split(",")) {
				try {
					IStatus status = host.run(name, new HashMap<>(strings));
					System.out.println(name + ": " + status);
					failed += status.isOK() ? 0 : 1;
				} catch (RuntimeException e) {
					System.out.println(name + ": FAILED " + e);
					failed++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed++;
		}
		// the framework's threads would keep the run alive
		System.exit(failed == 0 ? 0 : 1);
	}
}
