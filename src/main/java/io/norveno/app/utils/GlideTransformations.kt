package io.norveno.app.utils

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop

/** Glide bitmap transformations: crop to the requested size, and crop to a circle. */
typealias CropTransformation = CenterCrop
typealias CircleTransformation = CircleCrop
