package com.calvodex.itsf.common.discovery;

import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.provider.ImplProvider;

/**
 * Base for discovery implementations. It keeps the parameters and a stop flag, and its pre, post
 * and dependent activity hooks do nothing unless overridden.
 */
public abstract class BaseDiscoveryImpl implements Discovery {

    /**
     * temp file path contain constant value from domain util
     */
    protected static final String TEMPFILE_PATH =  ImplProvider.getDomainUtilImpl().getTempFilePath();

    /**
     * this variable used for thread stop
     */
    protected boolean isStopped = false;


    /**
     * this variable contain discovery parameters
     */
    protected DiscoveryParameters parameters = null;


    public BaseDiscoveryImpl(final DiscoveryParameters param){
        parameters =param;
    }

    @Override
    public boolean isCompleted() {
        // Always false here; subclasses override this to report completion.
        return false;
    }


    /**
     * if call back instance not null then its call
     */
    public void checkCallBack(){
        // parameters must be non-null here, or this throws NullPointerException. A null callback
        // is silently skipped.
        CommonCallBack instance = parameters.getCallBackInstance();
        if( instance != null ) {
            instance.callBack(parameters.getCallBackArgs());
        }
    }

    /**
     * set is stopped true
     * @throws Exception
     */
    @Override
    public void stopDiscovery() throws Exception{
        isStopped = true;
    }

    /**
     * dependent activity is start
     * @throws Exception
     */
    protected void startDependentActivity() throws Exception {
    }

    /**
     * pre activity is started
     * @throws Exception
     */
    protected  void startPreActivity() throws Exception{
    }

    /**
     * post activity is started
     * @throws Exception
     */
    protected  void  startPostActivity() throws Exception{
    }

    /**
     * using this method verify parameters is ok
     * @return boolean condition
     */
    public abstract boolean justifyParameters() ;
}
