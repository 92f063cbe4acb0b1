/*
 * A Glide application module that registers an SVG decoder turning an InputStream into a Bitmap,
 * and keeps manifest module parsing enabled.
 */
package io.norveno.app.utils;

import android.content.Context;
import android.graphics.Bitmap;

import app.resources2.ui.svg.SvgBitmapDecoder;

import java.io.InputStream;

@com.bumptech.glide.annotation.GlideModule
public class ImageLoaderModule extends com.bumptech.glide.module.AppGlideModule {

	@Override
	public void registerComponents(Context context, com.bumptech.glide.Glide glide, com.bumptech.glide.Registry registry) {
		// prepend places this decoder ahead of Glide's built-in InputStream decoders, so it is
		// tried first.
		registry.prepend(InputStream.class, Bitmap.class, new SvgBitmapDecoder(glide));
	}

	@Override
	public boolean isManifestParsingEnabled() {
		return true;
	}
}
