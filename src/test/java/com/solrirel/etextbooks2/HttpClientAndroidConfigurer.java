package com.solrirel.etextbooks2;

import javax.inject.Inject;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (META-INF/services): android-all carries a few old org.apache.http classes,
 * which Robolectric's sandbox would prefer over httpclient's. The app runs on httpclient 4.5, so the
 * sandbox leaves org.apache.http to the test class path.
 */
public class HttpClientAndroidConfigurer extends AndroidConfigurer {

    @Inject
    public HttpClientAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http");
    }
}
