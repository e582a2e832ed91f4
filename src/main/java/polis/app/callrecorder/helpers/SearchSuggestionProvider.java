package polis.app.callrecorder.helpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Answers the search dialog's suggestion queries from the records in DB; read only.
 */
public class SearchSuggestionProvider extends ContentProvider {

    /** One helper for the provider's life, so each typed letter reuses its open database. */
    private DB db;

    @Override
    public boolean onCreate() {
        db = new DB(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.getSearchSuggestions(uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
