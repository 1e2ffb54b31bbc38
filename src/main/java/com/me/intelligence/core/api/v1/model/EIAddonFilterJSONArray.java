/*
 * A value and label pair that Jackson reads and writes under the JSON keys "value" and "label"
 * through its getters and setters.
 */
package com.me.intelligence.core.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EIAddonFilterJSONArray {

	@JsonProperty("value")
	private int value;

	@JsonProperty("label")
	private String label;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
