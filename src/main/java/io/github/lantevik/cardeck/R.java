package io.github.lantevik.cardeck;

public final class R {
  public static final class anim {
    public static int settings_in = 2130771993;

    public static int settings_out = 2130771994;

    public static int stay = 2130771995;

    private anim() {
    }
  }

  public static final class color {
    public static int disclaimer_accept_text = 2131034159;

    public static int ic_launcher_background = 2131034166;

    public static int m3_amber = 2131034167;

    public static int m3_console_bg = 2131034168;

    public static int m3_console_text = 2131034169;

    public static int m3_err_container = 2131034170;

    public static int m3_error = 2131034171;

    public static int m3_inverse = 2131034172;

    public static int m3_mono_dim = 2131034173;

    public static int m3_mono_key = 2131034174;

    public static int m3_ok = 2131034175;

    public static int m3_ok_dot = 2131034176;

    public static int m3_on_err_container = 2131034177;

    public static int m3_on_inverse = 2131034178;

    public static int m3_on_pri_container = 2131034179;

    public static int m3_on_primary = 2131034180;

    public static int m3_on_sec_container = 2131034181;

    public static int m3_on_surface = 2131034182;

    public static int m3_on_var = 2131034183;

    public static int m3_orbit = 2131034184;

    public static int m3_outline = 2131034185;

    public static int m3_outline_var = 2131034186;

    public static int m3_pri_container = 2131034187;

    public static int m3_primary = 2131034188;

    public static int m3_sec_container = 2131034189;

    public static int m3_surface = 2131034190;

    public static int m3_surface_high = 2131034191;

    public static int m3_surface_highest = 2131034192;

    public static int m3_surface_low = 2131034193;

    public static int m3_wave_connected = 2131034194;

    public static int m3_wave_connecting = 2131034195;

    public static int m3_wave_idle = 2131034196;

    private color() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {
    }
  }

  public static final class string {
    public static int accessibility_description = 2131558427;

    public static int app_name = 2131558429;

    public static int app_subtitle = 2131558430;

    public static int car_settings = 2131558438;

    private string() {
    }
  }

  public static final class drawable {
    public static int bg_app_label = 2131165264;

    public static int bg_app_row = 2131165265;

    public static int bg_badge_ok = 2131165266;

    public static int bg_badge_todo = 2131165267;

    public static int bg_bt_device_row = 2131165268;

    public static int bg_bt_device_row_current = 2131165269;

    public static int bg_btn_tonal = 2131165270;

    public static int bg_btn_tonal_warn = 2131165271;

    public static int bg_card = 2131165272;

    public static int bg_checkbox_off = 2131165273;

    public static int bg_checkbox_on = 2131165274;

    public static int bg_chip = 2131165275;

    public static int bg_console = 2131165276;

    public static int bg_count = 2131165277;

    public static int bg_cta_fill = 2131165278;

    public static int bg_cta_outline_err = 2131165279;

    public static int bg_dialog_panel = 2131165280;

    public static int bg_hero = 2131165281;

    public static int bg_icon_tile = 2131165282;

    public static int bg_media_progress = 2131165283;

    public static int bg_menu_chip = 2131165284;

    public static int bg_menu_item = 2131165285;

    public static int bg_pill_current = 2131165286;

    public static int bg_plate = 2131165287;

    public static int bg_radio_off = 2131165288;

    public static int bg_radio_on = 2131165289;

    public static int bg_ripple_circle = 2131165290;

    public static int bg_segment = 2131165291;

    public static int bg_segment_sel = 2131165292;

    public static int bg_settings_toast = 2131165293;

    public static int bg_ssid_input = 2131165294;

    public static int bg_ssid_input_idle = 2131165295;

    public static int bg_ssid_sel = 2131165296;

    public static int bg_tbtn = 2131165297;

    public static int focus_ring = 2131165306;

    public static int ic_app_settings = 2131165307;

    public static int ic_bluetooth = 2131165308;

    public static int ic_brightness = 2131165309;

    public static int ic_car = 2131165316;

    public static int ic_check = 2131165317;

    public static int ic_check_circle = 2131165318;

    public static int ic_check_circle_small = 2131165319;

    public static int ic_check_solid = 2131165320;

    public static int ic_check_white = 2131165321;

    public static int ic_chev_down = 2131165322;

    public static int ic_chev_left = 2131165323;

    public static int ic_chev_right = 2131165324;

    public static int ic_chevron_left = 2131165325;

    public static int ic_close = 2131165326;

    public static int ic_copy = 2131165327;

    public static int ic_doc = 2131165328;

    public static int ic_dock_dashboard = 2131165329;

    public static int ic_dock_home = 2131165330;

    public static int ic_dot = 2131165331;

    public static int ic_dot_small = 2131165332;

    public static int ic_export = 2131165333;

    public static int ic_info_circle = 2131165334;

    public static int ic_launcher_foreground = 2131165335;

    public static int ic_media_next = 2131165336;

    public static int ic_media_pause = 2131165337;

    public static int ic_media_play = 2131165338;

    public static int ic_media_prev = 2131165339;

    public static int ic_menu_display = 2131165340;

    public static int ic_menu_dock = 2131165341;

    public static int ic_menu_grid = 2131165342;

    public static int ic_menu_map = 2131165343;

    public static int ic_moon = 2131165344;

    public static int ic_music = 2131165345;

    public static int ic_music_small = 2131165346;

    public static int ic_play = 2131165347;

    public static int ic_power = 2131165348;

    public static int ic_refresh = 2131165349;

    public static int ic_remote_debug = 2131165350;

    public static int ic_restart = 2131165351;

    public static int ic_shizuku_shield = 2131165352;

    public static int ic_speaker = 2131165353;

    public static int ic_spinner = 2131165354;

    public static int ic_terminal = 2131165355;

    public static int ic_trash = 2131165356;

    public static int ic_volume_off = 2131165357;

    public static int ic_volume_off_small = 2131165358;

    public static int ic_wallpaper = 2131165359;

    public static int ic_wifi = 2131165360;

    public static int sw_thumb = 2131165374;

    public static int sw_thumb_off = 2131165375;

    public static int sw_thumb_on = 2131165376;

    public static int sw_track = 2131165377;

    public static int sw_track_off = 2131165378;

    public static int sw_track_on = 2131165379;

    private drawable() {
    }
  }

  public static final class id {
    public static int advBody = 2131230779;

    public static int advCard = 2131230780;

    public static int advChevron = 2131230781;

    public static int advHeader = 2131230782;

    public static int alwaysOnNote = 2131230785;

    public static int appList = 2131230786;

    public static int appListIndex = 2131230787;

    public static int appVersionFooter = 2131230788;

    public static int audioCapNote = 2131230790;

    public static int audioDesc = 2131230791;

    public static int audioTag = 2131230792;

    public static int autoConnectNote = 2131230793;

    public static int autoRowContainer = 2131230794;

    public static int baselineSection = 2131230795;

    public static int bondedEmpty = 2131230798;

    public static int bondedList = 2131230799;

    public static int btBadge = 2131230801;

    public static int btDesc = 2131230802;

    public static int btnAccept = 2131230803;

    public static int btnAlwaysOnOff = 2131230804;

    public static int btnAlwaysOnOn = 2131230805;

    public static int btnAudioCapProjection = 2131230806;

    public static int btnAudioCapSubmix = 2131230807;

    public static int btnAudioReclaimOff = 2131230808;

    public static int btnAudioReclaimOn = 2131230809;

    public static int btnAutoConnectOff = 2131230810;

    public static int btnAutoConnectOn = 2131230811;

    public static int btnBack = 2131230812;

    public static int btnBackDetail = 2131230813;

    public static int btnBridgeSetup = 2131230814;

    public static int btnCancelPicker = 2131230815;

    public static int btnCarSettings = 2131230816;

    public static int btnClearLog = 2131230817;

    public static int btnCopyLog = 2131230818;

    public static int btnDecline = 2131230819;

    public static int btnDisclaimer = 2131230820;

    public static int btnExportLog = 2131230821;

    public static int btnFps30 = 2131230822;

    public static int btnFps60 = 2131230823;

    public static int btnHidRawOff = 2131230824;

    public static int btnHidRawOn = 2131230825;

    public static int btnKeepDisplaysOff = 2131230826;

    public static int btnKeepDisplaysOn = 2131230827;

    public static int btnKeepOriOff = 2131230828;

    public static int btnKeepOriOn = 2131230829;

    public static int btnLogBottom = 2131230830;

    public static int btnPickTarget = 2131230831;

    public static int btnRatioFixed = 2131230832;

    public static int btnRatioFree = 2131230833;

    public static int btnRescan = 2131230834;

    public static int btnResidualCleanup = 2131230835;

    public static int btnScreenOffOff = 2131230836;

    public static int btnScreenOffOn = 2131230837;

    public static int btnShellRefresh = 2131230838;

    public static int btnShellReset = 2131230839;

    public static int btnTapFullNo = 2131230840;

    public static int btnTapFullYes = 2131230841;

    public static int btnTouchFullOff = 2131230842;

    public static int btnTouchFullOn = 2131230843;

    public static int btnWallpaperPick = 2131230844;

    public static int btnWallpaperReset = 2131230845;

    public static int btnWifi = 2131230846;

    public static int cardOptions = 2131230848;

    public static int cellIcon = 2131230849;

    public static int cellLabel = 2131230850;

    public static int contentArea = 2131230857;

    public static int contentRow = 2131230859;

    public static int contentTitle = 2131230860;

    public static int ctaButton = 2131230861;

    public static int ctaIcon = 2131230862;

    public static int ctaLabel = 2131230863;

    public static int dashCover = 2131230866;

    public static int dashMediaArtist = 2131230867;

    public static int dashMediaProgress = 2131230868;

    public static int dashMediaTime = 2131230869;

    public static int dashMediaTitle = 2131230870;

    public static int dashNext = 2131230871;

    public static int dashPlayPause = 2131230872;

    public static int dashPrev = 2131230873;

    public static int dashScrim = 2131230874;

    public static int dashWallpaper = 2131230875;

    public static int detailColumn = 2131230878;

    public static int devAction = 2131230879;

    public static int devAddr = 2131230880;

    public static int devIcon = 2131230881;

    public static int devName = 2131230882;

    public static int deviceSubtitle = 2131230883;

    public static int disclaimerBlockHint = 2131230886;

    public static int disclaimerScroll = 2131230887;

    public static int disclaimerSections = 2131230888;

    public static int disclaimerSubtitle = 2131230889;

    public static int displayScaleNote = 2131230890;

    public static int displayScaleSeek = 2131230891;

    public static int displayScaleValue = 2131230892;

    public static int dockApps = 2131230893;

    public static int dockBatteryBar = 2131230894;

    public static int dockBatteryFill = 2131230895;

    public static int dockBatteryText = 2131230896;

    public static int dockBlurSeek = 2131230897;

    public static int dockBlurValue = 2131230898;

    public static int dockClock = 2131230899;

    public static int dockHome = 2131230900;

    public static int dockScrim = 2131230901;

    public static int dockScrimSeek = 2131230902;

    public static int dockScrimValue = 2131230903;

    public static int dockWallpaper = 2131230904;

    public static int dockWidthSeek = 2131230905;

    public static int dockWidthValue = 2131230906;

    public static int dotsRow = 2131230907;

    public static int gridPager = 2131230915;

    public static int heroCard = 2131230917;

    public static int heroProgress = 2131230918;

    public static int heroStateText = 2131230919;

    public static int heroStats = 2131230920;

    public static int heroSubline = 2131230921;

    public static int heroWaveFrame = 2131230922;

    public static int hidRawNote = 2131230923;

    public static int hubCaption = 2131230927;

    public static int hubCar = 2131230928;

    public static int hubPlate = 2131230929;

    public static int keepOriNote = 2131230938;

    public static int listLoading = 2131230941;

    public static int logBody = 2131230944;

    public static int logCard = 2131230945;

    public static int logChevron = 2131230946;

    public static int logHeader = 2131230947;

    public static int logList = 2131230948;

    public static int mainScroll = 2131230949;

    public static int manageDesktopCheck = 2131230950;

    public static int manageHint = 2131230951;

    public static int manageIcon = 2131230952;

    public static int manageName = 2131230953;

    public static int manageOriCheck = 2131230954;

    public static int mapOptionIcon = 2131230955;

    public static int mapOptionName = 2131230956;

    public static int mapOptionRadio = 2131230957;

    public static int mapOptions = 2131230958;

    public static int menuDefaultMap = 2131230959;

    public static int menuDesc = 2131230960;

    public static int menuDesktopApps = 2131230961;

    public static int menuDisplay = 2131230962;

    public static int menuDock = 2131230963;

    public static int menuIcon = 2131230964;

    public static int menuList = 2131230965;

    public static int menuMisc = 2131230966;

    public static int menuTitle = 2131230967;

    public static int msgActions = 2131230970;

    public static int msgBody = 2131230971;

    public static int msgScroll = 2131230972;

    public static int msgTitle = 2131230973;

    public static int narrowDetail = 2131230975;

    public static int narrowList = 2131230976;

    public static int oriHeaderLabel = 2131230985;

    public static int oriOrphanBanner = 2131230986;

    public static int oriUnsupportedBanner = 2131230987;

    public static int pageColumn = 2131230988;

    public static int pickerScroll = 2131230990;

    public static int ratioNote = 2131230995;

    public static int ratioSeek = 2131230996;

    public static int ratioSeekRow = 2131230997;

    public static int ratioValue = 2131230998;

    public static int readyCount = 2131230999;

    public static int retentionNote = 2131231001;

    public static int retentionRetriesLabel = 2131231002;

    public static int retentionRetriesSeek = 2131231003;

    public static int retentionRetriesValue = 2131231004;

    public static int rowAudio = 2131231007;

    public static int rowDim = 2131231008;

    public static int rowShizuku = 2131231009;

    public static int scanStatus = 2131231010;

    public static int scannedList = 2131231011;

    public static int screenOffNote = 2131231013;

    public static int sectionBonded = 2131231027;

    public static int settingsContainer = 2131231029;

    public static int settingsCount = 2131231030;

    public static int settingsMenu = 2131231031;

    public static int settingsToast = 2131231032;

    public static int shellStateText = 2131231033;

    public static int shizukuBadge = 2131231034;

    public static int shizukuChip = 2131231035;

    public static int shizukuDesc = 2131231036;

    public static int signalWaves = 2131231041;

    public static int snackbar = 2131231042;

    public static int ssidValue = 2131231049;

    public static int switchAudio = 2131231052;

    public static int switchLog = 2131231053;

    public static int touchFullNote = 2131231078;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_dock_bar = 2131427356;

    public static int activity_dock_sidebar = 2131427357;

    public static int activity_grid = 2131427358;

    public static int activity_main = 2131427359;

    public static int activity_settings = 2131427360;

    public static int activity_settings_narrow = 2131427361;

    public static int dialog_disclaimer = 2131427363;

    public static int dialog_message = 2131427364;

    public static int dialog_target_picker = 2131427365;

    public static int fragment_panel_desktop = 2131427366;

    public static int fragment_panel_display = 2131427367;

    public static int fragment_panel_dock = 2131427368;

    public static int fragment_panel_map = 2131427369;

    public static int fragment_panel_misc = 2131427370;

    public static int item_app_cell = 2131427373;

    public static int item_app_manage = 2131427374;

    public static int item_grid_page = 2131427375;

    public static int item_map_option = 2131427376;

    public static int item_phone_settings_menu = 2131427377;

    public static int item_section_header = 2131427378;

    public static int item_target_device = 2131427379;

    public static int view_dashboard = 2131427390;

    private layout() {
    }
  }

  public static final class style {
    public static int CarPlaySettingsAnimation = 2131624097;

    public static int Theme_CarPlaySender = 2131624203;

    public static int Theme_CarPlaySender_Launcher = 2131624204;

    public static int Theme_CarPlaySender_Settings = 2131624205;

    public static int Theme_CarPlaySender_SilentTranslucent = 2131624206;

    private style() {
    }
  }

  private R() {
  }
}
