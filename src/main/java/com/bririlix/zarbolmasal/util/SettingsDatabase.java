/*
 * A key-value store of string settings kept in an SQLite table named setting inside the
 * asset-backed database pref.db. getInstance keeps one shared instance bound to the application
 * context. Writes go through putString, which checks whether the name exists and then updates or
 * inserts; typed puts turn numbers into text first. Every read loads all rows through
 * getAllSettings and scans them for the first matching name, returning the caller's default when
 * the name is blank, absent or unparsable.
 */
package com.bririlix.zarbolmasal.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class SettingsDatabase extends SQLiteAssetHelper {
        SQLiteDatabase database;

        private static SettingsDatabase instance = null;

        /**
         * The application context is used so the shared instance does not hold on to an activity;
         * later calls ignore their context argument.
         */
        public static SettingsDatabase getInstance(Context context) {
                if (instance == null) {
                        instance = new SettingsDatabase(context.getApplicationContext());
                }
                return instance;
        }

        public SettingsDatabase(Context context) {
                super(context, "pref.db", null, 1);
                setForcedUpgrade(1);
                database = getReadableDatabase();
                Logger.logDebug("AAA", "new Share DB");
        }

        /**
         * Returns every row in table order; an empty table gives an empty list, because the loop's
         * isAfterLast check is true at once.
         */
        public ArrayList<Setting> getAllSettings() {
                database = getReadableDatabase();
                Cursor cursor = this.database.rawQuery("SELECT s.name, s.data  FROM setting AS s ", null);
                cursor.moveToFirst();
                ArrayList<Setting> settings = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String data = cursor.getString(cursor.getColumnIndex("data"));
                        settings.add(new Setting(name, data));
                        cursor.moveToNext();
                }

                cursor.close();
                return settings;
        }

        public void putInt(String name, int data) {
                // Numbers are stored as their decimal text, so putInt(name, 5) stores "5" for
                // getInt or getLong to parse back.
                putString(name, data + "");
        }

        public void putLong(String name, long data) {
                putString(name, data + "");
        }

        /**
         * Upserts by first counting rows with this name: a count of zero leads to an INSERT,
         * otherwise every row with the name gets the new data.
         */
        public void putString(String name, String data) {
                database = getReadableDatabase();
                Cursor cursor = this.database.rawQuery("SELECT Count(name) AS count FROM setting WHERE name = ? ", new String[]{String.valueOf(name)});
                int count = 0;
                if (cursor.moveToFirst()) {
                        count = cursor.getInt(cursor.getColumnIndex("count"));
                }
                String query = "";
                String[] args;
                if (count > 0) {
                        query = "UPDATE setting SET data= ? WHERE name = ?  ";
                        // String.valueOf on a null data gives the text "null", so a null value is
                        // stored as that four-letter string rather than as SQL NULL.
                        args = new String[]{String.valueOf(data), String.valueOf(name)};
                } else {
                        query = "INSERT INTO setting (\"name\", \"data\") VALUES (?, ?)";
                        args = new String[]{String.valueOf(name), String.valueOf(data)};
                }
                cursor.close();
                cursor = this.database.rawQuery(query, args);
                // Moving the cursor is what actually runs the UPDATE or INSERT, because the
                // statement passed to rawQuery is only executed when its cursor is first filled.
                cursor.moveToFirst();
                cursor.close();
        }

        public void remove(String name) {
                database = getReadableDatabase();
                String query = "DELETE FROM setting WHERE name=? ";

                Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(name)});
                // As in putString, moving the cursor runs the DELETE; removing an absent name does
                // nothing.
                cursor.moveToFirst();
                cursor.close();
        }

        public String getString(String name, String defaultValue) {
                // Blank or whitespace-only names never reach the database and always give the
                // default.
                if (name == null || name.trim().length() == 0)
                        return defaultValue;

                ArrayList<Setting> list = getAllSettings();
                for (int i = 0; i < list.size(); i++) {
                        if (name.equals(list.get(i).getName())) {
                                try {
                                        return list.get(i).getData();
                                } catch (Exception e) {
                                        return defaultValue;
                                }
                        }
                }
                return defaultValue;

        }

        /**
         * A stored value that is not a valid long, such as "12a", gives the default rather than
         * throwing.
         */
        public long getLong(String name, long defaultValue) {
                if (name == null || name.trim().length() == 0)
                        return defaultValue;

                ArrayList<Setting> list = getAllSettings();
                for (int i = 0; i < list.size(); i++) {
                        if (name.equals(list.get(i).getName())) {
                                try {
                                        return Long.parseLong(list.get(i).getData());
                                } catch (NumberFormatException e) {
                                        return defaultValue;
                                }
                        }
                }
                return defaultValue;

        }

        /**
         * Values outside the int range also fail to parse: after putLong(x, 3000000000L),
         * getInt(x, -1) returns -1.
         */
        public int getInt(String name, int defaultValue) {
                if (name == null || name.trim().length() == 0)
                        return defaultValue;

                ArrayList<Setting> list = getAllSettings();
                for (int i = 0; i < list.size(); i++) {
                        if (name.equals(list.get(i).getName())) {
                                try {
                                        return Integer.parseInt(list.get(i).getData());
                                } catch (NumberFormatException e) {
                                        return defaultValue;
                                }
                        }
                }
                return defaultValue;

        }

}
