/*
 * Extracts the display name and user part from a SIP contact string with one regex, and picks
 * which of the two to show.
 */
package com.garradex.app.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUri {

	// ["Name"] <sip:user@host> , or sip:user@host , or a bare user
	private static final Pattern SIP_CONTACT = Pattern.compile("^(?:\"?([^\"<]*?)\"?\\s*<)?(?:sips?:)?([^@>;]*)");

	public static class ParsedSipContactInfos {
		public String displayName = "";
		public String userName = "";
	}

	public static ParsedSipContactInfos parseSipContact(String sipUri) {
		ParsedSipContactInfos info = new ParsedSipContactInfos();
		Matcher m = SIP_CONTACT.matcher(sipUri.trim());
		// Every part of the pattern is optional, so lookingAt always matches. For "Front desk"
		// <sip:123@host>, group 1 is Front desk and group 2 is 123; sip:123@host leaves group 1
		// null and gives 123.
		if (m.lookingAt()) {
			if (m.group(1) != null) {
				info.displayName = m.group(1).trim();
			}
			info.userName = m.group(2).trim();
		}
		return info;
	}

	public static String getDisplayedSimpleContact(String sipUri) {
		ParsedSipContactInfos info = parseSipContact(sipUri);
		return info.displayName.length() > 0 ? info.displayName : info.userName;
	}
}
