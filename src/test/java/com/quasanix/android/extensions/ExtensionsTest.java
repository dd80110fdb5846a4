/*
 * Checks the Kotlin extension helpers called from Java through their generated file classes:
 * moving a list item, reading bits of a byte, copying a list and building a ColorStateList from
 * state/colour pairs. Each test builds its own input, so the tests share no state and may run in
 * any order.
 */
package com.quasanix.android.extensions;

import static org.junit.Assert.assertEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.ranges.IntRange;

@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    /**
     * Moving index 0 to 2 in a,b,c,d removes "a" and re-inserts it at index 2, so b and c each
     * shift down by one to give b,c,a,d. Moving index 2 back to 0 undoes it exactly, which shows
     * move is symmetric.
     */
    @Test
    public void moveShiftsTheItemsBetween() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
        ArrayListExtensionsKt.move(list, 0, 2);
        assertEquals(Arrays.asList("b", "c", "a", "d"), list);
        ArrayListExtensionsKt.move(list, 2, 0);
        assertEquals(Arrays.asList("a", "b", "c", "d"), list);
    }

    @Test
    public void bitsKeepTheirPositions() {
        // 1010_0110 has bits 1, 2, 5 and 7 set. The range 5..7 keeps bits 7 and 5 in place rather
        // than shifting them down, giving 1010_0000. Bits 1, 2 and 3 give 0000_0110 because bit 3
        // is clear.
        byte b = (byte) 0b1010_0110;
        assertEquals(0b1010_0000, ByteExtensionsKt.getBitRange(b, new IntRange(5, 7)));
        assertEquals(0b0000_0110, ByteExtensionsKt.getBits(b, 1, 2, 3));
    }

    @Test
    public void copyIsNotChangedWithTheSource() {
        List<String> source = new ArrayList<>(Arrays.asList("a", "b"));
        // The source grows after the copy is taken, and the copy must still hold two items, so
        // copyOf cannot return a view of the source.
        List<String> copy = CollectionsExtensionsKt.copyOf(source);
        source.add("c");
        assertEquals(Arrays.asList("a", "b"), copy);
    }

    @Test
    public void colorStateListPairsStatesWithColors() {
        // ColorStateList takes the first spec that matches a state set, and an empty spec matches
        // every state set. The empty spec therefore has to come last to act as the default.
        ColorStateList list = ColorStateListUtilsKt.colorStateListOf(
                new Pair<>(new int[]{android.R.attr.state_pressed}, Color.RED),
                new Pair<>(new int[0], Color.BLUE));
        assertEquals(Color.RED, list.getColorForState(new int[]{android.R.attr.state_pressed}, 0));
        assertEquals(Color.BLUE, list.getColorForState(new int[0], 0));
    }
}
