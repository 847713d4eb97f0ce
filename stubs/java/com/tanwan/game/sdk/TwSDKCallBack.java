// Stand-in for the publisher SDK's callback type (the SDK is not served by any registry).
package com.tanwan.game.sdk;

import com.tanwan.game.sdk.verify.TwUser;
import com.tanwan.gamesdk.net.model.ExtensionBean;

public interface TwSDKCallBack {
    void onInitResult(int code);

    void onLoginResult(TwUser twUser);

    void onLogoutResult(int code);

    void onPayResult(int code);

    void onExtension(ExtensionBean extensionBean);

    void onExitResult(boolean isCustom);

    void onDeleteAccountResult(boolean isSuccess);
}
