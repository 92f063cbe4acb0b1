package io.norveno.app.utils;

import android.content.Context;

/**
 * Overrides narrow return types so chained calls stay typed as ImageRequestBuilder.
 */
public class ImageRequestBuilder<TranscodeType> extends d.b.a.l_2<TranscodeType> implements Cloneable {
	ImageRequestBuilder(d.b.a.e_2 glide, d.b.a.m glideRequests, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, glideRequests, transcodeClass, context);
	}

	/**
	 * u, b and t call super and then return this, so the builder instance never changes.
	 */
	@Override
	public ImageRequestBuilder<TranscodeType> u(String url) {
		super.u(url);
		return this;
	}

	@Override
	public ImageRequestBuilder<TranscodeType> b(d.b.a.u.e_2 options) {
		super.b(options);
		return this;
	}

	@Override
	public ImageRequestBuilder<TranscodeType> clone() {
		return (ImageRequestBuilder<TranscodeType>) super.clone();
	}

	@Override
	public ImageRequestBuilder<TranscodeType> t(Object model) {
		super.t(model);
		return this;
	}
}
