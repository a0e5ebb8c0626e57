package com.quatetor.mobile.util;

import okhttp3.case_;

class UpdaterInterceptor implements case_ {
}
