package com.priberex.audiocustomizer.service;

/**
 * Variant of {@link NotificationService} for versions older than Jelly Bean.
 *
 * @see NotificationServiceJB
 */
public class NotificationServicePreJB extends NotificationService {}
