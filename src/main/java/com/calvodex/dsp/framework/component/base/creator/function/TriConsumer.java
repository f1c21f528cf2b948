package com.calvodex.dsp.framework.component.base.creator.function;

/**
 * An operation on three arguments that returns nothing.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

    void accept(A first, B second, C third);
}
