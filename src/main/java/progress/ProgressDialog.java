/*
 * A progress dialog with a message and an ad area that the user cannot cancel. Each show places an
 * area ad only when the owner is a BaseAppActivity and at least 30 seconds have passed since the
 * last ad, then shows the dialog.
 */
package progress;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.activity.BaseAppActivity;

import app.resources.ColorIds;
import app.resources.ResString;

import app.core.LayoutIds;
import app.core.ViewIds;

public class ProgressDialog extends Dialog
{
	private Activity activity = null;
	private ViewGroup adContainer = null;
	private ProgressBar progressBar = null;
	private TextView messageView = null;
	/**
	 * Time of the last area ad in milliseconds. Starting at 0 means the first show from a
	 * BaseAppActivity places an ad.
	 */
	private long lastAdTime = 0;

	public ProgressDialog(Activity activity)
	{
		super(activity, ColorIds.dialogTheme);
		this.activity = activity;
		initView();
	}

	private void initView()
	{
		this.setContentView(LayoutIds.progressDialog);

		adContainer = findViewById(ViewIds.adContainer);
		progressBar = findViewById(ViewIds.progressBar);
		messageView = findViewById(ViewIds.messageView);
		messageView.setText(ResString.progressMessage);

		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
	}

	public ViewGroup getAdContainer()
	{
		return adContainer;
	}

	public void setMessage(CharSequence message)
	{
		messageView.setText(message);
	}

	/**
	 * Titles are ignored, and only the message view shows text.
	 */
	@Override
	public void setTitle(CharSequence title)
	{

	}

	@Override
	public void setTitle(int titleId)
	{

	}

	@Override
	public void show()
	{
		// For example, shows at 10 s and then at 25 s are 15000 ms apart, which is below 30000, so
		// the second show places no ad.
		long wetime = System.currentTimeMillis() - lastAdTime;
		if ( activity instanceof BaseAppActivity && wetime >= 30000 )
		{
			BaseAppActivity bpActivity = (BaseAppActivity) activity;
			bpActivity.showAreaAd(getAdContainer());
			lastAdTime = System.currentTimeMillis();
		}

		super.show();
	}
}
