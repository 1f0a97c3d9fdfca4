/*
 * Renders messages as single pipe-separated log lines and formats timestamps with the pattern
 * MM/dd/yyyy HH:mm:ss.SSS. Both toConciseString overloads build the same shape of line: a fixed
 * run of header columns, then key=value pairs. Both take the time column from getTransactionTime.
 */
package com.jalrolix.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class MsgUtils {

	/**
	 * A null header field leaves an empty slot between separators, so column positions stay fixed.
	 * For example, trace 7 with only command Q and no pairs gives 7||Q|||T||, where T is the time.
	 */
	public static String toConciseString(ExchMsg msg) {
		StringBuffer buff = new StringBuffer();
		String sep = "|";
		buff.append(msg.getSystemTrace()); // system trace
		buff.append(sep);
		String clientId = msg.getClientId();
		if (clientId != null) {
			buff.append(clientId);
		}
		buff.append(sep);
		String command = msg.getCommand();
		if (command != null) {
			buff.append(command);
		}
		buff.append(sep);
		String exchId = msg.getExchId();
		if (exchId != null) {
			buff.append(exchId);
		}
		buff.append(sep);
		String exchType = msg.getExchType();
		if (exchType != null) {
			buff.append(exchType);
		}

		buff.append(sep);
		buff.append(MsgUtils.getTransactionTime(msg));

		String error = msg.getError();
		buff.append(sep);
		if (error != null) {
			buff.append(error);
		}

		String description = msg.getDescription();
		buff.append(sep);
		if (description != null) {
			buff.append(description);
		}

		buff.append(sep);
		if (msg.fields.size() > 0) {
			Enumeration<String> e = msg.getKeys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				Object value = msg.get(key);
				if (key != null && value != null) {
					buff.append(key + "=" + value + ",");
				}
			}
		}
		// Removes the comma after the last pair or, when no pair was written, the final separator
		// itself.
		buff.deleteCharAt(buff.length() - 1);
		return buff.toString();
	}

	/**
	 * Falls back to the current time when the message carries none, so the time column is never
	 * empty.
	 */
	public static String getTransactionTime(ViettelMsg msg) {
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		Date transactionTime = msg.getTransactionTime();
		if (transactionTime == null) {
			return df.format(new Date());
		} else {
			return df.format(transactionTime);
		}
	}

	/**
	 * Same layout, with message type and process code in place of command, exchange fields and
	 * description. Pairs keyed detail, in any letter case, are left out.
	 */
	public static String toConciseString(ViettelService msg) {
		StringBuffer buff = new StringBuffer();
		String sep = "|";
		buff.append(msg.getSystemTrace()); // system trace
		buff.append(sep);
		String clientId = msg.getClientId();

		if (clientId != null) {
			buff.append(clientId);
		}
		buff.append(sep);
		buff.append(msg.getMessageType());

		buff.append(sep);

		buff.append(msg.getProcessCode());

		buff.append(sep);
		buff.append(getTransactionTime(msg));
		String error = msg.getError();
		buff.append(sep);
		if (error != null) {
			buff.append(error);
		}

		buff.append(sep);
		if (msg.getFields().size() > 0) {
			Enumeration<String> e = msg.getKeys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				Object value = msg.get(key);
				if (key != null && value != null
						&& !key.equalsIgnoreCase("detail")) {
					buff.append(key + "=" + value + ",");
				}
			}
		}
		buff.deleteCharAt(buff.length() - 1);
		return buff.toString();
	}

	public static String getTimeDateFormate(long time) {
		DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		return formatter.format(new Date(time));
	}
}
