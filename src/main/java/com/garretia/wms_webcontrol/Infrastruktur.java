/*
 * Holds the project data model in memory: an ordered list of rooms, each with its channels, plus a
 * project version and a device identifier. All state is static, so every caller of getInstance
 * shares it. Rooms and channels are only appended at the next free index and only with names of 1
 * to 20 characters; any other request is ignored without an error.
 */
package com.garretia.wms_webcontrol;

import java.util.ArrayList;
import java.util.List;

public class Infrastruktur {
    public static final int ANZAHL_KANAELE_RAUM_MAX = 10;
    public static final int ANZAHL_RAEUME_MAX = 20;
    public static final int INDEX_KANAL_RAUM_MAX = 9;
    public static final int INDEX_RAUM_MAX = 19;
    public static final int KANALNAME_LENGTH_MAX = 20;
    public static final int RAUMNAME_LENGTH_MAX = 20;
    private static final Infrastruktur infrastruktur = new Infrastruktur();
    private static final List<Raum> raum = new ArrayList<>();
    private static int i_projectVersion = 0;
    private static long l_EUIWebControl = 16777215L;

    private Infrastruktur() {
    }

    public static Infrastruktur getInstance() {
        return infrastruktur;
    }

    /**
     * Clears only the rooms; the project version and the identifier keep their values.
     */
    public void deleteInfrastruktur() {
        raum.clear();
    }

    public void addRoomAtIndex(int i_raumindex, String s_name) {
        // Append-only: with 2 rooms present only index 2 is accepted, and index 20 or higher is
        // always rejected. A null name throws.
        if (i_raumindex <= INDEX_RAUM_MAX && i_raumindex == getRoomCount() && s_name.length() <= RAUMNAME_LENGTH_MAX && !s_name.isEmpty()) {
            raum.add(new Raum(s_name));
        }
    }

    public Raum getRaumAtIndex(int i_raumindex) {
        // Returns null past the end; a negative index throws from List.get.
        if (i_raumindex >= raum.size()) {
            return null;
        }
        return raum.get(i_raumindex);
    }

    public int getRoomCount() {
        // Counts rooms from the start up to the first one with an empty name, so the result can be
        // smaller than raum.size(); addRoomAtIndex compares against this count.
        int i = 0;
        while (i < raum.size() && !raum.get(i).getName().isEmpty()) {
            i++;
        }
        return i;
    }

    public void addKanalToRaum(int i_raumindex, int i_kanalindex, String s_name, boolean b_isSzene, int i_produkttyp, Kanal.teBedientyp e_bedientyp) {
        // Channels follow the same append rule: at most 10 per room, i_kanalindex equal to the
        // room's channel count, name 1..20 chars, non-null type. raum.get(i_raumindex) runs first,
        // so i_raumindex must index an existing room.
        if (i_raumindex <= INDEX_RAUM_MAX && i_kanalindex <= INDEX_KANAL_RAUM_MAX && i_kanalindex == raum.get(i_raumindex).getKanalCount() && s_name.length() <= KANALNAME_LENGTH_MAX && e_bedientyp != null && !s_name.isEmpty()) {
            Raum raumAtIndex = raum.get(i_raumindex);
            // A room with an empty name does not take channels.
            if (raumAtIndex == null || raumAtIndex.getName().isEmpty()) {
                return;
            }
            raum.get(i_raumindex).addKanal(new Kanal(s_name, i_produkttyp, e_bedientyp, b_isSzene));
        }
    }

    public int getProjectVersion() {
        return i_projectVersion;
    }

    public void setProjectVersion(int i_version) {
        i_projectVersion = i_version;
    }

    public long getEUIWebControl() {
        return l_EUIWebControl;
    }

    public void setEUIWebControl(long l_eui) {
        l_EUIWebControl = l_eui;
    }
}
