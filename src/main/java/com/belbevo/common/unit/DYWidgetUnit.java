package com.belbevo.common.unit;

import android.view.View;

import java.util.HashMap;

// looks views up through the target, and remembers them until destroyed
public class DYWidgetUnit extends DYUnitBase {
    protected HashMap<Integer, View> mViews = new HashMap<Integer, View>();

    public View getView(int resId) {
        View view = mViews.get(resId);
        if (view == null) {
            view = mTarget.findView(resId);
            mViews.put(resId, view);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        mViews.clear();
    }
}
