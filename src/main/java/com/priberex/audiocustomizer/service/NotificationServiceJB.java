package com.priberex.audiocustomizer.service;

/**
 * Variant of {@link NotificationService} for Jelly Bean and newer.
 */
public class NotificationServiceJB extends NotificationService {
}
