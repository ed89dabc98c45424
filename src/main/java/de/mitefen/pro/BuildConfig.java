package de.mitefen.pro;

/**
 * Build constants. This is a release build, so debug-only paths such as the premium preview stay
 * shut.
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;

	private BuildConfig() {}
}
