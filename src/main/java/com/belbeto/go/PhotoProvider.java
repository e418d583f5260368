/*
 * Serves one fixed content URI backed by proof.jpg in the app cache, so a camera app given URI
 * writes the photo there and the app reads it back through file(c). Every other URI fails with
 * FileNotFoundException, and insert, query, update and delete do nothing.
 */
package com.belbeto.go;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Gives the camera a file to write the full-size proof photo to. */
public class PhotoProvider extends ContentProvider {
    static final Uri URI = Uri.parse("content://com.belbeto.go.photo/proof.jpg");

    static File file(Context c) { return new File(c.getCacheDir(), "proof.jpg"); }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!URI.equals(uri)) throw new FileNotFoundException();
        // The caller's mode decides the access; a "w" mode creates or truncates the file.
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
