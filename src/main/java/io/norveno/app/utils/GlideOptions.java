package io.norveno.app.utils;

import android.graphics.Bitmap;

/**
 * Every override only narrows the return type, so chained calls keep returning
 * GlideOptions.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

	@Override
	public final GlideOptions clone() {return (GlideOptions) super.clone();}

	@Override
	public final GlideOptions decode(Class<?> clazz) {return (GlideOptions) super.decode(clazz);}

	@Override
	public final GlideOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {return (GlideOptions) super.diskCacheStrategy(strategy);}

	@Override
	public final GlideOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {return (GlideOptions) super.downsample(strategy);}

	@Override
	public final GlideOptions dontTransform() {return (GlideOptions) super.dontTransform();}

	/**
	 * Returns this rather than casting the super result, so the chain continues on this same
	 * instance.
	 */
	@Override
	public final GlideOptions lock() {
		super.lock();
		return this;
	}

	@Override
	public final GlideOptions optionalCenterCrop() {return (GlideOptions) super.optionalCenterCrop();}

	@Override
	public final GlideOptions optionalCircleCrop() {return (GlideOptions) super.optionalCircleCrop();}

	@Override
	public final GlideOptions optionalFitCenter() {return (GlideOptions) super.optionalFitCenter();}

	@Override
	public final GlideOptions override(int width, int height) {return (GlideOptions) super.override(width, height);}

	@Override
	public final GlideOptions placeholder(int resourceId) {return (GlideOptions) super.placeholder(resourceId);}

	@Override
	public final GlideOptions priority(com.bumptech.glide.Priority priority) {return (GlideOptions) super.priority(priority);}

	@Override
	public final <T> GlideOptions set(com.bumptech.glide.load.Option<T> option, T value) {
		return (GlideOptions) super.set(option, value);
	}

	@Override
	public final GlideOptions signature(com.bumptech.glide.load.Key key) {return (GlideOptions) super.signature(key);}

	@Override
	public final GlideOptions sizeMultiplier(float sizeMultiplier) {return (GlideOptions) super.sizeMultiplier(sizeMultiplier);}

	@Override
	public final GlideOptions skipMemoryCache(boolean skipMemoryCache) {return (GlideOptions) super.skipMemoryCache(skipMemoryCache);}

	@Override
	public final GlideOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {return (GlideOptions) super.transform(transformation);}

	@Override
	public final GlideOptions useAnimationPool(boolean flag) {
		return (GlideOptions) super.useAnimationPool(flag);
	}

	/**
	 * Merges other into this instance; GlideRequests.setRequestOptions relies on this to wrap foreign
	 * options.
	 */
	@Override
	public final GlideOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> other) {
		return (GlideOptions) super.apply(other);
	}

	@Override
	public final GlideOptions autoClone() {
		return (GlideOptions) super.autoClone();
	}
}
