package com.calvodex.ads.fw.integration;

/**
 * The product's own steps around a change of its integration with a parent product. The boolean
 * results tell whether the product did any work of its own; they do not stop the change.
 */
public interface IntegrationChangeListener {

    boolean preRemove();

    void postRemove();

    boolean preUpdate();

    void postUpdate();
}
