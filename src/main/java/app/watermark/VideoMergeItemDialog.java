/*
 * Edits the position, size, delay and audio of one EncodeParams item for the merge screen. setItem
 * copies the item's volume and audio flag into the widgets and fills the text fields. OK checks
 * the fields, writes them and the widgets back into the item, tells the activity through
 * onItemUpdated and closes. Close drops the edits, and neither back nor an outside touch can
 * cancel the dialog.
 */
package app.watermark;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.garrolix.vcompress.activity.CVideoMergeActivity;
import com.garrolix.vcompress.kit.R;

import java.io.File;

import app.transcode.EncodeParams;
import common.ViewUtils2;

/**
 * 修改参数
 */
public class VideoMergeItemDialog extends Dialog
{
	private CVideoMergeActivity activity = null;

	private EncodeParams item = null;
	private EditText leftEdit = null;
	private EditText topEdit = null;
	private EditText widthEdit = null;
	private EditText heightEdit = null;
	private EditText delayEdit = null;
	private AppCompatCheckBox audioCheck = null;
	private TextView volumeLabel = null;
	private AppCompatSeekBar volumeBar = null;
	private View okButton = null;
	private View closeButton = null;
	private TextView titleView = null;

	private void initViews()
	{
		View view = getLayoutInflater().inflate(R.layout.dialog_merge_item, null);
		setContentView(view);

		titleView = ViewUtils2.findView(view, R.id.tv_title);
		leftEdit = ViewUtils2.findView(view, R.id.et_left);
		topEdit = ViewUtils2.findView(view, R.id.et_top);
		widthEdit = ViewUtils2.findView(view, R.id.et_width);
		heightEdit = ViewUtils2.findView(view, R.id.et_height);
		delayEdit = ViewUtils2.findView(view, R.id.et_delay);
		audioCheck = ViewUtils2.findView(view, R.id.accb_audio);
		volumeLabel = ViewUtils2.findView(view, R.id.tv_volume);
		volumeBar = ViewUtils2.findView(view, R.id.acsb_volume);
		okButton = ViewUtils2.findView(view, R.id.btn_ok);
		closeButton = ViewUtils2.findView(view, R.id.itv_close);

		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);

		okButton.setOnClickListener(v -> onOkClicked(v));
		closeButton.setOnClickListener(v -> onCloseClicked(v));

		audioCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onAudioToggled(buttonView, isChecked));
		// Any change to the volume refreshes the label and fields through updateViews.
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				updateViews();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		// The dialog is centred and spans the full screen width.
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
	}

	private void onCloseClicked(View v)
	{
		dismiss();
	}

	private void onAudioToggled(CompoundButton buttonView, boolean isChecked)
	{
		updateViews();
	}

	/**
	 * Checks the fields in order and stops at the first bad one, each with its own toast. Left and
	 * top may be any integer, width and height must be above 0, and delay must be 0 or more.
	 * Nothing is written to the item until every check passes.
	 */
	private void onOkClicked(View v)
	{
		Integer left = ViewUtils2.getInteger(leftEdit, null);
		Integer top = ViewUtils2.getInteger(topEdit, null);
		Integer width = ViewUtils2.getInteger(widthEdit, null);
		Integer height = ViewUtils2.getInteger(heightEdit, null);
		Double delay = ViewUtils2.getDouble(delayEdit, null);

		if (left == null)
		{
			activity.toastError(R.string.zbjsrcw);
			return;
		}
		if (top == null)
		{
			activity.toastError(R.string.sbjsrcw);
			return;
		}
		if (width == null || width <= 0)
		{
			activity.toastError(R.string.kdfwcw);
			return;
		}
		if (height == null || height <= 0)
		{
			activity.toastError(R.string.gdfwcw);
			return;
		}
		if (delay == null || delay < 0)
		{
			activity.toastError(R.string.ycsjcw);
			return;
		}

		item.setX(left);
		item.setY(top);
		item.setDisplayWidth(width);
		item.setDisplayHeight(height);
		item.setDelay(delay);
		// Seek bar progress is a percentage, so 75 becomes volume 0.75.
		item.setVolume(volumeBar.getProgress() / 100.0);
		item.setAudioEnabled(audioCheck.isChecked());

		activity.onItemUpdated();

		dismiss();
	}

	/**
	 * Rewrites all text fields from the item, so typed values not yet confirmed are replaced
	 * whenever the volume bar or audio box changes. The volume bar is enabled only while audio is
	 * checked.
	 */
	private void updateViews()
	{
		leftEdit.setText("" + item.getX());
		topEdit.setText("" + item.getY());
		widthEdit.setText("" + item.getDisplayWidth());
		heightEdit.setText("" + item.getDisplayHeight());
		// The delay is shown with its fractional part: 2.7 shows as 2.7.
		delayEdit.setText("" + item.getDelay());
		int progress = volumeBar.getProgress();
		volumeBar.setProgress(progress);
		// For example, progress 40 shows the label text followed by "(40%)".
		volumeLabel.setText(getContext().getString(R.string.yl) + "(" + progress + "%)");

		volumeBar.setEnabled(audioCheck.isChecked());
	}

	/**
	 * Volume and audio go onto the widgets before updateViews, which reads them back. Volume 0.5
	 * becomes progress 50, and the cast truncates, so 0.555 becomes 55.
	 */
	private void syncFromItem()
	{
		volumeBar.setProgress((int) (item.getVolume() * 100.0));
		audioCheck.setChecked(item.isAudioEnabled());
		titleView.setText(new File(item.getFilePath()).getName());
		updateViews();
	}

	public VideoMergeItemDialog(CVideoMergeActivity activity)
	{
		super(activity);
		this.activity = activity;
		initViews();
	}

	/**
	 * Must be called before OK is pressed, because onOkClicked writes into item.
	 */
	public void setItem(EncodeParams item)
	{
		this.item = item;
		syncFromItem();
	}
}
