/*
 * Wraps a native query for information about a named CSP library and slot, and never hands back
 * null.
 */
package br.com.seldetra.jce.provider.ms.csp;

import java.util.HashMap;
import java.util.Map;

public class CspInfo {
	
	public static final String libraryDescription = "libraryDescription";
	public static final String tokenSlotDescription = "tokenSlotDescription";
	public static final String libraryVersion = "libraryVersion";
	
	private native Map<String, String> getInfos(String cspLibraryName, String slotDescription);
	
	public Map<String, String> getInformations(String cspLibraryName, String slotDescription) {
		Map<String, String> info = getInfos(cspLibraryName, slotDescription);
		
		// A null native result becomes a new, empty, mutable HashMap on each call, so callers can
		// read or add entries without a null check.
		if(info != null) {
			return info;
		} else {
			return new HashMap<String, String>();
		}
	}
	
}
