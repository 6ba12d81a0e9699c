package com.mobvista.msdk.base.b;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Description: the SDK's database: cached campaigns and cached events to report.
 */
public class i extends SQLiteOpenHelper {
    static final String CAMPAIGN = "campaign";
    static final String EVENT = "event";
    private static i instance;
    private final Context context;

    private i(Context context) {
        super(context, "msdk.db", null, 1);
        this.context = context;
    }

    /** The database of the application of context. */
    public static synchronized i a(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new i(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // content: the campaign as JSON, null when only its id was saved for the unit.
        db.execSQL("CREATE TABLE " + CAMPAIGN + " (id TEXT, unitid TEXT, type INTEGER DEFAULT 0, content TEXT,"
                + " status TEXT, UNIQUE (id, unitid))");
        db.execSQL("CREATE TABLE " + EVENT + " (key TEXT, network_type INTEGER, network_str TEXT,"
                + " video_length INTEGER, url TEXT, type INTEGER, bty INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
