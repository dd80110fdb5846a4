// Stand-in for Android's hidden com.android.internal.http.multipart (in no artifact): one part of
// a multipart/form-data body. The parts hand themselves to Apache httpmime, which writes the body.
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class Part {

    abstract void addTo(MultipartEntityBuilder builder);
}
