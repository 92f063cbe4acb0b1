package io.norveno.app.utils;

import android.graphics.Bitmap;

/**
 * Every override only narrows the return type, so chained calls keep returning
 * ImageRequestOptions.
 */
public final class ImageRequestOptions extends d.b.a.u.e_2 implements Cloneable {

	@Override
	public final ImageRequestOptions clone() {return (ImageRequestOptions) super.clone();}

	@Override
	public final ImageRequestOptions e(Class<?> clazz) {return (ImageRequestOptions) super.e(clazz);}

	@Override
	public final ImageRequestOptions g(d.b.a.q.o.i_2 strategy) {return (ImageRequestOptions) super.g(strategy);}

	@Override
	public final ImageRequestOptions k(d.b.a.q.q.c.j_2 strategy) {return (ImageRequestOptions) super.k(strategy);}

	@Override
	public final ImageRequestOptions l() {return (ImageRequestOptions) super.l();}

	/**
	 * Returns this rather than casting the super result, so the chain continues on this same
	 * instance.
	 */
	@Override
	public final ImageRequestOptions X() {
		super.X();
		return this;
	}

	@Override
	public final ImageRequestOptions Y() {return (ImageRequestOptions) super.Y();}

	@Override
	public final ImageRequestOptions Z() {return (ImageRequestOptions) super.Z();}

	@Override
	public final ImageRequestOptions a0() {return (ImageRequestOptions) super.a0();}

	@Override
	public final ImageRequestOptions f0(int width, int height) {return (ImageRequestOptions) super.f0(width, height);}

	@Override
	public final ImageRequestOptions g0(int priority) {return (ImageRequestOptions) super.g0(priority);}

	@Override
	public final ImageRequestOptions h0(d.b.a.i_2 priority) {return (ImageRequestOptions) super.h0(priority);}

	@Override
	public final <T> ImageRequestOptions m0(d.b.a.q.i_2<T> option, T value) {
		return (ImageRequestOptions) super.m0(option, value);
	}

	@Override
	public final ImageRequestOptions n0(d.b.a.q.h_2 key) {return (ImageRequestOptions) super.n0(key);}

	@Override
	public final ImageRequestOptions p0(float sizeMultiplier) {return (ImageRequestOptions) super.p0(sizeMultiplier);}

	@Override
	public final ImageRequestOptions q0(boolean skipMemoryCache) {return (ImageRequestOptions) super.q0(skipMemoryCache);}

	@Override
	public final ImageRequestOptions r0(d.b.a.q.m<Bitmap> transformation) {return (ImageRequestOptions) super.r0(transformation);}

	@Override
	public final ImageRequestOptions x0(boolean isTransformationRequired) {
		return (ImageRequestOptions) super.x0(isTransformationRequired);
	}

	/**
	 * Merges other into this instance; ImageRequestManager.v relies on this to wrap foreign
	 * options.
	 */
	@Override
	public final ImageRequestOptions b(d.b.a.u.e_2 other) {
		return (ImageRequestOptions) super.b(other);
	}

	@Override
	public final ImageRequestOptions c() {
		return (ImageRequestOptions) super.c();
	}
}
