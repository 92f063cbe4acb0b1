package io.norveno.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Each builder cast is only valid because as(Class) always creates an ImageRequestBuilder.
 */
@SuppressWarnings("unchecked")
public class ImageRequestManager extends com.bumptech.glide.RequestManager {

	public ImageRequestManager(com.bumptech.glide.Glide glide, com.bumptech.glide.manager.Lifecycle lifecycle, com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ImageRequestBuilder<Bitmap> asBitmap() {
		return (ImageRequestBuilder<Bitmap>) super.asBitmap();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ImageRequestBuilder<Drawable> asDrawable() {
		return (ImageRequestBuilder<Drawable>) super.asDrawable();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ImageRequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable> asGif() {
		return (ImageRequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable>) super.asGif();
	}

	@SuppressWarnings("unchecked")
	@Override
	public ImageRequestBuilder<Drawable> load(String string) {
		return (ImageRequestBuilder<Drawable>) super.load(string);
	}

	/**
	 * Options that are not already ImageRequestOptions are copied into a new one before being
	 * passed on, so the stored options always have this type.
	 */
	@Override
	protected void setRequestOptions(com.bumptech.glide.request.RequestOptions options) {
		if (options instanceof ImageRequestOptions) {
			super.setRequestOptions(options);
		} else {
			super.setRequestOptions(new ImageRequestOptions().apply(options));
		}
	}

	/**
	 * Every builder this manager hands out is created here, which is what makes the casts above
	 * hold.
	 */
	@Override
	public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
		return new ImageRequestBuilder<>(this.glide, this, resourceClass, this.context);
	}
}
