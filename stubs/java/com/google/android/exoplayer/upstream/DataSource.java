// Stands in for ExoPlayer v1's DataSource: opens a URI's bytes.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    InputStream open(String uri) throws IOException;
}
