package io.norveno.app.utils;

import android.content.Context;

/**
 * Overrides narrow return types so chained calls stay typed as GlideRequest.
 */
public class GlideRequest<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
	GlideRequest(com.bumptech.glide.Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * load, apply and load(Object) call super and then return this, so the builder instance never changes.
	 */
	@Override
	public GlideRequest<TranscodeType> load(String url) {
		super.load(url);
		return this;
	}

	@Override
	public GlideRequest<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> options) {
		super.apply(options);
		return this;
	}

	@Override
	public GlideRequest<TranscodeType> clone() {
		return (GlideRequest<TranscodeType>) super.clone();
	}

	@Override
	public GlideRequest<TranscodeType> load(Object model) {
		super.load(model);
		return this;
	}
}
