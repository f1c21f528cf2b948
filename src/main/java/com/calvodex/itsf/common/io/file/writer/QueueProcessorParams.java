package com.calvodex.itsf.common.io.file.writer;

import com.calvodex.itsf.common.callback.CallBackArguments;
import com.calvodex.itsf.common.callback.CommonCallBack;
import com.calvodex.itsf.common.executors.processor.ITSMaxProcessorInfo;

/**
 * Common File Writer Parameters
 */
public class QueueProcessorParams {

    /**
     * CallBack Instance
     */
    private CommonCallBack callBackInstance = null;
    /**
     * CallBack Args
     */
    private CallBackArguments callBackArgs = null;
    private String fileEncoding = "utf8";
    private int maxProcessor = ITSMaxProcessorInfo.getWindows_discovery_fileio_dynamic();
    private boolean isFilerotationNeeded = true;
    private int fileOverHeadLimit = 1000;
    private CommonCallBack fileProcessorCallBack = null;
    private CallBackArguments fileProcessorCallBackArgs = new CallBackArguments();
    private int bufferSize = 256 * 1024;

    /**
     * @return the callBackInstance
     */
    public CommonCallBack getCallBackInstance() {
        return callBackInstance;
    }

    /**
     * @param callBackInstance the callBackInstance to set
     */
    public void setCallBackInstance(CommonCallBack callBackInstance) {
        this.callBackInstance = callBackInstance;
    }

    /**
     * @return the callBackArgs
     */
    public CallBackArguments getCallBackArgs() {
        return callBackArgs;
    }

    /**
     * @param callBackArgs the callBackArgs to set
     */
    public void setCallBackArgs(CallBackArguments callBackArgs) {
        this.callBackArgs = callBackArgs;
    }

    /**
     * @return the bufferSize
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * @param bufferSize the bufferSize to set, applied only if it is greater than the current buffer size
     */
    public void setBufferSize(int bufferSize) {
        if (bufferSize > this.bufferSize) {
            this.bufferSize = bufferSize;
        }
    }

    /**
     * @return the fileEncoding
     */
    public String getFileEncoding() {
        return fileEncoding;
    }

    /**
     * @param fileEncoding the fileEncoding to set
     */
    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }

    /**
     * @return the maxProcessor
     */
    public int getMaxProcessor() {
        return maxProcessor;
    }

    /**
     * @return the fileOverHeadLimit
     */
    public int getFileOverHeadLimit() {
        return fileOverHeadLimit;
    }

    /**
     * @param fileOverHeadLimit the fileOverHeadLimit to set
     */
    public void setFileOverHeadLimit(int fileOverHeadLimit) {
        this.fileOverHeadLimit = fileOverHeadLimit;
    }

    /**
     * @return the fileProcessorCallBack
     */
    public CommonCallBack getFileProcessorCallBack() {
        return fileProcessorCallBack;
    }

    /**
     * @param fileProcessorCallBack the fileProcessorCallBack to set
     */
    public void setFileProcessorCallBack(CommonCallBack fileProcessorCallBack) {
        this.fileProcessorCallBack = fileProcessorCallBack;
    }

    /**
     * @return the fileProcessorCallBackArgs
     */
    public CallBackArguments getFileProcessorCallBackArgs() {
        return fileProcessorCallBackArgs;
    }

    /**
     * @param fileProcessorCallBackArgs the fileProcessorCallBackArgs to set
     */
    public void setFileProcessorCallBackArgs(CallBackArguments fileProcessorCallBackArgs) {
        this.fileProcessorCallBackArgs = fileProcessorCallBackArgs;
    }

    /**
     * @return the isFilerotationNeeded
     */
    public boolean isFilerotationNeeded() {
        return isFilerotationNeeded;
    }

    /**
     * @param isFilerotationNeeded the isFilerotationNeeded to set
     */
    public void setFilerotationNeeded(boolean isFilerotationNeeded) {
        this.isFilerotationNeeded = isFilerotationNeeded;
    }

}
