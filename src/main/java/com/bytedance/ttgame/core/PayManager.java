/*
 * Starts a Xiaomi game center purchase of one unit of a product and reports the result to the
 * Cocos JavaScript side as javaCb.payCb('ok') or javaCb.payCb('fail'), run on the game thread and
 * shown with a toast. init must store the activity before realPay, because both the payment call
 * and the toasts use it.
 */
package com.bytedance.ttgame.core;

import android.widget.Toast;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class PayManager {
    AppActivity activity;
    public  void init(AppActivity app_activity){
        activity=app_activity;
    }

    public void realPay(String out_trade,String payItem) {

        MiBuyInfo miBuyInfo = new MiBuyInfo();
        // The caller's out_trade is sent as the order id, which has to be unique for each
        // purchase.
        miBuyInfo.setCpOrderId(out_trade);//订单号唯一
        miBuyInfo.setProductCode(payItem);
        miBuyInfo.setCount(1);//设置购买的数量

        MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, new OnPayProcessListener() {

            @Override
            public void finishPayProcess(int code) {
                // Code 0 sends 'ok'. The cancel code -18004 and every unlisted code send 'fail'
                // and differ only in their toast. For -18006 nothing happens, so JavaScript gets
                // no callback at all.
                switch (code) {
                    case -18006:
                        // 此返回码不做处理
                        break;
                    case 0://成功
                        Toast.makeText(activity, "支付成功！", Toast.LENGTH_SHORT).show();
                        // The JavaScript call is posted to the game thread instead of running
                        // inside the SDK callback.
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString("javaCb.payCb('ok')");
                            }
                        });
                        break;
                    case -18004://用户取消时
                        Toast.makeText(activity, "取消支付", Toast.LENGTH_SHORT).show();
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString("javaCb.payCb('fail')");
                            }
                        });
                        break;
                    default:
                        Toast.makeText(activity, "支付失败！", Toast.LENGTH_SHORT).show();
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                CocosJavascriptJavaBridge.evalString("javaCb.payCb('fail')");
                            }
                        });
                        break;
                }
            }
        });
    }
}
