// What Glide's annotation processor would generate for the app's @GlideModule (ImageLoaderModule):
// this build runs no annotation processor, and Glide looks this class up by name.
package com.bumptech.glide;

import android.content.Context;

import io.norveno.app.utils.ImageLoaderModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor writes for the app's @GlideModule (ImageLoaderModule); Glide
 * looks this class up by name at start, so the module's SVG decoder gets registered.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
	private final ImageLoaderModule appGlideModule;

	public GeneratedAppGlideModuleImpl(Context context) {
		appGlideModule = new ImageLoaderModule();
	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		appGlideModule.applyOptions(context, builder);
	}

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		appGlideModule.registerComponents(context, glide, registry);
	}

	@Override
	public boolean isManifestParsingEnabled() {
		return appGlideModule.isManifestParsingEnabled();
	}

	@Override
	Set<Class<?>> getExcludedModuleClasses() {
		return Collections.emptySet();
	}
}
