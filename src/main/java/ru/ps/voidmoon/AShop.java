/*
 * Lists the companion apps from AstroTables as a shop under a two-button header. Adapter row 0 is
 * a special entry marked -1 in itemPositions. Every later row maps to the package index one below
 * its position, and tapping it opens that package's store listing. onCreate also starts NewsLoader
 * requests for news, sales, percents and an update check; sales and update results come back
 * through the NewsListener callbacks.
 */
package ru.ps.voidmoon;

import ru.ps.vm.AlertBox;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class AShop extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, NewsLoader.NewsListener
{
    private ListView shopList;
    private VRelativeLayout headerLayout;
    private VView btnBack, btnSite;
    private VRelativeLayout layoutBack, layoutSite;
    /**
     * Parallel to AstroTables.appPackages: itemNames holds the raw package strings and itemTitles
     * their localized shop titles.
     */
    private String[] itemNames = new String[AstroTables.appPackages.length];
    private String[] itemTitles = new String[AstroTables.appPackages.length];
    private int[] itemIcons = AstroTables.appIcons;
    /**
     * Adapter row positions mapped to package indexes, with -1 for the leading row.
     */
    private ArrayList<Integer> itemPositions = new ArrayList<Integer>();
    private ShopAdapter shopAdapter;
    private int selectedPosition = 0;
    private AlertBox alertBox;

    @Override
    protected void onCreate(Bundle bundle)
    {
        // The position the caller sends is handed back unchanged when the shop closes.
        selectedPosition = getIntent().getIntExtra("shownpositioninlist", 0);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ashop);
        super.onCreate(bundle);
        itemPositions.clear();
        // The leading -1 shifts every package down one row, which onItemClick undoes with position
        // - 1.
        itemPositions.add(-1);
        for (int i = 0; i < AstroTables.appPackages.length; i++)
        {
            itemPositions.add(i);
        }
        for (int i = 0; i < AstroTables.appPackages.length; i++)
        {
            // The title key is the package with dots turned into underscores plus "_tshop", so
            // "a.b" becomes "a_b_tshop".
            itemTitles[i] = VoidMoonApplication.getLocalized(this, AstroTables.appPackages[i].replace(".", "_") + "_tshop");
        }
        for (int i = 0; i < AstroTables.appPackages.length; i++)
        {
            itemNames[i] = AstroTables.appPackages[i];
        }
        headerLayout = (VRelativeLayout) findViewById(R.id.llheader);
        layoutBack = new VRelativeLayout(this);
        btnBack = (VView) findViewById(R.id.btnbck);
        btnBack.setTypeface(getFont());
        btnBack.setTextColor(0xffffffff);
        layoutSite = new VRelativeLayout(this);
        btnSite = (VView) findViewById(R.id.btnsite);
        btnSite.setTextColor(0xffffffff);
        btnSite.setTypeface(getFont());
        headerLayout.addView(layoutBack, 0);
        headerLayout.addView(layoutSite, 0);
        btnBack.setOnClickListener(this);
        btnSite.setOnClickListener(this);
        shopList = (ListView) findViewById(R.id.listviewshop);
        shopAdapter = new ShopAdapter(this, itemPositions, itemTitles, itemIcons, itemNames);
        shopList.setAdapter(shopAdapter);
        shopList.setOnItemClickListener(this);
        // This one AlertBox serves both the news fetch and the new-version notice in
        // onUpdateAvailable.
        alertBox = new AlertBox(null);
        NewsLoader.getInstance().fetchNews(this, prefs, alertBox, true);
        NewsLoader.getInstance().fetchSales(this, this);
        // The server's percents; a newer version arrives through onUpdateAvailable.
        NewsLoader.getInstance().fetchPercents(this);
        NewsLoader.getInstance().checkUpdate(this, this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnbck:
                // The caller gets selectedPosition under "shownpositioninlist".
                setResult(RESULT_OK, new Intent().putExtra("shownpositioninlist", selectedPosition));
                finish();
                break;
            case R.id.btnsite:
                openScreen();
                break;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height)
    {
        // Two equal columns, back on the left and site on the right; both labels share one fitted
        // text size.
        float columnWidth = width / 2f;
        float headerHeight = (float) (height * Math.pow(VoidMoonApplication.goldenRatioInverse, 5));
        headerLayout.setBounds(0f, 0f, width, headerHeight);
        headerLayout.applyPosition();
        layoutBack.setBounds(0f, 0f, columnWidth, headerHeight);
        layoutBack.applyPosition();
        layoutSite.setBounds(columnWidth, 0f, columnWidth, headerHeight);
        layoutSite.applyPosition();
        String closeText = localize("Close", 0xb4);
        String siteHelpText = localize("SiteHelp", 0xb3);
        VView.TextSegment closeSegment = new VView.TextSegment(closeText, columnWidth, headerHeight, true, getFont());
        VView.TextSegment siteSegment = new VView.TextSegment(siteHelpText, columnWidth, headerHeight, true, getFont());
        VView.TextSegment[] segments = new VView.TextSegment[]{closeSegment, siteSegment};
        VView tempView = new VView(this);
        float textSize = tempView.fitTextSegments(useBatch, scaleFactor, segments);
        closeSegment = segments[0];
        btnBack.setState(columnWidth * 0.5f, headerHeight * 0.5f, closeSegment.w, closeSegment.h, scaleFactor);
        btnBack.setTextWithSize(useBatch, textSize, true, closeSegment.t);
        siteSegment = segments[1];
        btnSite.setState(columnWidth * 1.5f, headerHeight * 0.5f, siteSegment.w, siteSegment.h, scaleFactor);
        btnSite.setTextWithSize(useBatch, textSize, true, siteSegment.t);
        shopAdapter.notifyDataSetChanged();
        shopList.invalidateViews();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        // Row 0 is the -1 entry and opens nothing; position 3, for example, opens appPackages[2].
        if (position == 0)
            return;
        view.getTag(R.id.TAG_0);
        openItem(position - 1);
    }

    private void openItem(int position)
    {
        VoidMoonApplication.openStoreListing(this, AstroTables.appPackages[position]);
    }

    @Override
    protected void startAlphaAnim()
    {
        layoutBack.startPulse();
        layoutSite.startPulse();
    }

    @Override
    protected void stopAlphaAnim()
    {
        layoutBack.stopPulse();
        layoutSite.stopPulse();
    }

    @Override
    public void onSalesLoaded(ArrayList<NewsLoader.SaleItem> items)
    {
        // A null result is ignored; otherwise the adapter's entries are updated and the list is
        // redrawn.
        if (shopAdapter != null && items != null)
        {
            shopAdapter.updateEntries(items);
            shopAdapter.notifyDataSetChanged();
            shopList.invalidateViews();
        }
    }

    @Override
    public void onUpdateAvailable(long versionCode, int current, int latest)
    {
        // Shows the new-version notice through the AlertBox created in onCreate, using the shared
        // prefs and the reported versionCode.
        alertBox.showNewVersion(this, prefs, versionCode);
    }
}
