package com.mobvista.msdk.base.b;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.mobvista.msdk.base.entity.n;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: the cached events waiting to be reported.
 */
public class u {
    private final i helper;

    private u(i helper) {
        this.helper = helper;
    }

    public static u a(i helper) {
        return new u(helper);
    }

    /** How many events are stored. */
    public final long c() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), i.EVENT);
    }

    /** The stored events of a key, in the order stored. */
    public final List<n> a(String key) {
        List<n> events = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(i.EVENT, new String[]{"key", "network_type",
                "video_length", "url", "type", "bty", "network_str"}, "key = ?", new String[]{key}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                events.add(new n(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getInt(5), cursor.getString(6)));
            }
        }
        return events;
    }
}
