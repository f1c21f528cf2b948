package com.calvodex.dsp.casb.component.counter;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CasbCounter {
	/**
	 * This is static, so every instance shares one logger, and each constructor call assigns it
	 * again.
	 */
	protected static Logger logger = null;
	private Object lockObj = new Object();

	private String name = null;
	private Long initital = 0L;
	private Long value = 0L;

	public CasbCounter(final String name) {
		this(name, 0L);
	}

	public CasbCounter(final String name, final Long value) {
		this(name, value, CasbCounter.class);
	}
	public CasbCounter(final String name, final Long value, final Class<?> loggerClass) {
		CasbCounter.logger = Logger.getLogger("CPLogger");
		this.name = name;
		this.initital = value;
		this.value = value;
		logger.log(Level.INFO, "Casb - Counter - New :: {0} :: {1}", new Object[] { name, value });
	}

	/**
	 * Increments value by 1
	 * 
	 * @return new counter value
	 */
	public Long count() {
		synchronized (lockObj) {
			this.value += 1;
		}
		return this.value;
	}

	/**
	 * Name of counter
	 * 
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * return current value
	 * 
	 * @return value
	 */
	public Long getValue() {
		return this.value;
	}

	/**
	 * return initial value
	 * 
	 * @return value
	 */
	public Long getInitValue() {
		return this.initital;
	}

	/**
	 * Sets counter to given value if different
	 * 
	 * @param resetTo
	 *            value to be set
	 * @return current
	 */
	public CasbCounter resetTo(Long resetTo) {
		// The unlocked check skips locking when the value already matches. The locked re-check
		// stops a concurrent change from being logged or written twice. Objects.equals also
		// accepts null.
		if (!Objects.equals(this.value, resetTo)) {
			synchronized (lockObj) {
				if (!Objects.equals(this.value, resetTo)) {
					logger.log(Level.INFO, "Casb - Counter - :-> {0} : Reset from {1} to {2}", new Object[] { this.name,
					        this.value, resetTo });
					this.value = resetTo;
				}
			}
		}
		return this;
	}

	/**
	 * Sets counter to initial value if different
	 * 
	 * @return current
	 */
	public CasbCounter reset() {
		// Restores the value given at construction.
		return this.resetTo(initital);
	}

}
