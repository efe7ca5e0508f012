/*
 * Adapts a loader for URL models so that it also accepts Uri models. Only http and https Uris are
 * reported as supported, and each one is converted to a UrlModel from its string form and passed
 * to the delegate. Factory sets this up by asking the registry for the loader that turns a
 * UrlModel into an InputStream.
 */
package app.uriloader;

import android.net.Uri;

import j$.util.DesugarCollections;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import options.Options;

public class UriLoader implements ModelLoader {

    private static final Set allowedSchemes = DesugarCollections.unmodifiableSet(new HashSet(Arrays.asList("http", "https")));

    private final ModelLoader delegate;

    public UriLoader(ModelLoader delegate) {
        this.delegate = delegate;
    }

    @Override
    public LoadData buildLoadData(Object model, int width, int height, Options options) {
        // The model is cast to Uri, so a model of any other type throws ClassCastException.
        return buildLoadDataForUri((Uri) model, width, height, options);
    }

    @Override
    public boolean isSupported(Object model) {
        return isSupportedUri((Uri) model);
    }

    public LoadData buildLoadDataForUri(Uri uri, int width, int height, Options options) {
        UrlModel urlModel = new UrlModel(uri.toString());
        return delegate.buildLoadData(urlModel, width, height, options);
    }

    public boolean isSupportedUri(Uri uri) {
        // Exact, case-sensitive set lookup; a Uri with no scheme returns false.
        return allowedSchemes.contains(uri.getScheme());
    }

    public static class Factory implements ModelLoaderFactory {

        @Override
        public ModelLoader build(ModelLoaderRegistry modelLoaderRegistry) {
            return new UriLoader(modelLoaderRegistry.getModelLoader(UrlModel.class, InputStream.class));
        }
    }
}
