/*
 * Hosts the game. On create it shows the update layout and initializes the SDK, whose init
 * callback hands over to initialize(). Update progress arriving in checkUIMsg drives the tip text,
 * the version text and the spinning bar. When onUpdateCompleted fires, enterGame swaps that layout
 * for the runtime's root view, and the script then sends commands through the jsToNative
 * interface, where js_onload covers the screen with a loading image and starts SDK login. SDK
 * callbacks answer the script through nativeToJs with js_login or js_reload, and the isLogout flag
 * makes enterGame reload the script instead of replacing the layout again.
 */
package sh.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tanwan.game.sdk.TWPayParams;
import com.tanwan.game.sdk.TWUserExtraData;
import com.tanwan.game.sdk.TwSDKCallBack;
import com.tanwan.game.sdk.verify.TwUser;
import com.tanwan.gamesdk.TwAPI;
import com.tanwan.gamesdk.callback.AuthenticationCallBack;
import com.tanwan.gamesdk.net.model.ExtensionBean;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

///egret
public class MainActivity extends BaseActivity{

    /**
     * Filled from the real-name authentication result JSON with optInt, so a missing code or age
     * key leaves 0.
     */
    private int mCode   ;
    private int age     ;
    /**
     * Set by onLoginResult and used as the pay user id; before any login it stays 0, so sdkPay
     * would send "0".
     */
    private int userID  ;
    /**
     * Login token sent to the script together with the user id in the js_login message.
     */
    private String token;
    /**
     * Kept from onCreate so initTanWanSDK can hand the restore state to the SDK's initSDK call.
     */
    private Bundle savedInstanceState;
    private String dialogStr;//协议内容
    /**
     * Set by a logout or an account deletion just before enterGame, which reads it to choose the
     * reload path and clears it again.
     */
    private boolean isLogout = false;//退出登录

    /**
     * Update-screen views looked up in initView; they start invisible and checkUIMsg reveals them
     * as update messages arrive.
     */
    public ImageView iv_bar;
    public TextView txt_version;
    public TextView txt_tip;
    /**
     *  加载动画界面
     */
    private ImageView imageView = null;

    /**
     * Removes the loading overlay once, from the view that addContentView put it in. Clearing the
     * drawable's callback keeps the drawable from pointing back at the detached view. Safe to call
     * repeatedly, because the field is reset to null.
     */
    private void hideLoadingView( ){
        if( imageView != null ) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
            Drawable drawable = imageView.getDrawable();
            imageView.setImageDrawable(null);
            drawable.setCallback(null);
            imageView = null;
        }
    }

    /**
     * Called once the update finishes and again after a logout or account deletion. The first
     * time, the runtime root view replaces the update layout and the screen is kept on. Later
     * calls find isLogout set, clear it first and only ask the script to reload, leaving the
     * current layout in place.
     */
    @Override
    protected void enterGame(){
        if (isLogout){
            isLogout = false ;
            try {
                // Sends {"cmd":"js_reload"} with no body; a JSON error here is only printed, and
                // the flag is already cleared.
                JSONObject objCMD = new JSONObject();
                objCMD.put("cmd", "js_reload");
                nativeAndroid.callExternalInterface("nativeToJs", objCMD.toString());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(nativeAndroid.getRootFrameLayout());
        }
    }

    /**
     * Hides the version text, tip and bar right after the layout is set, so nothing of the update
     * screen shows until checkUIMsg receives message 1.
     */
    private void initView() {
        txt_version = findViewById(R.id.txt_version);
        txt_tip = findViewById(R.id.txt_tip);
        iv_bar = findViewById(R.id.iv_bar);

        txt_version.setVisibility(View.INVISIBLE);
        txt_tip.setVisibility(View.INVISIBLE);
        iv_bar.setVisibility(View.INVISIBLE);
    }

    /**
     * 触发支付的方法
     * @param object
     * @throws JSONException
     */
    private void sdkPay(JSONObject object) throws JSONException {
        // Each body field is read with getInt or getString, so a missing key or a non-numeric
        // value throws JSONException before payV2 and the caller's catch logs it with no payment
        // started. The user id comes from the last login, not from the body.
        TWPayParams twPayParams = new TWPayParams();
        twPayParams.setUserId(String.valueOf(userID)); //用户id  也就是sdk返回的id
        twPayParams.setBuyNum(object.getInt("buyNum"));//购买数量
        twPayParams.setCoinNum(object.getInt("coinNum"));//虚拟币数量
        twPayParams.setExtension(object.getString("extension"));//商品扩展参数
        twPayParams.setPrice(object.getInt("price"));//商品金额
        twPayParams.setProductId(object.getString("productId"));//商品ID
        twPayParams.setProductName(object.getString("productName"));//商品名称
        twPayParams.setProductDesc(object.getString("productDesc"));//商品描述

        twPayParams.setRoleId(object.getString("roleId"));//角色ID
        twPayParams.setRoleLevel(object.getInt("roleLevel"));//角色等级
        twPayParams.setRoleName(object.getString("roleName"));//角色名称
        twPayParams.setServerId(object.getString("serverId"));//服务器ID
        twPayParams.setServerName(object.getString("serverName"));//服务器名称
        twPayParams.setVip(object.getString("vip"));//vip等级

        TwAPI.getInstance().payV2(this, twPayParams);
    }

    /**
     * sdk数据上报
     * @param object
     * @throws JSONException
     */
    private void sdkReport(JSONObject object) throws JSONException{
        // A missing key throws JSONException and nothing is submitted. String fields pass through
        // strToNull, so an empty serverID "" reaches the SDK as null, while the event type and
        // additional parameters are always sent as empty strings.
        TWUserExtraData twUserExtraData = new TWUserExtraData();
        twUserExtraData.setDataType(object.getInt("dataType"));
        twUserExtraData.setEventType("");
        twUserExtraData.setAdditionalParameters("");//补充匹配参数
        twUserExtraData.setUserID(object.getInt("userID"));
        twUserExtraData.setServerID(strToNull(object.getString("serverID")));
        twUserExtraData.setServerName(strToNull(object.getString("serverName")));
        twUserExtraData.setRoleName(strToNull(object.getString("roleName")));
        twUserExtraData.setRoleLevel(strToNull(object.getString("roleLevel")));
        twUserExtraData.setRoleID(strToNull(object.getString("roleID")));
        twUserExtraData.setMoneyNum(strToNull(object.getString("moneyNum")));
        twUserExtraData.setRoleCreateTime(object.getInt("roleCreateTime"));
        twUserExtraData.setGuildId(strToNull(object.getString("guildId")));
        twUserExtraData.setGuildName(strToNull(object.getString("guildName")));
        twUserExtraData.setGuildLevel(strToNull(object.getString("guildLevel")));
        twUserExtraData.setGuildLeader(strToNull(object.getString("guildLeader")));
        twUserExtraData.setPower(object.getInt("power"));
        twUserExtraData.setProfessionid(object.getInt("professionid"));
        twUserExtraData.setProfession(strToNull(object.getString("profession")));
        twUserExtraData.setRoleGender(object.getInt("roleGender"));
        twUserExtraData.setProfessionroleid(object.getInt("professionroleid"));
        twUserExtraData.setProfessionrolename(strToNull(object.getString("professionrolename")));
        twUserExtraData.setVip(object.getInt("vip"));
        twUserExtraData.setRoleGradeDesc(strToNull(object.getString("roleGradeDesc")));
        twUserExtraData.setRoleGradeUTime(object.getInt("roleGradeUTime"));
        twUserExtraData.setBalance(strToNull(object.getString("balance")));
        twUserExtraData.setTotalPayAmount(strToNull(object.getString("totalPayAmount")));
        twUserExtraData.setTotalOnlineTime(object.getInt("totalOnlineTime"));
        TwAPI.getInstance().submitExtendData(this, twUserExtraData);
    }

    /**
     * Lays a full-screen bg_loading_01 image over the current content with addContentView; the
     * null check keeps a repeated js_onload from stacking a second overlay, and hideLoadingView
     * removes it once login succeeds.
     */
    private void showLoadingView( ){
        if( imageView == null ) {

            imageView = new ImageView(this);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            imageView.setImageResource(R.drawable.bg_loading_01);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            addContentView(imageView, layout);
        }
    }

    /**
     * 更新动画--开始
     */
    private void startAni() {//iv_bar --->要旋转的图片
        // Pivots at the centre of iv_bar (0.5 of its own width and height) and turns once every 10
        // seconds at constant speed without end; only clearAnimation in update messages 4 and 6
        // stops it.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                animation.setDuration(10000); //设置动画持续时间
                animation.setRepeatMode(Animation.RESTART);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setInterpolator(new LinearInterpolator());//匀速
        iv_bar.startAnimation(animation);
    }

    /**
     * Turns an exact empty string into null and returns anything else unchanged, null included; "
     * " stays " " because blanks are not trimmed.
     */
    private String strToNull(String str){
        if (str != null && str.equals("")){
            return null;
        }else {
            return str;
        }
    }

    /**
     * 初始化贪玩sdk
     */
    protected void initTanWanSDK( ) {
        // Init has to complete before anything else: its callback reads the agreement text and
        // only then calls initialize(), so whatever initialize starts waits on the SDK. The same
        // callback object later receives the login, logout, pay, exit and delete results.
        TwAPI.getInstance().initSDK(this, savedInstanceState, new TwSDKCallBack() {
            @Override
            public void onInitResult(int code){
                Log.i("tanwan","init success");
                dialogStr = TwAPI.getInstance().getAgreement();//获取协议内容
                initialize();
            }

            @Override
            public void onLoginResult(TwUser twUser) {
                //登录成功后返回值
                userID = twUser.getUserID();
                token = twUser.getToken();

                // Builds {"cmd":"js_login","body":{"userId":…,"token":…}}; the overlay is hidden
                // only after the message is sent, so a JSON error here leaves the loading image on
                // screen.
                try {
                    // 发送JSON登录请求数据 给js 告诉他登录了
                    JSONObject objBody = new JSONObject();
                    objBody.put("userId",userID);
                    objBody.put("token",token);

                    JSONObject objCMD = new JSONObject();//json对象
                    objCMD.put("cmd","js_login");
                    objCMD.put("body",objBody);
                    nativeAndroid.callExternalInterface("nativeToJs", objCMD.toString());
                    hideLoadingView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLogoutResult(int code) {
                Log.i("tanwan","logout success");//游戏切换到初始界面进行重新登录
                // Marks the logout so that enterGame tells the script to reload rather than
                // installing the runtime view again.
                isLogout = true;
                enterGame();
            }

            @Override
            public void onPayResult(int code) {
                // Codes other than 33, 10 and 11 pass through the switch without any log, and no
                // pay outcome is passed back to the script.
                switch (code) {
                    case 33:
                        Log.i("tanwan", "pay cancel");
                        break;
                    case 10:
                        Log.i("tanwan", "pay success");
                        break;
                    case 11:
                        Log.i("tanwan","pay fail");
                        break;
                }
            }

            @Override
            public void onExtension(ExtensionBean extensionBean) {
                //拓展数据
            }

            @Override
            public void onExitResult(boolean isCustom) {
                /**
                 * 推荐样式（自定义样式自行搭建）
                 */
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("提示");
                builder.setMessage("是否退出游戏！");
                builder.setCancelable(true);
                builder.setPositiveButton("继续游戏",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                //退出游戏 或 切换账号 立即退出游戏
                builder.setNeutralButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                        System.exit(0);
                    }
                });
                builder.show();
            }

            @Override
            public void onDeleteAccountResult(boolean isSuccess) {
            }
        });

        // Authentication results only update mCode and age; malformed data is printed and leaves
        // the previous values untouched.
        TwAPI.getInstance().setAuthenticationCallBack(new AuthenticationCallBack() {
            @Override
            public void realNameAuthenticatSucc(int code, String data) {
                //防沉迷回调成功返回
                try {
                    JSONObject object = new JSONObject(data);
                    mCode = object.optInt("code");
                    age = object.optInt("age");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void realNameAuthenticatError(int i, String s) {
                //防沉迷回调失败返回
            }
        });
        TwAPI.getInstance().setScreenOrientation(1);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Default handling runs first, then every result is passed on so screens started by the
        // SDK receive theirs.
        super.onActivityResult(requestCode, resultCode, data);
        TwAPI.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Leaves closing to the SDK's exit flow, whose dialog finishes the activity only when the
        // user chooses to exit.
        TwAPI.getInstance().exit(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TwAPI.getInstance().onConfigurationChanged(newConfig);//将屏幕旋转的配置回调 传递到sdk中
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.savedInstanceState = savedInstanceState;
        initView();
        initTanWanSDK();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TwAPI.getInstance().onDestroy();//回调生命周期
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key starts the same SDK exit flow as onBackPressed; returning false reports
        // every key, back included, as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            TwAPI.getInstance().exit(this);
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TwAPI.getInstance().onNewIntent(intent);//回调生命周期
    }

    @Override
    protected void onPause() {
        super.onPause();
        TwAPI.getInstance().onPause();//回调生命周期
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TwAPI.getInstance().onRestart();//回调生命周期
    }

    @Override
    protected void onResume() {
        super.onResume();
        TwAPI.getInstance().onResume();//回调生命周期
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TwAPI.getInstance().onSaveInstanceState(outState);//回调生命周期
    }

    @Override
    protected void onStart() {
        super.onStart();
        TwAPI.getInstance().onStart();//回调生命周期
    }

    @Override
    protected void onStop() {
        super.onStop();
        TwAPI.getInstance().onStop();//回调生命周期
    }
    /**
     * 更新进度显示
     */
    @Override
    protected void checkUIMsg(Message msg) {
        // Message codes not listed here are ignored.
        switch (msg.what) {
            case 1://开始检查更新
                txt_tip.setText("正在检查更新...");
                txt_tip.setVisibility(View.VISIBLE);
                iv_bar.setVisibility(View.VISIBLE);
                startAni();
                break;
            case 2://下载进度，contentLength 可能为 -1
                int total = msg.getData().getInt("total");
                int contentLength = msg.getData().getInt("contentLength");
                // The percentage uses a long product so large downloads do not overflow int: total
                // 512 and contentLength 2048 give 51200 / 2048 = 25%, while total times 100 as an
                // int would wrap once total passes about 21,474,836 bytes. With contentLength -1
                // or 0 the raw byte count is shown instead.
                txt_tip.setText(contentLength > 0 ? "正在下载更新 " + (total * 100L / contentLength) + "%"
                        : "正在下载更新 " + total + " 字节");
                // 同时显示版本，与 3 相同
            case 3://下一个补丁
                // Case 2 has no break and falls into this branch, so every progress update also
                // refreshes the version line with the current localVersion and remoteVersion.
                txt_version.setText("当前版本 " + localVersion + "  最新版本 " + remoteVersion);
                txt_version.setVisibility(View.VISIBLE);
                break;
            case 5://下载完成
                txt_tip.setText("正在解压更新...");
                break;
            case 6://检查、下载、解压或复制失败
                txt_tip.setText("更新失败，请重新启动游戏");
                // The bar stays visible but stops turning next to the failure text.
                iv_bar.clearAnimation();
                break;
            case 4://更新完成
                // Completion only stops the spinner; the switch to the game happens in
                // onUpdateCompleted.
                iv_bar.clearAnimation();
                break;
        }
    }

    @Override
    protected void onUpdateCompleted(){
        super.onUpdateCompleted();
        // On first start isLogout is false, so enterGame replaces the update layout with the
        // runtime root view.
        enterGame();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        TwAPI.getInstance().onWindowFocusChanged(hasFocus);//回调生命周期
    }

    @Override
    protected void setExternalInterfaces() {
        super.setExternalInterfaces();

        // Each script command arrives as a JSON string with a cmd and, for pay and report, a body
        // object. A parse error, a missing key or a JSONException from sdkPay or sdkReport lands
        // in the catch below, and unknown commands do nothing.
        nativeAndroid.setExternalInterface("jsToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    final JSONObject jsonObject = new JSONObject(message);
                    String cmd = jsonObject.getString("cmd");
                    Log.e("jsToNative", jsonObject.toString());
                    switch (cmd) {
                        case "js_onload"://加载完成 进行游戏登录
                            // The overlay goes up before login starts and is removed in
                            // onLoginResult.
                            showLoadingView();
                            TwAPI.getInstance().login(MainActivity.this);
                            break;
                        // js_exit and js_logout are accepted but trigger no action.
                        case "js_exit"://退出游戏/退出账号
                            break;
                        case "js_pay"://支付
                            JSONObject body = jsonObject.getJSONObject("body");
                            sdkPay(body);
                            break;
                        case "js_report"://游戏数据上报
                            JSONObject object = jsonObject.getJSONObject("body");
                            sdkReport(object);
                            break;
                        case "js_logout"://退出账号
                            break;
                        case "delete"://注销账号
                            // The reload is sent right after the deletion request, without waiting
                            // for onDeleteAccountResult, whose body is empty.
                            TwAPI.getInstance().deleteAccount(MainActivity.this);
                            isLogout = true;
                            enterGame();
                            break;
                        case "dialog"://协议重新弹框
                            TwAPI.getInstance().showAgreementDialog();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, " onState message failed to analyze");
                }
            }
        });
    }
}
