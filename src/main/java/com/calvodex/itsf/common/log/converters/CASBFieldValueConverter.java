/*
 * Turns a CASB integer flag into text: 0 gives "allowed", 1 gives "denied", and any other number
 * gives its own digits.
 */
package com.calvodex.itsf.common.log.converters;

public class CASBFieldValueConverter implements DataConverter {

	private static CASBFieldValueConverter casbFieldValueConverter = null;

	public static CASBFieldValueConverter getInstance() {
		if (casbFieldValueConverter == null) {
			casbFieldValueConverter = new CASBFieldValueConverter();
		}
		return casbFieldValueConverter;
	}

	@Override
	public Object convert(Object data) {
		int is_banned = (int) data;
		switch (is_banned) {
			case 0:
				return "allowed";
			case 1:
				return "denied";
			default:
				return data.toString();
		}
	}

}
