/*
 * Base class for units: it holds the target it is given and offers empty load and destroy hooks.
 */
package com.belbevo.common.unit;

public class DYUnitBase {
    protected DYUnit.Target mTarget = null;

    public void setTarget(DYUnit.Target target) {
        mTarget = target;
    }

    public void onLoad() {
    }

    public void onDestroy() {
    }
}
