/*
 * Base for synced rows: subclasses build ContentValues; toJson serializes non-transient fields
 * with Gson.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive.model;

import android.content.ContentValues;

import com.google.gson.GsonBuilder;

public abstract class SyncModel {

	public abstract ContentValues toCv(boolean onlyData);

	public String toJson() {
		return new GsonBuilder().create().toJson(this);
	}

}
