/*
 * Copies and activates the theme named by the theme_slug string resource on a background thread,
 * then tells the owning activity on the UI thread.
 */
package com.dallelor.bluecattheme;

import android.os.AsyncTask;

public final class ThemeCopyTask extends AsyncTask<Void, Void, String> {

	/**
	 * This must be set before execute(), because both the background step and the completion step
	 * dereference it.
	 */
	public MainActivity activity;
	
	@Override
	protected String doInBackground(Void... params) {
		return installDefaultTheme(params);
	}

	@Override
	protected void onPostExecute(String result) {
		onThemeInstalled(result);
	}
	
	protected String installDefaultTheme(Void... params) {
        ThemeStorage.applyTheme(activity, activity.getResources().getString(R.string.theme_slug));
		
		return null;
	}

	protected void onThemeInstalled(String result) {
    	super.onPostExecute(result);
    	activity.onScreenLockerSet();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
