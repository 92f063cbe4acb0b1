/*
 * Narrows Glide's request manager so every load returns the typed GlideRequest and every stored
 * option set is a GlideOptions. The as(Class) override is the only place builders are created. The
 * asBitmap, asDrawable, asGif and load(String) overrides just cast what the base class returns,
 * because Glide builds those requests through as(Class).
 */
package io.norveno.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Each builder cast is only valid because as(Class) always creates a GlideRequest.
 */
@SuppressWarnings("unchecked")
public class GlideRequests extends com.bumptech.glide.RequestManager {

	/**
	 * All arguments go straight to RequestManager; this subclass keeps no state of its own.
	 */
	public GlideRequests(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public GlideRequest<Bitmap> asBitmap() {
		return (GlideRequest<Bitmap>) super.asBitmap();
	}

	@SuppressWarnings("unchecked")
	@Override
	public GlideRequest<Drawable> asDrawable() {
		return (GlideRequest<Drawable>) super.asDrawable();
	}

	@SuppressWarnings("unchecked")
	@Override
	public GlideRequest<com.bumptech.glide.load.resource.gif.GifDrawable> asGif() {
		return (GlideRequest<com.bumptech.glide.load.resource.gif.GifDrawable>) super.asGif();
	}

	@SuppressWarnings("unchecked")
	@Override
	public GlideRequest<Drawable> load(String string) {
		// Glide's load(String) starts from asDrawable, so the result is a GlideRequest<Drawable>
		// made by as(Class), with the string as its model.
		return (GlideRequest<Drawable>) super.load(string);
	}

	/**
	 * Options that are not already GlideOptions are copied into a new one before being
	 * passed on, so the stored options always have this type.
	 */
	@Override
	protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
		if (options instanceof GlideOptions) {
			super.setRequestOptions(options);
		} else {
			super.setRequestOptions(new GlideOptions().apply(options));
		}
	}

	/**
	 * Every builder this manager hands out is created here, which is what makes the casts above
	 * hold.
	 */
	@Override
	public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
		return new GlideRequest<>(this.glide, this, resourceClass, this.context);
	}
}
