/*
 * Reads the sections object of the settings resource once into a static field and answers
 * questions about one section by id. A missing section gives null or false, while a missing key
 * inside a section gives the org.json defaults: false, an empty string or null.
 */
package com.obvizo.v2.data;

import android.content.Context;

import com.obvizo.pfn365.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings, read once from res/raw/gbsettings.json. Each section is found by its id;
 * an unknown id, null included, answers null or false.
 */
public class Settings
{
    private static JSONObject sSections;

    public static void load(Context context)
    {
        // The first successful load wins; later calls, whatever their context, return at once.
        if (sSections != null)
            return;
        try (InputStream in = context.getResources().openRawResource(R.raw.gbsettings))
        {
            // The \A delimiter makes the whole stream a single token, so next() returns the full
            // file.
            sSections = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("sections");
        }
        catch (IOException | JSONException e)
        {
            // A resource that won't read, or lacks a sections object, stops the caller with an
            // unchecked exception.
            throw new IllegalStateException("Unreadable settings", e);
        }
    }

    private static JSONObject section(String sectionId)
    {
        // Before load has run, sSections is null and this throws for any non-null id.
        return sectionId == null ? null : sSections.optJSONObject(sectionId);
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId)
    {
        JSONObject section = section(sectionId);
        // The type must spell AUDIO or LIVE exactly; a missing type gives an empty string, which
        // valueOf rejects by throwing.
        return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId)
    {
        JSONObject section = section(sectionId);
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId)
    {
        JSONObject section = section(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    public static String getGbsettingsSectionsPlaylist(String sectionId)
    {
        JSONObject section = section(sectionId);
        return section == null ? null : section.optString("playlist");
    }

    public static JSONArray getGbsettingsSectionsItems(String sectionId)
    {
        JSONObject section = section(sectionId);
        // Null when the key is absent or isn't an array, which makes MusicService ignore the
        // section.
        return section == null ? null : section.optJSONArray("items");
    }
}
