/*
 * Lists the fonts found in the app's font directory and lets the user pick one or import a new
 * font file. Construction starts a background scan. loadFonts posts the loading state and then the
 * finished list to the UI thread, where the first row is an import row and each other row shows a
 * font in its own face. Picking a font or closing reports to the listener and closes the dialog.
 * To import, the owner must forward the file-pick result to onFilesPicked; importFiles then copies
 * and checks the file on a worker thread and rescans.
 */
package app.watermark;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.common.widgets.IconTextView;
import com.garrolix.media.FontInfo;
import com.garrolix.vcompress.activity.CBaseActivity;
import com.garrolix.vcompress.kit.R;

import app.media.LayoutAdapter;
import app.media.LayoutViewHolder;
import app.media.MediaFileScanner;
import storage.PathUtils;
import app.transcode.MediaEntry;
import utils.FileUtils;
import utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class FontPickerDialog extends Dialog
{
	private CBaseActivity activity = null;

	private ViewGroup adContainer = null;
	private TextView titleView = null;
	private View closeView = null;
	private ProgressBar progressBar = null;

	private RecyclerView recyclerView = null;
	/**
	 * Holds one MediaEntry per row, and index 0 is the fontless import placeholder.
	 */
	private LayoutAdapter<MediaEntry> adapter = null;

	/**
	 * Set to 1 by startPick and back to 0 by importFiles, so importFiles copies nothing for file
	 * results this dialog did not request.
	 */
	private int pickMode = 0;
	private FontPickListener listener = null;

	public FontPickerDialog(CBaseActivity activity)
	{
		super(activity);
		this.activity = activity;

		initViews();
	}

	private void initViews()
	{
		setContentView(R.layout.dialog_fonts);

		adContainer = findViewById(R.id.ll_ad);
		titleView = findViewById(R.id.tv_title);
		closeView = findViewById(R.id.itv_close);
		progressBar = findViewById(R.id.pb_loading);

		recyclerView = findViewById(R.id.cv_fonts);
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		llm.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(llm);
		(adapter = new LayoutAdapter<MediaEntry>()
		{
			@Override
			public void bindItem(LayoutViewHolder holder, MediaEntry item, int position, int viewType)
			{
				// Only view type 1 is registered, through setLayoutId below.
				if (viewType == 1)
				{
					IconTextView pickView = holder.findView(R.id.itv_pick);
					IconTextView supportView = holder.findView(R.id.itv_support);
					View textLayout = holder.findView(R.id.cl_text);
					AppCompatTextView fontNameView = holder.findView(R.id.tv_text);
					AppCompatTextView fontTestView = holder.findView(R.id.tv_test);

					// Both parts are hidden first because holders are reused: a row that showed a
					// font can be rebound as the import row, and the other way round.
					textLayout.setVisibility(View.GONE);
					pickView.setVisibility(View.GONE);
					// The selected flag marks the placeholder added at index 0 by loadFonts. That
					// row has no font, shows only the pick icon and starts a file pick.
					if (item.isSelected())
					{
						pickView.setVisibility(View.VISIBLE);
						fontNameView.setText(null);
						fontNameView.setTypeface(null);
						fontTestView.setTypeface(null);

						holder.itemView.setOnClickListener(v -> onPickClicked(v));
					}
					else
					{
						textLayout.setVisibility(View.VISIBLE);
						fontNameView.setText(item.getFont().getFontName());
						Typeface typeface = Typeface.createFromFile(item.getFont().getFilePath());
						fontNameView.setTypeface(typeface);
						fontTestView.setTypeface(typeface);

						holder.itemView.setOnClickListener(v -> onItemClicked(item, v));

						// Shows a check icon when the font reports support for the test
						// characters, and a close icon otherwise.
						if (item.getFont().getSupportTestChars())
						{
							supportView.setText(R.string.ion_ios_checkmark_circle);
							supportView.setTextColor(ContextCompat.getColor(FontPickerDialog.this.getContext(), R.color.lib_common_success));
						}
						else
						{
							supportView.setText(R.string.ion_ios_close_circle);
							supportView.setTextColor(ContextCompat.getColor(FontPickerDialog.this.getContext(), R.color.lib_common_info));
						}
					}
				}
			}
		}).setLayoutId(1, R.layout.dialog_fonts_item);
		recyclerView.setAdapter(adapter);

		closeView.setOnClickListener(v -> onCloseClicked(v));
		// Close and back both cancel, so the listener hears picked false with no font.
		setOnCancelListener(dialog -> onCancelled(dialog));
		// The scan starts at construction, before show, so the list may already be filled when the
		// dialog opens.
		ThreadUtils.runInBackground(() -> loadFonts());
	}

	private void onCloseClicked(View v)
	{
		cancel();
	}

	private void onCancelled(DialogInterface dialog)
	{
		if (listener != null)
		{
			listener.onFontPicked(false, null);
		}
	}

	private void showLoading()
	{
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the UI thread, hides the loading bar and replaces the whole list.
	 */
	private void showFonts(List<MediaEntry> files)
	{
		progressBar.setVisibility(View.GONE);
		adapter.setItems(files);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs on a worker thread. Only the first path is used, and only when pickMode is 1, which
	 * startPick sets. The name is lower-cased and trimmed, and spaces become underscores: " My
	 * Font.TTF" becomes "my_font.ttf". An existing file with that name is replaced by a valid font.
	 */
	private void importFiles(String[] filePaths)
	{
		File fromFile = new File(filePaths[0]);

		if (pickMode == 1)
		{
			File fontDir = PathUtils.getFontDir(activity.getApp());
			String filename = fromFile.getName().toLowerCase().trim().replace(" ", "_");
			File fontFile = new File(fontDir.getAbsolutePath() + "/" + filename);
			if (!fontFile.getParentFile().exists())
			{
				fontFile.getParentFile().mkdirs();
			}
			// The old file is set aside under a .bak name so it can be restored if the new copy
			// fails the scan.
			File backupFile = new File(fontFile.getAbsolutePath() + ".bak");
			if (fontFile.exists())
			{
				fontFile.renameTo(backupFile);
			}
			FileUtils.copyFile(fromFile, fontFile);

			// If the scan finds no font in the copy, the copy is deleted, any earlier font is put
			// back and an error is shown, so it is not kept.
			List<FontInfo> temps = MediaFileScanner.scanMediaFile(fontFile.getAbsolutePath(), getContext().getString(R.string.app_name));
			if (temps != null && temps.size() > 0)
			{
				backupFile.delete();
				// Rescans the directory so the new font appears in the list.
				ThreadUtils.runInBackground(() -> loadFonts());
			}
			else
			{
				activity.toastError(R.string.ztwjbzc);

				if (fontFile.exists())
				{
					fontFile.delete();
				}
				backupFile.renameTo(fontFile);
			}
		}

		// Reset on both outcomes, and also when pickMode was not 1.
		pickMode = 0;
		activity.hideProgressDialog();
	}

	private void showAd()
	{
		activity.showBanner(adContainer);
	}

	/**
	 * Runs on a worker thread and builds the list with the placeholder first, so three fonts found
	 * give four rows.
	 */
	private void loadFonts()
	{
		activity.runOnSafeUiThread(() -> showLoading());
		String path = PathUtils.getFontDir(getContext()).getAbsolutePath();
		List<FontInfo> files = MediaFileScanner.scanAll(new String[]{path}, getContext().getString(R.string.app_name));

		List<MediaEntry> entries = new ArrayList<>();
		MediaEntry firstEntry = new MediaEntry();
		firstEntry.setSelected(true);
		entries.add(firstEntry);
		for (int i = 0; i < files.size(); i++)
		{
			MediaEntry entry = new MediaEntry();
			entry.setFont(files.get(i));
			entries.add(entry);
		}

		activity.runOnSafeUiThread(() -> showFonts(entries));
	}

	/**
	 * Looks up a default font in the same directory without creating the dialog.
	 */
	public static FontInfo loadFontInfo(Context context)
	{
		FontInfo fontInfo = MediaFileScanner.findDefault(new String[]{PathUtils.getFontDir(context).getAbsolutePath()}, context.getString(R.string.app_name));
		return fontInfo;
	}

	private void onItemClicked(MediaEntry item, View v)
	{
		finishSelection(item);
	}

	/**
	 * Uses dismiss rather than cancel, so onCancelled does not also report picked false.
	 */
	private void finishSelection(MediaEntry item)
	{
		if (listener != null)
		{
			listener.onFontPicked(true, item.getFont());
		}
		dismiss();
	}

	private void onPickClicked(View v)
	{
		startPick();
	}

	private void startPick()
	{
		pickMode = 1;
		LinkedHashSet<String> extHash = new LinkedHashSet<>();
		String[] filter = new String[]{".ttf", ".otf", ".woff", ".ttc", ".eot", ".cff", ".otc"};
		Collections.addAll(extHash, filter);
		// The set keeps the extensions in the order listed.
		activity.pickFiles(extHash, 1);
	}

	public void onFilesPicked(boolean picked, String[] filePaths)
	{
		// Empty or declined results are ignored, and pickMode stays as it was.
		if (picked && filePaths != null && filePaths.length > 0)
		{
			// 开始拷贝文件
			ThreadUtils.runInBackground(() -> importFiles(filePaths));
		}
	}

	@Override
	public void show()
	{
		super.show();
		// The banner is added one second after the dialog shows.
		adContainer.postDelayed(() -> showAd(), 1000);
	}

	public void setListener(FontPickListener listener)
	{
		this.listener = listener;
	}

	interface FontPickListener
	{
		void onFontPicked(boolean picked, FontInfo fontInfo);
	}
}
