package com.dalnonix.feedlyreader.app.event;

/**
 * Posted after a drawer item was chosen and the host told of it.
 */
public class DrawerSelectionEvent {
}
