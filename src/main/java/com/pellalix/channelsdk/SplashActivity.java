/*
 * Blocks entry to NirvanaPlayerActivity until the user has accepted the user agreement and privacy
 * policy once. onCreate reads a saved boolean; if it is true, startMain runs at once, and
 * otherwise UserAgreementDialog is shown with text in which generateSpannable turns the two
 * bracketed titles into links to web pages. Accepting saves the flag and continues, so the dialog
 * is not shown again. Declining closes the activity and ends the process without saving anything.
 * requestPermission checks two runtime permissions and either continues or asks for both.
 */
package com.pellalix.channelsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;

import com.pellalix.channelsdk.ui.QMUITouchableSpan;
import com.pellalix.channelsdk.ui.UserAgreementDialog;
import com.pellalix.channelsdk.util.ResourceUtils;
import com.pellalix.ui.YYWebActivity;
import com.pellalix.unity.NirvanaPlayerActivity;

public class SplashActivity extends Activity {
    /**
     * The preferences file and the key inside it share the name "yyUserAgreementResult".
     */
    private SharedPreferences preferences;
    /**
     * Defaults to false on first run, when the key has never been written.
     */
    private boolean agreed;

    /**
     * Every occurrence of 《用户协议》 and 《隐私政策》 becomes a clickable span that opens YYWebActivity on
     * the matching page. Each search resumes at the end of the previous match, so repeated markers
     * each get their own span.
     */
    private SpannableString generateSpannable(String string) {
        SpannableString spannable = new SpannableString(string);
        int indexOf = string.indexOf("《用户协议》", 0);
        while (indexOf > -1) {
            int end = indexOf + "《用户协议》".length();
            spannable.setSpan(new QMUITouchableSpan(getResources().getColor(ResourceUtils.getColorIdByName(getApplication(), "tip_blue")), getResources().getColor(ResourceUtils.getColorIdByName(getApplication(), "tip_blue")), getResources().getColor(ResourceUtils.getColorIdByName(getApplication(), "tip_white")), getResources().getColor(ResourceUtils.getColorIdByName(getApplication(), "tip_blue"))) {
                @Override
                public void onSpanClick(View widget) {
                    // startUrl is static and must be set before startActivity, because YYWebActivity
                    // reads the page from it.
                    YYWebActivity.startUrl = "https://agreement.example/yszc/20.html";
                    startActivity(new Intent(SplashActivity.this, YYWebActivity.class));
                }
            }, indexOf, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            indexOf = string.indexOf("《用户协议》", end);
        }
        indexOf = string.indexOf("《隐私政策》", 0);
        while (indexOf > -1) {
            int end = indexOf + "《隐私政策》".length();
            spannable.setSpan(new QMUITouchableSpan(getResources().getColor(ResourceUtils.getColorIdByName(getApplication(), "tip_blue")), getResources().getColor(ResourceUtils.getColorIdByName(getApplication(), "tip_blue")), getResources().getColor(ResourceUtils.getColorIdByName(getApplication(), "tip_white")), getResources().getColor(ResourceUtils.getColorIdByName(getApplication(), "tip_white"))) {
                @Override
                public void onSpanClick(View widget) {
                    YYWebActivity.startUrl = "https://agreement.example/yszc/19.html";
                    startActivity(new Intent(SplashActivity.this, YYWebActivity.class));
                }
            }, indexOf, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            indexOf = string.indexOf("《隐私政策》", end);
        }
        return spannable;
    }

    private void requestPermission() {
        // Below API 23 permissions are granted at install time, so the app continues without
        // asking.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Both READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE must be granted; if either is
                // missing, both are requested together with request code 1.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // 已授权
                    startMain();
                } else {
                    // 申请权限
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            } catch (Exception e) {
                // If the check throws, the same request is made instead of continuing.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            startMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the base class; the grant results are not inspected here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("yyUserAgreementResult", MODE_PRIVATE);
        agreed = preferences.getBoolean("yyUserAgreementResult", false);
        if (agreed) {
            Log.i("YY", "SplashActivity isAgree ? Yes");
            startMain();
        } else {
            Log.i("YY", "SplashActivity isAgree ? No");
            // The dialog is built only when no acceptance has been saved, so it appears on every
            // launch until the user accepts.
            final UserAgreementDialog userAgreementDialog = new UserAgreementDialog(SplashActivity.this);
            userAgreementDialog.setTip("用户隐私政策提示");
            userAgreementDialog.setTipContent(
                    generateSpannable("为了更好地为您提供与游戏相关的服务，我们会根据您使用服务的具体功能需要，收集必要的用户信息。您可以通过阅读《用户协议》和《隐私政策》了解我们收集、使用、存储、分享个人信息的情况，以及对您个人隐私的保护措施。" +
                            "\n如您同意，请点击下方按钮【同意并继续】接受我们的服务。"));
            userAgreementDialog.setLeftButton("不同意", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining saves nothing, so the dialog appears again on the next launch;
                    // System.exit ends the process after the activity is finished.
                    userAgreementDialog.dismiss();
                    SplashActivity.this.finish();
                    System.exit(0);
                }
            });
            userAgreementDialog.setRightButton("同意并继续", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userAgreementDialog.dismiss();
                    // The flag is saved before startMain so the next launch goes straight to the
                    // game; apply writes it in the background.
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("yyUserAgreementResult", true);
                    edit.apply();
                    startMain();
                }
            });
            userAgreementDialog.show();
        }

    }

    public void startMain() {
        // finish removes the splash from the back stack, so pressing back in the game does not
        // return here.
        startActivity(new Intent(SplashActivity.this, NirvanaPlayerActivity.class));
        finish();
    }
}
