/*
 * Static helpers that open app screens by intent and keep the app version code. Login and content
 * screens receive the class name of the fragment or activity to show as an extra. Book and video
 * requests first record a user operation, then open DecryptActivity with the source path and a
 * temporary target path in the cache folder. Version codes are saved to and read from a private
 * SharedPreferences file named after this class, next to a lookup of the installed version code.
 */
package com.valteza.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.valteza.ValtezaConfig;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.DecryptActivity;
import com.valteza.activity.ReadBookActivity;
import com.valteza.activity.VideoPlayActivity;
import com.valteza.fragment.LoginFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractUserService;

import java.io.File;
import java.text.DecimalFormat;

public class OpenActivityHelper {

    /**
     * ContainerActivity is given the title and the class name of LoginFragment as extras.
     */
    public static void login(Context context) {
        Intent intent = new Intent(context
                , ContainerActivity.class);
        intent.putExtra("title", context.getString(R.string.login));
        intent.putExtra("className", LoginFragment.class.getName());
        context.startActivity(intent);
    }

    public static void callServicePhone(String phoneNo, Intent intent, Context context) {
        // Null or blank numbers only show a toast; the intent is not started.
        if (phoneNo == null || "".equals(phoneNo.trim())) {
            Toast.makeText(context, context.getString(R.string.haveNotPhoneNo), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // setFlags replaces any flags already on the given intent; NEW_TASK lets a non-Activity
        // context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String doubleFormat(double d) {
        // One decimal with half-even rounding: 3.14 gives "3.1" and 2.25 gives "2.2".
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(d);
    }



    public static void readBook(Context context ,String name,String path){
        // Logs "BOOKS_READ" with the book name, then decrypts to <cache>/temp<name>.epub, e.g.
        // "intro" gives "<cache>/tempintro.epub", before ReadBookActivity opens.
        AbstractUserService.newInstance(context).saveUserOperate("BOOKS_READ",name);
        String destPath = ValtezaConfig.getInstance().getCachePath() // 临时文件
                + File.separator + "temp" + name + ".epub";
        Intent intent = new Intent(context, DecryptActivity.class);
        intent.putExtra("className", ReadBookActivity.class.getName());
        intent.putExtra("path", path);
        intent.putExtra("destPath", destPath);
        context.startActivity(intent);
    }

    public static void playVideo(Context context , String name,String path,int id){
        // Logs "COURSEWARE_WATCH" with the id rather than the name; the name only forms the
        // temporary .mp4 path.
        AbstractUserService.newInstance(context).saveUserOperate("COURSEWARE_WATCH",String.valueOf(id));
        String destPath = ValtezaConfig.getInstance().getCachePath() // 临时文件
                + File.separator + "temp" + name + ".mp4";
        Intent intent = new Intent(context, DecryptActivity.class);
        intent.putExtra("className", VideoPlayActivity.class.getName());
        intent.putExtra("path", path);
        intent.putExtra("destPath", destPath);
        context.startActivity(intent);
    }

    /**
     * Key within the preferences file named after this class; saveAppVersion and getAppVersion
     * must use the same file and key.
     */
    private static final String APP_VERSION = "appVersion";
    public static void saveAppVersion(Context context,int appVersion){
        SharedPreferences sharedPreferences = context.getSharedPreferences(OpenActivityHelper.class.getName(),Context.MODE_PRIVATE);
        // commit writes the value to disk before returning.
        sharedPreferences.edit().putInt(APP_VERSION,appVersion).commit();
    }

    public static int getAppVersion(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(OpenActivityHelper.class.getName(),Context.MODE_PRIVATE);
        // -1 means no version has been saved yet.
        return sharedPreferences.getInt(APP_VERSION,-1);
    }

    public static int getCurrentVersion(Context context) {
        int version = 0;
        try {
            // If the package lookup fails, 0 is returned.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
