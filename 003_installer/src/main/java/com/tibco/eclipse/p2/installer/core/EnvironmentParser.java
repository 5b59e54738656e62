/*
 * Reads an XML stream into a DOM when constructed, then walks it and turns each element named
 * environment into an Environment built from its attributes, in the order the walk reaches them.
 * The static parse method is the entry point: it makes a fresh parser for each stream and wraps
 * any failure in a single Exception. Backslashes in location and configDir become forward slashes,
 * and the other attributes are copied unchanged.
 */
package com.tibco.eclipse.p2.installer.core;

import com.tibco.eclipse.p2.installer.model.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parse environment.xml into list of environments
 * 
 */
public class EnvironmentParser extends XMLVisitor {
	private final Document document;
	/**
	 * Filled by visitElement during the walk and returned as is by parseInternal.
	 */
	private List<Environment> environments = new ArrayList<>();
	
	private EnvironmentParser(InputStream is) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		this.document = documentBuilder.parse(is);
	}
	
	public static List<Environment> parse(InputStream is) throws Exception {
		try {
			// A new instance per call keeps each call's result list separate.
			return new EnvironmentParser(is).parseInternal();
		} catch (Exception e) {
			// The cause is kept, and its message is appended right after the fixed prefix.
			throw new Exception("Unable to parse environments information " + e.getMessage(), e);
		}
	}
	
	private List<Environment> parseInternal() {
		visitNode(document);
		return environments;
	}
	
	@Override
	protected void visitElement(Element element) {
		if (element.getNodeName().equals("environment")) {
			Environment env = new Environment();
			// resolve location
			String location = element.getAttribute("location");
			if (location != null) {
				// For example, C:\dev\env becomes C:/dev/env.
				location = location.replace('\\', '/');
			}
			env.setLocation(location);
			env.setName(element.getAttribute("name"));
			env.setTimeStamp(element.getAttribute("timestamp"));
			// resolve config directory
			String configDir = element.getAttribute("configDir");
			if (configDir != null) {
				configDir = configDir.replace('\\', '/');
			}
			env.setConfigDir(configDir);
			env.setInstallerVersion(element.getAttribute("installerVersion"));
			env.setDescription(element.getAttribute("description"));
			
			environments.add(env);
		}
		// Runs for every element, matched or not, so the walk also reaches environment elements
		// nested below others.
		visitChildNodesHelper(element);
	}

}
