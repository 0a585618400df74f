package com.fennelix.tahsin.quran.mp3;

import android.app.Application;

/**
 * Base of the application class. It adds nothing to Application: the push-message service it is
 * named after is not part of this app.
 */
public class AirBopApplication extends Application {
}
