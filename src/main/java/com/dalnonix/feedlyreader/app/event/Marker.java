/*
 * Empty class with no fields or methods, so its instances differ only by identity.
 */
package com.dalnonix.feedlyreader.app.event;

public class Marker {
}
