/*
 * Collects the app's shared fixed values: colours, the preference file name, web endpoints,
 * Slovenian user-facing texts, integer codes for requests, alerts and categories, string keys, and
 * time spans in milliseconds. Other classes read these values by name, and ContactHelper uses
 * PREFERENCE_NAME for every read and write. Only the time spans are computed, and all of them are
 * compile-time constant expressions. Several groups use small integers as codes, and the values
 * within each group are all different, so code that compares them can tell the cases apart.
 */
package com.evvatec.MojPlus.helper;

public class Constants {

    /**
     * COLOR_BLUE and COLOR_PROGRESS_BAR hold the same value but are separate constants, so
     * changing one leaves the other as it is.
     */
    public static final String COLOR_BLUE = "#00AFE6";
    /**
     * In Android's #AARRGGBB notation the alpha byte 0x22 is 34 of 255, so this is black at about
     * 13% opacity.
     */
    public static final String COLOR_INSTRUCTIONS_BG = "#22000000";
    public static final String COLOR_PROGRESS_BAR = "#00AFE6";


    /**
     * Name of the private SharedPreferences file. Renaming it points every reader at a new, empty
     * file, so values saved under the old name can no longer be reached.
     */
    public static final String PREFERENCE_NAME = "MojPlusPrefs";

    public static final String URL_TELEKOM = "https://login.example/sso/UI/Login";
    public static final String URL_LOGOUT = "https://login.example/sso/UI/Logout";
    public static final String URL_NADPRIJAVA = "https://portal.example/nadprijava_profile.aspx";
    public static final String URL_REGISTER_TELEKOM = "https://portal.example/eu/Profile/Registration/Index";
    public static final String URL_FORGOTTEN_PASSWORD = "https://portal.example/eu/Profile/PasswordRecovery/Index";
    public static final String URL_SERVER_TIME = "https://help.example/home/getservertime";
    /**
     * These three endpoints end with a slash, so any value appended to them becomes the next path
     * segment.
     */
    public static final String URL_SERVICE_PLAN = "https://portal.example/api/mobile/serviceplan/";
    public static final String URL_PREPAID_BALANCE = "https://portal.example/api/mobile/prepaid/balance/";
    public static final String URL_MOBILE_USAGE = "https://portal.example/api/mobile/usage/";

    /**
     * Has no trailing slash, so any path appended to it must start with one.
     */
    public static final String DOMAIN_PRODUCTION = "https://help.example";

    /**
     * The query string is already part of the URL, so any further parameter must be joined with an
     * ampersand.
     */
    public static final String URL_OTHER_APPS = "https://ad3.adfarm1.adition.com/banner?sid=2813795&wpt=X";

    /**
     * These permission and connection messages are user-facing Slovenian text, matching the
     * language code below.
     */
    public static final String MSG_PERMISSION_CALL_PHONE = "Aplikacija potrebuje dovoljenje za klicanje vaših kontaktov.";
    public static final String MSG_PERMISSION_CONTACT = "Aplikacija potrebuje dostop do vaših kontaktov.";
    public static final String MSG_PERMISSION_READ_CONTACTS = "Aplikacija potrebuje dovoljenje, da lahko dostopa do vaših kontaktov.";
    public static final String MSG_PERMISSION_SMS = "Aplikacija potrebuje dovoljenje, da lahko pošlja sporočila.";
    public static final String MSG_PERMISSION_LOCATION = "Aplikacija potrebuje vaše dovoljenje za lokacijo, da vam lahko prikaže vreme.";
    public static final String MSG_NO_CONNECTION = "Ste brez spletne povezave.";

    /**
     * Key under which one of the two alarm types below is stored. The type values start at 1.
     */
    public static final String ALARM_TYPE = "alarmType";

    public static final int ALARM_TYPE_ALARM_CLOCK = 1;
    public static final int ALARM_TYPE_TASK = 2;

    /**
     * Codes 10 to 14 are all different. The misspelled name is used as it stands.
     */
    public static final int PERMISSION_CONTATCT = 11;
    public static final int PERMISSION_LOCATION = 10;
    public static final int PERMISSION_PHONE = 12;
    public static final int PERMISSION_SMS = 13;
    public static final int PERMISSION_READ_CONTACTS = 14;

    /**
     * Index values 0 and 1 that tell a mobile number from a home number.
     */
    public static final int PHONE_NUMBER_MOBILE = 0;
    public static final int PHONE_NUMBER_HOME = 1;
    /**
     * Has the same value as TIME_OUT, but the two are separate constants.
     */
    public static final int CONNECTION_TIMEOUT = 3000;
    public static final int MAX_RECENT_CALLS_SIZE = 50;

    /**
     * This is evaluated in int arithmetic: 24*60*60*1000 = 86,400,000, which is below
     * Integer.MAX_VALUE (2,147,483,647), and only then widened to long. A span longer than about
     * 24.8 days written this way would overflow before widening, which is why the longer spans
     * below use an L literal or a long operand.
     */
    public static final long DE_24_HOURS = 24 * 60 * 60 * 1000;
    /**
     * Equals 365.2425 days × 86,400,000 ms = 31,556,952,000. That is beyond int range, so the L
     * suffix is required.
     */
    public static final long DE_1_YEAR = 31556952000L;
    /**
     * The long operand makes the multiplication run in long: 7 × 86,400,000 = 604,800,000.
     */
    public static final long DE_1_WEEK = 7 * DE_24_HOURS;
    /**
     * Equals one twelfth of DE_1_YEAR: 31,556,952,000 / 12 = 2,629,746,000 ms, or 30.436875 days.
     */
    public static final long DE_1_MONTH = 2629746000L;

    /**
     * The success codes run from 2 to 4. Values 0 and 1 are not defined in this group.
     */
    public static final int SUCCESS_NO_MOBILE_NUMBER = 2;
    public static final int SUCCESS_ONE_ACCOUNT = 3;
    public static final int SUCCESS_MULTIPLE_ACCOUNT = 4;

    /**
     * The first two action strings are short and the last two are package-qualified. Each must
     * match exactly wherever the same action is sent or filtered.
     */
    public static final String ACTION_CALL_RECIVED = "callRecived";
    public static final String ACTION_TASK_IS_RINGING = "taskIsRinging";
    public static final String ACTION_ALARM_CLOCK_IS_RINGING = "com.evvatec.MojPlus.activity.MainActivity.alarmClockIsRinging";
    public static final String ACTION_ALARM_CLOCK_STOPED_RINGING = "com.evvatec.MojPlus.activity.MainActivity.alarmClockStopRinging";

    /**
     * Has the same value as CONNECTION_TIMEOUT.
     */
    public static final int TIME_OUT = 3000;

    public static final String MSG_NO_DATA_NAME = "Izpolnite polje za ime.";

    /**
     * These labels for the instruction overlay buttons are written in upper case.
     */
    public static final String BTN_INSTRUCTION_NEXT = "NAPREJ";
    public static final String BTN_INSTRUCTION_SKIP = "PRESKOČI";
    public static final String BTN_INSTRUCTION_REPEAT = "PONOVI";
    public static final String BTN_INSTRUCTION_CLOSE = "ZAPRI";

    /**
     * Numbered in display order. Items 2 to 7 are short fragments listing features, and item 1
     * introduces them.
     */
    public static final String INSTRUCTIONS_HOME_SCREEN_1 = "Kaj vam omogoča aplikacija?";
    public static final String INSTRUCTIONS_HOME_SCREEN_2 = "klicanje in shranjevanje vaših kontaktov";
    public static final String INSTRUCTIONS_HOME_SCREEN_3 = "pregled porabe";
    public static final String INSTRUCTIONS_HOME_SCREEN_4 = "nastavitev opozoril";
    public static final String INSTRUCTIONS_HOME_SCREEN_5 = "spremljanje aktualnih novic";
    public static final String INSTRUCTIONS_HOME_SCREEN_6 = "pregled vremenske napovedi";
    public static final String INSTRUCTIONS_HOME_SCREEN_7 = "nastavitev budilke";
    public static final String INSTRUCTIONS_HOME_SCREEN_8 = "Do nastavitev aplikacije dostopate z gumbom v levem zgornjem delu osnovnega menija.";

    /**
     * This text and several others below contain inline HTML tags such as p and i. Shown as plain
     * text, those tags would appear literally.
     */
    public static final String INSTRUCTIONS_PHONE_SCREEN_1 = "<p>Ob prvem kliku na gumb <i>Telefon</i> vam aplikacija ponudi možnost uvoza kontaktov z vaše naprave.</p> Kontakte lahko uvozite tudi kasneje prek nastavitev v glavnem meniju.";
    public static final String INSTRUCTIONS_PHONE_SCREEN_2 = "Gumb + se pojavi takrat, ko je mogoče odpreti dodatno akcijsko okno, s katerim npr. dodamo nov kontakt, opozorilo ali kraj vremenske napovedi.";
    public static final String INSTRUCTIONS_PHONE_SCREEN_3 = "Puščica levo vas vedno vrne na osnovni meni.";
    public static final String INSTRUCTIONS_PHONE_SCREEN_4 = "Gumb X zapre akcijsko okno.";

    public static final String INSTRUCTIONS_PORABA_SCREEN_1 = "Za pregled porabe vpišite svoj e-naslov in geslo za dostop do <i>Mojega Telekoma</i>.";
    public static final String INSTRUCTIONS_PORABA_SCREEN_2 = "Če gesla nimate, kliknite na povezavo <i>Še niste registrirani?</i>";

    public static final String INSTRUCTIONS_WEATHER_SCREEN_1 = "Ob prvi uporabi vremenske napovedi določite kraj ali vključite GPS-lokacijo na svoji napravi.";
    public static final String INSTRUCTIONS_WEATHER_SCREEN_2 = "Do nastavitev dostopate preko glavnega menija.";

    public static final String INSTRUCTIONS_ABOUT_SCREEN_1 = "Navodila za uporabo najdete v osnovnem meniju pod zavihkom <i>O aplikaciji</i>.";




    /**
     * Feed address for the news list. The category names below sit beside it.
     */
    public static final String NEWS_RSS_URL = "https://news.example/feeds/latest";

    /**
     * Key name, not a URL, even though the constant name starts with URL_.
     */
    public static final String URL_NEWS_LINK = "urlNewsLink";

    /**
     * Upper bound of 15 items for each news category.
     */
    public static final int NEWS_MAX_PER_CATEGORY = 15;

    /**
     * These strings line up with the integer categories below in the same order: "latest" is 0 and
     * "avtomoto" is 4.
     */
    public static final String NEWS_STR_LATEST = "latest";
    public static final String NEWS_STR_NEWS = "novice";
    public static final String NEWS_STR_SPORTAL = "sportal";
    public static final String NEWS_STR_TRENDI = "trendi";
    public static final String NEWS_STR_AVTO_MOTO = "avtomoto";

    /**
     * Indices 0 to 4 match the category strings above, for example NEWS_CATEGORY_SPORTAL 2 with
     * "sportal". The misspelled CATEGOTY name is used as it stands.
     */
    public static final int NEWS_CATEGORY_LATEST = 0;
    public static final int NEWS_CATEGORY_NEWS = 1;
    public static final int NEWS_CATEGORY_SPORTAL = 2;
    public static final int NEWS_CATEGORY_TRENDI = 3;
    public static final int NEWS_CATEGOTY_AVTO_MOTO = 4;

    /**
     * Key name used for passing a category.
     */
    public static final String NEWS_CATEGORY = "category";

    public static final String POPUP_MSG_NEWS_NO_WIFI = "Novic ni mogoče prikazati, ker nimate povezave s spletom. Odpri nastavitve?";
    public static final String POPUP_MSG_ACCOUNTS_NO_PASSWORD = "Vnesite geslo.";
    public static final String POPUP_MSG_ACCOUNTS_NO_USERNAME = "Vnesite uporabniško ime.";
    public static final String POPUP_MSG_ACCOUNTS_ERROR_LOGIN = "Prijava ni bila uspešna.";
    public static final String POPUP_MSG_ACCOUNTS_ERROR_UNKNOWN = "Žal je prišlo do napake. Prosimo, poskusite ponovno.";
    public static final String POPUP_MSG_ACCOUNTS_NO_USERNAME_PASSWORD = "Vnesite uporabniško ime in geslo.";
    public static final String POPUP_MSG_CONTACTS_IMPORT_FINISHED = "Uvoz kontaktov končan.";
    public static final String POPUP_MSG_CONTACT_DELETE = "Ste prepričani, da želite izbrisati kontakt?";
    /**
     * Contains i tags, like the instruction texts, so plain-text display would show them
     * literally.
     */
    public static final String POPUP_MSG_PHONE_BOOK = "Trenutno nimate vpisanih nobenih kontaktov. Za vpis kontaktov v glavnem meniju izberite <i>Pomoč</i> -> <i>Uvozi kontakte</i>.";
    public static final String POPUP_MSG_PHONE_BOOK_NO_RECENT_CALLS = "Še ni bilo opravljenih klicev.";
    public static final String POPUP_MSG_WEATHER_OPEN_SETTINGS = "Na napravi morate omogočiti uporabo GPS lokacije. Odpri nastavitve?";
    /**
     * Identical to the next message except that the next one adds the "(klik)" suffix.
     */
    public static final String POPUP_MSG_WEATHER_NO_LOCATION_2 = "GPS-lokacije ni mogoče zaznati, zato ročno izberite kraj, za katerega vas zanima vremenska napoved.";
    public static final String POPUP_MSG_WEATHER_NO_LOCATION = "GPS-lokacije ni mogoče zaznati, zato ročno izberite kraj, za katerega vas zanima vremenska napoved. (klik)";
    public static final String POPUP_MSG_WEATHER_NO_DATA = "Vremenska napoved ni aktualna.";
    public static final String POPUP_MSG_WEATHER_NO_WIFI = "Vremenske napovedi ni mogoče osvežiti, ker nimate povezave s spletom. Odpri nastavitve?";
    public static final String POPUP_MSG_WEATHER_SET_WEATHER = "Nastavite vremensko napoved";
    public static final String POPUP_MSG_WEATHER_GETTING_LOCATION = "Naprava pridobiva lokacijo.";
    public static final String POPUP_MSG_ERROR_NO_MOBILE_DATA = "Dodate lahko le mobilna razmerja, ki pa pri vas žal niso na voljo. Preverite nastavitve v Mojem Telekomu.";
    public static final String POPUP_MSG_ERROR_NUMBER_BLOCKED = "Uporaba pripomočka za izbrano razmerje trenutno ni omogočena. Več informacij najdete na Mojem Telekomu.";

    public static final String POPUP_MSG_TASK_NO_NOTE = "Trenutno še nimate nobenega opravila. Če ga želite dodati, kliknite ikono +.";
    public static final String POPUP_MSG_TASK_NO_TASK = "Trenutno še nimate nobenega opomnika. Če ga želite dodati, kliknite ikono +.";
    public static final String POPUP_MSG_TASK_NO_DATA = "Prosimo vpišite besedilo.";
    public static final String POPUP_MSG_BROWSER_REGISTER = "Ali se želite registrirati v Moj Telekom?";
    public static final String POPUP_MSG_BROWSER_PORTAL = "V nadaljevanju boste preusmerjeni v Moj Telekom.";
    public static final String POPUP_MSG_ALARM_CLOCK = "Budilka - alarm! Izklopi?";
    public static final String POPUP_MSG_GOOGLE_PLAY = "Za nadaljevanje boste preusmerjeni na Google Play";

    public static final String MSG_NOTIFICATION_ALARM_CLOCK = "Budilka";

    /**
     * Alert codes 0 to 11 are all different, with 2 not used. They are declared out of numeric
     * order, so check every existing value before adding a new one.
     */
    public static final int ALERT_TYPE_NO_LOCATION = 11;
    public static final int ALERT_TYPE_BROWSER = 10;
    public static final int ALERT_TYPE_TASK_DELETE = 7;
    public static final int ALERT_TYPE_NO_CONNECTION = 0;
    public static final int ALERT_TYPE_FORGOTTENS_PASSWORD = 5;
    public static final int ALERT_TYPE_ALARM_CLOCK = 1;
    public static final int ALERT_TYPE_NO_DATA = 3;
    public static final int ALERT_TYPE_TASK_NO_DATA_TO_SAVE = 9;
    public static final int ALERT_TYPE_TASK_ONE_YEAR_TO_FUTURE = 8;
    public static final int ALERT_TYPE_DELETE_CONTACT = 4;
    public static final int ALERT_TYPE_BUTTONS_REGISTER = 6;

    /**
     * Lowercase labels, some with underscores, that identify screens and buttons by name.
     */
    public static final String ACCOUNT_EVENT = "poraba";
    public static final String HELP_NUMBER_EVENT = "kontakt_pomoc_0808000";
    public static final String TECHNICAL_HELP_NUMBER_EVENT = "tehnicna_podpora_0801000";
    public static final String PHONEBOOK_EVENT = "telefon";
    public static final String WEATHER_EVENT = "vreme";
    public static final String NEWS_EVENT = "novice";
    public static final String ALARM_EVENT = "budilka";
    public static final String TASK_EVENT = "opravila";
    public static final String HAMBURGER_MENU_EVENT = "hamburger_meni";


    /**
     * The value "contactName" is the same string that ContactHelper uses as its private JSON field
     * NAME.
     */
    public static final String CONTACT_NAME = "contactName";
    public static final String CONTACT_ID = "contactId";
    public static final String CONTACT_PHONE_ID = "contactPhoneId";

    /**
     * Key names for passing a task's id and its text.
     */
    public static final String TASK_ID = "taskId";
    public static final String TASK_TEXT = "taskText";

    public static final String secretKey = "YOUR_SECRET_KEY";
    /**
     * Language code for Slovenian, the language of every user-facing text above.
     */
    public static final String language = "sl";

    //Zakupi skupno
    public static final String TITLE_ZAKUPI_SKUPNO = "Mobilni internet v SLO ali EU";
    /**
     * Shorter forms of the titles above them, for places with little room.
     */
    public static final String TITLE_ZAKUPI_SKUPNO_SHORT = "Mob. net v SLO ali EU";
    public static final String TITLE_ZAKUPI_SKUPNO_EU = "Brezplačno v EU na voljo še";
    public static final String TITLE_ZAKUPI_SKUPNO_EU_SHORT = "V EU še";
    /**
     * These ids are held as strings, not numbers, so compare them with equals and not ==.
     */
    public static final String SERVICE_ID_ZAKUPI_SKUPNO = "1539";
    public static final String SERVICE_ID_ZAKUPI_SKUPNO_EU = "1538";
}
