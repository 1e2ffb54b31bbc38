/*
 * Holds the option lists offered for filtering resources: domains, OS names, remote offices and
 * group categories. Each field maps through Jackson to the JSON key of the same name and holds
 * EIAddonFilterJSONArray entries. IntelligenceAddonService.selectiveResourceFilterDetails fills
 * all four through the setters before the object is returned.
 */
package com.me.intelligence.core.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EIAddonFilterJSONDetails {

	
	/**
	 * Fields stay null until a setter runs; when filled by selectiveResourceFilterDetails, a
	 * failed lookup gives an empty list rather than null for domains, remote offices and OS names.
	 */
	@JsonProperty("domains")
	private List<EIAddonFilterJSONArray> domains;

	public List<EIAddonFilterJSONArray> getDomains() {
		return domains;
	}

	public void setDomains(List<EIAddonFilterJSONArray> domains) {
		this.domains = domains;
	}
	@JsonProperty("osName")
	private List<EIAddonFilterJSONArray> osName;

	public List<EIAddonFilterJSONArray> getOsName() {
		return osName;
	}
	public void setOsName(List<EIAddonFilterJSONArray> osName) {
		this.osName = osName;
	}
	
	@JsonProperty("remoteOffice")
	private List<EIAddonFilterJSONArray> remoteOffice;

	public List<EIAddonFilterJSONArray> getRemoteOffice() {
		return remoteOffice;
	}
	public void setRemoteOffice(List<EIAddonFilterJSONArray> remoteOffice) {
		this.remoteOffice = remoteOffice;
	}
	
	
	@JsonProperty("groupCategory")
	private List<EIAddonFilterJSONArray> groupCategory;

	public List<EIAddonFilterJSONArray> getGroupCategory() {
		return groupCategory;
	}
	public void setGroupCategory(List<EIAddonFilterJSONArray> groupCategory) {
		this.groupCategory = groupCategory;
	}
	
}
