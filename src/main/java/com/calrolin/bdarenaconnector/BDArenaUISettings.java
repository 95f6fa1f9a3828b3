/*
 * Holds the library's UI look and visibility options as process-wide static fields, read and
 * written through paired static getters and setters. The init method fills in five resource-ID
 * fields by looking up named color and drawable resources in the host app's package; every other
 * field keeps its declared default until a setter replaces it. Two parallel families exist: fields
 * ending in Resource hold resource IDs, while plain color fields hold ready ARGB ints, and setting
 * one never changes the other. The notification-panel flag is not stored here at all but forwarded
 * to BDArenaSettings.
 */
package com.calrolin.bdarenaconnector;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.calrolin.bdarenaconnector.core.BDArenaSettings;

/**
 * Every field and method is static, so a value set from any screen is seen by every later reader
 * in the process. There is no locking or volatile, so a write made on one thread is only
 * guaranteed visible on another through some other happens-before link, such as both running on
 * the same thread.
 */
public class BDArenaUISettings {

    /**
     * Filled by init with the ID of the color resource named "red_arena". If the host package has
     * no such resource, getIdentifier returns 0 and this field holds 0.
     */
    private static int achievementsPercentageRingColorResource;
    private static int buttonColorResource;
    private static int baseColorResource;
    private static int avatarImageBorderColorResource;
    private static int backgroundResource;

    /**
     * Each lookup searches the calling app's package by name and type. Because this method
     * overwrites all five fields, any value given earlier through their setters is lost, so those
     * setters must run after init to take effect. Before init runs, the five fields are still at
     * the int default of 0.
     */
    protected static void init(Context context){

        achievementsPercentageRingColorResource = context.getResources().getIdentifier("red_arena", "color", context.getPackageName());
        // Button and base color copy the ID value at this moment. A later call to
        // setAchievementsPercentageRingColorResource changes only the ring field and leaves these
        // two as they were.
        buttonColorResource = achievementsPercentageRingColorResource;
        baseColorResource = achievementsPercentageRingColorResource;
        // Looked up separately from the ring color, so it stays 0 when "avatar_image_border" is
        // missing, even if "red_arena" exists.
        avatarImageBorderColorResource = context.getResources().getIdentifier("avatar_image_border", "color", context.getPackageName());
        // Looked up as a drawable rather than a color resource, so the getter returns a drawable
        // ID for use as a background.
        backgroundResource = context.getResources().getIdentifier("bdarenaconnector_background_dark_gray", "drawable", context.getPackageName());
    }

    public static int getBaseColorResource(){

        return baseColorResource;
    }

    public static void setBaseColorResource(int baseColorResource){

        BDArenaUISettings.baseColorResource = baseColorResource;
    }

    public static int getButtonColorResource(){

        return buttonColorResource;
    }

    public static void setButtonColorResource(int buttonColorResource){

        BDArenaUISettings.buttonColorResource = buttonColorResource;
    }

    public static int getAvatarImageBorderColorResource(){

        return avatarImageBorderColorResource;
    }

    public static void setAvatarImageBorderColorResource(int avatarImageBorderColorResource) {

        BDArenaUISettings.avatarImageBorderColorResource = avatarImageBorderColorResource;
    }

    /**
     * Java lets a method use a static field declared further down. The field's initializer has
     * already run when the class was initialized, so this getter returns -1, not 0, before any
     * setter call.
     */
    public static int getLoginLogoutButtonResource() {

        return loginLogoutButtonResource;
    }

    /**
     * Starts at -1 and is not touched by init. The same holds for every other button resource
     * field below, so a getter returning -1 means no value has been stored yet, or -1 was stored
     * explicitly.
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
     * The argument is written to dialogConfirmButtonResource whatever its parameter name says. As
     * with every setter here, the value is stored without any check.
     */
    public static void setDialogConfirmButtonResource(int editSaveButtonResource) {

        dialogConfirmButtonResource = editSaveButtonResource;
    }

    public static int getDialogCancelButtonResource() {

        return dialogCancelButtonResource;
    }

    private static int dialogCancelButtonResource = -1;

    /**
     * Stores into dialogCancelButtonResource. No check is made that the ID refers to an existing
     * resource.
     */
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
     * Defaults to the platform's white color resource ID. This is a resource ID, not a color, so
     * it has to be resolved through Resources before it can be painted.
     */
    private static int buttonTextColorResource = android.R.color.white;

    public static int getButtonTextColorResource(){

        return buttonTextColorResource;
    }

    public static void setButtonTextColorResource(int buttonTextColorResource) {

        BDArenaUISettings.buttonTextColorResource = buttonTextColorResource;
    }

    /**
     * Same white resource default as the button text; the two can be changed independently.
     */
    private static int textColorResource = android.R.color.white;

    public static int getTextColorResource(){

        return textColorResource;
    }

    public static void setTextColorResource(int textColorResource) {

        BDArenaUISettings.textColorResource = textColorResource;
    }

    private static int privacyPolicyTextColorResource = android.R.color.white;

    public static int getPrivacyPolicyTextColorResource(){

        return privacyPolicyTextColorResource;
    }

    public static void setPrivacyPolicyTextColorResource(int privacyPolicyTextColorResource) {

        BDArenaUISettings.privacyPolicyTextColorResource = privacyPolicyTextColorResource;
    }

    /**
     * Text-field font and border default to the platform black resource, unlike the white defaults
     * used for the other text colors.
     */
    private static int textFieldFontColorResource = android.R.color.black;

    public static int getTextFieldFontColorResource(){

        return textFieldFontColorResource;
    }

    public static void setTextFieldFontColorResource(int textFieldFontColorResource) {

        BDArenaUISettings.textFieldFontColorResource = textFieldFontColorResource;
    }

    private static int textFieldBorderColorResource = android.R.color.black;

    public static int getTextFieldBorderColorResource(){

        return textFieldBorderColorResource;
    }

    public static void setTextFieldBorderColorResource(int textFieldBorderColorResource) {

        BDArenaUISettings.textFieldBorderColorResource = textFieldBorderColorResource;
    }

    /**
     * Returns the ID that init or the setter stored last. It is unrelated to
     * getAchievementsPercentageRingColor, which returns a separate ARGB value.
     */
    public static int getAchievementsPercentageRingColorResource(){

        return achievementsPercentageRingColorResource;
    }

    public static void setAchievementsPercentageRingColorResource(int achievementsPercentageRingColorResource) {

        BDArenaUISettings.achievementsPercentageRingColorResource = achievementsPercentageRingColorResource;
    }

    // Default normal Typeface
    private static Typeface normalTypeface;

    /**
     * Returns null until setNormalTypeface is called. No typeface is ever loaded here by default.
     */
    public static Typeface getNormalTypeface(){

        return normalTypeface;
    }

    public static void setNormalTypeface(Typeface normalTypeface) {

        BDArenaUISettings.normalTypeface = normalTypeface;
    }

    // Default bold Typeface
    private static Typeface boldTypeface;

    /**
     * Like the normal typeface, this stays null until its setter runs.
     */
    public static Typeface getBoldTypeface(){

        return boldTypeface;
    }

    public static void setBoldTypeface(Typeface typeface) {

        boldTypeface = typeface;
    }

    /**
     * Returns the drawable ID found by init. It is 0 if init has not run or if the named drawable
     * is missing from the host package.
     */
    public static int getBackgroundResource(){

        return backgroundResource;
    }

    public static void setBackgroundResource(int backgroundID) {

        backgroundResource = backgroundID;
    }

    /**
     * Unlike the general background, this per-section ID is not filled by init and stays -1 until
     * set. The leaderboards and achievements fields below behave the same way.
     */
    private static int meBackgroundResource = -1;

    public static int getMeBackgroundResource(){

        return meBackgroundResource;
    }

    public static void setMeBackgroundResource(int backgroundID) {

        meBackgroundResource = backgroundID;
    }

    private static int leaderboardsBackgroundResource = -1;

    public static int getLeaderboardsBackgroundResource(){

        return leaderboardsBackgroundResource;
    }

    public static void setLeaderboardsBackgroundResource(int backgroundID) {

        leaderboardsBackgroundResource = backgroundID;
    }

    private static int achievementsBackgroundResource = -1;

    public static int getAchievementsBackgroundResource(){

        return achievementsBackgroundResource;
    }

    public static void setAchievementsBackgroundResource(int backgroundID) {

        achievementsBackgroundResource = backgroundID;
    }

    /**
     * Holds a Drawable object instead of an ID. The reference stays reachable for as long as the
     * class is loaded, and it remains null until its setter runs. The same holds for every
     * Drawable field below.
     */
    private static Drawable meBackgroundDrawable = null;

    public static Drawable getMeBackgroundDrawable(){

        return meBackgroundDrawable;
    }

    public static void setMeBackgroundDrawable(Drawable drawable) {

        meBackgroundDrawable = drawable;
    }

    private static Drawable achievementBackgroundDrawable = null;

    public static Drawable getAchievementBackgroundDrawable(){

        return achievementBackgroundDrawable;
    }

    public static void setAchievementBackgroundDrawable(Drawable drawable) {

        achievementBackgroundDrawable = drawable;
    }

    private static Drawable leaderboardBackgroundDrawable = null;

    public static Drawable getLeaderboardBackgroundDrawable(){

        return leaderboardBackgroundDrawable;
    }

    public static void setLeaderboardBackgroundDrawable(Drawable drawable) {

        leaderboardBackgroundDrawable = drawable;
    }

    /**
     * The Drawable stands beside loginLogoutButtonResource; setting either one leaves the other
     * unchanged.
     */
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
     * Holds a ready ARGB color int, not a resource ID. Its default of -1 has the same bits as
     * 0xFFFFFFFF, which is opaque white, so the value alone cannot tell an unset field from one
     * set to white. This applies to every color field below.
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

    /**
     * The getter and setter carry a UI prefix but read and write buttonTextColor. That field is
     * independent of buttonTextColorResource.
     */
    private static int buttonTextColor = -1;

    public static int getUIButtonTextColor() {
        return buttonTextColor;
    }

    public static void setUIButtonTextColor(int textColor) {
        buttonTextColor = textColor;
    }

    /**
     * Read through getUITextColor. It is separate from textColorResource, which keeps its white
     * resource default whatever is stored here.
     */
    private static int textColor = -1;

    public static int getUITextColor() {
        return textColor;
    }

    public static void setUITextColor(int textColor) {
        BDArenaUISettings.textColor = textColor;
    }

    private static int privacyPolicyTextColor = -1;

    public static int getUIPrivacyPolicyTextColor() {
        return privacyPolicyTextColor;
    }

    public static void setUIPrivacyPolicyTextColor(int textColor) {
        privacyPolicyTextColor = textColor;
    }

    private static int textFieldFontColor = -1;

    public static int getUITextFieldFontColor() {
        return textFieldFontColor;
    }

    public static void setUITextFieldFontColor(int textColor) {
        textFieldFontColor = textColor;
    }

    private static int textFieldBorderColor = -1;

    public static int getUITextFieldBorderColor() {
        return textFieldBorderColor;
    }

    public static void setUITextFieldBorderColor(int borderColor) {
        textFieldBorderColor = borderColor;
    }

    /**
     * This is the color-int counterpart of achievementsPercentageRingColorResource. init never
     * sets it, so it stays -1 until setAchievementsPercentageRingColor is called.
     */
    private static int achievementsPercentageRingColor = -1;

    public static int getAchievementsPercentageRingColor() {
        return achievementsPercentageRingColor;
    }

    public static void setAchievementsPercentageRingColor(int color) {
        achievementsPercentageRingColor = color;
    }

    /**
     * The Me, Leaderboards and Achievements sections all start hidden. Each one shows only after
     * its own setter is called with true.
     */
    private static boolean showMeSection = false;

    public static boolean showsMeSection(){

        return showMeSection;
    }

    public static void setShowMeSection(boolean show){

        showMeSection = show;
    }

    private static boolean showLeaderboardsSection = false;

    public static boolean showsLeaderboardsSection(){

        return showLeaderboardsSection;
    }

    public static void setShowLeaderboardsSection(boolean show){

        showLeaderboardsSection = show;
    }

    private static boolean showAchievementsSection = false;

    public static boolean showsAchievementsSection(){

        return showAchievementsSection;
    }

    public static void setShowAchievementsSection(boolean show){

        showAchievementsSection = show;
    }

    /**
     * Starts at -1, and the setter stores any int without a range check. Whether a given index
     * matches an existing tab is not checked here.
     */
    private static int tabBarDefaultSelectedIndex = -1;

    public static int getTabBarDefaultSelectedIndex() {
        return tabBarDefaultSelectedIndex;
    }

    public static void setTabBarDefaultSelectedIndex(int tabBarDefaultSelectedIndex) {
        BDArenaUISettings.tabBarDefaultSelectedIndex = tabBarDefaultSelectedIndex;
    }

    /**
     * Holds no state of its own and reads straight from BDArenaSettings. A change made directly
     * through BDArenaSettings is therefore seen here too.
     */
    public static boolean showsNotificationPanel(){

        return BDArenaSettings.showsNotificationPanel();
    }

    /**
     * Writes through to BDArenaSettings, so this class and that one always share a single value.
     */
    public static void setShowNotificationPanel(boolean showPanel){

        BDArenaSettings.setShowNotificationPanel(showPanel);
    }

    /**
     * Age and gender start visible in the Me section, unlike the section flags above, which start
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
     * The singular and plural labels start null and are stored independently. Setting one does not
     * fill in the other.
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
     * Starts at -1 and is not filled by init. It stays -1 until setDefaultAvatarImageResource
     * stores an ID.
     */
    private static int defaultAvatarImageResource = -1;

    public static int getDefaultAvatarImageResource() {
        return defaultAvatarImageResource;
    }

    public static void setDefaultAvatarImageResource(int defaultAvatarImage) {
        BDArenaUISettings.defaultAvatarImageResource = defaultAvatarImage;
    }
}
