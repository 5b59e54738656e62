/*
 * Defines a p2 action for deploying a payload: four string constants name the entries it expects
 * in the parameter map, and getJobName reports "Deploy payload".
 */
package com.tibco.eclipse.p2.devkit.installer.actions;

import com.tibco.eclipse.p2.devkit.installer.helper.TibcoP2Action;

import java.util.Map;

public class DeployAction extends TibcoP2Action {
    public static final String SLF_TEMPLATE = "slftemplate";
    public static final String PROFILE = "profile";
    public static final String PRODUCT_ID = "productID";
    public static final String VERSION = "version";


    @Override
    public void doExecute(Map<String, Object> parameters) throws Exception {

    }

    @Override
    public String getJobName() {
        return "Deploy payload";
    }

}
