package com.garretia.wms_webcontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton. The room list, EUI and project version are static, so every caller
 * shares one state.
 */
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

    public void deleteInfrastruktur() {
        raum.clear();
    }

    public void addRoomAtIndex(int i, String str) {
        // Rooms are only appended. The index must equal the current room count and stay within
        // 0..19, and the name must be 1..20 chars. Anything else is ignored without notice.
        if (i <= INDEX_RAUM_MAX && i == getRoomCount() && str.length() <= RAUMNAME_LENGTH_MAX && !str.isEmpty()) {
            raum.add(new Raum(str));
        }
    }

    public Raum getRaumAtIndex(int i) {
        if (i >= raum.size()) {
            return null;
        }
        return raum.get(i);
    }

    public int getRoomCount() {
        int i = 0;
        // Counts up to the first room with an empty name, which can be fewer than the list size.
        while (i < raum.size() && !raum.get(i).getName().isEmpty()) {
            i++;
        }
        return i;
    }

    public void addKanalToRaum(int i, int i2, String str, boolean z, int i3, Kanal.teBedientyp tebedientyp) {
        // Channels follow the same append rule: at most 10 per room, i2 equal to the room's
        // channel count, name 1..20 chars, non-null type. raum.get(i) runs first, so i must index
        // an existing room.
        if (i <= INDEX_RAUM_MAX && i2 <= INDEX_KANAL_RAUM_MAX && i2 == raum.get(i).getKanalCount() && str.length() <= KANALNAME_LENGTH_MAX && tebedientyp != null && !str.isEmpty()) {
            Raum raum2 = raum.get(i);
            if (raum2 == null || raum2.getName().isEmpty()) {
                return;
            }
            raum.get(i).addKanal(new Kanal(str, i3, tebedientyp, z));
        }
    }

    public int getProjectVersion() {
        return i_projectVersion;
    }

    public void setProjectVersion(int i) {
        i_projectVersion = i;
    }

    public long getEUIWebControl() {
        return l_EUIWebControl;
    }

    public void setEUIWebControl(long j) {
        l_EUIWebControl = j;
    }
}
