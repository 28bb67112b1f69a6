/*
 * Keeps the signed-in user's state in one private SharedPreferences file and moves between screens
 * based on it. Each setter and getter turns a string resource ID into the key, so callers pass
 * R.string IDs rather than raw key text. The user is stored as one Gson JSON string under
 * pref_key_user_data. Login writes it, and most account helpers read it through getSavedUser,
 * change a field and write it back through updateUserInfo, while logout blanks it. Navigation
 * helpers start activities in a fresh task, and the alarm helpers register or cancel one daily
 * repeating broadcast to DailyTicketBroadcastReceiver.
 */
package com.telleto.app.zapsurveys.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.telleto.app.zapsurveys.FirstSurveyActivity;
import com.telleto.app.zapsurveys.InitialReferScreenActivity;
import com.telleto.app.zapsurveys.FirstScreenActivity;
import com.telleto.app.zapsurveys.MainActivity;
import com.telleto.app.zapsurveys.R;
import com.telleto.app.zapsurveys.broadcasts.DailyTicketBroadcastReceiver;
import com.telleto.app.zapsurveys.entity.Cashout;
import com.telleto.app.zapsurveys.entity.Payment;
import com.telleto.app.zapsurveys.entity.SigninResponse;
import com.telleto.app.zapsurveys.entity.Token;
import com.telleto.app.zapsurveys.entity.User;
import com.telleto.app.zapsurveys.entity.UserInfo;
import com.telleto.app.zapsurveys.fragments.BalanceFragment;
import com.telleto.app.zapsurveys.network.INetworkCallEventHandler;
import com.telleto.app.zapsurveys.network.ShareTransactionAsync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helper class
 */
public class Utils {
    /**
     * Name of the single preference file every accessor below opens. Renaming it makes values
     * already saved under the old name unreachable.
     */
    public static String 	SHARED_PREFERENCE_NAME 			= "ZAP_PREFERENCE";
    private static Activity dailyTicketAlarm;

    /**
     * The key is the text of the string resource, not its numeric ID, so two resources with the
     * same text share one stored value. commit() writes synchronously before returning, and its
     * success result is not checked.
     */
    public static void setPreferenceInteger(Activity activityContext, int resourceId, int resourceValue) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(activityContext.getResources().getString(resourceId), resourceValue);
        editor.commit();
    }

    public static int getPreferenceInteger(Activity activityContext, int resourceId) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns 0 when the key is absent, which cannot be told apart from a stored 0 without
        // preferenceExists.
        return sharedPref.getInt(activityContext.getResources().getString(resourceId), 0);
    }

    public static void setPreferenceString(Activity activityContext, int resourceId, String resourceValue) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(activityContext.getResources().getString(resourceId), resourceValue);
        editor.commit();
    }

    public static String getPreferenceString(Activity activityContext, int resourceId) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Returns "" when the key is absent, which is also the value logout writes for user data,
        // login method and token.
        return sharedPref.getString(activityContext.getResources().getString(resourceId), "");
    }

    public static void setPreferenceBoolean(Activity activityContext, int resourceId, boolean setValue) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(activityContext.getResources().getString(resourceId), setValue);
        editor.commit();
    }

    /**
     * True whenever the key was ever written, even with "" or false, so keys blanked by logout
     * still count as existing.
     */
    public static boolean preferenceExists(Activity activityContext, int resourceId) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPref.contains(activityContext.getResources().getString(resourceId));
    }

    /**
     * Takes a Context rather than an Activity so checkAndCreateDailyTicketAlarm can call it with a
     * plain Context; returns false when the key is absent.
     */
    public static boolean getPreferenceBoolean(Context activityContext, int resourceId) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(activityContext.getResources().getString(resourceId), false);
    }

    /**
     * Stored as epoch milliseconds via getTime(), so setValue must not be null.
     */
    public static void setPreferenceDate(Activity activityContext, int resourceId, Date setValue) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(activityContext.getResources().getString(resourceId), setValue.getTime());
        editor.commit();
    }
    public static Date getPreferenceDate(Activity activityContext, int resourceId) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key yields the Date for millisecond 0 rather than null.
        return new Date(sharedPref.getLong(activityContext.getResources().getString(resourceId), 0));
    }

    public static void setPreferenceFloat(Activity activityContext, int resourceId, float resourceValue) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(activityContext.getResources().getString(resourceId), resourceValue);
        editor.commit();
    }

    public static float getPreferenceFloat(Activity activityContext, int resourceId) {
        SharedPreferences sharedPref = activityContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPref.getFloat(activityContext.getResources().getString(resourceId), 0);
    }

    public static void openActivity(Context mContext, Class className, boolean skipCallStack) {
        openActivity(mContext, className, skipCallStack, null);
    }

    public static void openActivity(Context mContext, Class className, boolean skipCallStack, Bundle bundle) {
        Intent mainIntent = new Intent(mContext, className);
        // Clearing the task and starting a new one removes every earlier screen, so pressing back
        // after login or logout cannot return to them.
        if (skipCallStack)
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null)
            mainIntent.putExtras(bundle);
        mContext.startActivity(mainIntent);

    }

    /**
     * mContext must be an Activity because of the casts. The user JSON, login method, status flag
     * and the server's last daily time are all saved before navigation, so the next screen reads
     * the new state.
     */
    public static void loginLocal(Context mContext, SigninResponse response, String loginType, boolean isNewAccount, boolean isFromReferScreen ) {
        setPreferenceString((Activity) mContext, R.string.pref_key_user_data, new Gson().toJson(response.getUser()));
        setPreferenceString((Activity) mContext, R.string.pref_key_login_method, loginType);
        setPreferenceBoolean((Activity) mContext, R.string.pref_key_login_status, true);
        setPreferenceDate((Activity) mContext, R.string.pref_key_daily_streak, response.getUser().getLastDaily());
        // New accounts go to InitialReferScreenActivity whatever isFromReferScreen holds; existing
        // accounts pass through openRelevantActivity.
        if (isNewAccount){
            if (isFromReferScreen)
                openActivity(mContext, InitialReferScreenActivity.class, true);
            else{
                openActivity(mContext, InitialReferScreenActivity.class, true);
            }
        } else{
            openRelevantActivity(mContext);
        }
    }

    /**
     * Same steps as the SigninResponse overload, but the User is serialized directly and its own
     * getLastDaily() seeds the daily streak.
     */
    public static void loginLocal(Context mContext, User response, String loginType, boolean isNewAccount, boolean isFromReferScreen ) {
        setPreferenceString((Activity) mContext, R.string.pref_key_user_data, new Gson().toJson(response));
        setPreferenceString((Activity) mContext, R.string.pref_key_login_method, loginType);
        setPreferenceBoolean((Activity) mContext, R.string.pref_key_login_status, true);
        setPreferenceDate((Activity) mContext, R.string.pref_key_daily_streak, response.getLastDaily());
        if (isNewAccount){
            if (isFromReferScreen)
                openActivity(mContext, InitialReferScreenActivity.class, true);
            else
                openActivity(mContext, InitialReferScreenActivity.class, true);
        }
        else{
            openRelevantActivity(mContext);
        }
    }

    public static void openRelevantActivity(Context mContext) {
        // isFirstSurveyCompleted is false when no user is saved or its JSON cannot be parsed, so
        // those cases also land on FirstSurveyActivity.
        if (!isFirstSurveyCompleted(mContext)) {
            openActivity(mContext, FirstSurveyActivity.class, true);
        } else {
            openActivity(mContext, MainActivity.class, true);
        }
    }

    /**
     * Keys are overwritten with ""/false rather than removed, and the Facebook SDK session is also
     * ended before FirstScreenActivity opens in a fresh task.
     */
    public static void logout(Context mContext) {
        setPreferenceString((Activity) mContext, R.string.pref_key_user_data, "");
        setPreferenceString((Activity) mContext, R.string.pref_key_login_method, "");
        setPreferenceBoolean((Activity) mContext, R.string.pref_key_login_status, false);
        setPreferenceString((Activity) mContext, R.string.pref_key_saved_token, "");
        LoginManager.getInstance().logOut();
        openActivity(mContext, FirstScreenActivity.class, true);
    }

    /**
     * Performs the same clearing as logout but opens no screen, leaving navigation to the caller.
     */
    public static void logoutOnly(Context mContext) {
        setPreferenceString((Activity) mContext, R.string.pref_key_user_data, "");
        setPreferenceString((Activity) mContext, R.string.pref_key_login_method, "");
        setPreferenceBoolean((Activity) mContext, R.string.pref_key_login_status, false);
        setPreferenceString((Activity) mContext, R.string.pref_key_saved_token, "");
        LoginManager.getInstance().logOut();
    }

    /**
     * Stores the current time as the last daily streak date.
     */
    public static void setDailyStreakDate(Activity context){
        setPreferenceDate(context, R.string.pref_key_daily_streak, new Date());
    }
    public static Date getDailyStreakDate(Activity context){
        return getPreferenceDate(context, R.string.pref_key_daily_streak);
    }

    public static float getBalance(Activity mContext){
        // The balance comes from the user JSON, not from pref_key_account_balance. An empty string
        // gives a null user and thus 0, but malformed JSON throws here because nothing catches it.
        String userData = getPreferenceString(mContext, R.string.pref_key_user_data);
        User response = new Gson().fromJson(userData, User.class);
        return (response != null)? response.getBalance() : 0.0f;
    }

    public static void setBalance(Context mContext, float balance){
        // The float preference and the user JSON are both updated; the user step needs a saved
        // user, since getSavedUser's result is dereferenced.
        setPreferenceFloat((Activity) mContext, R.string.pref_key_account_balance, balance);
        // getBalance reads the saved user, so the balance is kept there too.
        User user = getSavedUser((Activity) mContext);
        user.setBalance(balance);
        updateUserInfo((Activity) mContext, user);
    }


    /**
     * Copies the raw resource one byte at a time into memory, then decodes it with the platform's
     * default charset; any IOException returns null.
     */
    public static String readRawTextFile(Context ctx, int resId)
    {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            // read() returns -1 only at end of stream; every other value is a byte from 0 to 255.
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            return null;
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * The tag is the host class's toString() (for example "class com...SomeFragment"), and
     * refreshFragment looks it up with the same text. The host view must contain
     * R.id.fragmentBalance.
     */
    public static void createBalanceFragment(Fragment fragment){

        FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentBalance, BalanceFragment.newInstance(), fragment.getClass().toString());
        ft.commit();
    }

    public static void refreshFragment(Fragment fragment){

        Fragment frg = null;
        // commit() runs later, so this lookup finds the fragment only after the
        // createBalanceFragment transaction on the same host has executed.
        frg = fragment.getChildFragmentManager().findFragmentByTag(fragment.getClass().toString());
        final FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();
        // Detaching and attaching in one transaction tears down and recreates the child fragment's
        // view while keeping the same instance.
        ft.detach(frg);
        ft.attach(frg);
        ft.commit();
    }

    /**
     * Activity-level counterpart: it uses the support fragment manager and the activity's class
     * text as tag, matching refreshFragment(AppCompatActivity).
     */
    public static void createBalanceFragment(AppCompatActivity context){

        FragmentTransaction ft =context.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentBalance, BalanceFragment.newInstance(), context.getClass().toString());
        ft.commit();
    }

    public static void refreshFragment(AppCompatActivity context){

        Fragment frg = null;
        frg = context.getSupportFragmentManager().findFragmentByTag(context.getClass().toString());
        final FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
        ft.detach(frg);
        ft.attach(frg);
        ft.commit();
    }

    public static boolean isFirstSurveyCompleted(Context mContext) {
        // Parse errors are swallowed, so unreadable data counts as not completed rather than
        // crashing.
        String userData = getPreferenceString((Activity) mContext, R.string.pref_key_user_data);
        Gson gson = new Gson();
        User user = null;

        try {
            user = gson.fromJson(userData, User.class);
        }catch (Exception e){
        }

        return (user != null) ? user.isFinishedFirstSurvey() : false;
    }

    public static void setFirstSurveyCompleted(Activity activity, boolean isCompleted) {
        // Read-modify-write on the saved user JSON. Unlike updateUserInfo, it writes back without
        // checking the user's id.
        String userData = getPreferenceString(activity, R.string.pref_key_user_data);
        User user = null;

        try {
            user = new Gson().fromJson(userData, User.class);
        }catch (Exception e){}

        if(user != null){
            user.setFinishedFirstSurvey(isCompleted);
        }

        setPreferenceString(activity, R.string.pref_key_user_data, new Gson().toJson(user));
    }

    public static String getLoginType(Context mContext) {
        return  getPreferenceString((Activity) mContext, R.string.pref_key_login_method);
    }

    public static void updateUserInfo(Activity activity, User user) {
        // A null user or a user without an id leaves the stored JSON unchanged, so a response that
        // does not parse to a full user keeps the previous data.
        if(user != null && user.getId() != null) {
            setPreferenceString(activity, R.string.pref_key_user_data, new Gson().toJson(user));
        }
    }

    /**
     * Returns an empty string when no user is saved; otherwise it returns the saved user's peanut
     * ID.
     */
    public static String getPeanutUserID(Activity activity){
        User user = getSavedUser(activity);
        return (user != null)? getSavedUser(activity).getPeanutId() : new String();
    }

    public static String getReferralID(Activity activity){
        User user = getSavedUser(activity);
        return (user != null)? getSavedUser(activity).getReferId() : new String();
    }

    /**
     * Central reader for the stored user. It returns null when nothing is saved, because Gson
     * yields null for an empty string, and also when the JSON is malformed, because the exception
     * is swallowed. Helpers that dereference the result directly need a logged-in user.
     */
    public static User getSavedUser(Activity activity) {
        String userData = getPreferenceString(activity, R.string.pref_key_user_data);
        User response = null;
        try {
             response = new Gson().fromJson(userData, User.class);
        }catch (Exception e){}
        return response;
    }

    public static String getUserId(Activity activity) {
        User user = getSavedUser(activity);
        return (user != null)? getSavedUser(activity).getId() : new String();
    }

    public static void rateApp(Activity activity){
        final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPackageName)));
    }

    public static void sendShareTransaction(final Activity activity, String network) {
        // The server credits the share once and replies with the updated user, which is saved.
        new ShareTransactionAsync(activity, new INetworkCallEventHandler() {
            @Override
            public void onRequestCompleted(String response) {
                try {
                    updateUserInfo(activity, new Gson().fromJson(response, User.class));
                } catch (Exception e) {
                }
            }
        }, network).execute((Void) null);
    }

    public static void incrementUserBalance(Activity activity,  float shareAmount) {
        // Adds locally to the saved balance, for example 2.5 + 0.5 saves 3.0. It needs a saved
        // user, and the pref_key_account_balance float is not touched.
        User user = getSavedUser(activity);
        user.setBalance(user.getBalance() + shareAmount);
        updateUserInfo(activity, user);
    }

    /**
     * 1 - facebook
     * 2 - twitter
     * @param activity
     * @param shareType
     */
    public static void setShareComplete(Activity activity, int shareType) {
        User user = getSavedUser(activity);
        // Any shareType other than 1 or 2 sets no flag but still re-saves the user unchanged.
        if(shareType == 1){
            user.setFacebookShare(true);
        }else if(shareType ==2){
            user.setTwitterShare(true);
        }
        updateUserInfo(activity, user);
    }

    public static ArrayList<Cashout> getCashoutHistory(Activity activity) {
        User user = getSavedUser(activity);
        ArrayList<Cashout> cashOuts = user.getCashOuts();
        // A null list becomes a new empty list so callers can iterate without checks; otherwise
        // the parsed user's own list is returned.
        return (cashOuts == null) ? new ArrayList<>() : cashOuts;
    }


    public static User getUser(Activity activity) {
        // Plain alias of getSavedUser, so it can also return null.
        return getSavedUser(activity);
    }

    public static List<Payment> getEarningsHistory(Activity activity) {
        User user = getSavedUser(activity);
        ArrayList<Payment> payments =user.getPayments() ;
        return payments == null ? new ArrayList<>() : payments;
    }

    public static void changeStatusBarColor(Activity activity) {
        // setStatusBarColor exists only from Lollipop on; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    }

    /**
     * The profile is kept as separate keys outside the user JSON, so neither logout nor logoutOnly
     * clears it.
     */
    public static void saveUserInfo(Activity activity, UserInfo userInfo, String userId) {
        setPreferenceString(activity, R.string.pref_key_userid, userId);
        setPreferenceBoolean(activity, R.string.pref_key_male, userInfo.isMale());
        setPreferenceBoolean(activity, R.string.pref_key_female, userInfo.isFemale());
        setPreferenceInteger(activity, R.string.pref_key_country_id, userInfo.getCountryId());
        setPreferenceString(activity, R.string.pref_key_country, userInfo.getCountry());
        setPreferenceString(activity, R.string.pref_key_postal_code, userInfo.getPostalCode());
        setPreferenceString(activity, R.string.pref_key_birthday, userInfo.getBirthday());
    }

    public static UserInfo getUserInfo(Activity activity ) {
        // Keys that were never saved fall back to "", false and 0, so a UserInfo is always built,
        // even before any save.
        UserInfo userInfo = new UserInfo(getPreferenceString(activity, R.string.pref_key_userid),
                getPreferenceBoolean(activity, R.string.pref_key_male),
                getPreferenceBoolean(activity, R.string.pref_key_female),
                getPreferenceInteger(activity, R.string.pref_key_country_id),
                getPreferenceString(activity, R.string.pref_key_country),
                getPreferenceString(activity, R.string.pref_key_postal_code),
                getPreferenceString(activity, R.string.pref_key_birthday));
        return userInfo;
    }

    public static void saveToken(Activity activity, Token token){
        // Stored as Gson JSON; logout and logoutOnly blank this key.
        setPreferenceString(activity, R.string.pref_key_saved_token, new Gson().toJson(token));
    }


    /**
     * Never returns null: missing or unparseable data yields a new empty Token.
     */
    public static Token getSavedToken(Activity activity) {

        String savedTokenString = getPreferenceString(activity, R.string.pref_key_saved_token);
        Token savedToken = null;
        try {
            savedToken = new Gson().fromJson(savedTokenString, Token.class);
        }catch (Exception e){}

        if(savedToken == null){
            savedToken = new Token();
        }

        return savedToken;
    }

    private static void deleteDailyAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, DailyTicketBroadcastReceiver.class);
        // Built with the same receiver class and request code as in setDailyTicketAlarm, so this
        // PendingIntent matches the registered one and cancel removes that alarm.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, context.getResources().getInteger(R.integer.DAILY_TICKET_REMINDER_REQUEST_CODE), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public static void setDailyTicketAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, DailyTicketBroadcastReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, context.getResources().getInteger(R.integer.DAILY_TICKET_REMINDER_REQUEST_CODE), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first trigger is 13 h 15 min 15 s from now, for example a call at 09:00:00 gives
        // 22:15:15. After that it repeats about once a day; the timing is inexact, so the system
        // may shift it.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 13);
        cal.add(Calendar.MINUTE, 15);
        cal.add(Calendar.SECOND, 15);
        // RTC_WAKEUP uses wall-clock time and wakes the device. The same PendingIntent with
        // FLAG_UPDATE_CURRENT replaces any earlier registration rather than adding a second one.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void checkAndCreateDailyTicketAlarm(Context context) {
        // Cancelling first means no alarm remains when the preference is off. When it is on, the
        // alarm is re-registered with a start time counted from this call.
        deleteDailyAlarm(context);
        if(getPreferenceBoolean(context, R.string.pref_key_daily_notification))
            setDailyTicketAlarm(context);
    }
}
