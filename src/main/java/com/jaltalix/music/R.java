package com.jaltalix.music;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int banner=0x7f08004f;

    public static int ic_backward_end_alt_fill=0x7f0800a9;

    public static int ic_backward_end_fill=0x7f0800aa;

    public static int ic_backward_fill=0x7f0800ab;

    public static int ic_badge_plus_radiowaves_forward=0x7f0800ac;

    public static int ic_bolt_slash_fill=0x7f0800ad;

    public static int ic_checkmark=0x7f0800b4;

    public static int ic_checkmark_circle=0x7f0800b5;

    public static int ic_checkmark_circle_fill=0x7f0800b6;

    public static int ic_chevron_left=0x7f0800b7;

    public static int ic_chevron_left_circle=0x7f0800b8;

    public static int ic_chevron_right=0x7f0800b9;

    public static int ic_forward_end_alt_fill=0x7f0800ba;

    public static int ic_forward_end_fill=0x7f0800bb;

    public static int ic_forward_fill=0x7f0800bc;

    public static int ic_gear=0x7f0800bd;

    public static int ic_gear_badge=0x7f0800be;

    public static int ic_list_bullet=0x7f0800bf;

    public static int ic_microphone_dynamic_on_stand=0x7f0800c0;

    public static int ic_microphone_dynamic_on_stand_circle_fill=0x7f0800c1;

    public static int ic_moon_fill=0x7f0800c2;

    public static int ic_moon_stars=0x7f0800c3;

    public static int ic_music_note=0x7f0800c4;

    public static int ic_music_note_list=0x7f0800c5;

    public static int ic_music_note_tv_fill=0x7f0800c6;

    public static int ic_pause_fill=0x7f0800c7;

    public static int ic_play_fill=0x7f0800c8;

    public static int ic_play_slash=0x7f0800c9;

    public static int ic_play_square_stack_fill=0x7f0800ca;

    public static int ic_plus=0x7f0800cb;

    public static int ic_plus_circle=0x7f0800cc;

    public static int ic_quote_bubble=0x7f0800cd;

    public static int ic_quote_bubble_fill=0x7f0800ce;

    public static int ic_radio_fill=0x7f0800cf;

    public static int ic_repeat=0x7f0800d0;

    public static int ic_repeat_1=0x7f0800d1;

    public static int ic_shuffle=0x7f0800d2;

    public static int ic_sparkles_tv=0x7f0800d3;

    public static int ic_square_stack=0x7f0800d4;

    public static int ic_square_stack_fill=0x7f0800d5;

    public static int ic_star_fill=0x7f0800d6;

    public static int ic_text_badge_plus=0x7f0800d7;

    public static int ic_text_line_first_and_arrowtriangle_forward=0x7f0800d8;

    public static int ic_text_line_last_and_arrowtriangle_forward=0x7f0800d9;

    public static int ic_waveform=0x7f0800da;

    public static int ic_xmark=0x7f0800db;
  }

  public static final class font {
    private font() {}

    public static int aa_ming_mei_spring=0x7f090000;

    public static int pingfang=0x7f090001;
  }

  public static final class layout {
    private layout() {}

    public static int mv_player_view=0x7f0d0032;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_VeilMusic=0x7f110133;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f130000;
  }
}
