package io.norveno.app.utils;

import android.content.Context;
import android.graphics.Bitmap;

import app.resources2.ui.svg.SvgBitmapDecoder;

import java.io.InputStream;

/**
 * Registers SvgBitmapDecoder so InputStream sources can be decoded to Bitmap.
 */
public class ImageLoaderModule extends d.b.a.s.a_2 {

	@Override
	public void a(Context context, d.b.a.e_2 glide, d.b.a.k_2 registry) {
		registry.c(InputStream.class, Bitmap.class, new SvgBitmapDecoder(glide));
	}

	@Override
	public boolean c() {
		return true;
	}
}
