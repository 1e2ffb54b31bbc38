/*
 * Declares the check that decides whether a named tab is provisioned.
 */
package com.me.intelligence.core.factory;

public interface TabProviderAPI {
	public abstract boolean tabProvisionApplicable(String tabName);
}
