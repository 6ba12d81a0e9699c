package com.mobvista.msdk.base.b;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mobvista.msdk.base.entity.CampaignEx;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: the cached campaigns per unit, one record each (rowid, status).
 */
public class f {
    private final i helper;

    private f(i helper) {
        this.helper = helper;
    }

    public static f a(i helper) {
        return new f(helper);
    }

    /**
     * The campaigns of a unit and type in the order saved, from offset on, at most limit of them
     * (limit 0: all); an entry is null where only the id was saved or the record can't be read.
     */
    public final List<CampaignEx> a(String unitId, int offset, int limit, int type) {
        List<CampaignEx> campaigns = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(i.CAMPAIGN, new String[]{"content"},
                "unitid = ? AND type = ?", new String[]{unitId, String.valueOf(type)}, null, null, "rowid",
                limit > 0 ? offset + "," + limit : null)) {
            while (cursor.moveToNext()) {
                campaigns.add(fromJson(cursor.getString(0)));
            }
        }
        return campaigns;
    }

    /** Saves a campaign for a unit; a campaign saved again for the unit replaces its record. */
    public final void a(CampaignEx campaign, String unitId, int type) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", campaign.getId());
        json.put("notice_url", campaign.getNoticeUrl());
        json.put("click_url", campaign.getClickURL());
        json.put("video_length", campaign.getVideoLength());
        json.put("bty", campaign.getBty());
        ContentValues values = record(campaign.getId(), unitId);
        values.put("type", type);
        values.put("content", json.toString());
        helper.getWritableDatabase().insertWithOnConflict(i.CAMPAIGN, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Saves only a campaign's id for a unit, unless the unit holds it already. */
    public final void a(String id, String unitId) {
        helper.getWritableDatabase().insertWithOnConflict(i.CAMPAIGN, null, record(id, unitId), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Removes a campaign from every unit. */
    public final void a(String id) {
        helper.getWritableDatabase().delete(i.CAMPAIGN, "id = ?", new String[]{id});
    }

    public final void a(long rowid, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        helper.getWritableDatabase().update(i.CAMPAIGN, values, "rowid = ?", new String[]{String.valueOf(rowid)});
    }

    private static ContentValues record(String id, String unitId) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("unitid", unitId);
        return values;
    }

    private static CampaignEx fromJson(String content) {
        if (content == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);
            CampaignEx campaign = new CampaignEx();
            campaign.setId(json.optString("id", null));
            campaign.setNoticeUrl(json.optString("notice_url", null));
            campaign.setClickURL(json.optString("click_url", null));
            campaign.setVideoLength(json.optInt("video_length"));
            campaign.setBty(json.optInt("bty"));
            return campaign;
        } catch (JSONException e) {
            return null;
        }
    }
}
