/*
 * Wraps a CharSequence so that a timer can stop regex matching that is still reading it. Once
 * run() or setTimedOut() sets the flag, the next charAt throws UncheckedTimeoutException, which
 * ends the matching. length and toString never check the flag.
 */
package com.calvodex.ela.server.customparser;

import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StateFulCharSequence implements CharSequence,Runnable{
	private CharSequence inner;
	private static final Logger LOGGER = Logger.getLogger(StateFulCharSequence.class.getName());
	private boolean isTimedOut = false;
	public StateFulCharSequence(CharSequence inner){
		this.inner = inner;
	}
	@Override
	public char charAt(int index) {
		if(isTimedOut){
			LOGGER.log(Level.FINE,"Pattern matching stopped due to timeout for log {0}", inner);
			throw new UncheckedTimeoutException("Timeout has occurred while matching pattern");
		}
		return inner.charAt(index);
	}

	@Override
	public int length() {
		return inner.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// The slice is a new wrapper with its own flag. A timeout set on this instance does not
		// reach slices already taken from it.
		return new StateFulCharSequence(inner.subSequence(start, end));
	}

	@Override
	public String toString() {
		return inner.toString();	
	}
	public void setTimedOut(){
		isTimedOut = true;
	}
	@Override
	public void run() {
		isTimedOut = true;	
	}
}
