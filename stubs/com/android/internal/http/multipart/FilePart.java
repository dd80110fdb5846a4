// Stand-in for Android's hidden com.android.internal.http.multipart (in no artifact): a file field
// (application/octet-stream, named by the file's name).
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.FileNotFoundException;

public class FilePart extends Part {

    private final String name;
    private final File file;

    public FilePart(String name, File file) throws FileNotFoundException {
        this.name = name;
        this.file = file;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addBinaryBody(name, file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
    }
}
