/*
 * Shows a purchase confirmation on the UI thread of Dayu.theActivity, built from the JSON order in
 * payParam: its name as title, and its desc plus price as message. Confirming passes the same
 * payParam to DYSdkHelper.pay and reports its outcome through Dayu.afterPay. Cancelling reports
 * afterPay(false) at once. The back key can't dismiss the dialog, so the user must choose a
 * button.
 */
package com.belbevo.fight.open;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.DYSdkPayListener;
import com.belbevo.dysdk.R;
import com.belbevo.fight.Dayu;

import org.json.JSONException;
import org.json.JSONObject;

// 支付确认框: shows the order, pays it through the SDK or cancels it
public class DYPayMainDlg {

	public static void tryPay(final String payParam) {
		final Dayu activity = Dayu.theActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Starts as an empty object, so a malformed payParam still shows a dialog with the
				// opt defaults: empty title and text, and a price of 0.
				JSONObject jObj = new JSONObject();
				try {
					jObj = new JSONObject(payParam);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String price = activity.getString(R.string.dysdk_pay_price, jObj.optInt("price"));
				new AlertDialog.Builder(activity)
						.setTitle(jObj.optString("name"))
						.setMessage(jObj.optString("desc") + "\n" + price)
						.setCancelable(false)
						.setPositiveButton(R.string.dysdk_pay, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DYSdkHelper.pay(activity, payParam, new DYSdkPayListener() {
									@Override
									public void onPaySuccess() {
										Dayu.afterPay(true);
									}

									@Override
									public void onPayFailed() {
										Dayu.afterPay(false);
									}
								});
							}
						})
						.setNegativeButton(R.string.dysdk_pay_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Dayu.afterPay(false);
							}
						})
						.show();
			}
		});
	}
}
