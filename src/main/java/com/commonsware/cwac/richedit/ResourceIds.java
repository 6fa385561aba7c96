/*
 * Gives named int values to a fixed set of identifiers, all as public static final fields of one
 * class. Most get their value inline as constants, but nine cwac_richedittext fields are declared
 * blank and receive their values in the static initializer, which makes them run-time finals
 * rather than compile-time constants.
 */
package com.commonsware.cwac.richedit;

/**
 * Final, so the class cannot be extended, and it has no instance state.
 */
public final class ResourceIds {

    /**
     * An inline initializer like this is a constant expression, so the compiler copies the value
     * into each class that reads the field; changing it means rebuilding those readers too.
     */
    public static final int action0 = 2131361851;
    public static final int action_container = 2131361861;
    public static final int action_divider = 2131361865;
    public static final int action_image = 2131361867;
    public static final int action_text = 2131361875;
    public static final int actions = 2131361876;
    public static final int async = 2131361891;
    public static final int blocking = 2131361945;
    public static final int bottom = 2131361947;
    public static final int cancel_action = 2131362040;
    public static final int chronometer = 2131362113;
    /**
     * Declared without a value: as a blank static final it must be assigned exactly once, which
     * the static block does. It is not a compile-time constant, so readers fetch it at run time
     * and it cannot be a switch case label.
     */
    public static final int cwac_richedittext_bold;
    /**
     * Effects, fonts and format sit among the blank cwac_richedittext fields but are constants set
     * inline, so they behave like the other inline fields.
     */
    public static final int cwac_richedittext_effects = 2131362173;
    public static final int cwac_richedittext_fonts = 2131362174;
    public static final int cwac_richedittext_format = 2131362175;
    public static final int cwac_richedittext_italic;
    public static final int cwac_richedittext_mono;
    public static final int cwac_richedittext_sans;
    public static final int cwac_richedittext_serif;
    public static final int cwac_richedittext_strike;
    public static final int cwac_richedittext_subscript;
    public static final int cwac_richedittext_superscript;
    public static final int cwac_richedittext_underline;
    public static final int end = 2131362218;
    public static final int end_padder = 2131362219;
    public static final int forever = 2131362266;
    public static final int icon = 2131362280;
    public static final int icon_group = 2131362282;
    public static final int info = 2131362300;
    public static final int italic = 2131362315;
    public static final int left = 2131362371;
    public static final int line1 = 2131362373;
    public static final int line3 = 2131362374;
    public static final int media_actions = 2131362462;
    public static final int none = 2131362606;
    public static final int normal = 2131362607;
    public static final int notification_background = 2131362611;
    public static final int notification_main_column = 2131362612;
    public static final int notification_main_column_container = 2131362613;
    public static final int right = 2131362703;
    public static final int right_icon = 2131362704;
    public static final int right_side = 2131362705;
    public static final int start = 2131362786;
    public static final int status_bar_latest_event_content = 2131362790;
    public static final int tag_transition_group = 2131362820;
    public static final int tag_unhandled_key_event_manager = 2131362821;
    public static final int tag_unhandled_key_listeners = 2131362822;
    public static final int text = 2131362829;
    public static final int text2 = 2131362831;
    public static final int time = 2131362852;
    public static final int title = 2131362854;
    public static final int top = 2131362862;

    static {
        // Runs once when the class is initialized; each blank final above gets its only assignment
        // here, and leaving one out fails compilation.
        cwac_richedittext_bold = 2131362172;
        cwac_richedittext_italic = 2131362176;
        cwac_richedittext_mono = 2131362177;
        cwac_richedittext_sans = 2131362178;
        cwac_richedittext_serif = 2131362179;
        cwac_richedittext_strike = 2131362180;
        cwac_richedittext_subscript = 2131362181;
        cwac_richedittext_superscript = 2131362182;
        cwac_richedittext_underline = 2131362183;
    }

}
