/*
 * Keeps a static registry of helper units for each target, with each target's units keyed by class
 * name. addUnit builds a unit, binds it to the target and runs onLoad. getUnit finds it again, and
 * the remove methods run onDestroy before dropping entries. Targets must call removeAllUnits when
 * done, or the static map keeps them reachable.
 */
package com.belbevo.common.unit;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class DYUnit {
    public static interface Target {
        View findView(int resId);
    }

    /**
     * The outer key is the target itself, compared by equals and hashCode. The inner key is the
     * unit's fully qualified class name, so a target holds at most one unit per class.
     */
    protected static HashMap<Object, HashMap<String, DYUnitBase>> mTargets = new HashMap<Object, HashMap<String, DYUnitBase>>();

    public static <T> T addUnit(Target target, Class<T> type) {
        HashMap<String, DYUnitBase> targetUnits = mTargets.get(target);
        if (targetUnits == null) {
            targetUnits = new HashMap<String, DYUnitBase>();
            mTargets.put(target, targetUnits);
        }

        DYUnitBase unit;
        T unitRet = null;

        try {
            unit = (DYUnitBase) type.newInstance();
            unit.setTarget(target);
            unit.onLoad();

            // This overwrites an earlier unit of the same class without calling its onDestroy. If
            // instantiation fails, nothing is stored and null is returned, though the target's
            // empty table stays registered.
            targetUnits.put(type.getName(), unit);
            unitRet = (T) unit;
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return unitRet;
    }

    public static <T> T getUnit(Target target, Class<T> type) {
        HashMap<String, DYUnitBase> targetUnits = mTargets.get(target);
        if (targetUnits == null) {
            return null;
        }

        return (T) targetUnits.get(type.getName());
    }

    public static <T> void removeUnit(Target target, Class<T> type) {
        HashMap<String, DYUnitBase> targetUnits = mTargets.get(target);
        if (targetUnits == null) {
            return;
        }

        DYUnitBase unit = targetUnits.get(type.getName());
        if (unit != null) {
            unit.onDestroy();
            targetUnits.remove(type.getName());
        }
    }

    public static void removeAllUnits(Target target) {
        HashMap<String, DYUnitBase> targetUnits = mTargets.get(target);
        if (targetUnits == null) {
            return;
        }

        for (Map.Entry<String, DYUnitBase> entry : targetUnits.entrySet()) {
            DYUnitBase unit = entry.getValue();
            unit.onDestroy();
        }

        targetUnits.clear();
        mTargets.remove(target);
    }
}
