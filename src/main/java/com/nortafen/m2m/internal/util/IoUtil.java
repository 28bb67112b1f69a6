/*
 * Provides static helpers for byte and text I/O: Java serialization of objects to a file or byte
 * array and back, whole-stream text reading and writing, storing one HTML string in an app-private
 * file, and saving a string list in default shared preferences. The helpers come in round-trip
 * pairs: writeAdHtmlToFile and readAdHtml share a file name, saveUrlArray and loadUrlArray share a
 * key scheme, and each serializeObject has a matching deserializeObject. Failures are logged or
 * printed and reported as null or false rather than thrown. The class keeps no state.
 */
package com.nortafen.m2m.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortafen.m2m.internal.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * A set of utility methods for I/O operations, including (de)serialization and writing/reading
 * from a file.
 */
@SuppressLint("NewApi")
public final class IoUtil {

    private static final String TAG = "inmarket." + IoUtil.class.getCanonicalName();

    private IoUtil() {
    }

    /**
     * Read all data from a given input stream into a string.
     * @param iStream The input stream to read from.
     * @return The string representation of the stream data.
     */
    public static String readIntoString(InputStream iStream) {
        // Stays null when reading or closing fails, so callers get null instead of an exception;
        // an empty stream yields an empty string.
        String toReturn = null;

        try {
            // Decodes with the platform default charset; closing this reader in the finally block
            // also closes the stream passed in.
            InputStreamReader sReader = new InputStreamReader(new BufferedInputStream(iStream));
            try {
                char[] buffer = new char[1024];
                StringBuilder sBuilder = new StringBuilder();

                int read;
                // read returns at most 1024 chars per call and -1 at end of stream; only the first
                // read chars are appended because the buffer still holds data from earlier passes,
                // e.g. 2500 chars may arrive as 1024, 1024 and 452.
                while ((read = sReader.read(buffer)) != -1) {
                    sBuilder.append(buffer, 0, read);
                }

                toReturn = sBuilder.toString();
            } finally {
                if (sReader != null) {
                    sReader.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }

        return toReturn;
    }

    /**
     * Writes a serializable object to a given file as a stream
     *
     * @param object
     *            The object to store.
     */
    public static void serializeObject(final File file, final Serializable object) {
        // Errors are logged, not thrown, so the caller cannot tell whether the object was written.
        FileOutputStream fileOut              = null;
        ObjectOutputStream objectOut          = null;
        try {
            // Creates the file if absent; the stream below truncates existing content, so an
            // earlier object is replaced rather than appended to.
            file.createNewFile();

            fileOut = new FileOutputStream(file);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
        } catch (final IOException fileIOError) {
            Log.e(TAG, "IOException", fileIOError);
        } finally {
            try {
                // objectOut is closed first so its buffered bytes reach fileOut; fileOut is closed
                // separately for the case where the ObjectOutputStream constructor threw and
                // objectOut is still null.
                if (objectOut != null) {
                    objectOut.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (IOException fileIOError) {
                Log.e(TAG, "IOException", fileIOError);
            }
        }
    }

    public static byte[] serializeObject(final Serializable object) {
        // Serializes into memory and returns null if writing fails, for example when the object
        // graph holds a field that is not serializable.
        ByteArrayOutputStream bytesOut        = null;
        ObjectOutputStream objectOut          = null;

        byte[] data                           = null;
        try {
            bytesOut = new ByteArrayOutputStream();
            objectOut = new ObjectOutputStream(bytesOut);
            objectOut.writeObject(object);
            // The array is taken only after writeObject completes, so data stays null whenever an
            // exception was thrown.
            data = bytesOut.toByteArray();
        } catch (final IOException fileIOError) {
            Log.e(TAG, "IOException", fileIOError);
        } finally {
            try {
                if (objectOut != null) {
                    objectOut.close();
                }
                if (bytesOut != null) {
                    bytesOut.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }

        return data;
    }

    /**
     * Retrieve a serialized object from a local file.
     *
     * @return The object we retrieved from the file.
     */
    public static Object deserializeObject(final File file) {
        // Returns null when the file is missing or unreadable, is not a serialization stream, or
        // names a class that cannot be loaded; callers must cast the result.
        FileInputStream fileIn        = null;
        ObjectInputStream objectin    = null;
        Object returnObject           = null;

        try {
            fileIn = new FileInputStream(file);
            objectin = new ObjectInputStream(fileIn);
            returnObject = objectin.readObject();
        } catch (final ClassNotFoundException classError) {
            Log.e(TAG, "ClassNotFoundException", classError);
        } catch (final StreamCorruptedException fileFormatError) {
            Log.e(TAG, "StreamCorruptedException", fileFormatError);
        } catch (final IOException fileIOError) {
            Log.e(TAG, "IOException", fileIOError);
        } finally {
            try {
                if (objectin != null) {
                    objectin.close();
                }
                if (fileIn != null) {
                    fileIn.close();
                }
            } catch (final StreamCorruptedException fileFormatError) {
                Log.e(TAG, "StreamCorruptedException", fileFormatError);
            } catch (final IOException fileIOError) {
                Log.e(TAG, "IOException", fileIOError);
            }
        }

        return returnObject;
    }

    /**
     * Counterpart of the byte-array serializeObject; returns null on any of the logged failures.
     */
    public static Object deserializeObject(final byte[] data) {
        Object returnObject = null;

        try {
            final ObjectInputStream objectin = new ObjectInputStream(new ByteArrayInputStream(data));
            returnObject = objectin.readObject();
            objectin.close();
        } catch (final ClassNotFoundException classError) {
            Log.e(TAG, "ClassNotFoundException", classError);
        } catch (final StreamCorruptedException fileFormatError) {
            Log.e(TAG, "StreamCorruptedException", fileFormatError);
        } catch (final IOException fileIOError) {
            Log.e(TAG, "IOException", fileIOError);
        }

        return returnObject;
    }

    /**
     * Write an ad's HTML to a file.
     */
    public static boolean writeAdHtmlToFile(final Context c, final String html) {
        // Replaces the app-private file that readAdHtml reads; returns false if the file cannot be
        // opened or written.
        boolean result = false;

        try {
            final FileOutputStream htmlfile = c.openFileOutput("adHtml.html", Context.MODE_PRIVATE);
            // writeAllText closes htmlfile through its writer chain, so no close is needed here.
            result = writeAllText(htmlfile, html);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses the default charset and closes out through the writer chain, so the caller must not
     * reuse the stream afterwards.
     */
    public static boolean writeAllText(final OutputStream out, final String text) {
        boolean result = false;

        final OutputStreamWriter outputWriter = new OutputStreamWriter(out);
        final BufferedWriter bufferedWriter = new BufferedWriter(outputWriter);
        try {
            try {
                bufferedWriter.write(text);

                // Set as soon as write returns; a failure while flushing in close is printed but
                // leaves the result true.
                result = true;
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                bufferedWriter.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the text stored by writeAdHtmlToFile, or null if the file does not exist or cannot
     * be read; try-with-resources closes the file either way.
     */
    public static String readAdHtml(final Context c) {
        String result = null;

        try (FileInputStream htmlfile = c.openFileInput("adHtml.html")) {
            result = readAllText(htmlfile);
        } catch (final Exception e) {
            // A missing or unreadable file yields null.
        }

        return result;
    }

    /**
     * Reads an entire file of text into a String, line by line.
     *
     * @param in
     *            The InputStream to read from.
     * @return The text in the given InputStream represented as a String.
     */
    public static String readAllText(final InputStream in) {
        // Returns null if reading throws; in is not closed here, so the caller still owns it.
        String result = null;

        final InputStreamReader inputreader = new InputStreamReader(in);
        final BufferedReader buffreader     = new BufferedReader(inputreader);

        final StringBuilder resultBuilder   = new StringBuilder();
        try {
            String line = null;
            // readLine strips each line terminator and a newline is appended after every line, so
            // CRLF becomes LF and a trailing newline is always present: lines a and b separated by
            // CRLF with no final terminator give a, LF, b, LF, and an empty stream gives an empty
            // string.
            while ((line = buffreader.readLine()) != null) {
                resultBuilder.append(line);
                resultBuilder.append('\n');
            }
            result = resultBuilder.toString();
        } catch (final IOException ex) {
        }

        return result;
    }

    /**
     * This will save an arrayList of Strings in sharedPreferences
     *
     * @param mContext
     *            - is the context of your activity
     * @param urlArray
     *            - is the array to store
     */

    public static boolean saveUrlArray(Context mContext,
                                       ArrayList<String> urlArray) {
        // Writes the count plus one indexed entry per element into the default shared preferences,
        // the layout loadUrlArray reads back; e.g. the list x, y stores a size of 2 and entries 0
        // and 1.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("Status_size", urlArray.size());

        for (int i = 0; i < urlArray.size(); i++) {
            // Keys past the new size left over from an earlier, longer list stay in place;
            // loadUrlArray never reads them because it stops at the stored size.
            editor.remove("Status_" + i);
            editor.putString("Status_" + i, urlArray.get(i));
        }

        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    /**
     * This will load an arrayList of Strings from sharedPreferences
     *
     * @param mContext
     *            - is the context of your activity
     */

    public static ArrayList<String> loadUrlArray(Context mContext) {
        // The size defaults to 0, so nothing saved yields an empty list; a missing indexed key
        // becomes a null element.
        ArrayList<String> urlArray = new ArrayList<String>();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int size = sharedPreferences.getInt("Status_size", 0);

        for (int i = 0; i < size; i++) {
            urlArray.add(sharedPreferences.getString("Status_" + i, null));
        }

        return urlArray;
    }
}
