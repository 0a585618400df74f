/*
 * Runs every AudioScreenTest check on the Audio529232 screen, whose resource arrays and files are
 * named with Audio529232.
 */
package com.fennelix.tahsin.quran.mp3;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio529232Test extends AudioScreenTest {

    @Override
    Class<? extends AndromoActivity> screenClass() {
        return Audio529232.class;
    }

    @Override
    String name() {
        return "Audio529232";
    }
}
