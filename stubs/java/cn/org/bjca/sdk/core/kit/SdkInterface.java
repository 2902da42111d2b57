// Stand-in for the BJCA signing SDK (a signing and sign-in service; no network, no keys): its operations.
package cn.org.bjca.sdk.core.kit;

import android.app.Activity;
import android.content.Context;

import cn.org.bjca.sdk.core.bean.ActionbarBean;
import cn.org.bjca.sdk.core.bean.FingerSignState;
import cn.org.bjca.sdk.core.inner.values.CertEnvType;
import cn.org.bjca.sdk.core.values.EnvType;

import java.util.List;

public interface SdkInterface {
    String setServerUrl(EnvType env);

    void changeActionBar(ActionbarBean actionbar);

    EnvType getServerEnvType();

    void alterFingerSignState(Context context, FingerSignState signState, YWXListener listener);

    FingerSignState getFingerSignState(Context context);

    String getVersion();

    boolean existsCert(Context context);

    String clearCert(Context context);

    void getUserInfo(Context context, String clientId, YWXListener listener);

    boolean existsStamp(Context context);

    String getStampPic(Context context);

    boolean isPinExempt(Context context);

    String getOpenId(Context context);

    void certDown(Activity context, String clientId, String phone, YWXListener listener);

    void certUpdate(Activity context, String clientId, YWXListener listener);

    void certResetPin(Activity context, String clientId, YWXListener listener);

    void drawStamp(Activity context, String clientId, YWXListener listener);

    void sign(Activity context, String clientId, List<String> uniqueIdList, YWXListener listener);

    void keepPin(Activity context, String clientId, int keepDay, YWXListener listener);

    void qrDispose(Activity context, String clientId, String qrText, YWXListener listener);

    void showCertActivity(Activity context, String clientId, YWXListener listener);

    boolean clearPin(Context context);

    void initCertEnvType(CertEnvType env);

    void signForSignAuto(Activity context, String clientId, String sysTag, YWXListener listener);

    void signAutoInfo(Activity context, String clientId, YWXListener listener);

    void stopSignAuto(Activity context, String clientId, String sysTag, YWXListener listener);

    void setLanguage(String language);
}
