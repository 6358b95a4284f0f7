package com.drarelio.api.iminect;

import java.nio.ByteBuffer;

public class Utils {

    /**
     * Every helper returns whatever the native call left in outImg.mData. Because that field
     * starts null, the result is null if nothing was set.
     */
    public static ByteBuffer yuv422ToRGB888(ImiDevice.ImiFrame imiImageFrame) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        // Only this converter also passes the frame's size.
        NativeMethods.yuv422ToRGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), imiImageFrame.getSize(), outImg);
        return outImg.mData;
    }

    /**
     * The ImiFrame overloads read data, width and height from the frame. The ByteBuffer overloads
     * take them from the caller.
     */
    public static ByteBuffer depth2RGB888(ImiDevice.ImiFrame imiImageFrame, boolean detectDirtyRegion, boolean distance) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.depth2RGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), outImg, detectDirtyRegion, distance);
        return outImg.mData;
    }

    public static ByteBuffer depth2RGB8882(ImiDevice.ImiFrame imiImageFrame, boolean detectDirtyRegion, boolean distance) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.depth2RGB8882(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), outImg, detectDirtyRegion, distance);
        return outImg.mData;
    }

    public static ByteBuffer depth2RGB888(ByteBuffer depthPixels, int width, int height, boolean detectDirtyRegion, boolean distance) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.depth2RGB888(depthPixels, width, height, outImg, detectDirtyRegion, distance);
        return outImg.mData;
    }

    public static ByteBuffer depthx2RGB888(ImiDevice.ImiFrame imiImageFrame) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.depthx2RGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), outImg);
        return outImg.mData;
    }

    public static ByteBuffer depthx2RGB888(ByteBuffer depthPixels, int width, int height) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.depthx2RGB888(depthPixels, width, height, outImg);
        return outImg.mData;
    }

    public static ByteBuffer yuv420sp2RGB(ImiDevice.ImiFrame imiImageFrame) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        ByteBuffer byteBuffer = imiImageFrame.getData();
        int width = imiImageFrame.getWidth();
        int height = imiImageFrame.getHeight();
        // The native call runs only when the buffer holds exactly 1.5 bytes per pixel; for
        // example, 640x480 needs 460800. Otherwise this returns null without calling native code.
        if(byteBuffer != null && (double)(width * height) * 1.5D == (double)byteBuffer.capacity()) {
            NativeMethods.yuv420sp2RGB888(byteBuffer, width, height, outImg);
            return outImg.mData;
        } else {
            return outImg.mData;
        }
    }

    public static ByteBuffer ir2RGB888(ImiDevice.ImiFrame imiImageFrame, boolean dirtyRegionDetection) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.ir2RGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), dirtyRegionDetection, outImg);
        return outImg.mData;
    }

    public static ByteBuffer ir2RGB888(ByteBuffer inputImg, int width, int height, boolean mirror) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.ir2RGB888(inputImg, width, height, mirror, outImg);
        return outImg.mData;
    }

    public static ByteBuffer ir2RGB888_8bit(ImiDevice.ImiFrame imiImageFrame, boolean dirtyRegionDetection) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.ir8bit2RGB888(imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight(), dirtyRegionDetection, outImg);
        return outImg.mData;
    }

    public static ByteBuffer ir2RGB888_8bit(ByteBuffer inputImg, int width, int height, boolean mirror) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.ir8bit2RGB888(inputImg, width, height, mirror, outImg);
        return outImg.mData;
    }

    public static ByteBuffer RGB8882Grey(ByteBuffer rgb888, int width, int height) {
        OutArg<ByteBuffer> outImg = new OutArg<>();
        NativeMethods.rgb8882Grey(rgb888, width, height, outImg);
        return outImg.mData;
    }

    /**
     * These numbers are what NativeMethods.frameDataCheck receives. Depth is 0, IR 1, color 2,
     * user-index skeleton 3 and depth-IR 4, so changing one changes which type is checked.
     */
    public static int frameDataCheck(ImiDevice.ImiFrame imiImageFrame) {
        int frameType = -1;
        if(imiImageFrame.getType() == ImiDevice.ImiStreamType.DEPTH.toNative()) {
            frameType = 0;
        } else if(imiImageFrame.getType() == ImiDevice.ImiStreamType.IR.toNative()) {
            frameType = 1;
        } else if(imiImageFrame.getType() == ImiDevice.ImiStreamType.COLOR.toNative()) {
            frameType = 2;
        } else if(imiImageFrame.getType() == ImiDevice.ImiStreamType.USER_INDEX_SKELETON.toNative()) {
            frameType = 3;
        } else {
            if(imiImageFrame.getType() != ImiDevice.ImiStreamType.DEPTH_IR.toNative()) {
                // Any other stream type returns IMI_NOT_SUPPORTED's native value and skips the
                // native check.
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
            frameType = 4;
        }

        return NativeMethods.frameDataCheck(frameType, imiImageFrame.getData(), imiImageFrame.getWidth(), imiImageFrame.getHeight());
    }

    /**
     * Overlays a pair of color image and depth image.
     * @param inputImg      the color image buffer.
     * @param depthImg      the depth image buffer.
     * @param width         the width of two image, usually there are the same width.
     * @param height        the height of two image, usually there are the same height.
     */
    public static void overlay(ByteBuffer inputImg, ByteBuffer depthImg, int width, int height)
    {
        NativeMethods.overlay(inputImg, depthImg, width, height);
    }
}
