package com.neo.mobile.onegram.utils.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.neo.mobile.onegram.R;

/**
 * 로딩 페이지를 출력해주는 유틸
 *
 */
public class ProgressDialogUtils {

	/**
	 * One shared dialog, tied to the Activity that created it until hideLoading clears it. A show
	 * from another Activity hides it and builds one for that Activity.
	 */
	private static Dialog m_loadingDialog;

	public static void showLoading(Activity act) {

		if(act.isFinishing()) {
			return;
		}

		if (m_loadingDialog != null && m_loadingDialog.getOwnerActivity() != act) {
			hideLoading();
		}

		if (m_loadingDialog == null) {
			m_loadingDialog = new Dialog(act, R.style.CustomProgressDialog);
			m_loadingDialog.setOwnerActivity(act);
			ProgressBar progressBar = new ProgressBar(act);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	                        FrameLayout.LayoutParams.WRAP_CONTENT,
	                        FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			m_loadingDialog.addContentView(progressBar, params);
			m_loadingDialog.setCancelable(false);
		}

		m_loadingDialog.show();
	}

	public synchronized static void hideLoading() {
		if (m_loadingDialog != null && m_loadingDialog.isShowing()) {
			m_loadingDialog.dismiss();
		}
		// Cleared, showing or not, so the next showLoading builds a dialog for the current Activity.
		m_loadingDialog = null;
	}

}
