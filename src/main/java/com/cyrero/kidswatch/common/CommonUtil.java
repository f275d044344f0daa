package com.cyrero.kidswatch.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.dataservice.DataManager;
import com.cyrero.kidswatch.dataservice.KidWatchDataContract;
import com.cyrero.kidswatch.httpservice.HttpClient;
import com.cyrero.kidswatch.httpservice.HttpResponseCallback;
import com.cyrero.kidswatch.httpservice.RequestBody.LogoutRequestBody;
import com.cyrero.kidswatch.httpservice.RequestBody.SetDeviceIDRequestBody;
import com.cyrero.kidswatch.httpservice.ResponseBody.BaseResponse;
import com.cyrero.kidswatch.sync.BaseBusEvent;
import com.cyrero.kidswatch.type.kidItem;
import com.cyrero.kidswatch.ui.User.LoginActivity;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: messages, the signed-in account, kid portraits,
 * identities and small bitmap tools.
 */
public class CommonUtil {

    /**
     * Default shared preference that points the app at its server (a base URL).
     */
    public static final String DOMAIN_KEY = "domain";

    private static final int[] IDENTITY_IMAGES = {R.drawable.identity_mother, R.drawable.identity_father,
            R.drawable.identity_grandpa, R.drawable.identity_grandma, R.drawable.identity_brother,
            R.drawable.identity_sister};
    private static final int[] IDENTITY_IMAGES_SMALL = {R.drawable.identity_mother_small,
            R.drawable.identity_father_small, R.drawable.identity_grandpa_small,
            R.drawable.identity_grandma_small, R.drawable.identity_brother_small,
            R.drawable.identity_sister_small};

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String getDomain(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DOMAIN_KEY, "");
    }

    public static String getDeviceSource() {
        return "android";
    }

    /**
     * Signs the user in on this device: the one account of the app's type holds the token and
     * user id, a plain account's name is remembered for the login drop-down, and the session is
     * set. type is null for a plain account, else "facebook" or "twitter".
     */
    public static void addAccount(Context context, String userName, String userId, String token, String type) {
        AccountManager am = AccountManager.get(context);
        String accountType = context.getString(R.string.sync_account_type);
        for (Account old : am.getAccountsByType(accountType)) {
            if (!old.name.equals(userName)) {
                am.removeAccount(old, null, null);
            }
        }
        Account account = new Account(userName, accountType);
        am.addAccountExplicitly(account, null, null);
        am.setUserData(account, "auth_token", token);
        am.setUserData(account, "user_id", userId);
        am.setUserData(account, "account_type", type == null ? "" : type);

        if (TextUtils.isEmpty(type)) {
            ContentValues user = new ContentValues();
            user.put(KidWatchDataContract.UserEntry.COLUMN_USER_ID, userId);
            user.put(KidWatchDataContract.UserEntry.COLUMN_USER_NAME, userName);
            context.getContentResolver().insert(KidWatchDataContract.UserEntry.CONTENT_URI, user);
        }

        KidsWatchApp app = KidsWatchApp.getInstance();
        app.setAccessToken(token);
        app.setCurrentUserID(userId);
        app.setCurrentUserName(userName);
    }

    /**
     * Signs the user out: the push token is taken off the server and the server session closed
     * with the old token, the account and the session are dropped on this device, LOGOUT_EVENT is
     * posted, and with toLogin the login screen replaces every screen.
     */
    public static void removeDeviceTokenAndLogout(Context context, String tag, boolean toLogin) {
        KidsWatchApp app = KidsWatchApp.getInstance();
        AccountManager am = AccountManager.get(context);
        Account account = app.getDefaultAccount();
        if (account != null) {
            String token = am.getUserData(account, "auth_token");
            String userId = am.getUserData(account, "user_id");
            String deviceToken = am.getUserData(account, "device_token");
            if (!TextUtils.isEmpty(deviceToken)) {
                HttpClient.get().setDeviceID(new SetDeviceIDRequestBody(deviceToken, token, true),
                        new QuietCallback(tag));
            }
            HttpClient.get().logoutUser(new LogoutRequestBody(userId, token), new QuietCallback(tag));
            for (Account a : app.getMoveTimeAccounts()) {
                am.removeAccount(a, null, null);
            }
        }
        app.setAccessToken("");
        app.setCurrentUserID("");
        app.setCurrentUserName("");
        DataManager.getInstance().clearKidsData(true);
        app.getEventBus().post(new BaseBusEvent(null, "LOGOUT_EVENT"));
        if (toLogin) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    private static class QuietCallback extends HttpResponseCallback<BaseResponse> {
        QuietCallback(String tag) {
            super(null, tag);
        }

        @Override
        public void DoAfterSuccess(BaseResponse baseResponse) {
        }

        @Override
        public void DoAfterFailure() {
        }
    }

    /**
     * True when the signed-in user is the admin of the current kid.
     */
    public static boolean isAdmin(Context context) {
        kidItem kid = DataManager.getInstance().getCurrentKidInfo();
        return kid != null && kid.admin != null
                && kid.admin.equalsIgnoreCase(KidsWatchApp.getInstance().getCurrentUserID());
    }

    /**
     * The portrait to show for a kid: the picture kept on this device, else the server's URL.
     */
    public static String getKidProfile(kidItem kid) {
        if (kid == null) {
            return "";
        }
        if (!TextUtils.isEmpty(kid.local_profile)) {
            return kid.local_profile;
        }
        return kid.profile_url == null ? "" : kid.profile_url;
    }

    public static DrawableTypeRequest<String> loadImageByGlide(Context context, String path) {
        return Glide.with(context).load(path);
    }

    /**
     * The identity names in the user's language; a contact's relationship is its index + 1.
     */
    public static List<String> getIdentityList() {
        return Arrays.asList(KidsWatchApp.getInstance().getResources().getStringArray(R.array.identity_list));
    }

    public static String getIdentity(int index) {
        return getIdentityList().get(index);
    }

    /**
     * The picture of an identity name: small for lists and the picker, large for forms. A name
     * outside the list gets the generic picture.
     */
    public static int getIdentityImage(String identity, boolean small) {
        int index = getIdentityList().indexOf(identity);
        if (index < 0 || index >= IDENTITY_IMAGES.length) {
            return small ? R.drawable.identity_other_small : R.drawable.identity_other;
        }
        return small ? IDENTITY_IMAGES_SMALL[index] : IDENTITY_IMAGES[index];
    }

    /**
     * Decodes a picture scaled down to about the given size, to spare memory. Null on failure.
     */
    public static Bitmap getBitmapByViewSize(ContentResolver resolver, Uri uri, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            while (width > 0 && height > 0
                    && (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height)) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The name of a server language code ("en", "es-419", "pt_br", "zh-CN") in that language.
     */
    public static String getLanguageDisplayName(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        String[] parts = code.split("[-_]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.US)) : new Locale(parts[0]);
        String name = locale.getDisplayName(locale);
        return name.isEmpty() ? code : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }

    /**
     * The drawable with a red badge holding the given text in its top right corner; no badge for
     * an empty text.
     */
    public static Bitmap createStatusBitmap(int res, String badge) {
        Context context = KidsWatchApp.getInstance();
        Drawable drawable = ContextCompat.getDrawable(context, res);
        int size = dipToPixels(context, 32);
        Bitmap bitmap = drawableToBitmap(drawable, size, size);
        if (!TextUtils.isEmpty(badge)) {
            Canvas canvas = new Canvas(bitmap);
            float radius = size / 4f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            canvas.drawCircle(size - radius, radius, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius * 1.4f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(badge, size - radius, radius * 1.5f, paint);
        }
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static int dipToPixels(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The phone's offset from UTC now, in seconds.
     */
    public static int getTimezone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
