package com.dalnonix.feedlyreader.app.event;

/**
 * Posted after subscriptions, tags or their unread counts changed, so the drawer reloads.
 */
public class RefreshDrawerEvent {
}
