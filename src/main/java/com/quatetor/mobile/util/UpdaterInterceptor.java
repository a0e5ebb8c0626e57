/*
 * OkHttp interceptor that passes each request on unchanged and returns the chain's response.
 */
package com.quatetor.mobile.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

class UpdaterInterceptor implements Interceptor {
  @Override public Response intercept(Chain chain) throws IOException {
    return chain.proceed(chain.request());
  }
}
