/*
 * Opens quotes.db, seeds it from assets when it is created, and hands out every quote in insertion
 * order; callers close both the returned cursor and the helper, as PageFragment.updateQuote does.
 */
package com.fenvalix.quotes.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * On first open the table is filled from assets/quotes.txt, one "title|author|quote" a line.
 */
public class QuotesDb extends SQLiteOpenHelper {

    private Context context;

    public QuotesDb(Context context) {
        // At version 1 with an empty onUpgrade, onCreate runs only when the database file is
        // absent, so later edits to quotes.txt never reach an existing database.
        super(context, "quotes.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE quotes (_id INTEGER PRIMARY KEY, quote TEXT, author TEXT, title TEXT)");

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("quotes.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any further bars inside the quote text.
                String[] parts = line.split("\\|", 3);
                db.execSQL("INSERT INTO quotes (title, author, quote) VALUES (?, ?, ?)", parts);
            }
        } catch (IOException e) {
            // SQLiteOpenHelper runs onCreate inside a transaction, so this failure rolls back the
            // table and the next open tries again.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Columns: quote, author, title.
     */
    public Cursor getQuotes() {
        // Ordering by _id keeps cursor positions in the line order of quotes.txt, which the
        // positions in PageFragment rely on.
        return getReadableDatabase().rawQuery("SELECT quote, author, title FROM quotes ORDER BY _id", null);
    }
}
