/*
 * Wraps the native pixel converters in NativeMethods so that callers pass a frame or a raw buffer
 * and get the converted buffer back as a return value. Each converter wrapper creates a fresh
 * OutArg, passes it to the matching native call and returns its mData, reporting no status. Frame
 * overloads read data, width and height from the ImiDevice.ImiFrame, and buffer overloads take
 * them directly. frameDataCheck first turns the frame's stream type into a small code, and the
 * overlay wrappers simply pass through.
 */
package com.drarelio.api.iminect;

import java.nio.ByteBuffer;

public class Utils {
    public static ByteBuffer yuv422ToRGB888(ImiDevice.ImiFrame imiImageFrame) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.yuv422ToRGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), imiImageFrame.getSize(),outArg);
        return outArg.mData;
    }

    public static ByteBuffer depth2RGB888(ImiDevice.ImiFrame imiImageFrame, boolean histogram, boolean extract) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.depth2RGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), outArg,histogram,extract);
        return outArg.mData;
    }

    public static ByteBuffer depth2RGB8882(ImiDevice.ImiFrame imiImageFrame, boolean histogram, boolean extract) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.depth2RGB8882(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), outArg,histogram,extract);
        return outArg.mData;
    }

    /**
     * Does the same as the frame version, for depth data not held in a frame; the caller supplies
     * width and height.
     */
    public static ByteBuffer depth2RGB888( ByteBuffer depth,int width ,int height, boolean histogram, boolean extract) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.depth2RGB888(depth, width, height, outArg,histogram,extract);
        return outArg.mData;
    }

    public static ByteBuffer depthx2RGB888(ImiDevice.ImiFrame imiImageFrame) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.depthx2RGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), outArg);
        return outArg.mData;
    }

    public static ByteBuffer depthx2RGB888(ByteBuffer byteBuffer ,int width, int height) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.depthx2RGB888(byteBuffer, width, height, outArg);
        return outArg.mData;
    }

    public static ByteBuffer yuv420sp2RGB(ImiDevice.ImiFrame imiImageFrame) {
        OutArg<ByteBuffer> outArg = new OutArg<>();

        ByteBuffer byteBuffer = imiImageFrame.getData();
        int width = imiImageFrame.getWidth();
        int height = imiImageFrame.getHeight();

        // Converts only when the buffer is non-null and its capacity equals width*height*1.5; for
        // example, 640x480 needs 460800. The product is a double, so an odd width*height such as
        // 3x3, which gives 13.5, never matches. Capacity is compared, not limit or remaining. When
        // the call is skipped, the fresh OutArg's mData is returned untouched.
        if (byteBuffer != null && width*height*1.5 == byteBuffer.capacity()) {
            NativeMethods.yuv420sp2RGB888(byteBuffer, width, height, outArg);
        }
        return outArg.mData;
    }

    public static ByteBuffer ir2RGB888(ImiDevice.ImiFrame imiImageFrame,boolean flip) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.ir2RGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), flip,  outArg);
        return outArg.mData;
    }

    /**
     * The arguments are reordered for the native call: the frame's own size becomes the source
     * size, width and height become the destination size, and rgbCoeff is passed as eFilter.
     */
    public static ByteBuffer RGB888Scale(ImiDevice.ImiFrame imiImageFrame,int width,int height,int rgbCoeff ){
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.RGB888Scale(imiImageFrame.getData(),imiImageFrame.getWidth(),imiImageFrame.getHeight(),rgbCoeff,width,height,outArg);
        return outArg.mData;
    }

    public static ByteBuffer ir2RGB888(ByteBuffer irData, int width, int height, boolean flip) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.ir2RGB888(irData, width, height, flip,  outArg);
        return outArg.mData;
    }

    /**
     * Differs from ir2RGB888 only in calling the native ir8bit2RGB888, so choosing between the two
     * decides which native routine reads the frame.
     */
    public static ByteBuffer ir2RGB888_8bit(ImiDevice.ImiFrame imiImageFrame,boolean mirror) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.ir8bit2RGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), mirror,  outArg);
        return outArg.mData;
    }

    public static ByteBuffer ir2RGB888_8bit(ByteBuffer irData, int width, int height, boolean mirror) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.ir8bit2RGB888(irData, width, height, mirror,  outArg);
        return outArg.mData;
    }

    /**
     * RGB888转为灰度图
     */
    public static ByteBuffer RGB8882Grey(ByteBuffer rgbData, int width, int height) {
        OutArg<ByteBuffer> outArg = new OutArg<>();
        NativeMethods.rgb8882Grey(rgbData, width, height, outArg);
        return outArg.mData;
    }

    /**
     * Compares getType against each ImiStreamType's toNative value in turn and maps DEPTH to 0, IR
     * to 1, COLOR to 2, USER_INDEX_SKELETON to 3 and DEPTH_IR to 4. Any other type returns the
     * native code of IMI_NOT_SUPPORTED without a native call. Otherwise, the native check's result
     * is returned as is.
     */
    public static int frameDataCheck(ImiDevice.ImiFrame imiImageFrame) {
        // Every path that reaches the native call overwrites this -1, so -1 is never passed on.
        int type = -1;
        if(imiImageFrame.getType() == ImiDevice.ImiStreamType.DEPTH.toNative()) {
            type = 0;
        }else if(imiImageFrame.getType() == ImiDevice.ImiStreamType.IR.toNative()) {
            type = 1;
        }else if(imiImageFrame.getType() == ImiDevice.ImiStreamType.COLOR.toNative()) {
            type = 2;
        }else if(imiImageFrame.getType() == ImiDevice.ImiStreamType.USER_INDEX_SKELETON.toNative()) {
            type = 3;
        }else if(imiImageFrame.getType() == ImiDevice.ImiStreamType.DEPTH_IR.toNative()) {
            type = 4;
        } else {
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }

        return NativeMethods.frameDataCheck(type, imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight());
    }

    public static void overlay(ByteBuffer rgb, ByteBuffer depth, int imageWidth, int imageHeight) {
        NativeMethods.overlay(rgb, depth, imageWidth, imageHeight);
    }

    public static void overlayIR(ByteBuffer rgb, ByteBuffer ir, int imageWidth, int imageHeight, int thresh) {
        NativeMethods.overlayIR(rgb, ir, imageWidth, imageHeight, thresh);
    }
}
