package com.fenbetra.racetimerlive;

public final class R {
    public static final class attr {
        /**  Standard ButtonBar style. Variations are provided for different versions of the
         *           platform; inherit from this theme to continue to receive the latest appropriate
         *           style for ButtonBarContainer. 
         */
        public static final int buttonBarStyle = 2130771968;
        /**  Standard button style for a button in a ButtonBar. Variations are provided for
         *           different versions of the platform; inherit from this theme to continue to
         *           receive the latest appropriate style for ButtonBarContainer's ButtonBar. 
         */
        public static final int buttonBarButtonStyle = 2130771969;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking = 2131099648;
        public static final int ga_reportUncaughtExceptions = 2131099649;
        public static final int ga_debug = 2131099650;
    }
    public static final class color {
        public static final int black_overlay = 2131165184;
        public static final int listrow_background = 2131165185;
        public static final int pressed_rtl = 2131165186;
        public static final int clear = 2131165187;
        public static final int white = 2131165188;
        public static final int rtl = 2131165189;
        public static final int list_divider = 2131165190;
        public static final int drawer_background = 2131165191;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230720;
        public static final int activity_vertical_margin = 2131230721;
    }
    public static final class drawable {
        public static final int ab_background_textured_rtl = 2130837504;
        public static final int ab_bottom_solid_rtl = 2130837505;
        public static final int ab_solid_rtl = 2130837506;
        public static final int ab_stacked_solid_rtl = 2130837507;
        public static final int ab_texture_tile_rtl = 2130837508;
        public static final int ab_transparent_rtl = 2130837509;
        public static final int background = 2130837510;
        public static final int btn_cab_done_default_rtl = 2130837511;
        public static final int btn_cab_done_focused_rtl = 2130837512;
        public static final int btn_cab_done_pressed_rtl = 2130837513;
        public static final int btn_cab_done_rtl = 2130837514;
        public static final int cab_background_bottom_rtl = 2130837515;
        public static final int cab_background_top_rtl = 2130837516;
        public static final int drawer_shadow = 2130837517;
        public static final int ic_action = 2130837518;
        public static final int ic_action_arrow_right_red = 2130837519;
        public static final int ic_action_gift = 2130837520;
        public static final int ic_action_help = 2130837521;
        public static final int ic_arrow = 2130837522;
        public static final int ic_checkered_flag = 2130837523;
        public static final int ic_closeicon = 2130837524;
        public static final int ic_drawer = 2130837525;
        /**  Event Icon  */
        public static final int ic_event_icon = 2130837526;
        public static final int ic_headsilhouette = 2130837527;
        public static final int ic_info_icon = 2130837528;
        public static final int ic_launcher = 2130837529;
        public static final int ic_navigation_drawer = 2130837530;
        public static final int ic_racing_icon = 2130837531;
        public static final int ic_splashpoweredby1 = 2130837532;
        public static final int ic_splashpoweredby2 = 2130837533;
        public static final int ic_splashpoweredby3 = 2130837534;
        /**  Top Logo  */
        public static final int ic_toplogo = 2130837535;
        public static final int id_action = 2130837536;
        public static final int list_focused_rtl = 2130837537;
        public static final int menu_dropdown_panel_rtl = 2130837538;
        public static final int menu_list_header = 2130837539;
        public static final int p_image = 2130837540;
        public static final int powered_by_animation = 2130837541;
        public static final int pressed_background_rtl = 2130837542;
        public static final int progress_bg_rtl = 2130837543;
        public static final int progress_horizontal_rtl = 2130837544;
        public static final int progress_primary_rtl = 2130837545;
        public static final int progress_secondary_rtl = 2130837546;
        public static final int selectable = 2130837547;
        public static final int selectable_background_rtl = 2130837548;
        public static final int spinner_ab_default_rtl = 2130837549;
        public static final int spinner_ab_disabled_rtl = 2130837550;
        public static final int spinner_ab_focused_rtl = 2130837551;
        public static final int spinner_ab_pressed_rtl = 2130837552;
        public static final int spinner_background_ab_rtl = 2130837553;
        public static final int splash = 2130837554;
        public static final int tab_indicator_ab_rtl = 2130837555;
        public static final int tab_selected_focused_rtl = 2130837556;
        public static final int tab_selected_pressed_rtl = 2130837557;
        public static final int tab_selected_rtl = 2130837558;
        public static final int tab_unselected_focused_rtl = 2130837559;
        public static final int tab_unselected_pressed_rtl = 2130837560;
        public static final int tab_unselected_rtl = 2130837561;
    }
    public static final class id {
        public static final int action_help = 2131427396;
        public static final int btnDgClose = 2131427379;
        public static final int btnDgClose2 = 2131427390;
        public static final int clearSearchImage = 2131427352;
        public static final int content_frame = 2131427329;
        public static final int custom_toast_layout_id = 2131427394;
        public static final int detailList = 2131427378;
        public static final int dgPromoterImage = 2131427386;
        public static final int dgRiderImage = 2131427346;
        public static final int drawer_layout = 2131427328;
        public static final int eventList = 2131427331;
        public static final int headerLayout = 2131427366;
        public static final int imageBox = 2131427345;
        public static final int imageView1 = 2131427333;
        public static final int imageView2 = 2131427392;
        public static final int imageView3 = 2131427337;
        public static final int imageView4 = 2131427340;
        public static final int imgCloseRaceDetails = 2131427336;
        public static final int left_drawer = 2131427343;
        public static final int left_drawer_riders = 2131427365;
        public static final int linearLayout1 = 2131427377;
        public static final int listTitleHeader = 2131427373;
        public static final int main_layout = 2131427330;
        public static final int raceListLoader = 2131427391;
        public static final int relativeLayout1 = 2131427344;
        public static final int riderList = 2131427361;
        public static final int splashPoweredBy = 2131427393;
        public static final int tableHeader = 2131427353;
        public static final int text = 2131427395;
        public static final int textStatus = 2131427334;
        public static final int textView1 = 2131427389;
        public static final int textView2 = 2131427339;
        public static final int textView3 = 2131427341;
        public static final int top_layout = 2131427335;
        public static final int top_layout_riders = 2131427362;
        public static final int trBottom = 2131427332;
        public static final int txtCol1Title = 2131427374;
        public static final int txtCol2Title = 2131427354;
        public static final int txtCol3Title = 2131427375;
        public static final int txtCol4Title = 2131427356;
        public static final int txtCol5Title = 2131427376;
        public static final int txtCountry = 2131427385;
        public static final int txtDgBrand = 2131427371;
        public static final int txtDgCountry = 2131427370;
        public static final int txtDgRiderName = 2131427367;
        public static final int txtDgRiderNumber = 2131427368;
        public static final int txtDgRiderPurchase = 2131427369;
        public static final int txtDgSponsors = 2131427372;
        public static final int txtEmerTotal = 2131427364;
        public static final int txtEndDate = 2131427383;
        public static final int txtEventType = 2131427384;
        public static final int txtLapTimeTitle = 2131427357;
        public static final int txtLapTitle = 2131427358;
        public static final int txtPenaltyTotal = 2131427380;
        public static final int txtPromoterName = 2131427381;
        public static final int txtRDEventName = 2131427347;
        public static final int txtRDPromoter = 2131427348;
        public static final int txtRDRaceType = 2131427342;
        public static final int txtRDTrackLength = 2131427349;
        public static final int txtRaceLastActivity = 2131427388;
        public static final int txtRaceMode = 2131427338;
        public static final int txtRaceName = 2131427387;
        public static final int txtRiderClass = 2131427360;
        public static final int txtRiderName = 2131427359;
        public static final int txtRiderNumber = 2131427355;
        public static final int txtSearchRace = 2131427351;
        public static final int txtStartDate = 2131427382;
        public static final int txtStatus = 2131427350;
        public static final int txtStdTotal = 2131427363;
    }
    public static final class layout {
        public static final int activity_event_list = 2130903040;
        public static final int activity_rider_list = 2130903041;
        public static final int details_dialog = 2130903042;
        public static final int drawer_layout = 2130903043;
        public static final int drawer_list_item = 2130903044;
        public static final int drawer_list_item_2 = 2130903045;
        public static final int list_events = 2130903046;
        public static final int list_events_2 = 2130903047;
        /**  Race List  */
        public static final int list_races = 2130903048;
        /**  Rider List  */
        public static final int list_riders = 2130903049;
        public static final int list_riders_details = 2130903050;
        public static final int message_dialog = 2130903051;
        public static final int race_dialog = 2130903052;
        public static final int rider_dialog = 2130903053;
        public static final int rider_list_temp = 2130903054;
        public static final int splash_layout = 2130903055;
        public static final int splash_layout_2 = 2130903056;
        public static final int toast = 2130903057;
    }
    public static final class menu {
        /**  Event List  */
        public static final int event_list = 2131361792;
        public static final int rider_list = 2131361793;
    }
    public static final class raw {
        public static final int ll_ding = 2130968576;
    }
    public static final class string {
        public static final int action_settings = 2131034118;
        public static final int app_name = 2131034114;
        public static final int dummy_button = 2131034115;
        public static final int dummy_content = 2131034116;
        public static final int drawer_close = 2131034122;
        public static final int drawer_open = 2131034121;
        public static final int ga_appVersion = 2131034113;
        public static final int ga_trackingId = 2131034112;
        public static final int hello_world = 2131034119;
        public static final int socket_url = 2131034123;
        public static final int title_activity_event_list = 2131034120;
        public static final int title_activity_rider_list = 2131034117;
    }
    public static final class style {
        public static final int ActionBarTabStyle_Rtl = 2131296261;
        public static final int ActionBar_Solid_Rtl = 2131296257;
        public static final int ActionBar_Transparent_Rtl = 2131296258;
        public static final int ActionButton_CloseMode_Rtl = 2131296264;
        public static final int AppBaseTheme = 2131296267;
        public static final int AppTheme = 2131296270;
        public static final int ButtonBar = 2131296272;
        public static final int ButtonBarButton = 2131296274;
        public static final int DropDownListView_Rtl = 2131296260;
        public static final int DropDownNav_Rtl = 2131296262;
        public static final int FullscreenActionBarStyle = 2131296269;
        public static final int FullscreenTheme = 2131296268;
        public static final int MyActionBar = 2131296271;
        public static final int PopupMenu_Rtl = 2131296259;
        public static final int ProgressBar_Rtl = 2131296263;
        public static final int Theme_Rtl = 2131296256;
        public static final int Theme_Rtl_Widget = 2131296265;
        public static final int Theme_Splash = 2131296266;
        public static final int rtlTheme = 2131296273;
    }
    public static final class styleable {
        /**  Attributes that can be used with a ButtonBarContainerTheme.  <p>Includes the
         *           following attributes:</p> <p></p><table  style="width:100%" ><colgroup>
         *           <col class="jd-descrcol" width="auto" /></colgroup> <tr><th>Attribute</th>
         *           <th>Description</th></tr> <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarButtonStyle com.fenbetra.racetimerlive:buttonBarButtonStyle}</code></td><td>The
         *           style configuration to use for individual buttons in a
         *           ButtonBarContainer</td></tr> <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarStyle com.fenbetra.racetimerlive:buttonBarStyle}</code></td><td>the
         *           style resource to use for the button bar background</td></tr> </table> <p></p>
         *           @see #ButtonBarContainerTheme_buttonBarButtonStyle @see #ButtonBarContainerTheme_buttonBarStyle 
         */
        public static final int[] ButtonBarContainerTheme = {2130771968, 2130771969};
        /**
          <p>This symbol is the offset where the {@link com.fenbetra.racetimerlive.R.attr#buttonBarButtonStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
      
          <p>This is a private symbol.
          <p>May be a reference to another resource, in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or to a theme attribute
          in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          
          <p>This corresponds to the global attribute
          resource symbol {@link com.fenbetra.racetimerlive.R.attr#buttonBarButtonStyle}.
          @attr name com.fenbetra.racetimerlive:buttonBarButtonStyle
        */
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
    
        /**
          <p>This symbol is the offset where the {@link com.fenbetra.racetimerlive.R.attr#buttonBarStyle}
          attribute's value can be found in the {@link #ButtonBarContainerTheme} array.
      
          <p>This is a private symbol.
          <p>May be a reference to another resource, in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>" or to a theme attribute
          in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
          
          <p>This corresponds to the global attribute
          resource symbol {@link com.fenbetra.racetimerlive.R.attr#buttonBarStyle}.
          @attr name com.fenbetra.racetimerlive:buttonBarStyle
        */
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
    
    }
}
