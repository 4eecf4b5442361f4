package ru.gg.lib.core;

import android.app.Application;

/**
 * The library's start-up, run once from the application's onCreate.
 */
public class AppInitializer {
	public static void init(Application app) {
		PromoManager.init(app);
	}
}
