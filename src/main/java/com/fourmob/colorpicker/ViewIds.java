/*
 * Holds view resource ids as int constants for code that looks up views by id, such as the color
 * picker, its swatch and checkmark, and the notification template parts. As compile-time
 * constants, they are inlined into callers, so any edit needs those callers rebuilt. The name
 * color_picker_swatch also appears in LayoutIds with a different value, so the class prefix
 * decides which id is meant.
 */
package com.fourmob.colorpicker;

/**
 * View resource identifiers used by the color picker project.
 */
public final class ViewIds {

    /**
     * Every value is unique, and values rise strictly with the name order, from 0x7f0a003b here to
     * 0x7f0a042e for top.
     */
    public static final int action0 = 0x7f0a003b;
    public static final int action_container = 0x7f0a0045;
    public static final int action_divider = 0x7f0a0049;
    public static final int action_image = 0x7f0a004b;
    public static final int action_text = 0x7f0a0053;
    public static final int actions = 0x7f0a0054;
    public static final int async = 0x7f0a0063;
    public static final int blocking = 0x7f0a0099;
    public static final int bottom = 0x7f0a009b;
    public static final int cancel_action = 0x7f0a00f8;
    public static final int chronometer = 0x7f0a0141;
    /**
     * color_picker, color_picker_checkmark and color_picker_swatch take the consecutive values
     * 0x7f0a0149, 0x7f0a014a and 0x7f0a014b.
     */
    public static final int color_picker = 0x7f0a0149;
    public static final int color_picker_checkmark = 0x7f0a014a;
    public static final int color_picker_swatch = 0x7f0a014b;
    public static final int end = 0x7f0a01aa;
    public static final int end_padder = 0x7f0a01ab;
    public static final int forever = 0x7f0a01da;
    public static final int icon = 0x7f0a01e8;
    public static final int icon_group = 0x7f0a01ea;
    public static final int info = 0x7f0a01fc;
    public static final int italic = 0x7f0a020b;
    public static final int left = 0x7f0a0243;
    public static final int line1 = 0x7f0a0245;
    public static final int line3 = 0x7f0a0246;
    public static final int media_actions = 0x7f0a029e;
    public static final int none = 0x7f0a032e;
    public static final int normal = 0x7f0a032f;
    public static final int notification_background = 0x7f0a0333;
    public static final int notification_main_column = 0x7f0a0334;
    public static final int notification_main_column_container = 0x7f0a0335;
    public static final int right = 0x7f0a038f;
    public static final int right_icon = 0x7f0a0390;
    public static final int right_side = 0x7f0a0391;
    public static final int start = 0x7f0a03e2;
    public static final int status_bar_latest_event_content = 0x7f0a03e6;
    /**
     * The three tag_ ids are consecutive, 0x7f0a0404 through 0x7f0a0406.
     */
    public static final int tag_transition_group = 0x7f0a0404;
    public static final int tag_unhandled_key_event_manager = 0x7f0a0405;
    public static final int tag_unhandled_key_listeners = 0x7f0a0406;
    public static final int text = 0x7f0a040d;
    public static final int text2 = 0x7f0a040f;
    public static final int time = 0x7f0a0424;
    public static final int title = 0x7f0a0426;
    public static final int top = 0x7f0a042e;

}
