package com.tibco.eclipse.p2.installer.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Walks a DOM tree. A document leads to its root element, and each element goes to visitElement,
 * which by default visits the element's children.
 */
public class XMLVisitor {

	protected void visitNode(Node node) {
		if (node instanceof Document) {
			visitNode(((Document) node).getDocumentElement());
		} else if (node instanceof Element) {
			visitElement((Element) node);
		}
	}

	protected void visitElement(Element element) {
		visitChildNodesHelper(element);
	}

	protected void visitChildNodesHelper(Element element) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			visitNode(children.item(i));
		}
	}
}
