/*
 * Gives each numeric computer type code a display name in one read-only lookup map, filled once
 * when the class loads.
 */
package com.me.intelligence.core.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ComputerTypes {
	
	/**
	 * Keys are type codes and values are display names; a code with no entry, such as 37 or 100,
	 * makes get return null, so callers need a fallback.
	 */
	public static final Map<Integer, String> COMPUTER_TYPE_MAP;
	
	static {
		// The names are filled into a private HashMap first and then published only through the
		// wrapper, so no code can hold a writable reference to the published map.
		Map<Integer, String> compMapTemp = new HashMap<Integer, String>();
		compMapTemp.put(1, "Others");
		compMapTemp.put(2, "Unknown");
		compMapTemp.put(3, "Desktop");
		compMapTemp.put(4, "Low Profile Desktop");
		compMapTemp.put(5, "Pizza Box");
		compMapTemp.put(6, "Mini Tower");
		compMapTemp.put(7, "Tower");
		compMapTemp.put(8, "Portable");
		compMapTemp.put(9, "Laptop");
		compMapTemp.put(10, "NoteBook");
		compMapTemp.put(11, "Hand Held");
		compMapTemp.put(12, "Docking Station");
		compMapTemp.put(13, "All in One");
		compMapTemp.put(14, "Sub NoteBook");
		compMapTemp.put(15, "Space Saving");
		compMapTemp.put(16, "Lunch Box");
		compMapTemp.put(17, "Main System Chassis");
		compMapTemp.put(18, "Expansion Chassis");
		compMapTemp.put(19, "Sub Chasis");
		compMapTemp.put(20, "Bus Expansion Chassis");
		compMapTemp.put(21, "Periperal Chassis");
		compMapTemp.put(22, "Storage Chassis");
		compMapTemp.put(23, "Rack Mount Chassis");
		compMapTemp.put(24, "Sealed Case PC");
		compMapTemp.put(25, "Multi-system chassis");
		compMapTemp.put(26, "Compact PCI");
		compMapTemp.put(27, "Advanced TCA");
		compMapTemp.put(28, "Blade");
		compMapTemp.put(29, "Blade Enclosure");
		compMapTemp.put(30, "Tablet");
		compMapTemp.put(31, "Convertible");
		compMapTemp.put(32, "Detachable");
		compMapTemp.put(33, "IoT Gateway");
		compMapTemp.put(34, "Embedded PC");
		compMapTemp.put(35, "Mini PC");
		compMapTemp.put(36, "Stick PC");
		// The codes are not contiguous: 1–36, then 101, then 1001–1007. Anything that validates a
		// code by range instead of by containsKey would accept gaps or reject these high values.
		compMapTemp.put(101, "Virtual Machine");
		compMapTemp.put(1001, "iMac");
		compMapTemp.put(1002, "Mac Pro");
		compMapTemp.put(1003, "Macbook Air");
		compMapTemp.put(1004, "Macbook Pro");
		compMapTemp.put(1005, "Mac Mini");
		compMapTemp.put(1006, "Macbook");
		compMapTemp.put(1007, "iMac Pro");
		// Collections.unmodifiableMap makes put, remove and clear on COMPUTER_TYPE_MAP throw
		// UnsupportedOperationException, so new codes must be added in this static block before
		// this line.
		COMPUTER_TYPE_MAP = Collections.unmodifiableMap(compMapTemp);
	}
	
	
	
}
