// Stand-in for androidx.core's FileProvider (an AAR): the content provider the manifest declares under
// the authority AUTHORITY, serving the cache folders res/xml/file_paths.xml names. d(context, file) =
// getUriForFile gives a file's content:// URI; openFile and getType serve it to other apps.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {

    public static final String AUTHORITY = "de.elbetec.gg.fileprovider";
    // the names and cache folders of res/xml/file_paths.xml
    private static final String[] ROOTS = {"attachments", "photos"};

    /**
     * Unlike androidx's getUriForFile, which takes the authority as an argument and reads its
     * roots from the provider's XML metadata, this stub always uses the fixed AUTHORITY and looks
     * only in the cache folders named in ROOTS.
     */
    public static Uri d(Context context, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String root : ROOTS) {
                String rootPath = new File(context.getCacheDir(), root).getCanonicalPath() + "/";
                if (path.startsWith(rootPath)) {
                    return new Uri.Builder().scheme("content").authority(AUTHORITY)
                            .appendPath(root).appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/")).build();
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File fileOf(Uri uri) {
        String root = uri.getPathSegments().get(0);
        return new File(new File(getContext().getCacheDir(), root), uri.getPath().substring(root.length() + 2));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = fileOf(uri).getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    // the display name and size, as receiving apps ask for them
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection is ignored here, so both columns always come back, whereas androidx's
        // FileProvider returns only the columns asked for.
        File file = fileOf(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return fileOf(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
