/*
 * Checks how the cursor of the shipped three-track playlist moves under automatic and manual
 * advance, one-track repeat, previous and a fixed shuffle order, setting the public mode and order
 * fields directly between calls.
 */
package com.selritra.OST.Naruto.Shippuden;

import static com.selritra.OST.Naruto.Shippuden.Playlist.Advance.AUTOMATIC;
import static com.selritra.OST.Naruto.Shippuden.Playlist.Advance.MANUAL;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void theCursorMovesByRepeatModeAndShuffleOrder() {
        Playlist p = PlaylistManagerTest.shipped(RuntimeEnvironment.getApplication());
        assertTrue(p.advance(AUTOMATIC));
        assertEquals(0, p.getIndex());
        p.setCurrentIndex(2);
        assertTrue(p.advance(MANUAL)); // next wraps round
        assertEquals(0, p.getIndex());
        // With ONE_TRACK, automatic advance keeps index 0, while previous from 0 still wraps back
        // to the last track, 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(AUTOMATIC));
        assertEquals(0, p.getIndex());
        p.previous();
        assertEquals(2, p.getIndex());

        p.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2,0,1 and index 2, manual next goes to 0, then 1, then wraps to 2, and
        // previous from 2 steps round to 1, so manual moves follow the order though repeatMode is
        // still ONE_TRACK.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.advance(MANUAL);
        assertEquals(0, p.getIndex());
        p.advance(MANUAL);
        p.advance(MANUAL);
        assertEquals(2, p.getIndex());
        p.previous();
        assertEquals(1, p.getIndex());
    }
}
