package app.login;

import android.content.Context;
import android.content.Intent;

import com.garrolix.libs.android.common.activity.BaseActivity;

import logincallback.LoginCallback;

import java.util.Map;

/**
 * LoginProvider 接口 用于不同登录方式的统一接口便于统一操作
 * 具体使用的参数为Map类型的键值对
 */
public interface LoginProvider {
    /**
     * 初始化各个登录方式的参数
     */
    void initialize(Context context, Map<String, Object> loginParams);

    /**
     * 打开应用
     */
    void openApp(Context context, Map<String, Object> loginParams, logincallback.MiniAppCallback listener);


    /**
     * 打开客服会话
     */
    void openCustomerServiceChat(Context context, Map<String, Object> loginParams, logincallback.WxCccCallback listener);

    /**
     * 使用第三方账号登录
     */
    void login(BaseActivity activity, Map<String, Object> loginParams, LoginCallback listener);

    /**
     * 处理登录页面返回的结果
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
