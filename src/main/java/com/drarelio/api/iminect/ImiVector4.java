package com.drarelio.api.iminect;

/**
 * A point (x, y, z, w) of the skeleton and the coordinate conversions.
 */
public class ImiVector4 {
    private float x;
    private float y;
    private float z;
    private float w;

    public ImiVector4(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }
}
