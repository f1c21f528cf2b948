package com.calvodex.wsmfw.apf.acf.util;

/**
 * Lets a lambda throw the checked exception type E from accept.
 */
@FunctionalInterface
public interface ThrowingBiConsumer<T, E extends Throwable> {
    
	/**
     * Performs this operation on the given argument.
     *
     * @param t the input argument
     */
    void accept(T t) throws E;
}
