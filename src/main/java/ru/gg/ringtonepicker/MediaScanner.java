package ru.gg.ringtonepicker;

import a.b.c_2;
import a.b.h.a_2;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import ru.gg.ringtonepicker.path.FilePathResolver;

/**
 * Makes sure a file is in the media store. The returned a_2 gets the media URI through a_ and f_,
 * or an exception through a.
 */
public final class MediaScanner {

    private final Context context;
    private MediaScannerConnection scanner;

    public MediaScanner(Context context) {
        this.context = context;
    }

    public final c_2<Uri> scanFile(final Uri uri) {
        final a_2 subject = a_2.c();
        try {
            // URIs under the media authority are already in the media store, so they are passed
            // through without a scan.
            if ("media".equals(uri.getAuthority())) {
                subject.a_(uri);
                subject.f_();
                return (c_2) subject;
            }
            String path = null;
            if ("content".equals(uri.getScheme())) {
                path = FilePathResolver.INSTANCE.resolvePath(this.context, uri);
            }
            // Falls back to the URI's own path when resolving gave nothing or the scheme was not
            // content.
            if (TextUtils.isEmpty((CharSequence) path)) {
                path = uri.getPath();
            }
            final String filePath = path;
            // Kept in a field so the callbacks, which arrive after connect(), can reach the
            // connection.
            this.scanner = new MediaScannerConnection(this.context, new MediaScannerConnection.MediaScannerConnectionClient() {
                public void onMediaScannerConnected() {
                    MediaScannerConnection connection = MediaScanner.this.scanner;
                    if (connection != null) {
                        // Scanning can only start once the connection is up. A null MIME type lets
                        // the scanner infer it from the file extension.
                        connection.scanFile(filePath, (String) null);
                    }
                }

                public void onScanCompleted(String path, Uri mediaUri) {
                    // Only the requested file's completion ends the scan. The connection is then
                    // dropped and the field cleared.
                    if (TextUtils.equals(path, filePath)) {
                        MediaScannerConnection connection = MediaScanner.this.scanner;
                        if (connection != null) {
                            connection.disconnect();
                        }
                        MediaScanner.this.scanner = null;
                        // A null mediaUri means the file was not added.
                        if (mediaUri != null) {
                            subject.a_(mediaUri);
                            subject.f_();
                            return;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Unable to add media ");
                        stringBuilder.append(mediaUri);
                        subject.a(new Exception(stringBuilder.toString()));
                        return;
                    }
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("Unable to add media ");
                    stringBuilder2.append(mediaUri);
                    subject.a(new Exception(stringBuilder2.toString()));
                }
            });
            MediaScannerConnection mediaScannerConnection = this.scanner;
            if (mediaScannerConnection != null) {
                // The connection is asynchronous. The result arrives later through
                // onMediaScannerConnected and onScanCompleted.
                mediaScannerConnection.connect();
            }
        } catch (Exception e) {
            subject.a((Throwable) e);
        }
        return (c_2) subject;
    }
}
