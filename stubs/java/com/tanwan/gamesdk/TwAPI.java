// Stand-in for the publisher SDK (sign-in, billing and reports; not served by any registry). It
// answers on the main thread as the SDK would: init succeeds, login gives a new user and then a
// real-name result, pay always answers unpaid (fail code 11), reports are kept, exit and account
// deletion answer their callbacks, and every call is logged and recorded in calls.
package com.tanwan.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tanwan.game.sdk.TWPayParams;
import com.tanwan.game.sdk.TWUserExtraData;
import com.tanwan.game.sdk.TwSDKCallBack;
import com.tanwan.game.sdk.verify.TwUser;
import com.tanwan.gamesdk.callback.AuthenticationCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TwAPI {
    private static final String TAG = "TwAPI";
    private static final int PAY_FAIL = 11;
    private static TwAPI instance;

    /** Every call this SDK got since the last initSDK, as "name" or "name argument". */
    public final List<String> calls = new ArrayList<>();
    public TWPayParams lastPay;
    public TWUserExtraData lastReport;

    private Activity activity;
    private TwSDKCallBack callBack;
    private AuthenticationCallBack authenticationCallBack;
    private int nextUserId = 10001;

    public static synchronized TwAPI getInstance() {
        if (instance == null) {
            instance = new TwAPI();
        }
        return instance;
    }

    private void record(String call) {
        Log.i(TAG, call);
        calls.add(call);
    }

    private void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void initSDK(Activity activity, Bundle savedInstanceState, TwSDKCallBack callBack) {
        calls.clear();
        this.activity = activity;
        this.callBack = callBack;
        record("initSDK");
        answer(() -> callBack.onInitResult(1));
    }

    public String getAgreement() {
        return "用户协议：登录即表示您已阅读并同意用户协议与隐私政策。";
    }

    public void login(Activity activity) {
        record("login");
        TwUser user = new TwUser(nextUserId++, UUID.randomUUID().toString());
        answer(() -> {
            callBack.onLoginResult(user);
            if (authenticationCallBack != null) {
                authenticationCallBack.realNameAuthenticatSucc(1, "{\"code\":1,\"age\":18}");
            }
        });
    }

    /** Plays the user's own logout in the SDK's account screen. */
    public void logout() {
        record("logout");
        answer(() -> callBack.onLogoutResult(1));
    }

    public void payV2(Activity activity, TWPayParams params) {
        lastPay = params;
        record("payV2 " + params);
        answer(() -> callBack.onPayResult(PAY_FAIL));
    }

    public void submitExtendData(Activity activity, TWUserExtraData data) {
        lastReport = data;
        record("submitExtendData " + data);
    }

    public void exit(Activity activity) {
        record("exit");
        answer(() -> callBack.onExitResult(false));
    }

    public void deleteAccount(Activity activity) {
        record("deleteAccount");
        answer(() -> callBack.onDeleteAccountResult(true));
    }

    public void showAgreementDialog() {
        record("showAgreementDialog");
        new AlertDialog.Builder(activity).setTitle("用户协议").setMessage(getAgreement())
                .setPositiveButton("同意", null).show();
    }

    public void setAuthenticationCallBack(AuthenticationCallBack callBack) {
        authenticationCallBack = callBack;
    }

    public void setScreenOrientation(int orientation) {
        record("setScreenOrientation " + orientation);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        record("onActivityResult " + requestCode);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        record("onConfigurationChanged");
    }

    public void onNewIntent(Intent intent) {
        record("onNewIntent");
    }

    public void onSaveInstanceState(Bundle outState) {
        record("onSaveInstanceState");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        record("onWindowFocusChanged " + hasFocus);
    }

    public void onStart() {
        record("onStart");
    }

    public void onRestart() {
        record("onRestart");
    }

    public void onResume() {
        record("onResume");
    }

    public void onPause() {
        record("onPause");
    }

    public void onStop() {
        record("onStop");
    }

    public void onDestroy() {
        record("onDestroy");
    }
}
