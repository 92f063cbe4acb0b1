package io.norveno.app.utils;

import android.graphics.Bitmap;

/**
 * Every override only narrows the return type, so chained calls keep returning
 * ImageRequestOptions.
 */
public final class ImageRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

	@Override
	public final ImageRequestOptions clone() {return (ImageRequestOptions) super.clone();}

	@Override
	public final ImageRequestOptions decode(Class<?> clazz) {return (ImageRequestOptions) super.decode(clazz);}

	@Override
	public final ImageRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {return (ImageRequestOptions) super.diskCacheStrategy(strategy);}

	@Override
	public final ImageRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {return (ImageRequestOptions) super.downsample(strategy);}

	@Override
	public final ImageRequestOptions dontTransform() {return (ImageRequestOptions) super.dontTransform();}

	/**
	 * Returns this rather than casting the super result, so the chain continues on this same
	 * instance.
	 */
	@Override
	public final ImageRequestOptions lock() {
		super.lock();
		return this;
	}

	@Override
	public final ImageRequestOptions optionalCenterCrop() {return (ImageRequestOptions) super.optionalCenterCrop();}

	@Override
	public final ImageRequestOptions optionalCircleCrop() {return (ImageRequestOptions) super.optionalCircleCrop();}

	@Override
	public final ImageRequestOptions optionalFitCenter() {return (ImageRequestOptions) super.optionalFitCenter();}

	@Override
	public final ImageRequestOptions override(int width, int height) {return (ImageRequestOptions) super.override(width, height);}

	@Override
	public final ImageRequestOptions placeholder(int resourceId) {return (ImageRequestOptions) super.placeholder(resourceId);}

	@Override
	public final ImageRequestOptions priority(com.bumptech.glide.Priority priority) {return (ImageRequestOptions) super.priority(priority);}

	@Override
	public final <T> ImageRequestOptions set(com.bumptech.glide.load.Option<T> option, T value) {
		return (ImageRequestOptions) super.set(option, value);
	}

	@Override
	public final ImageRequestOptions signature(com.bumptech.glide.load.Key key) {return (ImageRequestOptions) super.signature(key);}

	@Override
	public final ImageRequestOptions sizeMultiplier(float sizeMultiplier) {return (ImageRequestOptions) super.sizeMultiplier(sizeMultiplier);}

	@Override
	public final ImageRequestOptions skipMemoryCache(boolean skipMemoryCache) {return (ImageRequestOptions) super.skipMemoryCache(skipMemoryCache);}

	@Override
	public final ImageRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {return (ImageRequestOptions) super.transform(transformation);}

	@Override
	public final ImageRequestOptions useAnimationPool(boolean flag) {
		return (ImageRequestOptions) super.useAnimationPool(flag);
	}

	/**
	 * Merges other into this instance; ImageRequestManager.setRequestOptions relies on this to wrap foreign
	 * options.
	 */
	@Override
	public final ImageRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> other) {
		return (ImageRequestOptions) super.apply(other);
	}

	@Override
	public final ImageRequestOptions autoClone() {
		return (ImageRequestOptions) super.autoClone();
	}
}
