/*
 * Lists language packs in the snapshot's order. Each row shows a current-language mark, the
 * language name, and a download glyph with an estimated size when the pack still needs fetching.
 * Row clicks and button clicks both reach download, which in dialog mode routes through the fixed
 * default archive and otherwise uses the row's own URL. startDownload compares the target with the
 * installed list and with the saved URL and time. It then either starts the download service,
 * after a confirmation dialog in dialog mode, or refreshes the installed list and reports the
 * chosen code to the listener.
 */
package ru.ps.voidmoon;

import static ru.ps.voidmoon.VoidMoonApplication.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

public class DownloadAdapter extends ArrayAdapter<String> implements View.OnClickListener, AdapterView.OnItemClickListener {

	private DbUpdater.InfoSnapshot data;
	private List<String> installed;
	private List<String> defaults;
	private Listener selectionListener = null;
	private Context context = null;
	private boolean useDialog = false;
	private float scale = 1;

	public DownloadAdapter(Context context, DbUpdater.InfoSnapshot data, String[] installed, Listener listener, boolean useDialog, float scale) {
		super(context, android.R.layout.simple_list_item_1, data.order);
		this.context = context;
		this.data = data;
		this.installed = Arrays.asList(installed);
		this.selectionListener = listener;
		this.defaults = Arrays.asList(languageCodes);
		this.useDialog = useDialog;
		this.scale = scale;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final VRelativeLayout newView;
		float width = parent.getWidth();
		float itemWidth = (float) (width * Math.pow(goldenRatioInverse,3));
		float inameWidth = width-itemWidth;
		if (convertView == null){
			newView = (VRelativeLayout) View.inflate(context,R.layout.itemslng,null);
			// Row height is fixed; the frames below are centred at half of it.
			newView.setBounds(0,0, width, 69.230774f);
			newView.applyPosition();
		} else {
			newView = (VRelativeLayout) convertView;
		}

		final VView i = (VView) newView.findViewById(R.id.index); i.setTextColor(0xffe4b639);
		final VView n = (VView) newView.findViewById(R.id.thedate); n.setTextColor(0xffffffff);
		final VView b = (VView) newView.findViewById(R.id.btndownload); b.setTextColor(0xffffffff);

		i.setTypeface(symbolTypeface);
		b.setTypeface(symbolTypeface);
		i.setFrame(itemWidth*0.25f, 34.615387f, itemWidth*0.5f*scale, 69.230774f*scale);
		b.setFrame(itemWidth*0.75f, 34.615387f, itemWidth*0.5f*scale, 69.230774f*scale);
		n.setFrame(width-inameWidth*0.5f, 34.615387f, inameWidth*scale, 69.230774f*scale);
		newView.setTag(position);
		String langCode = data.order.get(position);
		i.setTextOpt(true,
				currentLangName.equals(langCode) ?
						codePointToString(0x116) :
						"");
		String val = null;
		String detail = null;
		// A pack counts as needing download unless it is installed, or it is a default language
		// while exactly one pack is installed.
		if (!installed.contains(langCode) && !(
				installed.size() == 1
				&& defaults.contains(langCode)
						)){
			val = codePointToString(0x117) + codePointToString(0xeb);
			long ts = data.timestamps.get(langCode);
			// A default language whose saved data is at least as new as the server timestamp is
			// shown with size zero.
			long size =
					defaults.contains(langCode) && langSavedTime>=ts ?
							0 :
							data.sizes.get(langCode);
			detail = languageMap.get(langCode) + " " + formatSize(size);
		} else {
			val = codePointToString(0xeb);
			detail = languageMap.get(langCode);
		}

		n.setTextOpt(true,detail);
		b.setTextOpt(true,val);

		b.setOnClickListener(this);
		b.setTag(R.id.TAG_2,position);
		return newView;
	}

	/**
	 * Converts bytes to megabytes rounded to one decimal: 3,000,000 bytes is 2.861 MB, which times
	 * ten rounds to 29, giving "~2.9 MB".
	 */
	private String formatSize(long size) {
		return "~" + Math.round(size/(1024.0*1024.0)*10.0)/10.0 + " MB";
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btndownload:
				// The button carries its row position under TAG_2, set in getView, because the
				// button view rather than the row receives this click.
				int arg = ((Integer)v.getTag(R.id.TAG_2)).intValue();
				download(arg);
				break;
		}
	}

	/**
	 * Resolves the code to its index in languageCodes, falling back to 0 when it is absent, and
	 * always goes through the default archive.
	 */
	public void select(String langCode) {
		int pos=-1;
		for(int i=0;i<languageCodes.length; i++){
			if(languageCodes[i].equals(langCode)){
				pos=i;
				break;
			}
		}
		if(pos<0) pos = 0;
		downloadDefault(pos);
	}

	private void download(int i){

		if(useDialog) {
			// Positions past the end of languageCodes are clamped to 0 in dialog mode.
			if(i>=languageCodes.length) i = 0;
			downloadDefault(i);
		} else {
			startDownload(i, null);
		}
	}

	private void downloadDefault(int i) {
		startDownload(i, "http://files.example/archive/0/sqlite.xz/voidmoon-Full-f_en__raw.sqlite");
	}

	private void startDownload(int i, String overrideUrl) {

		String targetLangCode = data.order.get(i);
		boolean doDownload = false;
		String targetUrl = overrideUrl!=null ? overrideUrl : data.strings.get(targetLangCode);
		long targetTime = data.timestamps.get(targetLangCode);
		String theLangCode;

		// Without a known saved URL, or when the saved time equals defaultTime, the target is
		// always downloaded.
		if(!noUrlFound.equals(langUrl) && defaultTime!=langSavedTime) {

			if(installed.contains(targetLangCode)){
				// An installed default language is resolved to currentLangOrigName, and that
				// code's URL and timestamp replace the target's.
				if(languageCodes[0].equals(targetLangCode) || Arrays.asList(languageCodes).contains(targetLangCode))
					theLangCode = currentLangOrigName;
				else
					theLangCode = targetLangCode;
				if(!targetLangCode.equals(theLangCode))
					targetUrl = data.strings.get(theLangCode);
				if(!targetLangCode.equals(theLangCode))
					targetTime = data.timestamps.get(theLangCode);
			} else
				theLangCode = targetLangCode;

			// The override is reapplied here because the resolution above may have replaced
			// targetUrl.
			if(overrideUrl!=null)
				targetUrl = overrideUrl;

			// no download needed only when the language is installed, its source matches and it is up to date
			if (!installed.contains(theLangCode) ||
					!(targetUrl.equals(langUrl)
							|| "http://files.example/archive/0/sqlite.xz/voidmoon-Full-f_en__raw.sqlite".equals(langUrl))
							|| langSavedTime < targetTime)
					doDownload = true;
		} else {
			theLangCode = targetLangCode;
			doDownload = true;
		}

		// In dialog mode the values are copied into finals so the confirmation's click handler can
		// pass them to startSfgService.
		if(doDownload) {
			if(useDialog) {
				final String fUrl = overrideUrl;
				final boolean fChecker = fUrl!=null;
				final String finLangCode = targetLangCode;
				final String finTargetUrl = targetUrl;
				final long finTargetTime = targetTime;
				new AlertDialog.Builder(context)
						.setMessage("Not enought memory! You have to download 27 Megabytes to use the application!")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								startSfgService(context, finLangCode, finTargetUrl, finTargetTime, fUrl!=null, fChecker);
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
			} else {
				startSfgService(context, targetLangCode, targetUrl, targetTime, overrideUrl != null, overrideUrl != null);
			}
		} else {
			// When nothing is fetched, the installed list is rebuilt from getLanguageChoices. The
			// listener gets the row's code, or languageCodes[0] for positions beyond languageCodes
			// in dialog mode.
			installed = Arrays.asList(getLanguageChoices(theLangCode, useDialog));
			String val = 
					useDialog && i>=languageCodes.length ?
							languageCodes[0] :
							data.order.get(i);
			selectionListener.onValue(val);

		}
	}

	/**
	 * Replaces the list consulted by getView and startDownload; rows already drawn keep the old
	 * state until they are rebound.
	 */
	public void setInstalled(String[] installed) {
		this.installed = Arrays.asList(installed);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		download(position);
	}

	public void setUseDialog(boolean useDialog) {
		this.useDialog = useDialog;
	}

}
