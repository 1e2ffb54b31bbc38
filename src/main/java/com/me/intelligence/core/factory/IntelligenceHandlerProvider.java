/*
 * Chooses a rule handler by rule version and name, creating a new instance on each call.
 */
package com.me.intelligence.core.factory;

import com.me.intelligence.core.ruletemplate.handlers.BatteryHealthHandler;
import com.me.intelligence.core.ruletemplate.handlers.CPUUsageHandler;
import com.me.intelligence.core.ruletemplate.handlers.HandlerAPI;
import com.me.intelligence.core.ruletemplate.handlers.InsightGenerationHandler;
import com.me.intelligence.core.ruletemplate.handlers.MemoryUsageHandler;

public class IntelligenceHandlerProvider {
	/**
	 * Version 1 maps the three named rules to their handlers and any other name to null. Version 2
	 * ignores the name and always gives InsightGenerationHandler, and other versions give null. A
	 * null ruleVersion throws NullPointerException on unboxing. Because the cast is unchecked, a
	 * wrong HANDLER type shows up as ClassCastException at the caller.
	 */
	public static <HANDLER extends HandlerAPI> HANDLER getHandlerClassForRule(String ruleName, Long ruleVersion) {
		HANDLER handler = null;
		if(ruleVersion == 1) {
			switch(ruleName) {
			case "memory-usage":
				handler = (HANDLER) new MemoryUsageHandler();
				break;
				
			case "cpu-usage":
				handler = (HANDLER) new CPUUsageHandler();
				break;

			case "battery-health":
				handler = (HANDLER) new BatteryHealthHandler();
				break;
			}
		} else if(ruleVersion == 2) {
			handler = (HANDLER) new InsightGenerationHandler();
		}
		return handler;
	}

}
