/*
 * Holds the fields that describe one installable product: ID, version, OS name, kernel spec,
 * architecture, archive name, installer name and download paths. An instance can be filled through
 * the no-argument constructor and setters, or built in one step from Properties by newProduct.
 * newProduct accepts the properties only if all eight keys are present. It splits the
 * comma-separated downloadPath value into a list.
 */
package com.tibco.eclipse.p2.devkit.installer.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class Product {

	private String productID;
	private String version;
	private String osName;

	private String kernelSpec;

	private String arch;

	private String archiveName;

	private String installerName;

	private Collection<String> downloadPath;

	public Product() {
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getKernelSpec() {
		return kernelSpec;
	}

	public void setKernelSpec(String kernelSpec) {
		this.kernelSpec = kernelSpec;
	}

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getArchiveName() {
		return archiveName;
	}

	public void setArchiveName(String archiveName) {
		this.archiveName = archiveName;
	}

	public String getInstallerName() {
		return installerName;
	}

	public void setInstallerName(String installerName) {
		this.installerName = installerName;
	}

	/**
	 * The collection is stored as given, and getDownloadPath returns that same reference.
	 */
	public void setDownloadPath(Collection<String> downloadPath) {
		this.downloadPath = downloadPath;
	}

	public Collection<String> getDownloadPath() {
		return downloadPath;
	}

	@Override
	public String toString() {
		return "Product [productID=" + productID + ", version=" + version + ", osName=" + osName + ", kernelSpec=" + kernelSpec + ", arch=" + arch + ", archiveName=" + archiveName + ", installerName=" + installerName + ", downloadPath="
				+ downloadPath + "]";
	}

	/**
	 * Private, so the only way to set every field at once is newProduct.
	 */
	private Product(String productID, String version, String osName, String kernelSpec, String arch, String archiveName, String installerName, Collection<String> downloadPath) {
		this.productID = productID;
		this.version = version;
		this.osName = osName;
		this.kernelSpec = kernelSpec;
		this.arch = arch;
		this.archiveName = archiveName;
		this.installerName = installerName;
		this.downloadPath = downloadPath;
	}

	/**
	 * Keys are checked in a fixed order, so the exception names only the first missing key. Only
	 * null is rejected: a key set to an empty string passes.
	 */
	public static Product newProduct(Properties props) throws Exception {

		String productID = props.getProperty("productID");
		requireNonNull(productID, "productID property cannot be null");

		String version = props.getProperty("version");
		requireNonNull(version, "version property cannot be null");

		String osName = props.getProperty("osName");
		requireNonNull(osName, "osName property cannot be null");

		String kernelSpec = props.getProperty("kernelSpec");
		requireNonNull(kernelSpec, "kernelSpec property cannot be null");

		String arch = props.getProperty("arch");
		requireNonNull(arch, "arch property cannot be null");

		String archiveName = props.getProperty("archiveName");
		requireNonNull(archiveName, "archiveName property cannot be null");

		String installerName = props.getProperty("installerName");
		requireNonNull(installerName, "installerName property cannot be null");

		String downloadPath = props.getProperty("downloadPath");
		requireNonNull(downloadPath, "downloadPath property cannot be null");

		Collection<String> pathList = new ArrayList<>();
		// String.split keeps spaces and drops trailing empty entries. "a,b" gives [a, b], "a, b"
		// gives [a, " b"], "a,b," gives [a, b], and an empty value gives a single empty string.
		String paths[] = downloadPath.split(",");
		for (String path : paths) {
			pathList.add(path);
		}

		Product product = new Product(productID, version, osName, kernelSpec, arch, archiveName, installerName, pathList);
		return product;

	}

	/**
	 * Throws a checked Exception rather than a NullPointerException, and prefixes the message with
	 * "Missing property: ".
	 */
	private static void requireNonNull(String arg, String message) throws Exception {
		if (arg == null) {
			throw new Exception("Missing property: " + message);
		}
	}

}
