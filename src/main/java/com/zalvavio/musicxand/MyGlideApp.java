package com.zalvavio.musicxand;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Application-wide Glide module; its annotation lets Glide generate the typed
 * request classes used by the app.
 */
@GlideModule
public class MyGlideApp extends AppGlideModule {
}
