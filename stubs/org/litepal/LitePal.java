// Replacement for LitePal's entry class: opens the app's SQLite database described by assets/litepal.xml
// (dbname, version, mapped classes) and runs where(...).find(...) queries with the caller's ? placeholders.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.LitePalSupport;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public final class LitePal {

    private static SQLiteOpenHelper helper;
    private static final List<Class<?>> mapped = new ArrayList<>();

    private LitePal() {
    }

    /** Reads assets/litepal.xml and opens (creating as needed) its database and tables. */
    public static synchronized void initialize(Context context) {
        // Reads litepal.xml and builds the database helper at once, unlike LitePal, whose
        // initialize only keeps the context and reads the configuration when the database is first
        // used.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String dbName = "litepal";
        int version = 1;
        mapped.clear();
        try (InputStream in = app.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("dbname".equals(parser.getName())) {
                    dbName = parser.getAttributeValue(null, "value");
                } else if ("version".equals(parser.getName())) {
                    version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                } else if ("mapping".equals(parser.getName())) {
                    mapped.add(Class.forName(parser.getAttributeValue(null, "class")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read assets/litepal.xml", e);
        }
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(app, dbName.endsWith(".db") ? dbName : dbName + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only creates tables that are missing, so a table that already exists keeps its
                // old columns after a version bump, unlike LitePal, which alters existing tables
                // to match the mapped classes.
                createTables(db);
            }
        };
    }

    private static void createTables(SQLiteDatabase db) {
        for (Class<?> type : mapped) {
            db.execSQL(LitePalSupport.createTableSql(type));
        }
    }

    /** The open database; initialize(Context) must have run. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("LitePal.initialize(Context) has not been called");
        }
        return helper.getWritableDatabase();
    }

    /** A query whose condition is the caller's SQL with ? placeholders bound to args. */
    public static Query where(String condition, String... args) {
        return new Query(condition, args);
    }

    public static final class Query {
        private final String condition;
        private final String[] args;

        Query(String condition, String[] args) {
            this.condition = condition;
            this.args = args;
        }

        /** The rows of type's table matching the condition, as objects of type. */
        public <T> List<T> find(Class<T> type) {
            List<T> result = new ArrayList<>();
            try (Cursor cursor = getDatabase().query(type.getSimpleName(), null, condition, args,
                    null, null, "id")) {
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                while (cursor.moveToNext()) {
                    T row = constructor.newInstance();
                    ((LitePalSupport) row).readRow(cursor);
                    result.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot build " + type.getName(), e);
            }
            return result;
        }
    }
}
