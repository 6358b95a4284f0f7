package com.drarelio.api.iminect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImiStream
{
    private int mStreamHandle;

    public int getHandle()
    {
        return this.mStreamHandle;
    }

    public interface NewFrameListener
    {
        void onFrameReady(ImiStream stream);
    }

    public void addNewFrameListener(NewFrameListener streamListener)
    {
        if (null != mFrameListeners)
        {
            // Keyed by this stream, so adding a second listener replaces the first. Each stream
            // holds at most one listener.
            mFrameListeners.put(this, streamListener);
        }
    }

    public void removeNewFrameListener(NewFrameListener streamListener)
    {
        for (Map.Entry<ImiStream, NewFrameListener> pairs : mFrameListeners.entrySet())
        {
            ImiStream stream = pairs.getKey();
            if (stream.getHandle() == this.getHandle())
            {
                if (streamListener.equals(pairs.getValue()))
                {
                    mFrameListeners.remove(pairs.getKey());
                    return;
                }
            }
        }
    }

    /**
     * Shared by all streams, and changed from app threads while native threads walk it, so it is
     * a concurrent map. Keys compare by identity because ImiStream does not override equals or
     * hashCode.
     */
    private static Map<ImiStream, NewFrameListener> mFrameListeners;

    // Called from native code when a new frame is available on the given stream.
    @SuppressWarnings("unused")
    private static void onFrameReady(int streamHandle)
    {
        // Matches on the native handle rather than the instance, so every entry with that handle
        // is notified.
        for (Map.Entry<ImiStream, NewFrameListener> pairs : mFrameListeners.entrySet())
        {
            ImiStream stream = pairs.getKey();
            if (stream.getHandle() == streamHandle)
            {
                pairs.getValue().onFrameReady(stream);
            }
        }
    }

    private ImiStream()
    {
    }

    public static ImiStream create(ImiDevice device, ImiFrameType frameType)
    {
        ImiStream stream = new ImiStream();
        // The map is created before any stream instance exists, so listener methods never see it
        // null.
        if (mFrameListeners == null)
        {
            mFrameListeners = new ConcurrentHashMap<ImiStream, NewFrameListener>();
        }
        OutArg<Long> handle = new OutArg<Long>();
        NativeMethods.checkReturnStatus(NativeMethods.imiOpenStream(device.getDeviceHandle(), frameType.toNative(), handle));
        if (handle.mData != null)
        {
            stream.mStreamHandle = handle.mData.intValue();
        }
        return stream;
    }

    public void destroy()
    {
        NativeMethods.checkReturnStatus(NativeMethods.imiCloseStream(getHandle()));
        // A later stream may get the same handle; this one's listener must not hear it.
        mFrameListeners.remove(this);
    }

    public ImiImageFrame readNextFrame(long timeout)
    {
        OutArg<ImiImageFrame> frame = new OutArg<ImiImageFrame>();
        NativeMethods.checkReturnStatus(NativeMethods.imiReadNextFrame(getHandle(), frame, timeout));
        return frame.mData;
    }
}
