/*
 * Turns a file URI into a media store URI by asking MediaScannerConnection to scan the file, and
 * delivers the result through an AsyncSubject. Connecting triggers onMediaScannerConnected, which
 * starts the scan. onScanCompleted then disconnects and finishes the subject. The scanner field
 * carries the connection between these callbacks and is overwritten by each scanFile call.
 */
package ru.gg.ringtonepicker;

import io.reactivex.Observable;
import io.reactivex.subjects.AsyncSubject;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import ru.gg.ringtonepicker.path.FilePathResolver;

/**
 * Makes sure a file is in the media store. The returned AsyncSubject gets the media URI through onNext and onComplete,
 * or an exception through onError.
 */
public final class MediaScanner {

    private final Context context;
    private MediaScannerConnection scanner;

    public MediaScanner(Context context) {
        this.context = context;
    }

    public final Observable<Uri> scanFile(final Uri uri) {
        final AsyncSubject<Uri> subject = AsyncSubject.create();
        try {
            // URIs already under the media authority need no scan and are emitted at once;
            // AsyncSubject keeps this value for later subscribers.
            if ("media".equals(uri.getAuthority())) {
                subject.onNext(uri);
                subject.onComplete();
                return subject;
            }
            String path = null;
            // For content URIs the file path is resolved first. If that yields nothing, or the URI
            // is not a content URI, the URI's own path is used.
            if ("content".equals(uri.getScheme())) {
                path = FilePathResolver.INSTANCE.resolvePath(this.context, uri);
            }
            if (TextUtils.isEmpty(path)) {
                path = uri.getPath();
            }
            final String filePath = path;
            this.scanner = new MediaScannerConnection(this.context, new MediaScannerConnection.MediaScannerConnectionClient() {
                public void onMediaScannerConnected() {
                    MediaScannerConnection connection = MediaScanner.this.scanner;
                    if (connection != null) {
                        connection.scanFile(filePath, null);
                    }
                }

                public void onScanCompleted(String path, Uri mediaUri) {
                    // Only the callback for the requested path disconnects and clears the field; a
                    // result for any other path signals an error.
                    if (TextUtils.equals(path, filePath)) {
                        MediaScannerConnection connection = MediaScanner.this.scanner;
                        if (connection != null) {
                            connection.disconnect();
                        }
                        MediaScanner.this.scanner = null;
                        // A null media URI means the scan did not add the file, and this is
                        // reported through onError.
                        if (mediaUri != null) {
                            subject.onNext(mediaUri);
                            subject.onComplete();
                            return;
                        }
                        subject.onError(new Exception("Unable to add media " + mediaUri));
                        return;
                    }
                    subject.onError(new Exception("Unable to add media " + mediaUri));
                }
            });
            MediaScannerConnection mediaScannerConnection = this.scanner;
            if (mediaScannerConnection != null) {
                mediaScannerConnection.connect();
            }
        } catch (Exception e) {
            subject.onError(e);
        }
        return subject;
    }
}
