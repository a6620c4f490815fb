package com.dalnonix.feedlyreader.app.event;

/**
 * Posted when a mark-read request to the server has ended (success or failure).
 */
public class MarkReadFinishedEvent {
}
