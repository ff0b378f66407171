/*
 * Collects the constants, code enums and plain data holders of the WebControl command protocol in
 * one place. Each numbered enum maps its constants to integer wire codes through getValue, and
 * most can map a code back through a package-private fromValue that scans all constants and yields
 * null for an unknown code. Request holders carry a fixed command ID taken from teBefehlID.
 * Response holders carry only the decoded fields, which start as 0, false, empty strings or the
 * INVALID marker. LastBefehlResponse gathers the fields of several responses in one object, and
 * ErrorMessage pairs a command ID with an error code.
 */
package com.garretia.wms_webcontrol;

public class Protocol_Defs
{
	/**
	 * Starting value for positions, angles, limit values, product type and project version.
	 */
	public final static int INVALID = 0xFF;
	/**
	 * Total command length bound; after the 3 header bytes it leaves 29 - 3 = 26 payload bytes,
	 * which matches PAYLOADLENGTH_MAX and sizes the payload buffer of WebControlBefehl.
	 */
	public final static int BEFEHLLAENGE_MAX_BYTES = 29;
	/**
	 * Smallest command: the 3 header bytes plus a PAYLOADLENGTH_MIN of 1 payload byte gives 4.
	 */
	public final static int BEFEHLLAENGE_MIN_BYTES = 4;
	/**
	 * Highest counter value, one below INVALID (0xFF, which is 255).
	 */
	public final static int BEFEHLSZAEHLER_MAX = 254;
	public final static int BEFEHLSCODE = 144;
	public final static int BEFEHLHEADER_LENGTH = 3;
	public final static int PAYLOADLENGTH_MAX = 26;
	public final static int PAYLOADLENGTH_MIN = 1;
	/**
	 * Number of firmware entries; FirmwareResponse and LastBefehlResponse both allocate int arrays
	 * of this size.
	 */
	public final static int FIRMWARE_LENGTH = 11;
	/**
	 * Upper bound for limit values; the INVALID start values of the limit fields lie above it.
	 */
	public final static int GRENZWERT_MAX = 9;
	/**
	 * Waiting times in milliseconds, as their suffix says; none of them is read within this class.
	 */
	public final static long REQUEST_DELAY_AFTER_BUSY_MS = 500;
	public final static long POSITION_DELAY_AFTER_KANALB_MS = 1000;
	public final static long POLLING_DELAY_AFTER_REQUEST_MS = 350;
	public final static long REPEATED_POLLING_DELAY_MS = 1000;


	//Definition Befehls ID
	public enum teBefehlID
	{
		/**
		 * Requests use odd codes and their responses the next even code, from 1/2 up to 71/72.
		 * WMS_STACK_BUSY (51) and ERROR_MESSAGE (52) stand alone without a partner, and FIRST and
		 * LAST bound the range at 0 and 73.
		 */
		FIRST (0),
		RAUM_ANLEGEN_REQUEST (1),
		RAUM_ANLEGEN_RESPONSE (2),
		RAUM_ABFRAGEN_REQUEST (3),
		RAUM_ABFRAGEN_RESPONSE (4),
		RAUMNAMEN_AENDERN_REQUEST (5),
		RAUMNAMEN_AENDERN_RESPONSE (6),
		RAUMREIHENFOLGE_AENDERN_REQUEST (7),
		RAUMREIHENFOLGE_AENDERN_RESPONSE (8),
		RAUM_LOESCHEN_REQUEST (9),
		RAUM_LOESCHEN_RESPONSE (10),
		KANAL_ANLEGEN_REQUEST (11),
		KANAL_ANLEGEN_RESPONSE (12),
		KANAL_ABFRAGEN_REQUEST (13),
		KANAL_ABFRAGEN_RESPONSE (14),
		KANALNAMEN_AENDERN_REQUEST (15),
		KANALNAMEN_AENDERN_RESPONSE (16),
		KANALREIHENFOLGE_AENDERN_REQUEST (17),
		KANALREIHENFOLGE_AENDERN_RESPONSE (18),
		KANAL_LOESCHEN_REQUEST (19),
		KANAL_LOESCHEN_RESPONSE (20),
		COPY_RAUM_REQUEST (21),
		COPY_RAUM_RESPONSE (22),
		COPY_KANAL_TO_RAUM_REQUEST (23),
		COPY_KANAL_TO_RAUM_RESPONSE (24),
		AKTOREN_ZUWEISEN_REQUEST (25),
		AKTOREN_ZUWEISEN_RESPONSE (26),
		INFRASTRUKTUR_SPEICHERN_REQUEST (27),
		INFRASTRUKTUR_SPEICHERN_RESPONSE (28),
		INFRASTRUKTUR_LADEN_REQUEST (29),
		INFRASTRUKTUR_LADEN_RESPONSE (30),
		DEFAULT_INFRASTRUKTUR_SPEICHERN_REQUEST (31),
		DEFAULT_INFRASTRUKTUR_SPEICHERN_RESPONSE (32),
		KANALBEDIENUNG_REQUEST (33),
		KANALBEDIENUNG_RESPONSE (34),
		POSITION_REQUEST (35),
		POSITION_RESPONSE (36),
		WINKEN_REQUEST (37),
		WINKEN_RESPONSE (38),
		PASSWORT_ABFRAGE_REQUEST (39),
		PASSWORT_ABFRAGE_RESPONSE (40),
		PASSWORT_AENDERN_REQUEST (41),
		PASSWORT_AENDERN_RESPONSE (42),
		AUTOMATIK_REQUEST (43),
		AUTOMATIK_RESPONSE (44),
		STATUS_AUTOMATIKEN_REQUEST (45),
		STATUS_AUTOMATIKEN_RESPONSE (46),
		RTC_REQUEST (47),
		RTC_RESPONSE (48),
		POLLING_REQUEST (49),
		POLLING_RESPONSE (50),
		WMS_STACK_BUSY (51),
		ERROR_MESSAGE (52),
		TESTMODUS_RESULT_REQUEST (53),
		TESTMODUS_RESULT_RESPONSE (54),
		TESTMODUS_TASTE_REQUEST (55),
		TESTMODUS_TASTE_RESPONSE (56),
		TESTMODUS_LED_REQUEST (57),
		TESTMODUS_LED_RESPONSE (58),
		TESTMODUS_END_REQUEST (59),
		TESTMODUS_END_RESPONSE (60),
		TESTMODUS_LANGUAGE_REQUEST (61),
		TESTMODUS_LANGUAGE_RESPONSE (62),
		GRENZWERTE_REQUEST (63),
		GRENZWERTE_RESPONSE (64),
		FIRMWARE_REQUEST (65),
		FIRMWARE_RESPONSE (66),
		APP_VERSION_REQUEST (67),
		APP_VERSION_RESPONSE (68),
		SZENE_ANLEGEN_REQUEST (69),
		SZENE_ANLEGEN_RESPONSE (70),
		KANAL_SZENE_ABFRAGEN_REQUEST (71),
		KANAL_SZENE_ABFRAGEN_RESPONSE (72),


		LAST (73);

		/**
		 * Wire code fixed at construction; getValue returns it unchanged.
		 */
		private final int i_value;

		teBefehlID(int value)
		{
			this.i_value = value;
		}

		public int getValue()
		{
			return i_value;
		}

		/**
		 * Linear search over all 74 constants (codes 0 to 73 without gaps). For example,
		 * fromValue(36) returns POSITION_RESPONSE, while fromValue(74) or fromValue(-1) returns
		 * null, so callers must check for null before use.
		 */
		static teBefehlID fromValue(int value)
		{
			for (teBefehlID t_ele : values())
			{
				if (t_ele.getValue() == value)
				{
					return t_ele;
				}
			}
			return null;
		}
	 };

	 //Definition Protokoll Fehlercode
	 public enum teProtocolErrorCode
	 {
		/**
		 * Codes run without gaps from SUCCESS at 0 to LAST at 44, so fromValue(44) returns LAST
		 * itself rather than null.
		 */
		SUCCESS (0),
		RAUMINDEX (1),
		KANALINDEX (2),
		NAME (3),
		RAUM_EXISTIERT (4),
		RAUM_EXISTIERT_NICHT (5),
		KANAL_EXISTIERT (6),
		KANAL_EXISTIERT_NICHT (7),
		SZENE_MAX (8),
		RAUM_MAX (9),
		KANAL_MAX (10),
		RAUM_LUECKE (11),
		KANAL_LUECKE (12),
		SD_KARTE (13),
		PASSWORT_LAENGE (14),
		CLIENT_TYP (15),
		KANAL_IST_SZENE (16),
		PRODUKTTYP_BEREICH (17),
		PRODUKTTYP_UNTERSCHIED (18),
		PRODUKTTYP_INVALID (19),
		EUI_MAX (20),
		EUI_KANAL_MAX (21),
		BEFEHL_ID (22),
		INDEX_SRC (23),
		INDEX_DEST (24),
		LERNEN_DEST_INVALID (25),
		FLASH (26),
		ARG1 (27),
		ARG2 (28),
		ARG3 (29),
		ARG4 (30),
		FC_KANAL (31),
		POLLING_BEFEHL (32),
		POLLING_KANAL (33),
		I2C (34),
		PROJECT_FILE (35),
		VARIANTE (36),
		LANGUAGE (37),
		GRENZWERT (38),
		SZENE_EXISTIERT (39),
		SZENEINDEX (40),
		BEREICHINDEX (41),
		CONTENT_INVALID (42),
		PANID_INVALID (43),
		LAST (44);

		private final int i_value;

		teProtocolErrorCode(int value)
		{
			this.i_value = value;
		}

		public int getValue()
		{
			return i_value;
		}

		/**
		 * Same scan as teBefehlID.fromValue; any value outside 0 to 44 yields null.
		 */
		static teProtocolErrorCode fromValue(int value)
		{
			for (teProtocolErrorCode t_ele : values())
			{
				if (t_ele.getValue() == value)
				{
					return t_ele;
				}
			}
			return null;
		}
	 };

	 /**
	  * Codes 0 to 6 name the command being polled, and LAST at 7 closes the range; fromValue
	  * returns null for anything else.
	  */
	 public enum tePollingBefehl
	 {
		KANALBEDIENUNG (0),
		POSITION (1),
		STATUS_AUTOMATIKEN (2),
		AKTOREN_ZUWEISEN (3),
		AUTOMATIK (4),
		WINKEN (5),
		GRENZWERTE (6),

		LAST (7);

		private final int i_value;

		tePollingBefehl(int value)
		{
			this.i_value = value;
		}

		public int getValue()
		{
			return i_value;
		}

		static tePollingBefehl fromValue(int value)
		{
			for (tePollingBefehl t_ele : values())
			{
				if (t_ele.getValue() == value)
				{
					return t_ele;
				}
			}
			return null;
		}
	};

	/**
	 * Type of the e_feedback fields in PollingResponse and LastBefehlResponse; it has codes 0 to
	 * 2, and fromValue returns null for any other value.
	 */
	public enum teWMSStackFeedback
  	{
		BUSY (0),
		READY (1),
		TIMEOUT (2);

  		private final int i_value;

  		teWMSStackFeedback(int value)
  		{
  			this.i_value = value;
  		}

  		public int getValue()
  		{
  			return i_value;
  		}

  		static teWMSStackFeedback fromValue(int value)
		{
			for (teWMSStackFeedback t_ele : values())
			{
				if (t_ele.getValue() == value)
				{
					return t_ele;
				}
			}
			return null;
		}
  	};

  	/**
  	 * Only one client type, APP with code 0, and no fromValue for decoding.
  	 */
  	public enum teClientTyp
  	{
  		APP (0);

  		private final int i_value;

  		teClientTyp(int value)
  		{
  			this.i_value = value;
  		}

  		public int getValue()
  		{
  			return i_value;
  		}
  	};

  	/**
  	 * Code 4 is skipped, going from DAEMMERUNG at 3 to HEARTBEAT at 5. There is no fromValue here,
  	 * and the i_feedback fields of the response classes are plain ints holding a raw code rather
  	 * than this enum.
  	 */
  	public enum teBedienungFeedback
  	{
  		PHOTO (0),
  		WIND (1),
  		REGEN (2),
  		DAEMMERUNG (3),
  		HEARTBEAT (5),
  		FEHLER_ALLGEMEIN (6),
  		BLOCKIERT (7);

  		private final int i_value;

  		teBedienungFeedback(int value)
  		{
  			this.i_value = value;
  		}

  		public int getValue()
  		{
  			return i_value;
  		}
  	};

	/**
	 * Codes jump from AUS at 22 to WINKEN at 41, so fromValue returns null for 23 to 40 as well as
	 * for any value above 43.
	 */
	public enum teFunktionscode
	{
		DONT_CARE (0),
		STOP (1),
		SOLL_DIREKT (2),
		SOLL_SICHER (3),
		IMPULS_WENDEN_HOCH (4),
		IMPULS_WENDEN_TIEF (5),
		HOCH (6),
		TIEF (7),
		SZENE_AUSFUEHREN (8),
		SZENE_LERNEN (9),
		TOGGELN (10),
		AUFDIMMEN (11),
		ABDIMMEN (12),
		HOCH_MARKISE (13),
		TIEF_MARKISE (14),
		HOCH_VOLANT (15),
		TIEF_VOLANT (16),
		HOCH_VOLANT_LINKS (17),
		TIEF_VOLANT_LINKS (18),
		HOCH_VOLANT_RECHTS (19),
		TIEF_VOLANT_RECHTS (20),
		EIN (21),
		AUS (22),
		WINKEN (41),
		WINKEN_VOLANT_LINKS (42),
		WINKEN_VOLANT_RECHTS (43);


		private final int i_value;

		teFunktionscode(int value)
		{
			this.i_value = value;
		}

		public int getValue()
		{
			return i_value;
		}

		static teFunktionscode fromValue(int value)
		{
			for (teFunktionscode t_ele : values())
			{
				if (t_ele.getValue() == value)
				{
					return t_ele;
				}
			}
			return null;
		}
	};

 	/**
 	 * Raw command frame holding a code, a counter, a payload length and a payload buffer of
 	 * BEFEHLLAENGE_MAX_BYTES - BEFEHLHEADER_LENGTH = 26 ints that starts zero-filled. The buffer
 	 * length stays 26 whatever i_payloadLength holds.
 	 */
 	public static class WebControlBefehl
 	{
 		public int i_befehlscode;
 		public int i_zaehler;
 		public int i_payloadLength;
 		public int[] i_payload;

 		public WebControlBefehl()
	 	{
	 		i_befehlscode = 0;
	 		i_zaehler = 0;
	 		i_payloadLength = 0;
	 		i_payload = new int[BEFEHLLAENGE_MAX_BYTES-BEFEHLHEADER_LENGTH];
	 	}
 	};

	/**
	 * Request holders keep their command ID in a final field initialised from teBefehlID, so every
	 * instance of a class carries the same code and it cannot be reassigned; only the index and
	 * value fields vary per request.
	 */
	public static class RaumAbfragenRequest
	{
		public final int i_befehlID = teBefehlID.RAUM_ABFRAGEN_REQUEST.getValue ();
		public int i_raumindex;

		public RaumAbfragenRequest()
		{
			i_raumindex = 0;
		};
	};

	/**
	 * Response holders have no command ID field; they keep neutral starting values until a decoded
	 * response fills them.
	 */
	public static class RaumAbfragenResponse
	{
		public int i_raumindex;
		public String s_name;

		public RaumAbfragenResponse()
		{
			i_raumindex = 0;
			s_name = "";
		}
	};

	public static class KanalAbfragenRequest
	{
		public final int i_befehlID = teBefehlID.KANAL_ABFRAGEN_REQUEST.getValue();
		public int i_raumindex;
		public int i_kanalindex;

		public KanalAbfragenRequest()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
		}
	};

	public static class KanalAbfragenResponse
	{
		public int i_raumindex;
		public int i_kanalindex;
		public boolean b_isSzene;
		public int i_produkttyp;
		public Kanal.teBedientyp e_bedientyp;
		public String s_name;

		public KanalAbfragenResponse()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			b_isSzene = false;
			// INVALID stays until a response sets a product type.
			i_produkttyp = INVALID;
			e_bedientyp = Kanal.teBedientyp.INVALID;
			s_name = "";
		}
	};

	/**
	 * Operates a channel. e_funktionscode selects the action and starts at DONT_CARE (0), and the
	 * four generic int arguments default to 0.
	 */
	public static class KanalbedienungRequest
	{
		public final int i_befehlID = teBefehlID.KANALBEDIENUNG_REQUEST.getValue ();
		public int i_raumindex;
		public int i_kanalindex;
		public teFunktionscode e_funktionscode;
		public int i_arg1;
		public int i_arg2;
		public int i_arg3;
		public int i_arg4;

		public KanalbedienungRequest()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			e_funktionscode = teFunktionscode.DONT_CARE;
			i_arg1 = 0;
			i_arg2 = 0;
			i_arg3 = 0;
			i_arg4 = 0;
		}
	};

	public static class KanalbedienungResponse
	{
		public int i_raumindex;
		public int i_kanalindex;
		public int i_feedback;

		public KanalbedienungResponse()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			i_feedback = 0;
		}
	};

	public static class PositionRequest
	{
		public final int i_befehlID = teBefehlID.POSITION_REQUEST.getValue ();
		public int i_raumindex;
		public int i_kanalindex;

		public PositionRequest()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
		}
	};

	public static class PositionResponse
	{
		public int i_raumindex;
		public int i_kanalindex;
		public boolean b_fahrt;
		public int i_position;
		public int i_winkel;
		public int i_positionVolant1;
		public int i_positionVolant2;

		public PositionResponse()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			b_fahrt = false;
			// Position, angle and both volant positions start at INVALID until a response fills them.
			i_position = INVALID;
			i_winkel = INVALID;
			i_positionVolant1 = INVALID;
			i_positionVolant2 = INVALID;
		}
	};

	/**
	 * Has the same fields and default client type APP as PasswortAendernRequest; only the command
	 * ID differs, 39 here versus 41 there.
	 */
	public static class PasswortAbfrageRequest
	{
		public final int i_befehlID = teBefehlID.PASSWORT_ABFRAGE_REQUEST.getValue ();
		public Protocol_Defs.teClientTyp e_clientTyp;
		public String s_passwort;

		public PasswortAbfrageRequest()
		{
			e_clientTyp = teClientTyp.APP;
			s_passwort = "";
		}
	};

	public static class PasswortAbfrageResponse
	{
		public boolean b_feedback;
		public int i_projectVersion;
		public long l_euiWebControl;

		public PasswortAbfrageResponse()
		{
			b_feedback = false;
			i_projectVersion = INVALID;
			// Starts with all lower 24 bits set (16777215), not INVALID like the other fields.
			l_euiWebControl = 0xFFFFFF;
		}
	};

	public static class PasswortAendernRequest
	{
		public final int i_befehlID = teBefehlID.PASSWORT_AENDERN_REQUEST.getValue ();
		public teClientTyp e_clientTyp;
		public String s_passwort;

		public PasswortAendernRequest()
		{
			e_clientTyp = teClientTyp.APP;
			s_passwort = "";
		}
	};

	public static class AutomatikRequest
	{
		public final int i_befehlID = teBefehlID.AUTOMATIK_REQUEST.getValue ();
		public boolean b_on;

		public AutomatikRequest()
		{
			b_on = false;
		}
	};

	public static class AutomatikResponse
	{
		public boolean b_on;

		public AutomatikResponse()
		{
			b_on = false;
		}
	};

	public static class StatusAutomatikenRequest
	{
		public final int i_befehlID = teBefehlID.STATUS_AUTOMATIKEN_REQUEST.getValue ();
		public int i_raumindex;
		public int i_kanalindex;

		public StatusAutomatikenRequest()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
		}
	};

	/**
	 * Pairs four boolean flags with four limit fields, plus the separate b_komfortOnOff flag.
	 */
	public static class StatusAutomatikenResponse
	{
		public int i_raumindex;
		public int i_kanalindex;
		public boolean b_windVerf;
		public int i_windGW;
		public boolean b_regenVerf;
		public int i_regenGW;
		public boolean b_sonneVerf;
		public int i_sonneGW;
		public boolean b_daemmerungVerf;
		public int i_daemmerungGW;
		public boolean b_komfortOnOff;

		public StatusAutomatikenResponse()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			b_windVerf = false;
			// Limit values start at INVALID here, while LastBefehlResponse starts them at 0.
			i_windGW = INVALID;
			b_regenVerf = false;
			i_regenGW = INVALID;
			b_sonneVerf = false;
			i_sonneGW = INVALID;
			b_daemmerungVerf = false;
			i_daemmerungGW = INVALID;
			b_komfortOnOff = false;
		}
	};

	/**
	 * Request and response carry the same six fields. The request's limit fields also start at
	 * INVALID, so an unset limit reads as 255.
	 */
	public static class GrenzwerteRequest
	{
		public final int i_befehlID = teBefehlID.GRENZWERTE_REQUEST.getValue ();
		public int i_raumindex;
		public int i_kanalindex;
		public int i_windGW;
		public int i_regenGW;
		public int i_sonneGW;
		public int i_daemmerungGW;

		public GrenzwerteRequest()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			i_windGW = INVALID;
			i_regenGW = INVALID;
			i_sonneGW = INVALID;
			i_daemmerungGW = INVALID;
		}
	};

	public static class GrenzwerteResponse
	{
		public int i_raumindex;
		public int i_kanalindex;
		public int i_windGW;
		public int i_regenGW;
		public int i_sonneGW;
		public int i_daemmerungGW;

		public GrenzwerteResponse()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			i_windGW = INVALID;
			i_regenGW = INVALID;
			i_sonneGW = INVALID;
			i_daemmerungGW = INVALID;
		}
	};

	/**
	 * e_pollingBefehl names the command to poll for and defaults to WINKEN (5), the same default
	 * as the response.
	 */
	public static class PollingRequest
	{
		public final int i_befehlID = teBefehlID.POLLING_REQUEST.getValue ();
		public int i_raumindex;
		public int i_kanalindex;
		public tePollingBefehl e_pollingBefehl;

		public PollingRequest()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			e_pollingBefehl = tePollingBefehl.WINKEN;
		}
	};

	/**
	 * e_feedback starts at READY, so a freshly built response reads as ready until a decoded value
	 * replaces it.
	 */
	public static class PollingResponse
	{
		public int i_raumindex;
		public int i_kanalindex;
		public tePollingBefehl e_pollingBefehl;
		public teWMSStackFeedback e_feedback;

		public PollingResponse()
		{
			i_raumindex = 0;
			i_kanalindex = 0;
			e_pollingBefehl = tePollingBefehl.WINKEN;
			e_feedback = teWMSStackFeedback.READY;
		}
	};

	/**
	 * Carries only its command ID (65) and has no payload field.
	 */
	public static class FirmwareRequest
	{
		public final int i_befehlID = teBefehlID.FIRMWARE_REQUEST.getValue ();

		public FirmwareRequest()
		{
			//not required
		}
	};

	public static class FirmwareResponse
	{
		public int[] i_firmware;

		public FirmwareResponse()
		{
			i_firmware = new int[FIRMWARE_LENGTH];
		}
	};

	/**
	 * Three version entries, all 0 until filled in.
	 */
	public static class AppVersionRequest
	{
		public final int i_befehlID = teBefehlID.APP_VERSION_REQUEST.getValue ();
		public int[] i_version;

		public AppVersionRequest()
		{
			i_version = new int[3];
		}
	};

	/**
	 * Unlike the other enums it has no wire codes. Each command appears once plain and once with a
	 * _POLLING twin, five pairs in all.
	 */
	public enum teLastBefehl
	{
		POSITION,
		POSITION_POLLING,
		KANALBEDIENUNG,
		KANALBEDIENUNG_POLLING,
		STATUS_AUTOMATIK,
		STATUS_AUTOMATIK_POLLING,
		GRENZWERTE,
		GRENZWERTE_POLLING,
		AUTOMATIK,
		AUTOMATIK_POLLING
	};

	/**
	 * Merges the fields of the position, operation, automatic status, automatic, polling, error
	 * and firmware responses into one object alongside e_responseID, which starts at
	 * WINKEN_RESPONSE (38).
	 */
	public static class LastBefehlResponse
	{
		public teBefehlID e_responseID;
		public int i_raumindex;
		public int i_kanalindex;
		public int i_feedback;
		public boolean b_fahrt;
		public int i_position;
		public int i_winkel;
		public int i_positionVolant1;
		public int i_positionVolant2;
		public boolean b_windVerf;
		public int i_windGW;
		public boolean b_regenVerf;
		public int i_regenGW;
		public boolean b_sonneVerf;
		public int i_sonneGW;
		public boolean b_daemmerungVerf;
		public int i_daemmerungGW;
		public boolean b_komfortOnOff;
		public boolean b_on;
		public tePollingBefehl e_pollingBefehl;
		public teWMSStackFeedback e_feedback;
		public teBefehlID e_befehlID;
		public teProtocolErrorCode e_errorCode;
		public int[] i_firmware;

		public LastBefehlResponse()
		{
			e_responseID = teBefehlID.WINKEN_RESPONSE;
			i_raumindex = 0;
			i_kanalindex = 0;
			i_feedback = 0;
			b_fahrt = false;
			i_position = INVALID;
			i_winkel = INVALID;
			i_positionVolant1 = INVALID;
			i_positionVolant2 = INVALID;
			b_windVerf = false;
			i_windGW = 0;
			b_regenVerf = false;
			i_regenGW = 0;
			b_sonneVerf = false;
			i_sonneGW = 0;
			b_daemmerungVerf = false;
			i_daemmerungGW = 0;
			b_komfortOnOff = false;
			b_on = false;
			e_pollingBefehl = tePollingBefehl.WINKEN;
			e_feedback = teWMSStackFeedback.READY;
			// Same placeholders as ErrorMessage: WINKEN_REQUEST with error code BEFEHL_ID (22).
			e_befehlID = teBefehlID.WINKEN_REQUEST;
			e_errorCode = teProtocolErrorCode.BEFEHL_ID;
			i_firmware = new int[FIRMWARE_LENGTH];
		}
	};

	/**
	 * Pairs a command ID with a protocol error code. Both start at non-zero placeholders,
	 * WINKEN_REQUEST (37) and BEFEHL_ID (22), rather than at FIRST or SUCCESS.
	 */
	public static class ErrorMessage
	{
		public teBefehlID e_befehlID;
		public teProtocolErrorCode e_errorCode;

		public ErrorMessage()
		{
			e_befehlID = teBefehlID.WINKEN_REQUEST;
			e_errorCode = teProtocolErrorCode.BEFEHL_ID;
		}
	};
}
