package io.norveno.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Each builder cast is only valid because k always creates an ImageRequestBuilder.
 */
@SuppressWarnings("unchecked")
public class ImageRequestManager extends d.b.a.m {

	public ImageRequestManager(d.b.a.e_2 glide, d.b.a.r.h_2 lifecycle, d.b.a.r.m requestTracker, Context context) {
		super(glide, lifecycle, requestTracker, context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ImageRequestBuilder<Bitmap> l() {
		return (ImageRequestBuilder<Bitmap>) super.l();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ImageRequestBuilder<Drawable> n() {
		return (ImageRequestBuilder<Drawable>) super.n();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ImageRequestBuilder<d.b.a.q.q.g.c_2> o() {
		return (ImageRequestBuilder<d.b.a.q.q.g.c_2>) super.o();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ImageRequestBuilder<Drawable> s(String string) {
		return (ImageRequestBuilder<Drawable>) super.s(string);
	}

	/**
	 * Options that are not already ImageRequestOptions are copied into a new one before being
	 * passed on, so the stored options always have this type.
	 */
	@Override
	protected void v(d.b.a.u.e_2 options) {
		if (options instanceof ImageRequestOptions) {
			super.v(options);
		} else {
			super.v(new ImageRequestOptions().b(options));
		}
	}

	/**
	 * Every builder this manager hands out is created here, which is what makes the casts above
	 * hold.
	 */
	@Override
	public <ResourceType> ImageRequestBuilder<ResourceType> k(Class<ResourceType> resourceClass) {
		return new ImageRequestBuilder<>(this.a, this, resourceClass, this.b);
	}
}
