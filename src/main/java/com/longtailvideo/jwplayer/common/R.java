package com.longtailvideo.jwplayer.common;

public final class R {
   private R() {
   }

   public static final class string {
      public static final int license_error = 2131755315;
      public static final int invalid_key_edition = 2131755289;
      public static final int jw_error_bad_connection = 2131755291;
      public static final int jw_error_cant_load_player = 2131755292;
      public static final int jw_error_cant_play_video = 2131755293;
      public static final int jw_error_live_stream_down = 2131755294;
      public static final int jw_error_protected_content = 2131755295;
      public static final int jw_error_technical_error = 2131755296;
      public static final int license_contains_expiration = 2131755313;
      public static final int license_edition_not_valid_for_player = 2131755314;
      public static final int license_has_expired = 2131755316;

      private string() {
      }
   }

   public static final class attr {
      public static final int jw_related_autoplayTimer = 2130969061;
      public static final int jw_skin_timeslider_progress = 2130969078;
      public static final int jw_captions_fontOpacity = 2130969040;
      public static final int jw_skin_controlbar_iconsActive = 2130969072;
      public static final int jw_stretching = 2130969083;
      public static final int jw_logo_margin = 2130969052;
      public static final int jw_allow_cross_protocol_redirects = 2130969033;
      public static final int jw_skin_menus_text = 2130969075;
      public static final int jw_nextUpOffsetPercentage = 2130969057;
      public static final int jw_sharing_link = 2130969069;
      public static final int jw_display_title = 2130969046;
      public static final int jw_skin_controlbar_icons = 2130969071;
      public static final int jw_sharing_heading = 2130969068;
      public static final int jw_skin_menus_textActive = 2130969076;
      public static final int jw_skin_timeslider_rail = 2130969079;
      public static final int jw_captions_windowColor = 2130969042;
      public static final int jw_display_description = 2130969045;
      public static final int jw_sharing_code = 2130969067;
      public static final int jw_captions_fontFamily = 2130969039;
      public static final int jw_skin_controlbar_text = 2130969073;
      public static final int jw_preload = 2130969059;
      public static final int jw_skin_tooltips_text = 2130969081;
      public static final int jw_related_displayMode = 2130969062;
      public static final int jw_nextUpOffset = 2130969056;
      public static final int jw_mute = 2130969054;
      public static final int jw_autostart = 2130969034;
      public static final int jw_skin_url = 2130969082;
      public static final int jw_captions_backgroundColor = 2130969035;
      public static final int jw_captions_fontSize = 2130969041;
      public static final int jw_captions_windowOpacity = 2130969043;
      public static final int jw_logo_position = 2130969053;
      public static final int jw_file = 2130969047;
      public static final int jw_related_autoplayMessage = 2130969060;
      public static final int jw_repeat = 2130969066;
      public static final int jw_skin_name = 2130969077;
      public static final int jw_logo_hide = 2130969050;
      public static final int jw_logo_file = 2130969049;
      public static final int jw_nextUpDisplay = 2130969055;
      public static final int jw_logo_link = 2130969051;
      public static final int jw_related_onComplete = 2130969065;
      public static final int jw_skin_menus_background = 2130969074;
      public static final int jw_playlist_index = 2130969058;
      public static final int jw_captions_color = 2130969037;
      public static final int jw_related_file = 2130969063;
      public static final int jw_skin_tooltips_background = 2130969080;
      public static final int jw_image = 2130969048;
      public static final int jw_captions_backgroundOpacity = 2130969036;
      public static final int jw_controls = 2130969044;
      public static final int jw_captions_edgeStyle = 2130969038;
      public static final int jw_skin_controlbar_background = 2130969070;
      public static final int jw_related_onClick = 2130969064;

      private attr() {
      }
   }

   public static final class styleable {
      public static final int[] JWPlayerView = new int[]{2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083};
      public static final int JWPlayerView_jw_captions_fontOpacity = 7;
      public static final int JWPlayerView_jw_sharing_heading = 35;
      public static final int JWPlayerView_jw_skin_menus_background = 41;
      public static final int JWPlayerView_jw_related_onComplete = 32;
      public static final int JWPlayerView_jw_display_title = 13;
      public static final int JWPlayerView_jw_related_autoplayTimer = 28;
      public static final int JWPlayerView_jw_nextUpDisplay = 22;
      public static final int JWPlayerView_jw_autostart = 1;
      public static final int JWPlayerView_jw_related_autoplayMessage = 27;
      public static final int JWPlayerView_jw_playlist_index = 25;
      public static final int JWPlayerView_jw_skin_controlbar_text = 40;
      public static final int JWPlayerView_jw_nextUpOffsetPercentage = 24;
      public static final int JWPlayerView_jw_captions_backgroundOpacity = 3;
      public static final int JWPlayerView_jw_stretching = 50;
      public static final int JWPlayerView_jw_logo_hide = 17;
      public static final int JWPlayerView_jw_captions_fontSize = 8;
      public static final int JWPlayerView_jw_nextUpOffset = 23;
      public static final int JWPlayerView_jw_captions_fontFamily = 6;
      public static final int JWPlayerView_jw_captions_edgeStyle = 5;
      public static final int JWPlayerView_jw_sharing_code = 34;
      public static final int JWPlayerView_jw_skin_controlbar_iconsActive = 39;
      public static final int JWPlayerView_jw_sharing_link = 36;
      public static final int JWPlayerView_jw_logo_margin = 19;
      public static final int JWPlayerView_jw_preload = 26;
      public static final int JWPlayerView_jw_logo_position = 20;
      public static final int JWPlayerView_jw_file = 14;
      public static final int JWPlayerView_jw_skin_menus_textActive = 43;
      public static final int JWPlayerView_jw_captions_backgroundColor = 2;
      public static final int JWPlayerView_jw_skin_controlbar_background = 37;
      public static final int JWPlayerView_jw_related_displayMode = 29;
      public static final int JWPlayerView_jw_display_description = 12;
      public static final int JWPlayerView_jw_mute = 21;
      public static final int JWPlayerView_jw_captions_windowOpacity = 10;
      public static final int JWPlayerView_jw_related_onClick = 31;
      public static final int JWPlayerView_jw_image = 15;
      public static final int JWPlayerView_jw_skin_tooltips_background = 47;
      public static final int JWPlayerView_jw_skin_timeslider_rail = 46;
      public static final int JWPlayerView_jw_captions_color = 4;
      public static final int JWPlayerView_jw_related_file = 30;
      public static final int JWPlayerView_jw_captions_windowColor = 9;
      public static final int JWPlayerView_jw_skin_menus_text = 42;
      public static final int JWPlayerView_jw_logo_file = 16;
      public static final int JWPlayerView_jw_allow_cross_protocol_redirects = 0;
      public static final int JWPlayerView_jw_repeat = 33;
      public static final int JWPlayerView_jw_skin_controlbar_icons = 38;
      public static final int JWPlayerView_jw_skin_timeslider_progress = 45;
      public static final int JWPlayerView_jw_logo_link = 18;
      public static final int JWPlayerView_jw_skin_url = 49;
      public static final int JWPlayerView_jw_controls = 11;
      public static final int JWPlayerView_jw_skin_tooltips_text = 48;
      public static final int JWPlayerView_jw_skin_name = 44;

      private styleable() {
      }
   }
}
