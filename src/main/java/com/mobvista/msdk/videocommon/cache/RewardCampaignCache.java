/*
 * Keeps one shared instance that passes reads, saves, removals and status updates of CampaignEx
 * records to a store looked up from the application context when the instance is built. Each
 * public method checks its arguments, calls one of the store's a overloads, and prints any
 * exception instead of throwing it, so a failure shows up as a null result or a silent no-op.
 * Callers get the object through getInstance, and the store is looked up only once, on first
 * creation.
 */
package com.mobvista.msdk.videocommon.cache;

import android.content.Context;
import android.text.TextUtils;

import com.mobvista.msdk.base.b.f;
import com.mobvista.msdk.base.b.i;
import com.mobvista.msdk.base.entity.CampaignEx;
import com.mobvista.msdk.base.utils.h;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Description:支持激励视频的Campaign缓存
 */

public class RewardCampaignCache {


    private static final String TAG = "com.mobvista.msdk.videocommon.a.a";
    private f store;

    /**
     * Runs once per process through getInstance; if no context is available at that point, store
     * stays unset and is never looked up again.
     */
    private RewardCampaignCache() {
        try {
            Context context = com.mobvista.msdk.base.controller.a.d().i();
            if (context != null) {
                this.store = f.a(i.a(context));
            } else {
                h.d(TAG, "RewardCampaignCache get Context is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static RewardCampaignCache getInstance() {
        // Double-checked locking: the unlocked test avoids the monitor once the instance exists,
        // and the second test inside the lock stops two threads that both saw null from each
        // building an instance.
        if (instance == null) {
            synchronized (RewardCampaignCache.class) {
                if (instance == null) {
                    instance = new RewardCampaignCache();
                }
            }
        }
        return instance;
    }

    /**
     * volatile, so a thread that reads a non-null value in getInstance sees the object only after
     * its constructor has finished.
     */
    private static volatile RewardCampaignCache instance;


    /**
     * 获取CampaignList
     */
    public final List<CampaignEx> getCampaigns(String unitId, int type) {
        List<CampaignEx> campaigns = null;
        try {
            if (!TextUtils.isEmpty(unitId)) {
                // Zeros go in as the second and third arguments, and the result is copied so null
                // entries are dropped: [a, null, b] comes back as [a, b]. The method returns null
                // for an empty unit id, a null store result or any exception, and an empty list
                // when no non-null entry remains.
                List<CampaignEx> oriCampaigns = store.a(unitId, 0, 0, type);
                if (oriCampaigns != null) {
                    campaigns = new ArrayList<>();
                    for (CampaignEx campaign : oriCampaigns) {
                        if (campaign != null) {
                            campaigns.add(campaign);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return campaigns;
    }

    /**
     * 保存单条campaign信息
     */
    public final void saveCampaignData(CampaignEx campaign, String unitID) {
        try {
            if (campaign == null) {
                return;
            }
            if (!TextUtils.isEmpty(unitID)) {
                store.a(campaign.getId(), unitID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 删除单条缓存的campaign信息
     */
    public final void removeCampaign(CampaignEx campaign) {
        try {
            if (campaign == null) {
                return;
            }
            if (!TextUtils.isEmpty(campaign.getId())) {
                store.a(campaign.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存campaign信息
     */
    public final void saveCampaigns(String unitID, List<CampaignEx> campaigns) {
        try {
            if (!TextUtils.isEmpty(unitID) && campaigns != null && campaigns.size() > 0) {
                Iterator<CampaignEx> it = campaigns.iterator();
                while (it.hasNext()) {
                    CampaignEx campaign = it.next();
                    if (campaign != null) {
                        // Each campaign is saved inside its own try, so an exception on one
                        // campaign does not stop the rest of the list from being saved.
                        try {
                            if (!TextUtils.isEmpty(unitID)) {
                                store.a(campaign, unitID, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新状态
     */
    public final synchronized void updateRecord(long rowid, String status) {
        // This is the only synchronized method here, so concurrent status updates through the
        // instance run one at a time.
        try {
            store.a(rowid, status);
        } catch (Exception e) {
            e.printStackTrace();
            h.d(TAG, e.getMessage());
        }
    }

}
