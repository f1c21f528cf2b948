/*
 * Contract for builders that fill an APFActionBuilderBean from its action input.
 */
package com.calvodex.wsmfw.apf.acf.core.builder;

public interface APFActionBuilderInterface
{
	public void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception;
}
