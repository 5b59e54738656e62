/*
 * Checked exception for a failed undeployment that keeps the product ID and version as fields,
 * next to a composed message and an optional cause.
 */
package com.tibco.eclipse.p2.installer.exceptions;

public class UnDeploymentFailedException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private final String productVersion;
	private final String productID;
	
	public UnDeploymentFailedException(String productID, String productVersion, String message, Throwable throwable) {
		// For example, IDs p, 1.0 and message boom give: Undeployment failed for product [p]
		// version [1.0], <causedBy> boom.
		super("Undeployment failed for product [" + productID + "] version [" + productVersion + "], <causedBy> "  + message, throwable);
		this.productID = productID;
		this.productVersion = productVersion;
	}
	
	public UnDeploymentFailedException(String productID, String productVersion, String message) {
		this(productID, productVersion, message, null);
	}

	public String getProductID() {
		return productID;
	}

	public String getProductVersion() {
		return productVersion;
	}
}
