/*
 * Declares an empty final class with no members.
 */
package com.fennelix.tahsin.quran.mp3;

public final class PlaceholderHolder {}
