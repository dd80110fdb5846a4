// Stand-in for Android's hidden com.android.internal.http.multipart (in no artifact): a
// multipart/form-data request body of the given parts, built and written by Apache httpmime.
package com.android.internal.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpParams;

public class MultipartEntity extends HttpEntityWrapper {

    /**
     * The params are the request's; the boundary is httpmime's own.
     */
    public MultipartEntity(Part[] parts, HttpParams params) {
        super(build(parts));
    }

    private static HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Part part : parts) {
            part.addTo(builder);
        }
        return builder.build();
    }
}
