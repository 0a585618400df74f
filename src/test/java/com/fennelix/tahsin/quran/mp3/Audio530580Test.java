/*
 * Runs every AudioScreenTest check on the Audio530580 screen, whose resource arrays and files are
 * named with Audio530580.
 */
package com.fennelix.tahsin.quran.mp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio530580Test extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio530580.class;
    }

    @Override
    String name() {
        return "Audio530580";
    }
}
