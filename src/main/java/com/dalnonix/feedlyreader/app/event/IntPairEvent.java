/*
 * Holds an unread count and a starred unread count, both assigned directly and zero by default.
 */
package com.dalnonix.feedlyreader.app.event;

public class IntPairEvent {
    public int unreadCount;
    public int starredUnreadCount;
}
