// Stand-in for the publisher SDK's real-name callback (the SDK is not served by any registry).
package com.tanwan.gamesdk.callback;

public interface AuthenticationCallBack {
    void realNameAuthenticatSucc(int code, String data);

    void realNameAuthenticatError(int code, String message);
}
