package de.elbetec.libs.common.filesystem;

import security.ClickHandler;
import security.ItemClickListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.elbetec.libs.common.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

/**
 * File system operations
 * Shared preference operations
 */
public class Filesystem {

    private static final String TAG = "fs:";

    /**
     * deleting files from cache directory
     *
     * @param context Android context object
     * @param path    relative file name
     */
    public static void deleteCacheFile(Context context, String path) {
        // The relative path is resolved against the cache directory; if no application context can
        // be found, getCachePath returns null and new File(null) throws a NullPointerException
        // here.
        File file = new File(getCachePath(path, context));
        // A directory is removed together with everything below it, not just when it is empty.
        deleteDirRecursive(file);
    }

    /**
     * parameter-based file deleting method
     *
     * @param context Android context object
     * @param path    absolute file name
     */
    public static void deleteFile(Context context, String path) {
        // The context is never used; the path is taken as it is given.
        File file = new File(path);
        deleteDirRecursive(file);
    }

    /**
     * returns the content of an asset object (file) as string
     *
     * @param filename any filename in the asset package
     * @return the objects file content, null if not found
     */
    public static String getAssetContent(String filename) {
        try {
            return getAssetContent(CommonUtils.getApplicationUsingReflection(), filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a the path of a cache file from application reflection object
     *
     * @param filename filename
     * @return absolute path of the cache file, null if no context is available
     */
    public static String getCachePath(String filename) {
        return getCachePath(filename, null);
    }

    /**
     * Returns the encrypted shared preferences opened with the master key alias,
     * null if the alias or the preferences cannot be created.
     *
     * @param context Android context object
     * @return encrypted shared preferences or null
     */
    public static ClickHandler getEncryptedSharedPreferences(Context context) {
        // A failure while looking up the alias and a null alias both end in a null result, so
        // callers have to check for null.
        String masterKeyAlias = null;
        try {
            masterKeyAlias = ItemClickListener.getMasterKeyAlias();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (masterKeyAlias == null) {
            return null;
        }
        ClickHandler sharedPreferences = null;
        try {
            // A failure to create the preferences is printed and turned into a null return; it
            // does not reach the caller.
            sharedPreferences = ClickHandler.create(
                    context,
                    masterKeyAlias);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }
        return sharedPreferences;
    }

    /**
     * Opens the preferences under the "shared_preferences_name" i18n value when that key exists,
     * otherwise under "main". Data written under one name cannot be read after a switch to the
     * other.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(
                CommonUtils.hasI18nKey("shared_preferences_name")
                        ? CommonUtils.i18n("shared_preferences_name")
                        : "main",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Returns a the path of a cache file frome a given context
     *
     * @param filename filename
     * @param context  the context to read from
     * @return absolute path of the cache file, null if no context is available
     */
    public static String getCachePath(String filename, Context context) {
        Context application;
        try {
            // A null context falls back to the application found by reflection; if that lookup
            // throws, the method returns null instead of a path.
            application = context == null
                    ? CommonUtils.getApplicationUsingReflection().getApplicationContext()
                    : context;
        } catch (Exception e) {
            return null;
        }
        String cacheDir = application.getCacheDir().getAbsolutePath();
        // The filename is appended after a '/' without any checks, so a name containing ".." or a
        // leading '/' can point outside the cache directory.
        return cacheDir + '/' + filename;
    }

    /**
     * deleting files from cache directory
     *
     * @param path relative file name
     */
    public static void deleteCacheFile(String path) {
        try {
            deleteCacheFile(CommonUtils.getApplicationUsingReflection(), path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * parameter-based file deleting method
     *
     * @param path absolute file name
     */
    public static void deleteFile(String path) {
        try {
            deleteFile(CommonUtils.getApplicationUsingReflection(), path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * returns the content of an asset object (file) as string
     *
     * @param context  any android context object
     * @param filename any filename in the asset package
     * @return the objects file content, null if not found
     */
    public static String getAssetContent(Context context, String filename) {
        InputStream inputStream = null;
        try {
            // The name is relative to the root of the assets folder; a missing asset gives null,
            // not an exception.
            inputStream = context.getAssets().open(filename);
            // readFileFromStream already closes the stream; the finally block closes it again,
            // which is harmless for an input stream.
            return readFileFromStream(inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static ClickHandler getEncryptedSharedPreferences() {
        try {
            return getEncryptedSharedPreferences(CommonUtils.getApplicationUsingReflection());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SharedPreferences getSharedPreferences() {
        try {
            return getSharedPreferences(CommonUtils.getApplicationUsingReflection());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
        File copy method
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // An existing destination is truncated and overwritten, not appended to.
            out = new FileOutputStream(dst);
            // Copies in 8 KB chunks. The loop stops on a read of 0 or -1, so a 5000 byte file is
            // copied in one pass.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            // Any failure gives false, but a destination that was opened can be left partly
            // written.
            return false;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void deleteDirRecursive(File fileOrDirectory) {
        // Does nothing when the path does not exist. Delete failures are ignored, so a directory
        // that still holds an undeletable child stays in place.
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                // get children
                Log.d(TAG, "removing directory: " + fileOrDirectory.getAbsolutePath());
                File[] children = fileOrDirectory.listFiles();
                // listFiles returns null on an I/O error; the directory is then left as it is, and
                // deleting the non-empty directory later fails silently.
                if (children != null) {
                    // recursive remove
                    for (File child : children) {
                        deleteDirRecursive(child);
                    }
                }
            }
            // remove file object
            Log.d(TAG, "removing file: " + fileOrDirectory.getAbsolutePath());
            // Children are deleted before their parent because File.delete cannot remove a
            // non-empty directory.
            fileOrDirectory.delete();
        }
    }

    /**
     * Reads file content from an absolute filename.
     * Note that the file must exists and the android app must have necessary permissions.
     *
     * @param filename absolute file name
     * @return the file content, null if reading failed
     */
    public static String getFileContent(String filename) {
        String content = null;
        InputStream inputStream = null;
        try {
            File file = new File(filename);
            Log.d(TAG, "trying to read from " + file.getAbsolutePath() + " exists? " + file.exists());
            // A missing file throws FileNotFoundException, which is an IOException, so the method
            // logs it and returns null.
            inputStream = new FileInputStream(file);
            content = readFileFromStream(inputStream);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * returns true if asset object found
     *
     * @param context  any android context object
     * @param filename any filename in the asset package
     * @return true if the asset exists, false otherwise
     */
    public static boolean hasAsset(Context context, String filename) {
        try {
            // Only the top level of the assets folder is searched, so a name in a subfolder such
            // as "a/b.txt" never matches.
            String[] list = context.getAssets().list("");
            for (String name : list) {
                if (name.equals(filename)) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * @param in the input stream
     * @return the stream content with lines joined by '\n', null on read error
     */
    private static String readFileFromStream(InputStream in) {
        StringBuilder sb;
        boolean first = true;
        BufferedReader reader = null;
        try {
            sb = new StringBuilder();
            // Bytes are decoded with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(in));
            String currentLine;
            // readLine strips line terminators and lines are joined with '\n', so "a\r\nb\n" comes
            // back as "a\nb": the final newline and any CRLF line endings are lost.
            while ((currentLine = reader.readLine()) != null) {
                if (first) {
                    first = false;
                } else {
                    sb.append('\n');
                }
                sb.append(currentLine);
            }
            // An empty stream yields "" rather than null.
            return sb.toString();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.d(TAG, "error by closing resources");
            }
        }
    }

    /**
     * saves an input stream as file
     *
     * @param in   the stream to save, closed afterwards
     * @param file the target file
     * @return true if successful, false if any error occured
     */
    public static boolean saveAsFile(InputStream in, File file) {
        OutputStream out = null;
        try {
            // An existing target file is overwritten.
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            // The early return skips the final return true; a failure partway through can leave a
            // partly written file. The input stream is closed in every case.
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public static void writeFileContent(String filename, String body) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(filename));
            // Encodes with the platform default charset and overwrites the file. Write errors are
            // only logged, so the caller cannot tell that the write failed.
            fos.write(body.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
