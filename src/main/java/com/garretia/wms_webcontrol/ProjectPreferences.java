/*
 * Persists the shared Infrastruktur in the app's default SharedPreferences and restores it from
 * there. On store, the rooms are copied into a wrapper list and written as one JSON string,
 * together with the identifier and the project version. On load, the JSON is parsed and each room
 * and channel is fed back through Infrastruktur's add methods, so their checks apply again. Single
 * values such as the default room, channel and IP address are stored under fixed keys with commit,
 * which writes before returning.
 */
package com.garretia.wms_webcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class ProjectPreferences {
    private static final String DEFAULT_IP_ADRESSE = "DefaultIPAdresse";
    private static final String DEFAULT_IP_ADRESSE_STRING = "";
    private static final String DEFAULT_KANALINDEX = "DefaultKanalindex";
    private static final String DEFAULT_KANALNAME = "DefaultKanalname";
    private static final String DEFAULT_NAME = "";
    private static final String DEFAULT_RAUMINDEX = "DefaultRaumindex";
    private static final String DEFAULT_RAUMNAME = "DefaultRaumname";
    private static final String EUI = "WebControl_EUI";
    private static final String RAUMLISTE = "WebControl_Raumliste";
    private static final String VERSION = "WebControl_ProjektVersion";
    private static final int DEFAULT_INDEX = 0;
    private static final int DEFAULT_PROJEKT_VERSION = 0;
    /**
     * Same value as the identifier Infrastruktur starts with, so loading without a stored value
     * leaves it unchanged.
     */
    private static final int DEFAULT_EUI = 16777215;

    /**
     * Wrapper that gives the rooms a named JSON field; Gson fills it on load.
     */
    private static class Raumliste {
        public List<Raum> raum;

        public Raumliste() {
            this.raum = new ArrayList<>();
        }
    }

    public static void storeInfrastrukturToPreferences(Context context) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only static fields are excluded, which replaces Gson's default exclusions, so transient
        // fields are written too.
        gsonBuilder.excludeFieldsWithModifiers(Modifier.STATIC);
        Gson gson = gsonBuilder.create();
        Raumliste raumliste = new Raumliste();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only rooms up to the first empty-named one are saved, matching getRoomCount.
        int roomCount = Infrastruktur.getInstance().getRoomCount();
        for (int i = 0; i < roomCount; i++) {
            raumliste.raum.add(Infrastruktur.getInstance().getRaumAtIndex(i));
        }
        String json = gson.toJson(raumliste);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString(RAUMLISTE, json);
        edit.putLong(EUI, Infrastruktur.getInstance().getEUIWebControl());
        edit.putInt(VERSION, Infrastruktur.getInstance().getProjectVersion());
        edit.commit();
    }

    public static void loadInfrastrukturFromPreferences(Context context) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithModifiers(Modifier.STATIC);
        Gson gson = gsonBuilder.create();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored, the default "" parses to null and the room loop is skipped.
        Raumliste raumliste = gson.fromJson(defaultSharedPreferences.getString(RAUMLISTE, ""), Raumliste.class);
        if (raumliste != null) {
            int size = raumliste.raum.size();
            for (int i = 0; i < size; i++) {
                Raum raum = raumliste.raum.get(i);
                if (raum != null) {
                    // Rooms are appended in stored order, so index i equals the current count only
                    // if Infrastruktur held no rooms before the load; otherwise addRoomAtIndex
                    // ignores the room.
                    Infrastruktur.getInstance().addRoomAtIndex(i, raum.getName());
                    int kanalCount = raum.getKanalCount();
                    for (int k = 0; k < kanalCount; k++) {
                        Kanal kanalAtIndex = raum.getKanalAtIndex(k);
                        // Channels go through the same checks, so a stored channel with an empty
                        // name, a name over 20 characters or a null type is dropped.
                        Infrastruktur.getInstance().addKanalToRaum(i, k, kanalAtIndex.getName(), kanalAtIndex.getIsSzene(), kanalAtIndex.getProdukttyp(), kanalAtIndex.getBedientyp());
                    }
                }
            }
        }
        // Identifier and version are set even when no room list was stored.
        Infrastruktur.getInstance().setEUIWebControl(defaultSharedPreferences.getLong(EUI, DEFAULT_EUI));
        Infrastruktur.getInstance().setProjectVersion(defaultSharedPreferences.getInt(VERSION, DEFAULT_PROJEKT_VERSION));
    }

    public static void setDefaultRaumindex(Context context, int i_raumindex) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(DEFAULT_RAUMINDEX, i_raumindex);
        edit.commit();
    }

    public static int getDefaultRaumindex(Context context) {
        // Returns 0 when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(DEFAULT_RAUMINDEX, DEFAULT_INDEX);
    }

    public static void setDefaultRaumname(Context context, String s_raumname) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(DEFAULT_RAUMNAME, s_raumname);
        edit.commit();
    }

    public static String getDefaultRaumname(Context context) {
        // Returns an empty string when no name has been stored; getDefaultKanalname does the same.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_RAUMNAME, DEFAULT_NAME);
    }

    public static void setDefaultKanalindex(Context context, int i_kanalindex) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(DEFAULT_KANALINDEX, i_kanalindex);
        edit.commit();
    }

    public static int getDefaultKanalindex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(DEFAULT_KANALINDEX, DEFAULT_INDEX);
    }

    public static void setDefaultKanalname(Context context, String s_kanalname) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(DEFAULT_KANALNAME, s_kanalname);
        edit.commit();
    }

    public static String getDefaultKanalname(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_KANALNAME, DEFAULT_NAME);
    }

    public static void setDefaultIPAdresse(Context context, String s_ipAdresse) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(DEFAULT_IP_ADRESSE, s_ipAdresse);
        edit.commit();
    }

    public static String getDefaultIPAdresse(Context context) {
        // Returns an empty string when no address has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_IP_ADRESSE, DEFAULT_IP_ADRESSE_STRING);
    }
}
