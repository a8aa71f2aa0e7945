/*
 * Gathers fixed names, codes and identifiers shared across the app. ANT holds numeric manufacturer
 * codes, and BTLE holds Bluetooth Low Energy service and characteristic identifiers as strings.
 */
package com.dalnonix.bkoolmobile.beans;

public class Constants {
  public static final String TAG = "DALNONIX_APP";
  public static final String TAG_TEST = "DALNONIX_APP_TEST";

  public static final String BBDD_MOVIL = "dalnonix_database";
  /**
   * Raising this number is how a changed store layout is told apart from an older one, so it
   * should only go up.
   */
  public static final int BBDD_VERSION = 2;

  public static final String PREFERENCIAS_DALNONIX = "preferencias_dalnonix";
  public static final String PREFERENCIA_DISPOSITIVOS_VIRUALES = "pref_disp_virt";


  /**
   * The two request codes differ by one and must stay distinct so each result can be matched to
   * its request.
   */
  public final static int REQUEST_CODE_ENABLE_BLUETOOTH = 1000;
  public final static int REQUEST_CODE_ENABLE_PERMISSION_LOCATION = 1001;

  public static int TIME_TO_SAVE_VALUES = 1000;

  public final static int ID_NOTIFICACION_SESSION = 0;

  //-------------------------------------------------
  public static final int MODE_REGISTRO = 0;
  public static final int MODE_CONFIGURACION = 1;
  public static final int MODE_BUSQUEDA = 2;
  public static final int MODE_ENTRENAMIENTO = 3;

  public static final String ID_CHANNEL_NOTIFICACION_SESSION = "dalnonix_channel_training";

  public static final int PESO_BIKE_DEFAULT = 8;

  /**
   * Manufacturer codes are written partly in hex and partly in decimal, yet every value is
   * distinct: for example 0x43 is 67, which fills the gap between 66 and 68 in the decimal run.
   * Adding a code means checking both forms for clashes.
   */
  public static class ANT{

    /**
     * 65535 is 0xFFFF, the largest 16-bit unsigned value. DEVELOPMENT is 0xFF, which is 255.
     */
    public static final int INVALID = 65535;
    public static final int DEVELOPMENT = 0xFF;
    public static final int GARMIN = 0x01;
    public static final int DYNASTREAM = 15;
    public static final int IDT = 0x05;
    public static final int PEAKSWARE = 0x1C;

    /**
     * 0x104 is 260 and 0x109 is 265, so these sit just past the decimal run that ends at 259.
     */
    public static final int ZWIFT = 0x104;
    public static final int STRAVA = 0x109;

    public static final int DALNONIX = 0x43;
    public static final int SARIS = 0x09;

    public static final int GARMIN_FR405_ANTFS = 2;
    public static final int ZEPHYR = 3;
    public static final int DAYTON = 4;
    public static final int SRM = 6;
    public static final int QUARQ = 7;
    public static final int IBIKE = 8;
    public static final int SPARK_HK = 10;
    public static final int TANITA = 11;
    public static final int ECHOWELL = 12;
    public static final int DYNASTREAM_OEM = 13;
    public static final int NAUTILUS = 14;
    public static final int TIMEX = 16;
    public static final int METRIGEAR = 17;
    public static final int XELIC = 18;
    public static final int BEURER = 19;
    public static final int CARDIOSPORT = 20;
    public static final int A_AND_D = 21;
    public static final int HMM = 22;
    public static final int SUUNTO = 23;
    public static final int THITA_ELEKTRONIK = 24;
    public static final int GPULSE = 25;
    public static final int CLEAN_MOBILE = 26;
    public static final int PEDAL_BRAIN = 27;
    public static final int SAXONAR = 29;
    public static final int LEMOND_FITNESS = 30;
    public static final int DEXCOM = 31;
    public static final int WAHOO_FITNESS = 32;
    public static final int OCTANE_FITNESS = 33;
    public static final int ARCHINOETICS = 34;
    public static final int THE_HURT_BOX = 35;
    public static final int CITIZEN_SYSTEMS = 36;
    public static final int MAGELLAN = 37;
    public static final int OSYNCE = 38;
    public static final int HOLUX = 39;
    public static final int CONCEPT2 = 40;
    public static final int ONE_GIANT_LEAP = 42;
    public static final int ACE_SENSOR = 43;
    public static final int BRIM_BROTHERS = 44;
    public static final int XPLOVA = 45;
    public static final int PERCEPTION_DIGITAL = 46;
    public static final int BF1SYSTEMS = 47;
    public static final int PIONEER = 48;
    public static final int SPANTEC = 49;
    public static final int METALOGICS = 50;
    public static final int _4IIIIS = 51;
    public static final int SEIKO_EPSON = 52;
    public static final int SEIKO_EPSON_OEM = 53;
    public static final int IFOR_POWELL = 54;
    public static final int MAXWELL_GUIDER = 55;
    public static final int STAR_TRAC = 56;
    public static final int BREAKAWAY = 57;
    public static final int ALATECH_TECHNOLOGY_LTD = 58;
    public static final int MIO_TECHNOLOGY_EUROPE = 59;
    public static final int ROTOR = 60;
    public static final int GEONAUTE = 61;
    public static final int ID_BIKE = 62;
    public static final int SPECIALIZED = 63;
    public static final int WTEK = 64;
    public static final int PHYSICAL_ENTERPRISES = 65;
    public static final int NORTH_POLE_ENGINEERING = 66;
    public static final int CATEYE = 68;
    public static final int STAGES_CYCLING = 69;
    public static final int SIGMASPORT = 70;
    public static final int TOMTOM = 71;
    public static final int PERIPEDAL = 72;
    public static final int WATTBIKE = 73;
    public static final int MOXY = 76;
    public static final int CICLOSPORT = 77;
    public static final int POWERBAHN = 78;
    public static final int ACORN_PROJECTS_APS = 79;
    public static final int LIFEBEAM = 80;
    public static final int BONTRAGER = 81;
    public static final int WELLGO = 82;
    public static final int SCOSCHE = 83;
    public static final int MAGURA = 84;
    public static final int WOODWAY = 85;
    public static final int ELITE = 86;
    public static final int NIELSEN_KELLERMAN = 87;
    public static final int DK_CITY = 88;
    public static final int TACX = 89;
    public static final int DIRECTION_TECHNOLOGY = 90;
    public static final int MAGTONIC = 91;
    public static final int _1PARTCARBON = 92;
    public static final int INSIDE_RIDE_TECHNOLOGIES = 93;
    /**
     * From here on the codes exceed 255, so they need more than one byte.
     */
    public static final int POLAR = 256;
    public static final int HEALTHANDLIFE = 257;
    public static final int LEZYNE = 258;
    public static final int SCRIBE_LABS = 259;
    public static final int KINETIC = 500;
    public static final int MINOURA = 511;
    public static final int BTWIN = 527;
    public static final int ACTIGRAPHCORP = 5759;

  }

  /**
   * Identifiers are kept as strings, so matching them against values from the platform depends on
   * form and case.
   */
  public static class BTLE{
    //---------------------------------------------------------------------------------------------
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * These custom 128-bit identifiers share the same last four groups and differ only in the
     * first group. They are written in upper case, while UUID.toString returns lower case, so any
     * string comparison must ignore case.
     */
    public static final String DalnonixServiceID = "F03EEE01-4910-473C-BE46-960948C2F59C";
    public static final String DALNONIXTrainerMagnitudesCharID = "F03EE006-4910-473C-BE46-960948C2F59C";
    public static final String DALNONIXTrainerCommandsCharID = "F03EE002-4910-473C-BE46-960948C2F59C";
    public static final String DALNONIXTrainerStatusCharID = "F03EE004-4910-473C-BE46-960948C2F59C";


    /**
     * The standard services and characteristics from here on are given only as 16-bit short forms,
     * not full 128-bit strings, so comparing them with full UUIDs requires expanding them first.
     */
    public static final String CyclingPowerServiceID = "1818";
    public static final String CyclingPowerMeasurementCharID = "2A63";

    public static final String RunningSpeedCadenceID = "1814";

    public static final String CadenceAndSpeedServiceID = "1816";

    public static final String HeartRateServiceID = "180D";


    /**
     * These are the standard device information characteristics, also in 16-bit short form.
     */
    public static final String FirmwareRevisionCharID = "2A26";
    public static final String HardwareRevisionCharID = "2A27";
    public static final String SoftwareRevisionCharID = "2A28";
    public static final String SerialNumberCharID = "2A25";


  }
}
