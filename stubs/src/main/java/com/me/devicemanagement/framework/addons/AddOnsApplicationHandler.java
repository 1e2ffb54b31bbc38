/*
 * Stand-in for the host's add-on handler contract: what an add-on registers (registration key
 * addon.handler.<add-on name>) so that AddOnHandler can call it when the add-on's status changes.
 * The members are those the plug-in's handler implements.
 */
package com.me.devicemanagement.framework.addons;

import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {

    boolean addOnStatusUpdated(int status, JSONObject jsonObject);

    boolean addOnPreHandling(int status, JSONObject jsonObj);

    boolean addOnPostHandling(int status, JSONObject jsonObj);

    boolean addOnPreHandlingForCustomer(int status, JSONObject jsonObj);

    boolean addOnPostHandlingForCustomer(int status, JSONObject jsonObj);

    void addOnPreHandlingRevert(int status, JSONObject jsonObj);

    void addOnPostHandlingRevert(int status, JSONObject jsonObj);

    void addOrModifyAddonsForBulkResources(JSONObject jsobj);

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long groupId);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void generateAddonMetaFile();

    void rolesUpdated();

    Set<Long> getViewIdListToBeHandled();
}
