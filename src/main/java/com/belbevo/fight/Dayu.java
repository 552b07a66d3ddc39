/*
 * Unity activity that initializes DYSdkHelper on creation and relays SDK login and payment results
 * to the Unity object SDKProxy through UnitySendMessage. theActivity holds the most recently
 * created instance for static access. The messages use the literal method names LoginSucc,
 * LoginFail, LoginOut, PaySucc and PayFailed.
 */
package com.belbevo.fight;

import android.os.Bundle;
import android.util.Log;

import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.DYSdkLoginListener;
import com.belbevo.dysdk.DYSdkLoginResult;
import com.belbevo.fight.open.DYPayMainDlg;
import com.belbevo.unitybase.DYUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Dayu extends DYUnityActivity {

	// -----------------------------------------------------------------------------
	// constants
	// -----------------------------------------------------------------------------

	public static final String LOG_TAG = "Unity YSDK";
	public static final String CALLBACK_GAMEOBJECT_NAME = "SDKProxy";
	public static final String CALLBACK_LOGIN = "OnLoginSuc";
	public static final String CALLBACK_LOGIN_FAIL = "OnLoginFailed";
	public static final String CALLBACK_BUY_SUCCESS = "OnBuySuccess";

	/**
	 * Set in onCreate, so it is null until the activity has been created.
	 */
	public static Dayu theActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		
		super.onCreate(savedInstanceState);
		theActivity = this;
		DYSdkHelper.init(this);
	}

	// ------------------------------------------------------------------------------------------------
	// SDK methods
	// ------------------------------------------------------------------------------------------------

	private void login(String paraString) {
		
		

		DYSdkHelper.login(this, new DYSdkLoginListener() {
			@Override
			public void onLogout() {
				UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME,
						"LoginOut", "Out");
			}

			@Override
			public void onLoginSuccess(DYSdkLoginResult result) {
				JSONObject jObj = new JSONObject();
				try {
					// id is sent empty, and the openId travels under the key name.
					jObj.put("id", "");
					jObj.put("token", result.getToken());
					jObj.put("name", result.getOpenId());
					jObj.put("param", result.getParam());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendCallback("LoginSucc", jObj.toString());
			}

			@Override
			public void onLoginFailed() {
				UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME,
						"LoginFail", "0");
			}
		});
	}

	public void pay(String order, int price, String param) {
		JSONObject jParam = new JSONObject();
		try {
			// If param is not valid JSON, the empty object is kept, so title and content come back
			// null.
			jParam = new JSONObject(param);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject jObj = new JSONObject();
		try {
			// 商品信息
			jObj.put("name", jParam.opt("title"));
			jObj.put("desc", jParam.opt("content"));
			// Integer division drops the remainder: a price of 1999 becomes 19, and 50 becomes 0.
			jObj.put("price", price / 100);
			jObj.put("orderId", order);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.w("Unity", jObj.toString());
		DYPayMainDlg.tryPay(jObj.toString());
	}

	public static void afterPay(Boolean bSucc) {
		if (bSucc) {
			UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, "PaySucc", "0");
		} else {
			UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, "PayFailed", "0");
		}
	}

	// ------------------------------------------------------------------------------------------------
	// general tools
	// ------------------------------------------------------------------------------------------------
	protected void sendCallback(String name, String jsonParams) {
		// A null payload is sent as an empty string.
		UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, name,
				jsonParams == null ? "" : jsonParams);
	}
}
