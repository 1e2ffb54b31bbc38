/*
 * Decides whether an analytics tab is provisioned: tabs listed in the comma-separated
 * "tab.provision.filter" property are shown only when "analytics.<tab>.enabled" parses as true,
 * and every tab not listed is always shown.
 */
package com.me.intelligence.onpremise.provider;

import com.me.intelligence.core.factory.IntelligenceFactoryProvider;
import com.me.intelligence.core.factory.TabProviderAPI;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Provider class to implement TabProviderAPI for on-premise.
 */
public class TabProviderOPImpl implements TabProviderAPI {
	@Override
	public boolean tabProvisionApplicable(String tabName) {
		if(! isProvisionCheckApplicable(tabName)) {
			return true;
		}

		String key = "analytics."+tabName+".enabled";
		return Boolean.parseBoolean(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty(key));
	}

	private boolean isProvisionCheckApplicable(String tab) {
		// The filter is split on bare commas with no trimming, so "a, b" yields " b" and the tab
		// "b" is not matched.
		Set<String> set = new HashSet<>(Arrays.asList(IntelligenceFactoryProvider.getEndpointIntelligenceCoreAPI().fetchProperty("tab.provision.filter").split(",")));
		return set.contains(tab);
	}
}
