/*
 * Sets up a themes directory on external storage, unpacks a theme's JSON asset and a drawable
 * image into a per-theme subfolder, and records the active theme in config.json. applyTheme drives
 * the sequence: ensureThemesFolder, then getThemeFolder (which creates the subfolder), then
 * copyThemeToSdCard, then saveActiveTheme. Each folder helper first tries mounted external
 * storage, and otherwise uses the same root when it still exists as a directory. Most failures are
 * logged or swallowed rather than thrown, so callers get no error signal beyond return values.
 */
package com.dallelor.bluecattheme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

public class ThemeStorage {

	public static String themesFolder = "rocket-locker/themes";
	public static String defaultThemeName = "themedefault";

	public static void applyTheme(Context context, String themeName) {
		try {

			// Nothing is written unless storage is mounted or the external root exists as a
			// directory.
			if (ensureThemesFolder()) {
				File themeFolder = getThemeFolder(themeName);
				// getThemeFolder has already tried to create this folder, so this check mainly
				// skips copying when that creation failed.
				if (themeFolder.exists()) {
					copyThemeToSdCard(context, themeName, themeFolder, R.drawable.bluecattheme);
				}
				// The active theme is recorded even when the copy was skipped or failed.
				saveActiveTheme(context, themeName);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void saveActiveTheme(Context context, String themeName) {
		try {
			// Unlike the folder helpers, this has no fallback for an unmounted but present root,
			// so config.json is written only when storage is mounted.
			if (isExternalStorageMounted()) {
				// config.json sits in the themes folder itself, not in a theme subfolder, and
				// FileWriter truncates it, so it holds only the latest choice, e.g.
				// {"external-active":"themedefault"}.
				File root_location = new File(Environment.getExternalStorageDirectory() + "/" + themesFolder);
				File configFile = new File(root_location, "config.json");

				FileWriter file = new FileWriter(configFile);

				JSONObject theme = new JSONObject();
				theme.put("external-active", themeName);

				file.append(theme.toString());
				file.flush();
				file.close();
			}
		} catch (Exception ex) {

		}
	}

	// ensures that the theme directory is set up on a sd card
	public static boolean ensureThemesFolder() {
		// The result of createThemesFolder is not checked, so true means only that creation was
		// attempted, not that the folder exists.
		boolean result = false;

		try {
			if (isExternalStorageMounted()) {
				File themesDirectory = new File(Environment.getExternalStorageDirectory() + "/" + themesFolder);
				if (themesDirectory.exists()) {
					result = true;
				} else {
					createThemesFolder();
					result = true;
				}
			} else if (getExternalRoot() != null) {
				File externalRoot = getExternalRoot();
				if (new File(externalRoot + "/" + themesFolder).exists() == false) {
					createThemesFolder();
				}
				result = true;
			}
		} catch (Exception ex) {
			Log.e(ThemeStorage.class.getName(), "Error retrieving main theme folder." + ex.getMessage());
		}

		return result;
	}

	// creates "themes" folder on sd card
	public static void createThemesFolder() {

		try {
			if (isExternalStorageMounted()) {
				File themesDirectory = new File(Environment.getExternalStorageDirectory() + "/" + themesFolder);
				if (themesDirectory.exists() == false) {
					themesDirectory.mkdirs();
					// A .nomedia file keeps media scanners from indexing the theme images.
					File noMedia = new File(themesDirectory, ".nomedia");
					if (!noMedia.exists()) {
						noMedia.createNewFile();
					}
				}
			} else if (getExternalRoot() != null) {
				File externalRoot = getExternalRoot();
				File themes = new File(externalRoot + "/" + themesFolder);
				if (themes.exists() == false) {
					themes.mkdirs();
					File noMedia = new File(themes, ".nomedia");
					if (!noMedia.exists()) {
						noMedia.createNewFile();
					}
				}
			}
		} catch (Exception ex) {
			Log.e(ThemeStorage.class.getName(), "Error creating main theme folder." + ex.getMessage());
		}
	}

	// creates directory for a theme with a given name
	public static File getThemeFolder(String themeName) {
		// This stays null when storage is neither mounted nor present as a directory, so callers
		// must handle a null result.
		File themeFolder = null;

		if (isExternalStorageMounted()) {
			try {
				themeFolder = new File(Environment.getExternalStorageDirectory() + "/" + themesFolder + "/"
						+ themeName);
				if (!themeFolder.exists()) {
					themeFolder.mkdirs();
				}

			} catch (Exception ex) {
				Log.e(ThemeStorage.class.getName(), "Error creating folder theme: " + ex.getMessage());
			}
		} else if (getExternalRoot() != null) {

			File externalRoot = getExternalRoot();
			try {
				themeFolder = new File(externalRoot + "/" + themesFolder + "/" + themeName);
				// ensureDirectory fails when a plain file occupies the path; the folder is still
				// returned.
				if (!ensureDirectory(themeFolder)) {
					Log.e(ThemeStorage.class.getName(), "Unable to create " + themeFolder);
				}
			} catch (Exception ex) {
				Log.e(ThemeStorage.class.getName(), "Error creating folder theme: " + ex.getMessage());
			}
		}

		return themeFolder;
	}

	public static void copyThemeToSdCard(Context context, String themeName, File themeFolder, int themeDrawable) {
		try {

			// For theme "themedefault", the asset "themedefault.json" is copied to
			// <themeFolder>/themedefault.json and the drawable to <themeFolder>/themedefault.jpg.
			InputStream is = context.getAssets().open(themeName + ".json");

			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			// copyStream closes the reader itself, even on failure.
			copyStream(br, new File(themeFolder, themeName + ".json"));

			// The image is always named .jpg, whatever format the resource actually has.
			copyRawResource(context, themeDrawable, themeName, themeFolder);

		} catch (Exception ex) {
			Log.e(ThemeStorage.class.getName(), "Error copying theme " + themeName + " onSdCard. " + ex.getMessage());
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static File getExternalRoot() {
		File externalRoot = Environment.getExternalStorageDirectory();
		// Returns null when the root is missing or is not a directory.
		externalRoot = (externalRoot == null || !externalRoot.isDirectory()) ? null : externalRoot;
		return externalRoot;
	}

	/**
	 * Returns true if the directory exists or is created, and false if a regular file is in the
	 * way or mkdirs fails.
	 */
	private static boolean ensureDirectory(File path) {
		if (path.isDirectory()) {
			return true;
		}

		if (path.exists()) {
			// it's a file, not a directory
			return false;
		}

		// doesn't exist, so create it
		return path.mkdirs();
	}

	private static void copyStream(BufferedReader source, File destPath) throws IOException {
		BufferedWriter writer = null;

		try {
			writer = new BufferedWriter(new FileWriter(destPath));
			int b;
			while (true) {
				// The copy goes one character at a time, and read() returns -1 at end of stream.
				b = source.read();
				if (b == -1) {
					break;
				}
				writer.write(b);
			}
		} finally {
			// writer is still null if the FileWriter constructor threw.
			if (writer != null) {
				writer.close();
			}
			source.close();
		}
	}

	private static void copyRawResource(Context context, int resourceId, String imageName, File themeFolder)
			throws IOException {
		try {
			InputStream fis = null;
			fis = context.getResources().openRawResource(resourceId);

			File newFile = new File(themeFolder, imageName + ".jpg");

			OutputStream output = new FileOutputStream(newFile);
			byte[] buffer = new byte[1024];
			int length;
			// The loop copies in chunks of up to 1024 bytes, e.g. 2500 bytes are written as 1024,
			// 1024 and 452, and it stops when read returns 0 or -1.
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}

			fis.close();
			output.flush();
			output.close();

		} catch (OutOfMemoryError ex) {

		}
	}

	public static boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// The lookup throws NameNotFoundException when the package is absent; the returned
			// info is discarded, and only success matters.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}
}
