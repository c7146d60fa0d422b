/*
 * Shows a summary screen of the current lunar values: sign, tattva, planetary hour, lunar day,
 * nakshatra, phase and sun day. onCreate loads localized names, then reads the values that other
 * screens store in SharedPreferences under "_TEMPDATA_" keys, then finds and wires the views.
 * onSizeChanged lays out a top bar of four buttons and eight rows in one or two columns and fits
 * text sizes. Tapping a row opens AAboutDescr with one extra naming the topic. A "SENDER" intent
 * extra schedules the same kind of opening automatically one second after creation, and onDestroy
 * cancels it.
 */
package ru.ps.voidmoon;

import ru.ps.vm.AlertBox;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import java.util.Arrays;

public class ADescription extends BaseActivity implements View.OnClickListener {

    /**
     * This array is static, so it is shared by all instances. loadPlanetNames overwrites slots 0..6
     * with localized names on each onCreate and keeps slot 7 blank.
     */
    private static String[] planetKeys = {"Sun", "Venus", "Mercury", "Moon", "Saturn", "Jupiter", "Mars", ""};

    /**
     * colorNames is chosen by apasFlag and indexed by tatIndex to color the tattva swatch.
     * naksNames is indexed modulo its length, so any non-negative nakIndex stays in range.
     */
    private String[] colorNames, naksNames;

    /**
     * Index into VoidMoonApplication.signNames for the Moon's sign. It is shown as text and sent
     * to the sign description only when notVocIndex is 1.
     */
    private int mizIndex = 0;
    private int tatIndex = 0;
    private int plhsIndex = 0;
    private int mdIndex = 0;
    private int nakIndex = 0;
    /**
     * 1 shows the sign normally. 0 appends the VoC label, tints the sign glyph and allows a second
     * line. Any value other than 1 makes openSignDescription send 12 instead of mizIndex.
     */
    private int notVocIndex=0;
    /**
     * Phase as a percentage. It is displayed truncated to an int with " %" and passed to
     * CalendarData.formatPhase divided by 100, so 45.9 shows as "45 %" and formats as 0.459.
     */
    private double phasesFraction=0;
    /**
     * Zero-based day and month. They are shown plus one, so day 3 and month 11 display as "4(12)".
     */
    private int sundayDay=0;
    private int sundayMonth=0;

    /**
     * Chooses between R.array.colorsi and R.array.colors and is forwarded to the tattva
     * description as "apasbefprit". It defaults to true when the preference is absent.
     */
    private boolean apasFlag=true;
    /**
     * Passed to CalendarData.formatPhase along with the phase fraction to pick the glyph shown for
     * the phase.
     */
    private boolean northernHemisphere=true;

    /**
     * Sender name from the launching intent. While it is null, the delayed runnable does nothing.
     */
    private String pendingSender=null;
    /**
     * Runs openSenderRunnable on the thread that built this activity, one second after onCreate.
     * onDestroy removes any pending post.
     */
    private Handler senderHandler=new Handler();

    /**
     * Opens a description chosen by where pendingSender sits in CalendarData.senderNames, and
     * stores that position for the shop screen.
     */
    private Runnable openSenderRunnable=new Runnable() {

        @Override
        public void run() {

            if(pendingSender!=null) {
                VoidMoonApplication.stopGoogleService(ADescription.this);
                // indexOf returns -1 when the name is not in the list. In that case nothing is
                // stored and the lunar day description opens.
                int index= Arrays.asList(CalendarData.senderNames).indexOf(pendingSender);
                // The position is saved under the same key that openShop reads. A later shop visit
                // then starts from this sender's entry.
                if(index>=0) {

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("shownpositioninlist", index);
                    ed.commit();
                }

                // Positions 4 through 16 inclusive open the sign description, so position 5 opens
                // the sign screen. Every other position opens the lunar day screen, including 3,
                // 17 and -1.
                if(index>=4 && index<=16) {
                    openSignDescription();
                }
                else
                {
                    openLunarDayDescription();
                }

            }

        }
    };

    /**
     * Order matters here. Localized names come first because the layout pass reads them.
     * loadPreferences runs ahead of every read of prefs. The window feature must be requested
     * before setContentView adds content. Views are looked up only after the layout is set.
     */
    @Override
    protected void onCreate(Bundle b){

        // Overwrites the shared VoidMoonApplication.signNames slots 0 to 13, which onSizeChanged
        // reads for the sign text and the VoC label.
        loadSignNames();

        loadPlanetNames();
        loadPreferences();
        naksNames=getResources().getStringArray(R.array.naksFull);
        loadShownValues();
        // Needs loadShownValues to have run first, because the delayed runnable opens screens
        // using the loaded indices.
        queueSenderScreen();
        // This runs after loadShownValues because apasFlag, which picks the color list, is loaded
        // there.
        colorNames=getResources().getStringArray(apasFlag?R.array.colorsi:R.array.colors);

        // Android requires this call before setContentView. Calling it after content has been
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.adescription);
        super.onCreate(b);

        shopFloat=(VRelativeLayout)findViewById(R.id.flbtnshop);
        backFloat= (VRelativeLayout)findViewById(R.id.flbtnbck);
        siteFloat= (VRelativeLayout)findViewById(R.id.flbtnsite);
        rewardedFloat=(VRelativeLayout)findViewById(R.id.flbtnrewarded);
        miZRow=(VRelativeLayout)findViewById(R.id.MiZ_wr);
        tatRow=(VRelativeLayout)findViewById(R.id.tat_wr);
        plhsRow=(VRelativeLayout)findViewById(R.id.PLHS_wr);
        mdRow=(VRelativeLayout)findViewById(R.id.MD_wr);
        nakRow=(VRelativeLayout)findViewById(R.id.Nak_wr);
        phasesRow=(VRelativeLayout)findViewById(R.id.phases_wr);
        sundayRow=(VRelativeLayout)findViewById(R.id.sunday_wr);
        descrRow=(VRelativeLayout)findViewById(R.id.descr_wr);

        // Each row gets a fresh inner layer inserted at index 0, ahead of the row's existing
        // children. These layers are the ones startAlphaAnim pulses, and onSizeChanged sizes them
        // to fill the row.
        miZInner=new VRelativeLayout(this);
        miZRow.addView(miZInner,0);

        tatInner=new VRelativeLayout(this);
        tatRow.addView(tatInner,0);

        plhsInner=new VRelativeLayout(this);
        plhsRow.addView(plhsInner,0);

        mdInner=new VRelativeLayout(this);
        mdRow.addView(mdInner,0);

        nakInner=new VRelativeLayout(this);
        nakRow.addView(nakInner,0);

        phasesInner=new VRelativeLayout(this);
        phasesRow.addView(phasesInner,0);

        sundayInner=new VRelativeLayout(this);
        sundayRow.addView(sundayInner,0);

        tatImage=(VImageView) findViewById(R.id.tat_img);

        miZImageTitle =(VView)findViewById(R.id.MiZ_img_t);
        // The three image titles display glyph text from CalendarData, so they use the symbol
        // typeface instead of the regular font.
        miZImageTitle.setTypeface(VoidMoonApplication.symbolTypeface);

        plhsImageTitle =(VView)findViewById(R.id.PLHS_img_t);
        plhsImageTitle.setTypeface(VoidMoonApplication.symbolTypeface);

        phasesImageTitle =(VView)findViewById(R.id.phases_img_t);
        phasesImageTitle.setTypeface(VoidMoonApplication.symbolTypeface);

        miZValue=(VView)findViewById(R.id.MiZ_val);
        tatValue =(VView)findViewById(R.id.tat_val);
        plhsValue =(VView)findViewById(R.id.PLHS_val);
        mdValue=(VView)findViewById(R.id.MD_val);
        nakValue=(VView)findViewById(R.id.Nak_val);
        phasesValue=(VView)findViewById(R.id.phases_val);
        sundayValue=(VView)findViewById(R.id.sunday_val);
        descriptionText =(VView)findViewById(R.id.dText);

        miZTitle=(VView)findViewById(R.id.Miz_t);
        tatTitle =(VView)findViewById(R.id.tat_t);
        plhsTitle =(VView)findViewById(R.id.PLHS_t);
        mdTitle=(VView)findViewById(R.id.MD_t);
        nakTitle=(VView)findViewById(R.id.Nak_t);
        phasesTitle=(VView)findViewById(R.id.phases_t);
        sundayTitle=(VView)findViewById(R.id.sunday_t);

        backButton =(VView)findViewById(R.id.btnbck);
        shopButton=(VView)findViewById(R.id.btnshop);
        rewardedButton=(VView)findViewById(R.id.btnrewarded);
        siteButton=(VView)findViewById(R.id.btnsite);

        backButton.setTypeface(getFont());
        shopButton.setTypeface(getFont());
        rewardedButton.setTypeface(getFont());
        siteButton.setTypeface(getFont());

        shopInner=new VRelativeLayout(this);
        backInner=new VRelativeLayout(this);
        siteInner=new VRelativeLayout(this);
        rewardedInner=new VRelativeLayout(this);

        shopFloat.addView(shopInner,0);
        backFloat.addView(backInner,0);
        siteFloat.addView(siteInner,0);
        rewardedFloat.addView(rewardedInner,0);

        backButton.setTextColor(Color.WHITE);
        shopButton.setTextColor(Color.WHITE);
        rewardedButton.setTextColor(Color.WHITE);
        siteButton.setTextColor(Color.WHITE);

        descriptionText.setTextColor(Color.WHITE);

        miZTitle.setTextColor(Color.WHITE);
        tatTitle.setTextColor(Color.WHITE);
        plhsTitle.setTextColor(Color.WHITE);
        mdTitle.setTextColor(Color.WHITE);
        nakTitle.setTextColor(Color.WHITE);
        phasesTitle.setTextColor(Color.WHITE);
        sundayTitle.setTextColor(Color.WHITE);

        miZValue.setTextColor(Color.WHITE);
        tatValue.setTextColor(Color.WHITE);
        plhsValue.setTextColor(Color.WHITE);
        mdValue.setTextColor(Color.WHITE);
        nakValue.setTextColor(Color.WHITE);
        phasesValue.setTextColor(Color.WHITE);
        sundayValue.setTextColor(Color.WHITE);

        miZImageTitle.setTextColor(Color.WHITE);
        plhsImageTitle.setTextColor(Color.WHITE);
        phasesImageTitle.setTextColor(Color.WHITE);

        // One listener serves all eleven clickable views. onClick separates them by view id, so a
        // new row needs both a listener here and a case there.
        backFloat.setOnClickListener(this);
        shopFloat.setOnClickListener(this);
        siteFloat.setOnClickListener(this);
        rewardedFloat.setOnClickListener(this);
        miZRow.setOnClickListener(this);
        tatRow.setOnClickListener(this);
        plhsRow.setOnClickListener(this);
        mdRow.setOnClickListener(this);
        nakRow.setOnClickListener(this);
        phasesRow.setOnClickListener(this);
        sundayRow.setOnClickListener(this);

        alertBox=new AlertBox(null);
    }

    /**
     * Reads each stored value with the field's current value as the default. A key that was never
     * written leaves the field as it was: 0 for the indices, true for both flags.
     */
    private void loadShownValues(){

        mizIndex=prefs.getInt("miz_TEMPDATA_", mizIndex);
        notVocIndex=prefs.getInt("notvoc_TEMPDATA_", notVocIndex);
        apasFlag= prefs.getBoolean("apasbefprit_TEMPDATA_",apasFlag);
        tatIndex=prefs.getInt("tat_TEMPDATA_",tatIndex);
        plhsIndex=prefs.getInt("plhs_TEMPDATA_",plhsIndex);
        mdIndex=prefs.getInt("md_TEMPDATA_",mdIndex);
        northernHemisphere= prefs.getBoolean("HEMISPHERE_TEMPDATA_", northernHemisphere);
        nakIndex=prefs.getInt("nak_TEMPDATA_",nakIndex);
        // The phase is stored as a float, so the double field is narrowed for the default and
        // widened again on read.
        phasesFraction=prefs.getFloat("phases_TEMPDATA_",(float)phasesFraction);
        sundayDay=prefs.getInt("sundayintent_TEMPDATA_",sundayDay);
        sundayMonth=prefs.getInt("sundaymonthintent_TEMPDATA_",sundayMonth);
    }

    /**
     * Rereads the stored values after any screen started for result returns, so later clicks send
     * the fresh indices. The view text changes only on the next onSizeChanged pass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data){
        loadShownValues();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A sender screen not yet opened is not opened from a closed screen.
        senderHandler.removeCallbacks(openSenderRunnable);
    }

    /**
     * Arms the delayed opening only when the launching intent carries "SENDER". Without it, the
     * screen simply waits for clicks.
     */
    private void queueSenderScreen(){
        Intent intent=getIntent();

        if(intent.hasExtra("SENDER")){
            pendingSender = intent.getStringExtra("SENDER");
            // Removing any earlier post first ensures at most one delayed opening is pending.
            senderHandler.removeCallbacks(openSenderRunnable);
            senderHandler.postDelayed(openSenderRunnable,1000);
        }
    }

    @Override
    public void onClick(View v){
        // The four row descriptions and the shop all start with request code 10, and
        // onActivityResult ignores the code, so any return triggers a reload.
        switch (v.getId()) {
            case R.id.MiZ_wr: {
                openSignDescription();
                break;
            }
            case R.id.tat_wr: {
                openTattvaDescription();
                break;
            }
            case R.id.PLHS_wr: {
                openPlanetHourDescription();
                break;
            }
            case R.id.MD_wr: {
                openLunarDayDescription();
                break;
            }
            case R.id.Nak_wr: {
                openNakshatraDescription();
                break;
            }
            case R.id.sunday_wr: {
                openSunDayDescription();
                break;
            }
            case R.id.phases_wr: {
                openPhaseDescription();
                break;
            }
            // Back reports RESULT_OK to the caller before closing.
            case R.id.flbtnbck:{
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            case R.id.flbtnsite:
            {
                openScreen();
                break;
            }
            case R.id.flbtnshop: {
                openShop();
                break;
            }
            case R.id.flbtnrewarded:{
                openVideo();
                break;
            }
        }
    }

    private void openVideo(){
        Intent intent=new Intent(this,AVideo.class);
        startActivity(intent);
    }

    /**
     * Forwards the stored list position to the shop, or 0 if the sender runnable never saved one.
     */
    private void openShop(){
        int listPos=prefs.getInt("shownpositioninlist",0);
        Intent intent=new Intent(this, AShop.class);
        intent.putExtra("shownpositioninlist",listPos);
        startActivityForResult(intent,10);
    }

    /**
     * Slot 12 of VoidMoonApplication.signNames holds the localized VoC label. When notVocIndex is
     * not 1, the description is asked for that slot instead of the sign.
     */
    private void openSignDescription(){
        Intent intent=new Intent(this, AAboutDescr.class);
        intent.putExtra("miz",notVocIndex==1?mizIndex:12);
        startActivityForResult(intent,10);
    }

    /**
     * Sends the tattva index together with apasFlag, the same flag that picked this screen's
     * swatch colors.
     */
    private void openTattvaDescription(){
        Intent intent=new Intent(this, AAboutDescr.class);
        intent.putExtra("tat",tatIndex);
        intent.putExtra("apasbefprit",apasFlag);
        startActivityForResult(intent,10);
    }

    private void openPlanetHourDescription(){
        Intent intent=new Intent(this, AAboutDescr.class);
        intent.putExtra("plhs",plhsIndex);
        startActivityForResult(intent,10);
    }

    private void openSunDayDescription(){
        Intent intent=new Intent(this, AAboutDescr.class);
        // When the month value is 12, the day is shifted by 29. For example, day 3 with month 12
        // is sent as 32, while day 3 with month 11 is sent as 3.
        intent.putExtra("sundayintent",sundayDay+(sundayMonth==12?29:0));
        intent.putExtra("sundaymonthintent",sundayMonth);
        startActivityForResult(intent,10);
    }

    private void openPhaseDescription(){
        Intent intent=new Intent(this, AAboutDescr.class);
        intent.putExtra("phases",phasesFraction);
        startActivityForResult(intent,10);
    }

    private void openNakshatraDescription(){
        Intent intent=new Intent(this, AAboutDescr.class);
        intent.putExtra("nak",nakIndex);
        startActivityForResult(intent,10);
    }

    private void openLunarDayDescription(){
        Intent intent=new Intent(this, AAboutDescr.class);
        intent.putExtra("md",mdIndex);
        startActivityForResult(intent,10);
    }

    /**
     * Public and static-state-changing: it writes localized names into the application-wide
     * signNames array, slots 0 to 11 for signs, 12 for the VoC label and 13 for the VOCisNOW text.
     */
    public void loadSignNames(){
        VoidMoonApplication.signNames[0]= VoidMoonApplication.getLocalized(this,"Aries");
        VoidMoonApplication.signNames[1]= VoidMoonApplication.getLocalized(this,"Taurus");
        VoidMoonApplication.signNames[2]= VoidMoonApplication.getLocalized(this,"Gemini");
        VoidMoonApplication.signNames[3]= VoidMoonApplication.getLocalized(this,"Cancer");
        VoidMoonApplication.signNames[4]= VoidMoonApplication.getLocalized(this,"Leo");
        VoidMoonApplication.signNames[5]= VoidMoonApplication.getLocalized(this,"Virgo");
        VoidMoonApplication.signNames[6]= VoidMoonApplication.getLocalized(this,"Libra");
        VoidMoonApplication.signNames[7]= VoidMoonApplication.getLocalized(this,"Scorpius");
        VoidMoonApplication.signNames[8]= VoidMoonApplication.getLocalized(this,"Sagittarius");
        VoidMoonApplication.signNames[9]= VoidMoonApplication.getLocalized(this,"Capricornus");
        VoidMoonApplication.signNames[10]= VoidMoonApplication.getLocalized(this,"Aquarius");
        VoidMoonApplication.signNames[11]= VoidMoonApplication.getLocalized(this,"Pisces");
        VoidMoonApplication.signNames[12]= VoidMoonApplication.getLocalized(this,"VoC");
        VoidMoonApplication.signNames[13]= VoidMoonApplication.getLocalized(this,"VOCisNOW");
    }

    /**
     * Fills the shared planetKeys array, whose slot plhsIndex becomes the planetary hour text.
     * plhsIndex must therefore lie in 0 to 7.
     */
    private void loadPlanetNames(){
        planetKeys[0]= VoidMoonApplication.getLocalized(this,"sun");
        planetKeys[1]= VoidMoonApplication.getLocalized(this,"ven");
        planetKeys[2]= VoidMoonApplication.getLocalized(this,"mer");
        planetKeys[3]= VoidMoonApplication.getLocalized(this,"moo");
        planetKeys[4]= VoidMoonApplication.getLocalized(this,"sat");
        planetKeys[5]= VoidMoonApplication.getLocalized(this,"jup");
        planetKeys[6]= VoidMoonApplication.getLocalized(this,"mar");
        // Slot 7 stays empty, so plhsIndex 7 shows no planet name.
        planetKeys[7]="";

    }

    /**
     * Row containers positioned by onSizeChanged. descrRow is the only one without click handling
     * or an inner pulse layer.
     */
    private VRelativeLayout miZRow ;
    private VRelativeLayout tatRow ;
    private VRelativeLayout plhsRow ;
    private VRelativeLayout mdRow ;
    private VRelativeLayout nakRow ;
    private VRelativeLayout phasesRow ;
    private VRelativeLayout sundayRow ;
    private VRelativeLayout descrRow ;

    /**
     * The four top-bar buttons, each a quarter of the screen width wide.
     */
    private VRelativeLayout shopFloat;
    private VRelativeLayout backFloat;
    private VRelativeLayout siteFloat;
    private VRelativeLayout rewardedFloat;

    /**
     * Inner layers created in onCreate that fill their row and are animated by startAlphaAnim and
     * stopAlphaAnim.
     */
    private VRelativeLayout miZInner ;
    private VRelativeLayout tatInner ;
    private VRelativeLayout plhsInner ;
    private VRelativeLayout mdInner ;
    private VRelativeLayout nakInner ;
    private VRelativeLayout phasesInner ;
    private VRelativeLayout sundayInner ;

    /**
     * Plain swatch whose background color comes from colorNames[tatIndex].
     */
    private VImageView tatImage ;

    /**
     * Glyph views drawn with the symbol typeface, placed in the image area at the right of their
     * row.
     */
    private VView miZImageTitle ;
    private VView plhsImageTitle ;
    private VView phasesImageTitle ;

    /**
     * Value texts, placed either in the narrow slot beside an image or across the whole value
     * area.
     */
    private VView miZValue ;
    private VView tatValue ;
    private VView plhsValue ;
    private VView mdValue;
    private VView nakValue;
    private VView phasesValue;
    private VView sundayValue;

    private VView descriptionText ;

    private VView miZTitle ;
    private VView tatTitle ;
    private VView plhsTitle ;
    private VView mdTitle ;
    private VView nakTitle ;
    private VView phasesTitle ;
    private VView sundayTitle ;


    private AlertBox alertBox;
    private VView backButton;
    private VView shopButton;
    private VView siteButton;
    private VView rewardedButton;
    /**
     * Inner layers of the four buttons, created in code and sized to the full button.
     */
    private VRelativeLayout shopInner ;
    private VRelativeLayout backInner ;
    private VRelativeLayout siteInner ;
    private VRelativeLayout rewardedInner ;

    /**
     * Recomputes every position and text size from the new width and height. It is the only place
     * the loaded values are written into the views, so changed values appear after the next size
     * pass.
     */
    @Override
    protected void onSizeChanged(int w, int h) {

        // A square or wider area counts as landscape.
        boolean isPortrait = w < h;

        float fullWidth=w;
        // portrait shows a single full-width column, landscape two half-width columns
        float columnWidth=fullWidth*0.5f;
        if (isPortrait) {
            columnWidth=fullWidth;
        }
        // In landscape the right column starts at half the width. Rows placed at x 0 always stay
        // in the left column.
        float columnX=isPortrait?0.0f:columnWidth;

        float fullHeight=h;
        // The top bar takes h times goldenRatioInverse to the fifth power. The rest of the height
        // is split into eight equal steps.
        float controlBarHeight=(float)(fullHeight*Math.pow(VoidMoonApplication.goldenRatioInverse,5.0));
        float rowStep=(fullHeight-controlBarHeight)/8.0f;
        // Portrait stacks eight rows of one step each, from descr down to plhs, filling h minus
        // the bar exactly. Landscape uses four rows of two steps per column, which also fills the
        // same height.
        float rowHeight=isPortrait?rowStep:rowStep*2.0f;

        // A row is split into a title part of (1 - g) times its width and a value area of g times
        // its width, with g being goldenRatioInverse. The value area is split the same way into a
        // value slot of g and an image slot of (1 - g), so the slots add up to the full column.
        float titleWidth=(float)(columnWidth*(1.0-VoidMoonApplication.goldenRatioInverse));
        float valueAreaWidth=(float)(VoidMoonApplication.goldenRatioInverse*columnWidth);
        float valueWidth=(float)(valueAreaWidth*VoidMoonApplication.goldenRatioInverse);
        float imageAreaWidth=(float)(valueAreaWidth*(1.0-VoidMoonApplication.goldenRatioInverse));
        // For a width of 1080, each button is 270 wide and placed at x 0, 270, 540 and 810.
        float buttonWidth=fullWidth/4.0f;

        backFloat.setBounds(0.0f,0.0f,buttonWidth,controlBarHeight);
        backFloat.applyPosition();

        shopFloat.setBounds(buttonWidth*1.0f,0.0f,buttonWidth,controlBarHeight);
        shopFloat.applyPosition();

        rewardedFloat.setBounds(buttonWidth*2.0f,0.0f,buttonWidth,controlBarHeight);
        rewardedFloat.applyPosition();

        siteFloat.setBounds(buttonWidth*3.0f,0.0f,buttonWidth,controlBarHeight);
        siteFloat.applyPosition();

        // Inner layers use coordinates local to their parent, hence the origin at 0,0.
        backInner.setBounds(0.0f,0.0f,buttonWidth,controlBarHeight);
        backInner.applyPosition();

        shopInner.setBounds(0.0f,0.0f,buttonWidth,controlBarHeight);
        shopInner.applyPosition();

        rewardedInner.setBounds(0.0f,0.0f,buttonWidth,controlBarHeight);
        rewardedInner.applyPosition();

        siteInner.setBounds(0.0f,0.0f,buttonWidth,controlBarHeight);
        siteInner.applyPosition();

        // The description row always takes the top-left slot, in both orientations.
        descrRow.setBounds(0.0f,controlBarHeight,columnWidth,rowHeight);
        descrRow.applyPosition();

        // In landscape the right column holds miZ, md, phases and nak at rows 0 to 3. In portrait
        // they take rows 1 to 4 of the single column.
        miZRow.setBounds(columnX,controlBarHeight+(isPortrait?1.0f:0.0f)*rowHeight,columnWidth,rowHeight);
        miZRow.applyPosition();

        mdRow.setBounds(columnX,(isPortrait?2.0f:1.0f)*rowHeight+controlBarHeight,columnWidth,rowHeight);
        mdRow.applyPosition();

        phasesRow.setBounds(columnX,(isPortrait?3.0f:2.0f)*rowHeight+controlBarHeight,columnWidth,rowHeight);
        phasesRow.applyPosition();

        nakRow.setBounds(columnX,(isPortrait?4.0f:3.0f)*rowHeight+controlBarHeight,columnWidth,rowHeight);
        nakRow.applyPosition();

        // In landscape the left column holds tat, sunday and plhs at rows 1 to 3 beneath the
        // description. In portrait they take rows 5 to 7.
        tatRow.setBounds(0.0f,(isPortrait?5.0f:1.0f)*rowHeight+controlBarHeight,columnWidth,rowHeight);
        tatRow.applyPosition();

        sundayRow.setBounds(0.0f,rowHeight*(isPortrait?6.0f:2.0f)+controlBarHeight,columnWidth,rowHeight);
        sundayRow.applyPosition();

        plhsRow.setBounds(0.0f,rowHeight*(isPortrait?7.0f:3.0f)+controlBarHeight,columnWidth,rowHeight);
        plhsRow.applyPosition();

        miZInner.setBounds(0.0f,0.0f,columnWidth,rowHeight);
        miZInner.applyPosition();

        mdInner.setBounds(0.0f,0.0f,columnWidth,rowHeight);
        mdInner.applyPosition();

        phasesInner.setBounds(0.0f,0.0f,columnWidth,rowHeight);
        phasesInner.applyPosition();

        nakInner.setBounds(0.0f,0.0f,columnWidth,rowHeight);
        nakInner.applyPosition();

        tatInner.setBounds(0.0f,0.0f,columnWidth,rowHeight);
        tatInner.applyPosition();

        sundayInner.setBounds(0.0f,0.0f,columnWidth,rowHeight);
        sundayInner.applyPosition();

        plhsInner.setBounds(0.0f,0.0f,columnWidth,rowHeight);
        plhsInner.applyPosition();

        // Title text is slightly narrower than its area, with the margin being the area times g to
        // the fifth power. Text height is g times the row height.
        float titleTextWidth=(float)(titleWidth*(1.0-Math.pow(VoidMoonApplication.goldenRatioInverse,5.0)));
        float wideValueWidth=(float)(valueAreaWidth*VoidMoonApplication.goldenRatioInverse);
        float narrowValueWidth=(float)(VoidMoonApplication.goldenRatioInverse*valueWidth);
        float imageTextWidth=(float)(valueWidth*VoidMoonApplication.goldenRatioInverse);
        float textHeight=(float)(VoidMoonApplication.goldenRatioInverse*rowHeight);
        // Centers used by setState. Narrow values sit centered in the value slot, wide values
        // centered across the whole value area, and images centered in the image slot at the right
        // edge.
        float titleCenterX=titleWidth*0.5f;
        float valueCenterX=titleWidth+valueWidth*0.5f;
        float wideValueCenterX=columnWidth-valueAreaWidth*0.5f;
        float imageCenterX=columnWidth-imageAreaWidth*0.5f;
        float rowCenterY=rowHeight*0.5f;

        // the rewarded label is sized with a placeholder counter
        VView.TextSegment[] buttonSegments = new VView.TextSegment[]{
                new VView.TextSegment(localize("Close", 180),
                        buttonWidth,controlBarHeight,true, getFont()),
                new VView.TextSegment(localize("Shop", 271),
                        buttonWidth,controlBarHeight,true, getFont()),
                new VView.TextSegment(localize("Reward", 302)+" 999",
                        buttonWidth,controlBarHeight,true, getFont()),
                new VView.TextSegment(localize("SiteHelp", 179),
                        buttonWidth,controlBarHeight,true, getFont())};

        // Each group of segments gets one font size from fitTextSegments, and that size is applied
        // to every view in the group, so all buttons, all titles and all data texts match.
        float buttonsFontSize=new VView(this).fitTextSegments(useBatch, scaleFactor, buttonSegments);

        // The description text may use the column width minus g to the fourth power of it, which
        // is wider than the title area.
        VView.TextSegment[] docSegment = new VView.TextSegment[]{
                new VView.TextSegment(VoidMoonApplication.getLocalized(this,"DOCSdd"),
                        (float)(columnWidth*(1.0-Math.pow(VoidMoonApplication.goldenRatioInverse,4.0))),textHeight,
                        true, getDefaultFont())};

        float docsFontSize=new VView(this).fitTextSegments(useBatch, scaleFactor, docSegment);

        VView.TextSegment[] titleSegments = new VView.TextSegment[]{
                new VView.TextSegment(VoidMoonApplication.getLocalized(this,"Mooninzodiac"),
                        titleTextWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(VoidMoonApplication.getLocalized(this,"tattva"),
                        titleTextWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(VoidMoonApplication.getLocalized(this,"planethours"),
                        titleTextWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(VoidMoonApplication.getLocalized(this,"LunarDay"),
                        titleTextWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(VoidMoonApplication.getLocalized(this,"Nakshatra"),
                        titleTextWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(VoidMoonApplication.getLocalized(this,"Phases"),
                        titleTextWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(VoidMoonApplication.getLocalized(this, "sundayday"),
                        titleTextWidth,textHeight,true, getDefaultFont())
        };

        float titlesFontSize=new VView(this).fitTextSegments(useBatch, scaleFactor, titleSegments);

        // The segment order here is relied on by the index reads below: 0 sign glyph, 1 tattva
        // number, 2 planet name, 3 planet glyph, 4 lunar day, 5 nakshatra, 6 phase percent, 7
        // phase glyph, 8 sun day. The tattva is shown one-based, so index 0 reads as "№ 1".
        VView.TextSegment[] dataSegments = new VView.TextSegment[]{
                new VView.TextSegment(CalendarData.getSignName(mizIndex),imageTextWidth,textHeight,true, getCustomFont()),
                new VView.TextSegment("№ "+ Integer.toString(tatIndex +1),narrowValueWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(planetKeys[plhsIndex],narrowValueWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(CalendarData.getPlanetName(plhsIndex),imageTextWidth,textHeight,true, getCustomFont()),
                new VView.TextSegment(Integer.toString(mdIndex),wideValueWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(naksNames[nakIndex%naksNames.length]+" ("+VoidMoonApplication.getPeriodLabel(nakIndex)+")",wideValueWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(Integer.toString(((int)phasesFraction))+" %",narrowValueWidth,textHeight,true, getDefaultFont()),
                new VView.TextSegment(CalendarData.formatPhase(phasesFraction/100, northernHemisphere),imageTextWidth,textHeight,true, getCustomFont()),
                new VView.TextSegment(Integer.toString(1+sundayDay)+"("+Integer.toString(1+sundayMonth)+")",wideValueWidth,textHeight,true, getDefaultFont()),
        };

        float dataFontSize=new VView(this).fitTextSegments(useBatch, scaleFactor, dataSegments);

        // When the Moon is marked VoC, the sign value may wrap onto the line that holds the VoC
        // label, and the glyph turns a light red.
        if(notVocIndex==0){
            miZValue.disableSingleLine();
            miZImageTitle.setTextColor(0xffef9a9a);
        }

        // The sign text comes from signNames rather than from the fitted data segments, and it is
        // set with setTextOpt, so it does not take dataFontSize.
        miZValue.setState(valueCenterX,rowCenterY,narrowValueWidth,textHeight,scaleFactor);
        String vocAdded = notVocIndex == 0 ?
                "\n(" + VoidMoonApplication.signNames[12] + ")" : "";
        miZValue.setTextOpt(true,VoidMoonApplication.signNames[mizIndex]+vocAdded);

        // Each view takes the center computed above and the width and height of its own segment,
        // then draws that segment's text at its group's shared size.
        VView.TextSegment zodiacSegment=dataSegments[0];
        miZImageTitle.setState(imageCenterX,rowCenterY,zodiacSegment.w,zodiacSegment.h,scaleFactor);
        miZImageTitle.setTextWithSize(useBatch,dataFontSize,true, zodiacSegment.t);

        VView.TextSegment tattvaSegment=dataSegments[1];
        tatValue.setState(valueCenterX,rowCenterY,tattvaSegment.w,tattvaSegment.h,scaleFactor);
        tatValue.setTextWithSize(useBatch,dataFontSize,true, tattvaSegment.t);

        // The tattva column shows an empty image over a solid color. Color.parseColor throws
        // IllegalArgumentException if the array entry is not a color it can parse.
        tatImage.setBounds(imageCenterX,rowCenterY,imageTextWidth,textHeight,scaleFactor);
        tatImage.setImageResource(R.drawable.empty);
        tatImage.setBackgroundColor(Color.parseColor(colorNames[tatIndex]));

        VView.TextSegment plhsSegment=dataSegments[2];
        plhsValue.setState(valueCenterX,rowCenterY,plhsSegment.w,plhsSegment.h,scaleFactor);
        plhsValue.setTextWithSize(useBatch,dataFontSize,true, plhsSegment.t);

        VView.TextSegment plhsImgSegment=dataSegments[3];
        plhsImageTitle.setState(imageCenterX,rowCenterY,plhsImgSegment.w,plhsImgSegment.h,scaleFactor);
        plhsImageTitle.setTextWithSize(useBatch,dataFontSize,true, plhsImgSegment.t);

        // Lunar day, nakshatra and sun day have no image, so they are centered across the whole
        // value area.
        VView.TextSegment mdSegment=dataSegments[4];
        mdValue.setState(wideValueCenterX,rowCenterY,mdSegment.w,mdSegment.h,scaleFactor);
        mdValue.setTextWithSize(useBatch,dataFontSize,true, mdSegment.t);

        VView.TextSegment nakSegment=dataSegments[5];
        nakValue.setState(wideValueCenterX,rowCenterY,nakSegment.w,nakSegment.h,scaleFactor);
        nakValue.setTextWithSize(useBatch,dataFontSize,true, nakSegment.t);

        VView.TextSegment phasesSegment=dataSegments[6];
        phasesValue.setState(valueCenterX,rowCenterY,phasesSegment.w,phasesSegment.h,scaleFactor);
        phasesValue.setTextWithSize(useBatch,dataFontSize,true, phasesSegment.t);

        VView.TextSegment phasesImgSegment=dataSegments[7];
        phasesImageTitle.setState(imageCenterX,rowCenterY,phasesImgSegment.w,phasesImgSegment.h,scaleFactor);
        phasesImageTitle.setTextWithSize(useBatch,dataFontSize,true, phasesImgSegment.t);

        VView.TextSegment sundaySegment =dataSegments[8];
        sundayValue.setState(wideValueCenterX,rowCenterY,sundaySegment.w,sundaySegment.h,scaleFactor);
        sundayValue.setTextWithSize(useBatch,dataFontSize,true, sundaySegment.t);

        // The description text is centered horizontally in its own column.
        VView.TextSegment descrSegment=docSegment[0];
        descriptionText.setState(columnWidth*0.5f,rowCenterY,descrSegment.w,descrSegment.h,scaleFactor);
        descriptionText.setTextWithSize(useBatch,docsFontSize,true, descrSegment.t);

        VView.TextSegment titleSegment=titleSegments[0];
        miZTitle.setState(titleCenterX,rowCenterY,titleSegment.w,titleSegment.h,scaleFactor);
        miZTitle.setTextWithSize(useBatch,titlesFontSize,true, titleSegment.t);

        VView.TextSegment tatTitleSegment=titleSegments[1];
        tatTitle.setState(titleCenterX,rowCenterY,tatTitleSegment.w,tatTitleSegment.h,scaleFactor);
        tatTitle.setTextWithSize(useBatch,titlesFontSize,true, tatTitleSegment.t);

        VView.TextSegment plhsTitleSegment=titleSegments[2];
        plhsTitle.setState(titleCenterX,rowCenterY,plhsTitleSegment.w,plhsTitleSegment.h,scaleFactor);
        plhsTitle.setTextWithSize(useBatch,titlesFontSize,true, plhsTitleSegment.t);

        VView.TextSegment mdTitleSegment=titleSegments[3];
        mdTitle.setState(titleCenterX,rowCenterY,mdTitleSegment.w,mdTitleSegment.h,scaleFactor);
        mdTitle.setTextWithSize(useBatch,titlesFontSize,true, mdTitleSegment.t);

        VView.TextSegment nakTitleSegment=titleSegments[4];
        nakTitle.setState(titleCenterX,rowCenterY,nakTitleSegment.w,nakTitleSegment.h,scaleFactor);
        nakTitle.setTextWithSize(useBatch,titlesFontSize,true, nakTitleSegment.t);

        VView.TextSegment phasesTitleSegment=titleSegments[5];
        phasesTitle.setState(titleCenterX,rowCenterY,phasesTitleSegment.w,phasesTitleSegment.h,scaleFactor);
        phasesTitle.setTextWithSize(useBatch,titlesFontSize,true, phasesTitleSegment.t);

        VView.TextSegment sundayTitleSegment=titleSegments[6];
        sundayTitle.setState(titleCenterX,rowCenterY,sundayTitleSegment.w,sundayTitleSegment.h,scaleFactor);
        sundayTitle.setTextWithSize(useBatch,titlesFontSize,true, sundayTitleSegment.t);

        // All four buttons share one center, since each sits in its own button-sized parent.
        float buttonCenterX=buttonWidth*0.5f;
        float buttonCenterY=0.5f*controlBarHeight;

        VView.TextSegment backSegment=buttonSegments[0];
        backButton.setState(buttonCenterX,buttonCenterY,buttonWidth,controlBarHeight,scaleFactor);
        backButton.setTextWithSize(useBatch,buttonsFontSize,true, backSegment.t);

        VView.TextSegment shopSegment=buttonSegments[1];
        shopButton.setState(buttonCenterX,buttonCenterY,buttonWidth,controlBarHeight,scaleFactor);
        shopButton.setTextWithSize(useBatch,buttonsFontSize,true, shopSegment.t);

        // The label is rebuilt with the live counter instead of taken from buttonSegments[2], but
        // it keeps the size that was fitted for the " 999" placeholder.
        rewardedButton.setState(buttonCenterX,buttonCenterY,buttonWidth,controlBarHeight,scaleFactor);
        rewardedButton.setTextWithSize(useBatch,buttonsFontSize,true,localize("Reward", 302)+" "+VoidMoonApplication.rewardedVideoCounter);

        VView.TextSegment siteSegment=buttonSegments[3];
        siteButton.setState(buttonCenterX,buttonCenterY,buttonWidth,controlBarHeight,scaleFactor);
        siteButton.setTextWithSize(useBatch,buttonsFontSize,true, siteSegment.t);
    }

    /**
     * Starts the pulse on the eleven inner layers: four buttons and seven value rows. The
     * description row has no layer and does not pulse.
     */
    @Override
    protected void startAlphaAnim() {
        backInner.startPulse();
        siteInner.startPulse();
        rewardedInner.startPulse();
        shopInner.startPulse();
        miZInner.startPulse();
        tatInner.startPulse();
        plhsInner.startPulse();
        mdInner.startPulse();
        nakInner.startPulse();
        phasesInner.startPulse();
        sundayInner.startPulse();
    }

    /**
     * Stops the same eleven layers that startAlphaAnim started.
     */
    @Override
    protected void stopAlphaAnim() {
        backInner.stopPulse();
        siteInner.stopPulse();
        rewardedInner.stopPulse();
        shopInner.stopPulse();
        miZInner.stopPulse();
        tatInner.stopPulse();
        plhsInner.stopPulse();
        mdInner.stopPulse();
        nakInner.stopPulse();
        phasesInner.stopPulse();
        sundayInner.stopPulse();
    }
}
