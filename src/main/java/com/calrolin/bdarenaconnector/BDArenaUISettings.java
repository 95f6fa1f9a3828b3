package com.calrolin.bdarenaconnector;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.calrolin.bdarenaconnector.core.BDArenaSettings;

/**
 * This class is a process-wide holder of static UI settings. Values persist until changed, and
 * every caller shares them. There is no synchronization, so setters are meant to be called before
 * the screens that read them are built. Each appearance option comes in up to three forms: a
 * resource id, a Drawable, or a raw color int.
 */
public class BDArenaUISettings {

    private static int AchievementsPercentageRingColor_Id;
    private static int ButtonColorID;
    private static int BASE_COLOR_ID;
    private static int AvatarImageBorderColorID;
    private static int BACKGROUND_ID;

    /**
     * This overwrites the ring, button, base, avatar-border and background ids on every call. Any
     * value set through their setters before init is lost, so custom values must be set after
     * init.
     */
    protected static void init(Context context){

        // Android's getIdentifier returns 0, not -1, when no resource of that name and type exists
        // in the app package. So these four fields hold 0 after init when the host app lacks the
        // resource. The fields left at -1 are ones init never touches.
        AchievementsPercentageRingColor_Id = context.getResources().getIdentifier("red_arena", "color", context.getPackageName());
        // This copies the looked-up id at this moment and does not link the fields. Setting the
        // ring color later leaves the button and base color ids unchanged, and the reverse is also
        // true.
        ButtonColorID = AchievementsPercentageRingColor_Id;
        BASE_COLOR_ID = AchievementsPercentageRingColor_Id;
        AvatarImageBorderColorID = context.getResources().getIdentifier("avatar_image_border", "color", context.getPackageName());
        BACKGROUND_ID = context.getResources().getIdentifier("bdarenaconnector_background_dark_gray", "drawable", context.getPackageName());
    }

    public static int getBaseColorResource(){

        return BASE_COLOR_ID;
    }

    public static void setBaseColorResource(int baseColorResource){

        BASE_COLOR_ID = baseColorResource;
    }

    public static int getButtonColorResource(){

        return ButtonColorID;
    }

    public static void setButtonColorResource(int buttonColorResource){

        ButtonColorID = buttonColorResource;
    }

    public static int getAvatarImageBorderColorResource(){

        return AvatarImageBorderColorID;
    }

    public static void setAvatarImageBorderColorResource(int avatarImageBorderColorResource) {

        AvatarImageBorderColorID = avatarImageBorderColorResource;
    }

    public static int getLoginLogoutButtonResource() {

        return loginLogoutButtonResource;
    }

    /**
     * -1 marks "no custom resource". Readers must check for it before inflating, because -1 is
     * never a valid resource id.
     */
    private static int loginLogoutButtonResource = -1;

    public static void setLoginLogoutButtonResource(int loginLogoutButtonResource) {

        BDArenaUISettings.loginLogoutButtonResource = loginLogoutButtonResource;
    }

    public static int getEditRegisterButtonResource() {

        return editRegisterButtonResource;
    }

    private static int editRegisterButtonResource = -1;

    public static void setEditRegisterButtonResource(int editRegisterButtonResource) {

        BDArenaUISettings.editRegisterButtonResource = editRegisterButtonResource;
    }

    public static int getDialogConfirmButtonResource() {

        return dialogConfirmButtonResource;
    }

    private static int dialogConfirmButtonResource = -1;

    /**
     * The value is stored as given; nothing is validated.
     */
    public static void setDialogConfirmButtonResource(int editSaveButtonResource) {

        dialogConfirmButtonResource = editSaveButtonResource;
    }

    public static int getDialogCancelButtonResource() {

        return dialogCancelButtonResource;
    }

    private static int dialogCancelButtonResource = -1;

    public static void setDialogCancelButtonResource(int editCancelButtonResource) {

        dialogCancelButtonResource = editCancelButtonResource;
    }

    public static int getPasswordEditChangeButtonResource() {

        return passwordEditChangeButtonResource;
    }

    private static int passwordEditChangeButtonResource = -1;

    public static void setPasswordEditChangeButtonResource(int passwordEditChangeButtonResource) {

        BDArenaUISettings.passwordEditChangeButtonResource = passwordEditChangeButtonResource;
    }

    public static int getAgeButtonResource() {

        return ageButtonResource;
    }

    private static int ageButtonResource = -1;

    public static void setAgeButtonResource(int ageButtonResource) {

        BDArenaUISettings.ageButtonResource = ageButtonResource;
    }

    public static int getGenderButtonResource() {

        return genderButtonResource;
    }

    private static int genderButtonResource = -1;

    public static void setGenderButtonResource(int genderButtonResource) {

        BDArenaUISettings.genderButtonResource = genderButtonResource;
    }

    /**
     * These defaults are framework color resource ids from android.R, so they resolve without any
     * app resources. Text defaults to white and text-field colors default to black.
     */
    private static int UIButtonTextColor_Id = android.R.color.white;

    public static int getButtonTextColorResource(){

        return UIButtonTextColor_Id;
    }

    public static void setButtonTextColorResource(int uIButtonTextColorResource) {

        UIButtonTextColor_Id = uIButtonTextColorResource;
    }

    private static int UITextColor_Id = android.R.color.white;

    public static int getTextColorResource(){

        return UITextColor_Id;
    }

    public static void setTextColorResource(int uITextColorResource) {

        UITextColor_Id = uITextColorResource;
    }

    private static int UIPrivacyPolicyTextColor_Id = android.R.color.white;

    public static int getPrivacyPolicyTextColorResource(){

        return UIPrivacyPolicyTextColor_Id;
    }

    public static void setPrivacyPolicyTextColorResource(int uIPrivacyPolicyTextColorResource) {

        UIPrivacyPolicyTextColor_Id = uIPrivacyPolicyTextColorResource;
    }

    private static int UITextFieldFontColor_Id = android.R.color.black;

    public static int getTextFieldFontColorResource(){

        return UITextFieldFontColor_Id;
    }

    public static void setTextFieldFontColorResource(int uITextFieldFontColorResource) {

        UITextFieldFontColor_Id = uITextFieldFontColorResource;
    }

    private static int UITextFieldBorderColor_Id = android.R.color.black;

    public static int getTextFieldBorderColorResource(){

        return UITextFieldBorderColor_Id;
    }

    public static void setTextFieldBorderColorResource(int uIBorderColorResource) {

        UITextFieldBorderColor_Id = uIBorderColorResource;
    }

    /**
     * This returns the resource id, which is separate from the raw color behind
     * getAchievementsPercentageRingColor.
     */
    public static int getAchievementsPercentageRingColorResource(){

        return AchievementsPercentageRingColor_Id;
    }

    public static void setAchievementsPercentageRingColorResource(int achievementsPercentageRingColor) {

        AchievementsPercentageRingColor_Id = achievementsPercentageRingColor;
    }

    // Default normal Typeface
    private static Typeface UIDefaultTypeface;

    public static Typeface getNormalTypeface(){

        return UIDefaultTypeface;
    }

    public static void setNormalTypeface(Typeface normalTypeface) {

        UIDefaultTypeface = normalTypeface;
    }

    // Default bold Typeface
    private static Typeface UITextViewTypeface;

    public static Typeface getBoldTypeface(){

        return UITextViewTypeface;
    }

    public static void setBoldTypeface(Typeface typeface) {

        UITextViewTypeface = typeface;
    }

    /**
     * Until init runs this is 0, the Java default for a static int. After init it is the looked-up
     * drawable id, or 0 if that drawable is missing.
     */
    public static int getBackgroundResource(){

        return BACKGROUND_ID;
    }

    public static void setBackgroundResource(int backgroundID) {

        BACKGROUND_ID = backgroundID;
    }

    private static int ME_BACKGROUND_ID = -1;

    public static int getMeBackgroundResource(){

        return ME_BACKGROUND_ID;
    }

    public static void setMeBackgroundResource(int backgroundID) {

        ME_BACKGROUND_ID = backgroundID;
    }

    private static int LEADERBOARD_BACKGROUND_ID = -1;

    public static int getLeaderboardsBackgroundResource(){

        return LEADERBOARD_BACKGROUND_ID;
    }

    public static void setLeaderboardsBackgroundResource(int backgroundID) {

        LEADERBOARD_BACKGROUND_ID = backgroundID;
    }

    private static int ACHIEVEMENT_BACKGROUND_ID = -1;

    public static int getAchievementsBackgroundResource(){

        return ACHIEVEMENT_BACKGROUND_ID;
    }

    public static void setAchievementsBackgroundResource(int backgroundID) {

        ACHIEVEMENT_BACKGROUND_ID = backgroundID;
    }

    /**
     * A null Drawable means none was supplied. The matching int resource or the init background
     * then applies, depending on how callers choose between them.
     */
    private static Drawable ME_BACKGROUND_DRAWABLE = null;

    public static Drawable getMeBackgroundDrawable(){

        return ME_BACKGROUND_DRAWABLE;
    }

    public static void setMeBackgroundDrawable(Drawable drawable) {

        ME_BACKGROUND_DRAWABLE = drawable;
    }

    private static Drawable ACHIEVEMENT_BACKGROUND_DRAWABLE = null;

    public static Drawable getAchievementBackgroundDrawable(){

        return ACHIEVEMENT_BACKGROUND_DRAWABLE;
    }

    public static void setAchievementBackgroundDrawable(Drawable drawable) {

        ACHIEVEMENT_BACKGROUND_DRAWABLE = drawable;
    }

    private static Drawable LEADERBOARD_BACKGROUND_DRAWABLE = null;

    public static Drawable getLeaderboardBackgroundDrawable(){

        return LEADERBOARD_BACKGROUND_DRAWABLE;
    }

    public static void setLeaderboardBackgroundDrawable(Drawable drawable) {

        LEADERBOARD_BACKGROUND_DRAWABLE = drawable;
    }

    private static Drawable loginLogoutButtonDrawable = null;

    public static Drawable getLoginLogoutButtonDrawable() {
        return loginLogoutButtonDrawable;
    }

    public static void setLoginLogoutButtonDrawable(Drawable loginLogoutButtonDrawable) {
        BDArenaUISettings.loginLogoutButtonDrawable = loginLogoutButtonDrawable;
    }

    private static Drawable editRegisterButtonDrawable = null;

    public static Drawable getEditRegisterButtonDrawable() {
        return editRegisterButtonDrawable;
    }

    public static void setEditRegisterButtonDrawable(Drawable editRegisterButtonDrawable) {
        BDArenaUISettings.editRegisterButtonDrawable = editRegisterButtonDrawable;
    }

    private static Drawable dialogConfirmButtonDrawable = null;

    public static Drawable getDialogConfirmButtonDrawable() {
        return dialogConfirmButtonDrawable;
    }

    public static void setDialogConfirmButtonDrawable(Drawable dialogConfirmButtonDrawable) {
        BDArenaUISettings.dialogConfirmButtonDrawable = dialogConfirmButtonDrawable;
    }

    private static Drawable dialogCancelButtonDrawable = null;

    public static Drawable getDialogCancelButtonDrawable() {
        return dialogCancelButtonDrawable;
    }

    public static void setDialogCancelButtonDrawable(Drawable dialogCancelButtonDrawable) {
        BDArenaUISettings.dialogCancelButtonDrawable = dialogCancelButtonDrawable;
    }

    private static Drawable passwordEditChangeButtonDrawable = null;

    public static Drawable getPasswordEditChangeButtonDrawable() {
        return passwordEditChangeButtonDrawable;
    }

    public static void setPasswordEditChangeButtonDrawable(Drawable passwordEditChangeButtonDrawable) {
        BDArenaUISettings.passwordEditChangeButtonDrawable = passwordEditChangeButtonDrawable;
    }

    private static Drawable ageButtonDrawable = null;

    public static Drawable getAgeButtonDrawable() {
        return ageButtonDrawable;
    }

    public static void setAgeButtonDrawable(Drawable ageButtonDrawable) {
        BDArenaUISettings.ageButtonDrawable = ageButtonDrawable;
    }

    private static Drawable genderButtonDrawable = null;

    public static Drawable getGenderButtonDrawable() {
        return genderButtonDrawable;
    }

    public static void setGenderButtonDrawable(Drawable genderButtonDrawable) {
        BDArenaUISettings.genderButtonDrawable = genderButtonDrawable;
    }

    /**
     * This is a raw ARGB color int, not a resource id. -1 marks unset, but as ARGB it is also
     * 0xFFFFFFFF, opaque white. A caller reading -1 cannot tell an explicit white from no value.
     * This holds for every raw color below.
     */
    private static int baseColor = -1;

    public static int getBaseColor() {
        return baseColor;
    }

    public static void setBaseColor(int color) {
        baseColor = color;
    }

    private static int buttonColor = -1;

    public static int getButtonColor() {
        return buttonColor;
    }

    public static void setButtonColor(int color) {
        buttonColor = color;
    }

    private static int avatarImageBorderColor = -1;

    public static int getAvatarImageBorderColor() {
        return avatarImageBorderColor;
    }

    public static void setAvatarImageBorderColor(int color) {
        avatarImageBorderColor = color;
    }

    private static int UIButtonTextColor = -1;

    public static int getUIButtonTextColor() {
        return UIButtonTextColor;
    }

    public static void setUIButtonTextColor(int textColor) {
        UIButtonTextColor = textColor;
    }

    private static int UITextColor = -1;

    public static int getUITextColor() {
        return UITextColor;
    }

    public static void setUITextColor(int textColor) {
        UITextColor = textColor;
    }

    private static int UIPrivacyPolicyTextColor = -1;

    public static int getUIPrivacyPolicyTextColor() {
        return UIPrivacyPolicyTextColor;
    }

    public static void setUIPrivacyPolicyTextColor(int textColor) {
        UIPrivacyPolicyTextColor = textColor;
    }

    private static int UITextFieldFontColor = -1;

    public static int getUITextFieldFontColor() {
        return UITextFieldFontColor;
    }

    public static void setUITextFieldFontColor(int textColor) {
        UITextFieldFontColor = textColor;
    }

    private static int UITextFieldBorderColor = -1;

    public static int getUITextFieldBorderColor() {
        return UITextFieldBorderColor;
    }

    public static void setUITextFieldBorderColor(int borderColor) {
        UITextFieldBorderColor = borderColor;
    }

    private static int AchievementsPercentageRingColor = -1;

    public static int getAchievementsPercentageRingColor() {
        return AchievementsPercentageRingColor;
    }

    public static void setAchievementsPercentageRingColor(int color) {
        AchievementsPercentageRingColor = color;
    }

    /**
     * All three sections default to hidden. The host must enable at least one before the tab bar
     * has anything to show.
     */
    private static boolean TAB_ME_VISIBLE = false;

    public static boolean showsMeSection(){

        return TAB_ME_VISIBLE;
    }

    public static void setShowMeSection(boolean show){

        TAB_ME_VISIBLE = show;
    }

    private static boolean TAB_LEADERBOARDS_VISIBLE = false;

    public static boolean showsLeaderboardsSection(){

        return TAB_LEADERBOARDS_VISIBLE;
    }

    public static void setShowLeaderboardsSection(boolean show){

        TAB_LEADERBOARDS_VISIBLE = show;
    }

    private static boolean TAB_ACHIEVEMENTS_VISIBLE = false;

    public static boolean showsAchievementsSection(){

        return TAB_ACHIEVEMENTS_VISIBLE;
    }

    public static void setShowAchievementsSection(boolean show){

        TAB_ACHIEVEMENTS_VISIBLE = show;
    }

    /**
     * -1 means no default tab was chosen. Any other value is used as given, with no range check
     * against the visible sections.
     */
    private static int tabBarDefaultSelectedIndex = -1;

    public static int getTabBarDefaultSelectedIndex() {
        return tabBarDefaultSelectedIndex;
    }

    public static void setTabBarDefaultSelectedIndex(int tabBarDefaultSelectedIndex) {
        BDArenaUISettings.tabBarDefaultSelectedIndex = tabBarDefaultSelectedIndex;
    }

    /**
     * This setting is not stored here. It reads and writes BDArenaSettings, so core code and UI
     * code see one shared value.
     */
    public static boolean showsNotificationPanel(){

        return BDArenaSettings.showsNotificationPanel();
    }

    public static void setShowNotificationPanel(boolean showPanel){

        BDArenaSettings.setShowNotificationPanel(showPanel);
    }

    /**
     * These age and gender flags default to true, unlike the section flags, which default to
     * false.
     */
    private static boolean showLocalPlayerAgeInMeSection = true;

    public static boolean showLocalPlayerAgeInMeSection() {
        return showLocalPlayerAgeInMeSection;
    }

    public static void setShowLocalPlayerAgeInMeSection(boolean showLocalPlayerAgeInMeSection) {
        BDArenaUISettings.showLocalPlayerAgeInMeSection = showLocalPlayerAgeInMeSection;
    }

    private static boolean showLocalPlayerGenderInMeSection = true;

    public static boolean showLocalPlayerGenderInMeSection() {
        return showLocalPlayerGenderInMeSection;
    }

    public static void setShowLocalPlayerGenderInMeSection(boolean showLocalPlayerGenderInMeSection) {
        BDArenaUISettings.showLocalPlayerGenderInMeSection = showLocalPlayerGenderInMeSection;
    }

    /**
     * This is null until set, so callers need their own fallback text.
     */
    private static String leaderboardsStringForPoint = null;

    public static String getLeaderboardsStringForPoint() {
        return leaderboardsStringForPoint;
    }

    public static void setLeaderboardsStringForPoint(String leaderboardsStringForPoint) {
        BDArenaUISettings.leaderboardsStringForPoint = leaderboardsStringForPoint;
    }

    private static String leaderboardsStringForPoints = null;

    public static String getLeaderboardsStringForPoints() {
        return leaderboardsStringForPoints;
    }

    public static void setLeaderboardsStringForPoints(String leaderboardsStringForPoints) {
        BDArenaUISettings.leaderboardsStringForPoints = leaderboardsStringForPoints;
    }

    /**
     * -1 means no default avatar image was set.
     */
    private static int defaultAvatarImageResource = -1;

    public static int getDefaultAvatarImageResource() {
        return defaultAvatarImageResource;
    }

    public static void setDefaultAvatarImageResource(int defaultAvatarImage) {
        BDArenaUISettings.defaultAvatarImageResource = defaultAvatarImage;
    }
}
