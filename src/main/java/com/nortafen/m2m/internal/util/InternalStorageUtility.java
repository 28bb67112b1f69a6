/*
 * Saves and loads Serializable objects with Java object serialization, either to files in the
 * app's private storage or to byte arrays. The asynchronous write and read each start a new thread
 * per call. write only logs its outcome; read reports back through the given Handler with a
 * message whose what is DID_SUCCEED, carrying the object, or DID_ERROR, carrying the exception.
 * The synchronous and byte-array methods run on the caller's thread. readSynchronous returns null
 * on any exception, and the byte-array methods return null on the I/O and class errors they catch.
 */
package com.nortafen.m2m.internal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nortafen.m2m.internal.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class InternalStorageUtility {

    public static final String TAG= "TAG";

    /**
     * Message.what codes that read sends to its Handler.
     */
    public static final int DID_ERROR      = 0;
    public static final int DID_SUCCEED    = 1;

    public static void write(final Context context, final Serializable object, final String filename) {
        // Nothing waits for or reports on this thread, so callers cannot tell when, or whether,
        // the file was written. Two writes to one file may finish in either order.
        Thread t = new Thread() {
            @Override
            public void run() {
                // MODE_PRIVATE replaces any existing file of that name with the new content. The
                // streams are closed whether or not the write succeeds.
                try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                     ObjectOutputStream out = new ObjectOutputStream(fos)) {

                    out.writeObject(object);

                    Log.v(TAG, "Success writing '" + filename + "' to local storage directory");
                } catch (Exception ex) {
                    Log.e(TAG, "Error writing " + object.getClass() + " to " + StringUtil.asLiteral(filename), ex);
                }
            }
        };
        t.start();
    }

    public static void read(final Context context, final String filename, final Handler handler) {
        Thread t = new Thread() {
            @Override
            public void run() {
                Message message;
                try (FileInputStream fis = context.openFileInput(filename);
                     ObjectInputStream in = new ObjectInputStream(fis)) {

                    Object obj = in.readObject();

                    message = Message.obtain(handler, DID_SUCCEED, obj);

                } catch (FileNotFoundException e) {
                    message = Message.obtain(handler, DID_ERROR, e);
                } catch (Exception e) {
                    message = Message.obtain(handler, DID_ERROR, e);
                }
                // Sent on the success path and the error path alike. The Handler's own looper
                // thread, not this worker, handles the message.
                handler.sendMessage(message);
            }
        };
        t.start();
    }

    public static byte[] serializeObject(Serializable o) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = null;
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(o);
            // Closing before toByteArray makes sure everything written has been flushed into bos.
            out.close();

            buffer = bos.toByteArray();
        } catch (IOException e) {
            Log.e( TAG, "DatabaseManager.serializeObject", e);
        }
        return buffer;
    }

    /**
     * Returns null on each caught failure. InvalidClassException is raised when the stored class
     * no longer matches the current one, and its catch must come before the IOException catch
     * because it is a subclass of IOException.
     */
    public static Object deserializeObject(byte[] arrBytes) {
        Object o = null;

        try {
            ObjectInput in = new ObjectInputStream(new ByteArrayInputStream(arrBytes));
            o = in.readObject();
            in.close();
        } catch (ClassNotFoundException e) {
            Log.e( TAG, "DatabaseManager.deserializeObject", e);
        } catch (StreamCorruptedException e) {
            Log.e( TAG, "DatabaseManager.deserializeObject", e);
        }
        catch (InvalidClassException e) {
            // class has changed since serialize - don't log, just suppress
            o = null;
        }catch (IOException e) {
            Log.e( TAG, "DatabaseManager.deserializeObject", e);
        }
        return o;
    }

    /**
     * Writes the same file format as write, but blocks the caller. Its error log carries only the
     * exception message.
     */
    public static void writeSynchronous(Context context, Serializable object, String filename) {
        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {

            out.writeObject(object);

            Log.v(TAG, "Success writing '" + filename + "' to local storage directory");
        } catch (Exception ex) {
            Log.e( TAG, "Error writing " + object.getClass() + " to " + StringUtil.asLiteral(filename) + ": " + ex.getMessage() );
        }
    }

    /**
     * Any failure, including a missing file, returns null. A null result therefore cannot tell a
     * missing or unreadable file from a stored null.
     */
    public static Object readSynchronous(Context context, String filename) {
        Object obj;
        try (FileInputStream fis = context.openFileInput(filename);
             ObjectInputStream in = new ObjectInputStream(fis)) {
            obj = in.readObject();
        } catch (Exception ex) {
            obj = null;
        }
        return obj;
    }
}
