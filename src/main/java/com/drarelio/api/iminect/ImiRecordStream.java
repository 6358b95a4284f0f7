/*
 * Wraps a native recorder behind an int handle. create builds the object and hands it to
 * imiCreateRecorder; every later method passes getRecordStreamHandle() to its native counterpart
 * and routes the status through NativeMethods.checkReturnStatus. The Java side enforces no call
 * order.
 */
package com.drarelio.api.iminect;

public class ImiRecordStream {
    /**
     * Private with no setter, so it stays 0 unless imiCreateRecorder, which receives the object,
     * fills it.
     */
    private int recordStreamHandle;

    public int getRecordStreamHandle() {
        return recordStreamHandle;
    }

    /**
     * Private constructor, so create is the only way to obtain an instance.
     */
    private ImiRecordStream(){}

    public static ImiRecordStream create(String fileToSave){
        ImiRecordStream recordStream = new ImiRecordStream();
        NativeMethods.checkReturnStatus(NativeMethods.imiCreateRecorder(fileToSave,recordStream));
        return recordStream;
    }

    public void attachstream(int streamHandle, ImiDataType dataType, boolean bCompress){
        NativeMethods.checkReturnStatus(NativeMethods.imiRecorderAttachStream(getRecordStreamHandle(), streamHandle, dataType.toNative(), bCompress));
    }

    public void start(){
        NativeMethods.checkReturnStatus(NativeMethods.imiRecorderStart(getRecordStreamHandle()));
    }

    public void stop(){
        NativeMethods.checkReturnStatus(NativeMethods.imiRecorderStop(getRecordStreamHandle()));
    }

    public void destroy(){
        NativeMethods.checkReturnStatus(NativeMethods.imiDestroyRecorder(getRecordStreamHandle()));
    }
}
