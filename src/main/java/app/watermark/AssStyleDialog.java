/*
 * Edits one V4Style of an Ass object: the title, font, font size and the text, outline and back
 * colours. setStyle stores both objects and reloads the views on the UI thread. The colour and
 * font pickers write straight into the style or Ass and then call refreshViews. The title and font
 * size are copied in only on save. Saving, by the button or by cancelling, runs the save listener
 * with the Ass and dismisses; with no style loaded it shows a toast instead. A font-file pick
 * started in the nested font picker comes back through onFilesPicked.
 */
package app.watermark;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrolix.libs.android.common.dialog.color.ColorPickerDialog;
import com.garrolix.media.FontInfo;
import com.garrolix.vcompress.activity.CBaseActivity;
import com.garrolix.vcompress.ass.Ass;
import com.garrolix.vcompress.ass.V4Style;
import com.garrolix.vcompress.kit.R;

import utils.StringUtils;
import common.ViewUtils2;

public class AssStyleDialog extends Dialog
{
	private CBaseActivity activity = null;
	private ViewGroup adContainer = null;
	private ViewGroup areaAdContainer = null;
	private TextView titleLabel = null;
	private EditText titleEdit = null;
	private TextView fontLabel = null;
	private EditText fontSizeEdit = null;
	private TextView textColorView = null;
	private TextView borderColorView = null;
	private TextView shadowColorView = null;
	private View saveButton = null;

	private Ass ass = null;
	private V4Style style = null;
	/**
	 * Called with the edited Ass after the title and font size are copied in, just before dismiss.
	 */
	private SaveListener saveListener = null;
	private SaveListener changeListener = null;

	/**
	 * Created on the first font click and reused after that, so its font list is scanned only
	 * once; it also receives forwarded file-pick results.
	 */
	private FontPickerDialog fontDialog = null;

	public AssStyleDialog(CBaseActivity activity)
	{
		super(activity);
		this.activity = activity;
		initViews();
	}

	private void onTextColorClicked(View v)
	{
		// The result is handled by onPrimaryColorPicked, and a dismissed picker changes nothing.
		ColorPickerDialog.showPicker(getContext(), true, (picked, color, hex, dialog) -> onPrimaryColorPicked(picked, color, hex, dialog));
	}

	private void onBorderColorClicked(View v)
	{
		ColorPickerDialog.showPicker(getContext(), true, (picked, color, hex, dialog) -> onBorderColorPicked(picked, color, hex, dialog));
	}

	private void onShadowColorClicked(View v)
	{
		ColorPickerDialog.showPicker(getContext(), true, (picked, color, hex, dialog) -> onShadowColorPicked(picked, color, hex, dialog));
	}

	/**
	 * Shows the label in the Ass's font file when one is set. The typeface is cleared first, so a
	 * missing file or a failed load leaves the default face rather than the previous font.
	 */
	private void refreshFontPreview()
	{
		fontLabel.setTypeface(null);

		if (this.ass != null && !StringUtils.isEmpty(this.ass.getFontFile()))
		{
			try
			{
				Typeface typeface = Typeface.createFromFile(this.ass.getFontFile());
				fontLabel.setTypeface(typeface);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the current style into the labels but never into the two edit fields. An empty
	 * primary or outline colour is written into the style itself as 000000 or 999999, so just
	 * opening the dialog can change the style. An empty back colour stays empty and is shown as a
	 * text label. With no style loaded, only the save button is hidden.
	 */
	private void refreshViews()
	{
		if (ass != null && style != null)
		{
			titleLabel.setText(ass.getScriptInfo().getTitle());

			saveButton.setVisibility(View.VISIBLE);

			if (StringUtils.isNotEmpty(style.getFontname()))
			{
				fontLabel.setText(style.getFontname());
			}
			else
			{
				fontLabel.setText("<" + getContext().getString(R.string.qxzzt) + ">");
			}
			refreshFontPreview();

			String primaryColor = style.getPrimaryColour();

			if (StringUtils.isEmpty(primaryColor))
			{
				style.setPrimaryColour("000000");
				primaryColor = "000000";
			}

			textColorView.setText(primaryColor);
			textColorView.setTextColor(Color.parseColor("#" + primaryColor));

			String borderColor = style.getOutlineColour();
			if (StringUtils.isEmpty(borderColor))
			{
				style.setOutlineColour("999999");
				borderColor = "999999";
			}

			borderColorView.setText(borderColor);
			borderColorView.setTextColor(Color.parseColor("#" + borderColor));

			String shadowColor = style.getBackColour();
			if (StringUtils.isEmpty(shadowColor))
			{
				shadowColorView.setText(R.string.tm);
				shadowColorView.setTextColor(ContextCompat.getColor(getContext(), R.color.lib_common_text_normal));
			}
			else
			{
				shadowColorView.setText(shadowColor);
				shadowColorView.setTextColor(Color.parseColor("#" + shadowColor));
			}
		}
		else
		{
			saveButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts every label back to its no-style default, so values from an earlier style don't linger
	 * when setStyle is called again.
	 */
	private void resetViews()
	{
		titleLabel.setText(null);
		fontLabel.setText(R.string.mrzt);
		fontSizeEdit.setText(null);

		refreshFontPreview();

		textColorView.setText("000000");
		textColorView.setTextColor(Color.BLACK);

		borderColorView.setText("999999");
		borderColorView.setTextColor(Color.parseColor("#999999"));

		shadowColorView.setText(R.string.tm);
		shadowColorView.setTextColor(ContextCompat.getColor(getContext(), R.color.lib_common_text_normal));
	}

	/**
	 * Resets first, then fills the two edit fields, which refreshViews never writes; for example,
	 * font size 24 shows as "24".
	 */
	private void loadStyle()
	{
		resetViews();
		if (ass != null && style != null)
		{
			fontSizeEdit.setText("" + style.getFontsize());
			titleEdit.setText(ass.getScriptInfo().getTitle());
			refreshViews();
		}
	}

	private void initViews()
	{
		setContentView(R.layout.dialog_ass);
		adContainer = findViewById(R.id.ll_ad);
		areaAdContainer = findViewById(R.id.ll_area_ad);
		titleLabel = findViewById(R.id.tv_title);
		titleEdit = findViewById(R.id.et_title);
		fontSizeEdit = findViewById(R.id.et_font_size);
		fontLabel = findViewById(R.id.tv_font_file);
		textColorView = findViewById(R.id.tv_text_color);
		borderColorView = findViewById(R.id.tv_border_color);
		shadowColorView = findViewById(R.id.tv_shadow_color);
		saveButton = findViewById(R.id.btn_save);

		fontLabel.setOnClickListener(v -> onFontClicked(v));
		textColorView.setOnClickListener(v -> onTextColorClicked(v));
		borderColorView.setOnClickListener(v -> onBorderColorClicked(v));
		shadowColorView.setOnClickListener(v -> onShadowColorClicked(v));
		saveButton.setOnClickListener(v -> onSaveClicked(v));

		setOnCancelListener(dialog -> onCancelled(dialog));

		// No style is set at this point, so this hides the save button until setStyle runs.
		refreshViews();
	}

	private void onCancelled(DialogInterface dialog)
	{
		// 取消时同样执行保存
		onSaveClicked(saveButton);
	}

	/**
	 * A cancelled pick arrives with picked false and null info and is ignored. The file path goes
	 * on the Ass and the display name goes on the style.
	 */
	private void onFontPicked(boolean picked, FontInfo fontInfo)
	{
		if (picked && fontInfo != null && this.ass != null && this.style != null)
		{
			this.ass.setFontFile(fontInfo.getFilePath());
			this.style.setFontname(fontInfo.getFontName());
			refreshViews();
		}
	}

	private void onBorderColorPicked(boolean picked, int color, String hex, ColorPickerDialog dialog)
	{
		if (picked && style != null)
		{
			style.setOutlineColour(hex);
			refreshViews();
		}
	}

	/**
	 * Unlike the other colour handlers, this one refreshes the views even when the pick is
	 * dismissed.
	 */
	private void onShadowColorPicked(boolean picked, int color, String hex, ColorPickerDialog dialog)
	{
		if (style == null) return;

		if (picked)
		{
			style.setBackColour(hex);
		}

		refreshViews();
	}

	private void onPrimaryColorPicked(boolean picked, int color, String hex, ColorPickerDialog dialog)
	{
		if (picked && style != null)
		{
			style.setPrimaryColour(hex);
			refreshViews();
		}
	}

	private void showAds()
	{
		activity.showBanner(adContainer);
		activity.showAreaAd(areaAdContainer);
	}

	private void onFontClicked(View v)
	{
		if (fontDialog == null)
		{
			fontDialog = new FontPickerDialog(activity);
			fontDialog.setListener((picked, fontInfo) -> onFontPicked(picked, fontInfo));
		}
		fontDialog.show();
	}

	/**
	 * Used both by the save button and on cancel. The font size is read with a null fallback and
	 * stored as it is. The title is trimmed, so " Intro " is saved as "Intro".
	 */
	private void onSaveClicked(View v)
	{
		if (ass == null || style == null)
		{
			activity.toastInfo(R.string.wzdzmsj);
		}
		else
		{
			Integer fontSize = ViewUtils2.getInteger(fontSizeEdit, null);
			style.setFontsize(fontSize);
			ass.getScriptInfo().setTitle(titleEdit.getText().toString().trim());

			if (saveListener != null)
			{
				saveListener.onSaved(ass);
			}
			dismiss();
		}
	}

	/**
	 * May be called before or after show, because the view update is posted through the activity's
	 * runOnSafeUiThread.
	 */
	public void setStyle(Ass ass, V4Style style)
	{
		this.ass = ass;
		this.style = style;
		activity.runOnSafeUiThread(() -> loadStyle());
	}

	public void setChangeListener(SaveListener changeListener)
	{
		this.changeListener = changeListener;
	}

	public void setSaveListener(SaveListener saveListener)
	{
		this.saveListener = saveListener;
	}

	@Override
	public void show()
	{
		super.show();
		// Ads are loaded one second after the dialog appears.
		adContainer.postDelayed(() -> showAds(), 1000);
	}

	/**
	 * Forwards a file-pick result to the font picker, which asked for it in startPick; the result
	 * is ignored if no font picker has been created yet.
	 */
	public void onFilesPicked(boolean picked, String[] filePaths)
	{
		if (fontDialog != null)
		{
			fontDialog.onFilesPicked(picked, filePaths);
		}
	}

	public interface SaveListener
	{
		void onSaved(Ass ass);
	}
}
