/*
 * Keeps one PageInfo per activity class name and tracks which one is current, so page names and
 * custom data set by the app attach to the current page. register must run for an activity before
 * setCurrentPage. Otherwise the current page becomes null, and the setters and getCurrentActivity
 * throw IllegalStateException.
 */
package io.jalvato.statistics.page;

import android.app.Activity;

import io.jalvato.internal.log.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * PageInfoRegistry
 * <p>
 * Internal data registry for the customization method of the activity page scanner.
 * Keep activity-specific page data including name, custom info.
 */
public class PageInfoRegistry {

    /**
     * Starts as an empty PageInfo rather than null, so the setters work before any page is set.
     */
    PageInfo currentPageInfo = new PageInfo();
    Map<String, PageInfo> pageInfoCache = new HashMap<>();

    public void register(Activity activity) {
        // Keyed by class name, so every instance of one activity class shares a single PageInfo,
        // including its name and custom data.
        PageInfo pageInfo = this.pageInfoCache.get(activity.getClass().getName());
        if (pageInfo == null) {
            pageInfo = new PageInfo(activity);
            this.pageInfoCache.put(activity.getClass().getName(), pageInfo);
        }
        // The weak reference is refreshed on every call, so it points at the latest registered
        // instance without keeping that instance alive.
        pageInfo.activity = new WeakReference<>(activity);
    }

    public void setCurrentPage(Activity activity) {
        PageInfo pageInfo = this.pageInfoCache.get(activity.getClass().getName());
        if (pageInfo == null) {
            Logger.e("PageInfo is not registered.");
        }
        // Assigned even when null, so a missing registration clears the current page.
        this.currentPageInfo = pageInfo;
    }

    public void setCurrentPageName(String name) {
        if (this.currentPageInfo == null) throw new IllegalStateException("You need to set current page first.");
        this.currentPageInfo.name = name;
    }

    public void setCurrentPageData(String key, Object data) {
        if (this.currentPageInfo == null) throw new IllegalStateException("You need to set current page first.");
        this.currentPageInfo.customInfo.put(key, data);
    }

    public Activity getCurrentActivity() {
        if (this.currentPageInfo == null) throw new IllegalStateException("You need to set current page first.");

        // Returns null once the referenced activity has been garbage collected.
        return this.currentPageInfo.activity.get();
    }

    public JSONObject getCurrentPageData() {
        if (this.currentPageInfo == null) return new JSONObject();

        return this.currentPageInfo.toJson();
    }

    PageInfo getCurrentPageInfo() {
        return this.currentPageInfo;
    }

    public boolean isTrackable(Activity activity) {
        PageInfo pageInfo = this.pageInfoCache.get(activity.getClass().getName());

        // Activities that were never registered are not trackable.
        return pageInfo != null && pageInfo.isTrackable;
    }

}
