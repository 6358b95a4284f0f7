/*
 * Stores twelve float values, nine named rotate parameters and three named trans parameters, in a
 * mutable object. It has a positional constructor and one getter and one setter per value. The
 * class does no arithmetic and no checks; it only carries the numbers from whoever fills it to
 * whoever reads it.
 */
package com.drarelio.api.iminect;

public class ImiRtIntrinsic {
    /**
     * The nine rotate fields and the three trans fields are independent, and nothing keeps them
     * consistent with each other.
     */
    private float rotateParam1;
    private float rotateParam2;
    private float rotateParam3;
    private float rotateParam4;
    private float rotateParam5;
    private float rotateParam6;
    private float rotateParam7;
    private float rotateParam8;
    private float rotateParam9;
    private float transParam1;
    private float transParam2;
    private float transParam3;

    /**
     * Takes all twelve values by position, rotate 1 to 9 and then trans 1 to 3. Every parameter is
     * a float, so arguments passed in the wrong order still compile and silently land in the wrong
     * fields.
     */
    public ImiRtIntrinsic(float rotateParam1, float rotateParam2, float rotateParam3, float rotateParam4, float rotateParam5, float rotateParam6, float rotateParam7, float rotateParam8, float rotateParam9, float transParam1, float transParam2, float transParam3) {
        this.rotateParam1 = rotateParam1;
        this.rotateParam2 = rotateParam2;
        this.rotateParam3 = rotateParam3;
        this.rotateParam4 = rotateParam4;
        this.rotateParam5 = rotateParam5;
        this.rotateParam6 = rotateParam6;
        this.rotateParam7 = rotateParam7;
        this.rotateParam8 = rotateParam8;
        this.rotateParam9 = rotateParam9;
        this.transParam1 = transParam1;
        this.transParam2 = transParam2;
        this.transParam3 = transParam3;
    }

    /**
     * Each getter returns its stored float as is, with no conversion.
     */
    public float getRotateParam1() {
        return rotateParam1;
    }

    public float getRotateParam2() {
        return rotateParam2;
    }

    public float getRotateParam3() {
        return rotateParam3;
    }

    public float getRotateParam4() {
        return rotateParam4;
    }

    public float getRotateParam5() {
        return rotateParam5;
    }

    public float getRotateParam6() {
        return rotateParam6;
    }

    public float getRotateParam7() {
        return rotateParam7;
    }

    public float getRotateParam8() {
        return rotateParam8;
    }

    public float getRotateParam9() {
        return rotateParam9;
    }

    public float getTransParam1() {
        return transParam1;
    }

    public float getTransParam2() {
        return transParam2;
    }

    public float getTransParam3() {
        return transParam3;
    }

    /**
     * The setters accept any float, including NaN and infinities, and change the object in place,
     * so every holder of a shared reference sees the new value.
     */
    public void setRotateParam1(float rotateParam1) {
        this.rotateParam1 = rotateParam1;
    }

    public void setRotateParam2(float rotateParam2) {
        this.rotateParam2 = rotateParam2;
    }

    public void setRotateParam3(float rotateParam3) {
        this.rotateParam3 = rotateParam3;
    }

    public void setRotateParam4(float rotateParam4) {
        this.rotateParam4 = rotateParam4;
    }

    public void setRotateParam5(float rotateParam5) {
        this.rotateParam5 = rotateParam5;
    }

    public void setRotateParam6(float rotateParam6) {
        this.rotateParam6 = rotateParam6;
    }

    public void setRotateParam7(float rotateParam7) {
        this.rotateParam7 = rotateParam7;
    }

    public void setRotateParam8(float rotateParam8) {
        this.rotateParam8 = rotateParam8;
    }

    public void setRotateParam9(float rotateParam9) {
        this.rotateParam9 = rotateParam9;
    }

    public void setTransParam1(float transParam1) {
        this.transParam1 = transParam1;
    }

    public void setTransParam2(float transParam2) {
        this.transParam2 = transParam2;
    }

    public void setTransParam3(float transParam3) {
        this.transParam3 = transParam3;
    }
}
