/*
 * Checks DYUnit's per-target registry of units and DYWidgetUnit's view cache. A unit added for one
 * target and class must be found only under that pair, and removeUnit and removeAllUnits must
 * forget it and empty its cache. CountingTarget records how often findView is asked for each id,
 * which tells a cached view apart from a fresh lookup.
 */
package com.belbevo.common.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DYUnitTest {
    // a target that counts its lookups
    static class CountingTarget implements DYUnit.Target {
        final HashMap<Integer, Integer> lookups = new HashMap<Integer, Integer>();

        @Override
        public View findView(int resId) {
            lookups.merge(resId, 1, Integer::sum);
            return new View(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void unitsAreKeptPerTargetAndTypeAndDestroyedOnRemoval() {
        CountingTarget a = new CountingTarget();
        CountingTarget b = new CountingTarget();
        DYWidgetUnit unitA = DYUnit.addUnit(a, DYWidgetUnit.class);
        assertNotNull(unitA);
        assertSame(unitA, DYUnit.getUnit(a, DYWidgetUnit.class));
        assertNull(DYUnit.getUnit(b, DYWidgetUnit.class));
        // Lookup is by exact class: the registered DYWidgetUnit is not returned when its base
        // class DYUnitBase is asked for.
        assertNull(DYUnit.getUnit(a, DYUnitBase.class));

        // views are looked up through the target once, until the unit is destroyed
        View v = unitA.getView(7);
        assertSame(v, unitA.getView(7));
        assertEquals(1, (int) a.lookups.get(7));
        DYUnit.removeUnit(a, DYWidgetUnit.class);
        assertNull(DYUnit.getUnit(a, DYWidgetUnit.class));
        unitA.getView(7);
        // The count going from 1 to 2 shows that removal destroyed the unit, clearing its cache,
        // so the unit the test still holds looks the view up again.
        assertEquals(2, (int) a.lookups.get(7));

        DYWidgetUnit unitB = DYUnit.addUnit(b, DYWidgetUnit.class);
        DYUnit.addUnit(b, DYUnitBase.class);
        unitB.getView(3);
        // removeAllUnits must drop both of b's units and destroy the widget unit, as the second
        // lookup of id 3 below shows.
        DYUnit.removeAllUnits(b);
        assertNull(DYUnit.getUnit(b, DYWidgetUnit.class));
        assertNull(DYUnit.getUnit(b, DYUnitBase.class));
        unitB.getView(3);
        assertEquals(2, (int) b.lookups.get(3));
    }
}
