/*
 * Immutable value for one channel: name, product type as an int code, operating type as an enum,
 * and a scene flag. Two enums map the device's numeric codes in both directions, with fromValue
 * for the reverse lookup. A static helper picks a default product type for an operating type.
 */
package com.garretia.wms_webcontrol;

public class Kanal {
    private static final boolean DEFAULT_IS_SZENE = false;
    private static final String DEFAULT_NAME = "";
    private static final teProdukttyp DEFAULT_PRODUKTTYP = teProdukttyp.INVALID;
    private static final teBedientyp DEFAULT_BEDIENTYP = teBedientyp.INVALID;
    private final String s_name;
    /**
     * Kept as a raw int, not the enum; teProdukttyp.fromValue turns it back into a constant and
     * returns null for unknown codes.
     */
    private final int i_produkttyp;
    private final teBedientyp e_bedientyp;
    private final boolean b_isSzene;

    /**
     * Values 0..9 follow declaration order and INVALID is 255.
     */
    public enum teBedientyp {
        LICHT1(0),
        FENSTER(1),
        RAFFSTORE(2),
        ROLLLADEN(3),
        MARKISE(4),
        VOLANTMARKISE(5),
        LICHT2(6),
        LICHT3(7),
        TOTMANN(8),
        LAST(9),
        INVALID(255);

        private final int i_value;

        teBedientyp(int value) {
            this.i_value = value;
        }

        public int getValue() {
            return this.i_value;
        }

        /**
         * Linear scan over all constants; returns null for any code not in the table, e.g. 10 to
         * 254.
         */
        static teBedientyp fromValue(int value) {
            for (teBedientyp tebedientyp : values()) {
                if (tebedientyp.i_value == value) {
                    return tebedientyp;
                }
            }
            return null;
        }
    }

    /**
     * Codes 0 to 26 follow declaration order, and INVALID is 255.
     */
    public enum teProdukttyp {
        RAFFSTORE(0),
        JALOUSIE_INNEN(1),
        ROLLLADEN(2),
        MARKISE(3),
        MARKISE_1_VOLANT(4),
        MARKISE_INT_WIND(5),
        MARKISE_1_VOLANT_INT_WIND(6),
        WINTERGARTEN_MARKISE(7),
        FASSADEN_MARKISE(8),
        FALLARM_MARKISE(9),
        SENKRECHT_MARKISE(10),
        MARKISOLETTE(11),
        FALTSTORE_INNEN(12),
        ROLLO_INNEN(13),
        VERTIKAL_JALOUSIE_INNEN(14),
        FENSTER(15),
        LICHT_SCHALTEN(16),
        LAST_SCHALTEN(17),
        LICHT_DIMMEN(18),
        LAST_DIMMEN(19),
        STECKDOSE_SCHALTEN(20),
        VOLANT(21),
        MARKISE_2_VOLANT(22),
        MARKISE_2_VOLANT_INT_WIND(23),
        SONNENSEGEL(24),
        PERGOLAMARKISE(25),
        LAST(26),
        INVALID(255);

        private final int i_value;

        teProdukttyp(int value) {
            this.i_value = value;
        }

        public int getValue() {
            return this.i_value;
        }

        /**
         * Same lookup as teBedientyp.fromValue; returns null for codes such as 27.
         */
        static teProdukttyp fromValue(int value) {
            for (teProdukttyp teprodukttyp : values()) {
                if (teprodukttyp.i_value == value) {
                    return teprodukttyp;
                }
            }
            return null;
        }
    }

    public Kanal() {
        // Default channel: empty name, product code 255 (INVALID), operating type INVALID, not a
        // scene.
        this(DEFAULT_NAME, DEFAULT_PRODUKTTYP.i_value, DEFAULT_BEDIENTYP, DEFAULT_IS_SZENE);
    }

    /**
     * No checks are made here; limits on name length and null type are enforced by
     * Infrastruktur.addKanalToRaum.
     */
    public Kanal(String s_name, int i_produkttyp, teBedientyp e_bedientyp, boolean b_isSzene) {
        this.s_name = s_name;
        this.i_produkttyp = i_produkttyp;
        this.e_bedientyp = e_bedientyp;
        this.b_isSzene = b_isSzene;
    }

    public String getName() {
        return this.s_name;
    }

    public int getProdukttyp() {
        return this.i_produkttyp;
    }

    public teBedientyp getBedientyp() {
        return this.e_bedientyp;
    }

    public boolean getIsSzene() {
        return this.b_isSzene;
    }

    /**
     * tebedientyp must be non-null, because the switch reads it. LICHT1, TOTMANN, LAST and INVALID
     * fall to INVALID. LICHT2 maps to LICHT_DIMMEN and LICHT3 to LICHT_SCHALTEN.
     */
    public static teProdukttyp getStandardProdukttypForBedientyp(teBedientyp tebedientyp) {
        teProdukttyp teprodukttyp;
        switch (tebedientyp) {
            case FENSTER:
                teprodukttyp = teProdukttyp.FENSTER;
                break;
            case RAFFSTORE:
                teprodukttyp = teProdukttyp.RAFFSTORE;
                break;
            case ROLLLADEN:
                teprodukttyp = teProdukttyp.ROLLLADEN;
                break;
            case MARKISE:
                teprodukttyp = teProdukttyp.MARKISE;
                break;
            case VOLANTMARKISE:
                // VOLANTMARKISE maps to MARKISE_1_VOLANT, whose code is 4.
                teprodukttyp = teProdukttyp.MARKISE_1_VOLANT;
                break;
            case LICHT2:
                teprodukttyp = teProdukttyp.LICHT_DIMMEN;
                break;
            case LICHT3:
                teprodukttyp = teProdukttyp.LICHT_SCHALTEN;
                break;
            default:
                // Any constant without its own case, including ones added later, falls through to
                // INVALID (code 255).
                teprodukttyp = teProdukttyp.INVALID;
                break;
        }
        return teprodukttyp;
    }
}
