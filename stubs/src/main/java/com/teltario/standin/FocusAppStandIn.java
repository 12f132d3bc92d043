package com.teltario.standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the focus app listener's providers (authorities
 * com.teltario.focusapplistener.game.GameAppProvider and ...InCallFocusAppProvider): the game
 * apps map (gameAppMap: packagename, is_game, auto_start; Game Genie keeps its own state under
 * com.teltario.gamewidget.status) and the app in focus (InCallFocusApp: packageName). It keeps
 * what is given to it with putGameApp and setFocusApp, tells the observers, and answers queries.
 */
public class FocusAppStandIn extends ReadOnlyProvider {

    public static final Uri GAME_APPS = Uri.parse("content://com.teltario.focusapplistener.game.GameAppProvider/gameAppMap");
    public static final Uri FOCUS_APP = Uri.parse("content://com.teltario.focusapplistener.InCallFocusAppProvider/InCallFocusApp");

    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    public void putGameApp(String packageName, boolean isGame, boolean autoStart) {
        db.delete("gameAppMap", "packagename = ?", new String[] {packageName});
        ContentValues values = new ContentValues();
        values.put("packagename", packageName);
        values.put("is_game", isGame ? "1" : "0");
        values.put("auto_start", autoStart ? "1" : "0");
        db.insert("gameAppMap", null, values);
        getContext().getContentResolver().notifyChange(GAME_APPS, null);
    }

    /** The app now in the foreground, or null. */
    public void setFocusApp(String packageName) {
        db.delete("InCallFocusApp", null, null);
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        db.insert("InCallFocusApp", null, values);
        getContext().getContentResolver().notifyChange(FOCUS_APP, null);
    }

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE gameAppMap (packagename TEXT, is_game TEXT, auto_start TEXT)");
        db.execSQL("CREATE TABLE InCallFocusApp (packageName TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }
}
