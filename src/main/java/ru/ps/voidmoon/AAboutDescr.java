/*
 * Shows one text entry fetched through VoidMoonApplication.syncHost and lets the user step through
 * positions, switch lists and edit the text. readIntentExtras picks a category and start value,
 * stepPosition turns the current category position into an index, and updateView passes that
 * index, every per-category position, the language index and the lock state to syncHost.getEntry;
 * applyData then shows the result. When the returned flag for the current lock state is false,
 * applyData advances the lock toggle, and that rebuilds the content again. onStatusChanged
 * switches between the view (0), edit (1) and progress (2) panels, while the edit, save, reset and
 * sync buttons set the host's mode and stage to match. onSizeChanged places every bar and button
 * from proportions of the window, and the keyboard callbacks resize the lines while the soft
 * keyboard is shown.
 */
package ru.ps.voidmoon;

import ru.ps.vm.AlertBox;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Activity that shows the text for one of seven categories (MIZ, TAT, PLHS, MD, NAK, PHASES,
 * SUNDAY) at a steppable position. It also handles text size, a three-state lock toggle, and an
 * edit, save and sync flow that goes through VoidMoonApplication.syncHost whenever that is not null.
 */
public class AAboutDescr extends BaseActivity2 implements View.OnClickListener, AdapterView.OnItemSelectedListener, VLinearLayoutKeyboardListener.KeyboardListener {
    /**
     * The launching intent. It is assigned only in onCreate and read only by readIntentExtras;
     * broadcasts go to handleIntent and do not touch it.
     */
    private Intent intent;
    /**
     * Category index passed to getEntry. stepPosition sets it from 0 for MIZ through 6 for SUNDAY,
     * in the order of its branches.
     */
    private int modeIndex = 0;
    // content view values
    private int mizValue;
    private int tatValue;
    private int plhsValue;
    private int mdValue;
    private int nakValue;
    private int sundayValue;
    /**
     * A progress figure rather than an index. stepPosition sorts it into one of six phase indices,
     * with bucket edges at 5, 25, 45, 55, 75 and 95.
     */
    private double phasesValue;
    /**
     * Set only when the intent carries apasbefprit. In that case stepPosition copies it into
     * apasFlag and adds 100 to the returned index when it is true.
     */
    private boolean apasBefPritValue;
    // content view positions
    private int mizPosition = 0;
    private int tatPosition = 0;
    private int plhsPosition = 0;
    private int mdPosition = 0;
    private int nakPosition = 0;
    private int sundayPosition = 0;
    /**
     * Unlike the integer positions, PHASES keeps a continuous value. A step snaps it to a fixed
     * value inside the next bucket, for example 35.0 for index 2.
     */
    private double phaseProgress = 0;
    // content size settings
    private float maxScale = 75;
    /**
     * Text size limits and step, in pixels. btnplus and btnminus change the size by smallChange
     * within minScale..maxScale. currentScale is replaced first by the stored textsize pref and
     * then by the size the text view really uses.
     */
    private float minScale = 9;
    private float currentScale = 35;
    private float smallChange = 2;
    /**
     * Inclusive step limits for each category: MIZ -1..13, TAT -1..5, PLHS 0..7, MD 0..30, NAK
     * -1..27 and SUNDAY 0..35. stepPosition applies them to forward and backward steps only; a
     * value taken from the intent is assigned as it is.
     */
    private int mizMax = 13;
    private int mizMin = -1;
    private int tatMax = 5;
    private int tatMin = -1;
    private int plhsMax = 7;
    private int plhsMin = 0;
    private int mdMax = 30;
    private int mdMin = 0;
    private int nakMax = 27;
    private int nakMin = -1;
    /**
     * One forward or backward step for every integer category. PHASES does not use it and moves
     * one bucket per step.
     */
    private int incrementStep = 1;
    private int sundayMin = 0;
    private int sundayMax = 35;
    // content view flags
    private boolean apasFlag = true;
    /**
     * Index of the lock toggle state. It is restored from and saved to the lock preference key,
     * indexes state.checked in applyData, and goes to getEntry on every rebuild. apasFlag above
     * defaults to true and is replaced in stepPosition only under the APASBEFPRIT variant.
     */
    private int mLockState = 0;
    /**
     * Localized spinner labels and their dropdown versions, filled by loadCategoryNames from
     * AstroTables.categoryKeys and handed to the adapter in onCreate.
     */
    private String[] shownCategories = new String[AstroTables.entries.length];
    private String[] shownCategoriesDdl = new String[AstroTables.entries.length];
    /**
     * Replaced by AstroTables.defaultPositions in onCreate before the adapter is built from it.
     */
    private int[] shownPositionTextsDefs = new int[0];
    /**
     * Current spinner position. It is restored from shownpositioninlist, written back on every
     * selection, passed to getEntry and the shop, and used as the positionKeys index when the
     * edited text is saved.
     */
    private int shownPosition = 0;
    private AstroTables.Category category = AstroTables.Category.MIZ;
    /**
     * Stays PRITBEFAPAS unless the intent has apasbefprit. Only the APASBEFPRIT value makes
     * stepPosition read apasBefPritValue.
     */
    private AstroTables.Variant apasBefPritFlag = AstroTables.Variant.PRITBEFAPAS;
    /**
     * False until the first keyboard callback. That first callback only sets it and leaves the
     * layout from onSizeChanged as it is.
     */
    private boolean keyboardSeen = false;
    /**
     * Stays false until the first rebuild, so the selection event from the initial setSelection
     * does not trigger updateView. showEntry sets it back to false for the same reason.
     */
    private boolean setToNewPos = false;
    /**
     * Shared by the button swap in showNewsDialog and the interstitial chance in loadPage.
     */
    private Random rand = new Random();
    /**
     * Holds the indices 0 to entries.length - 1, which are the items of the spinner adapter.
     */
    private ArrayList<Integer> itemsList = new ArrayList<>();
    /**
     * Reflects whether the last applied entry had a non-null third name. A successful
     * rewarded-video result rebuilds the content only while this is false.
     */
    private boolean mCanLoadRewarded = false;
    /**
     * Registered in onResume and unregistered in onPause, so it gets the
     * ru.ps.vm.resultant.broadcast action only between those calls, and passes each intent to
     * handleIntent.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };
    /**
     * Becomes true at the end of the first onSizeChanged. Until then setSignedIn only sets the
     * checked state and skips refreshText.
     */
    private boolean layoutComplete = false;
    /**
     * Holds the edit text across stashEditText and restoreEditText. It is always cleared on
     * resume.
     */
    private String stashedEditText = null;

    /**
     * Created by initAlertBox before fetchNews receives it and before status 1 calls showGift on
     * it.
     */
    private AlertBox alertBox;
    private ScrollView scrollView;
    private Spinner typeSpinner;
    private VView headView;
    private VRelativeLayout spacerLayoutD;
    private TextView textView;
    private VViewTB lightToggle;
    private VViewTB3 lockContentToggle;
    private VView plusButton;
    private VView minusButton;
    private VView dropdownButton;
    private VView forwardButton;
    private VView backwardButton;

    // bottom links layout fields

    private InputMethodManager inputMethodManager;
    private VView backButton;
    private VView shopButton;
    private VView rewardedButton;
    private VView siteButton;
    private VView interruptButton;
    private VViewTB expandToggle;
    private VRelativeLayout spacerLayoutA;
    private VRelativeLayout spacerLayoutB;
    private VRelativeLayout spacerLayoutC;
    private VView neckView;
    private VViewTB signToggle;
    private VView infoView;


    // edit layout
    private VRelativeLayout progressLayout;
    private VRelativeLayout headerLayout;
    private VRelativeLayout line0Layout;
    private VRelativeLayout line1Layout;
    private VRelativeLayout line2Layout;
    private VRelativeLayout line3Layout;
    private VRelativeLayout line4Layout;
    private VRelativeLayout line5Layout;
    private VRelativeLayout editLayout;
    private VRelativeLayout viewLayout;
    private VRelativeLayout scrollLayout;
    private EditText editText;
    private VView improveButton;
    private VView improveCancelButton;
    private VView improveSaveButton;
    private VView improveResetButton;
    private VView improveSyncButton;

    private VRelativeLayout dropdownLayout;
    private VRelativeLayout dropdownSpacerLayout;
    /**
     * Root view that reports the soft keyboard showing and hiding. The listener added in onCreate
     * is removed in onDestroy.
     */
    private VLinearLayoutKeyboardListener keyboardLayout;

    /**
     * Package manager passed to getEntry on every updateView.
     */
    private PackageManager pm;
    /**
     * Kept so that showNewsDialog builds a new dialog only when no earlier one is showing.
     */
    private AlertDialog newsDialog;

    @Override
    protected void onCreate(Bundle istate) {

        // These assignments, the category names, the item list, the intent fields and
        // setContentView all happen before super.onCreate. The prefs reads and every view lookup
        // come after it.
        adPinnedBottom = true;

        pm = getPackageManager();
        // The label arrays are filled here because the adapter built below takes them.
        loadCategoryNames();
        shownPositionTextsDefs = AstroTables.defaultPositions;
        itemsList.clear();
        for (int i = 0; i < AstroTables.entries.length; i++) {
            itemsList.add(i);
        }
        intent = getIntent();
        // Sets category and its start value. Only the first matching extra in the chain counts.
        readIntentExtras();
        // The window feature has to be requested before setContentView, or the framework rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aaboutdescr);

        super.onCreate(istate);

        ////////////////////////////////////
        // PREFERENCES
        ////////////////////////////////////
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the root view's height
        // changes and the keyboard callbacks can react.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Stored values replace the field defaults. Keys that are missing keep the defaults.
        mLockState = prefs.getInt("ISTBGOOGLEDRIVEBLOCKCONTENT_INT", mLockState);
        currentScale = prefs.getFloat("textsize", currentScale);
        shownPosition = prefs.getInt("shownpositioninlist", shownPosition);

        // keyboard
        keyboardLayout = (VLinearLayoutKeyboardListener) findViewById(R.id.root);
        keyboardLayout.addKeyboardListener(this);
        ////////////////////////////////////
        // Sections in a tab with header
        ////////////////////////////////////
        scrollView = (ScrollView) findViewById(R.id.sc0);
        AppListAdapter adapter = new AppListAdapter(this, itemsList, shownCategories, shownCategoriesDdl, shownPositionTextsDefs);
        typeSpinner = (Spinner) findViewById(R.id.texttypes);
        typeSpinner.setAdapter(adapter);
        // Restores the saved spinner position before the listener is attached. The resulting
        // selection event reaches onItemSelected while setToNewPos is still false.
        typeSpinner.setSelection(shownPosition);
        typeSpinner.setOnItemSelectedListener(this);
        ////////////////////////////////////
        // Text content
        ////////////////////////////////////
        textView = (TextView) findViewById(R.id.text);
        // Applies the stored size in pixels. Later in onCreate, currentScale is read back from the
        // view so it matches what the view really uses.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentScale);
        textView.setTextColor(Color.WHITE);
        headView = (VView) findViewById(R.id.head);
        headView.setTextColor(Color.WHITE);

        lightToggle = (VViewTB) findViewById(R.id.TBLight);
        lightToggle.setLabels(VoidMoonApplication.codePointToString(0xBB), VoidMoonApplication.codePointToString(0xBC));
        lightToggle.setLabelColors(Color.WHITE, 0xFFE4B639);
        lightToggle.setTypeface(VoidMoonApplication.symbolTypeface);
        lightToggle.setChecked(false);
        lightToggle.setOnClickListener(this);


        lockContentToggle = (VViewTB3) findViewById(R.id.tblockorigcontent);
        // Three labels, one per lock state, with the three colours on the next line. The toggle
        // starts at the restored mLockState.
        lockContentToggle.setLabels(
                new StringBuilder().append(VoidMoonApplication.codePointToString(0x106)).append(VoidMoonApplication.codePointToString(0xFE)).toString(),
                new StringBuilder().append(VoidMoonApplication.codePointToString(0x106)).append(VoidMoonApplication.codePointToString(0xFF)).toString(),
                new StringBuilder().append(VoidMoonApplication.codePointToString(0x105)).append(VoidMoonApplication.codePointToString(0xFE)).toString()
        );
        lockContentToggle.setLabelColors(0xFFE4B639, Color.WHITE, 0xFFEF9A9A);
        lockContentToggle.setTypeface(VoidMoonApplication.symbolTypeface);
        lockContentToggle.setSelected(mLockState);
        lockContentToggle.setOnClickListener(this);

        plusButton = (VView) findViewById(R.id.btnplus);
        plusButton.setTypeface(VoidMoonApplication.symbolTypeface);
        plusButton.setTextColor(Color.WHITE);
        plusButton.setOnClickListener(this);

        dropdownButton = (VView) findViewById(R.id.btnddl);
        dropdownButton.setTextColor(Color.WHITE);
        dropdownButton.setTypeface(VoidMoonApplication.symbolTypeface);
        dropdownButton.setOnClickListener(this);
        minusButton = (VView) findViewById(R.id.btnminus);
        minusButton.setTypeface(VoidMoonApplication.symbolTypeface);
        minusButton.setTextColor(Color.WHITE);
        minusButton.setOnClickListener(this);
        forwardButton = (VView) findViewById(R.id.btnf);
        forwardButton.setTypeface(VoidMoonApplication.symbolTypeface);
        forwardButton.setTextColor(Color.WHITE);
        forwardButton.setOnClickListener(this);
        backwardButton = (VView) findViewById(R.id.btnb);
        backwardButton.setTypeface(VoidMoonApplication.symbolTypeface);
        backwardButton.setTextColor(Color.WHITE);
        backwardButton.setOnClickListener(this);
        // bottom links layout fields
        backButton = (VView) findViewById(R.id.btnbck);
        backButton.setTypeface(getFont());
        backButton.setTextColor(Color.WHITE);
        backButton.setOnClickListener(this);
        interruptButton = (VView) findViewById(R.id.btninterrupt);
        interruptButton.setTypeface(getFont());
        interruptButton.setTextColor(Color.WHITE);
        interruptButton.setOnClickListener(this);
        infoView = (VView) findViewById(R.id.textinfo);
        infoView.setTextColor(Color.WHITE);

        shopButton = (VView) findViewById(R.id.btnshop);
        shopButton.setTypeface(getFont());
        shopButton.setTextColor(Color.WHITE);
        shopButton.setOnClickListener(this);
        // rewarded button
        rewardedButton = (VView) findViewById(R.id.btnrewarded);
        rewardedButton.setTypeface(getFont());
        rewardedButton.setTextColor(Color.WHITE);
        rewardedButton.setOnClickListener(this);
        siteButton = (VView) findViewById(R.id.btnsite);
        siteButton.setTypeface(getFont());
        siteButton.setTextColor(Color.WHITE);
        siteButton.setOnClickListener(this);

        expandToggle = (VViewTB) findViewById(R.id.btnexpand);
        expandToggle.setTypeface(VoidMoonApplication.symbolTypeface);
        expandToggle.setLabelColors(Color.WHITE, 0xFFE4B639);
        expandToggle.setLabels(VoidMoonApplication.codePointToString(0xF7), VoidMoonApplication.codePointToString(0xF8));
        expandToggle.setChecked(false);
        expandToggle.setOnClickListener(this);

        signToggle = (VViewTB) findViewById(R.id.TBsign);
        signToggle.setTypeface(VoidMoonApplication.symbolTypeface);
        signToggle.setLabelColors(Color.WHITE, 0xFFEF9A9A);
        signToggle.setLabels(VoidMoonApplication.codePointToString(0x110), VoidMoonApplication.codePointToString(0x111));
        signToggle.setChecked(false);
        signToggle.setOnClickListener(this);
        ////////////////////////////////////
        // Edit - Text content
        ////////////////////////////////////
        editText = (EditText) findViewById(R.id.edittext);
        editText.setTextColor(Color.WHITE);

        improveButton = (VView) findViewById(R.id.btnimprovetranslation);
        improveButton.setTypeface(getFont());
        improveButton.setTextColor(Color.WHITE);
        improveButton.setOnClickListener(this);

        improveCancelButton = (VView) findViewById(R.id.btnimprovetranslationcancel);
        improveCancelButton.setTypeface(getFont());
        improveCancelButton.setTextColor(Color.WHITE);
        improveCancelButton.setOnClickListener(this);
        improveSaveButton = (VView) findViewById(R.id.btnimprovetranslationsave);
        improveSaveButton.setTypeface(getFont());
        improveSaveButton.setTextColor(Color.WHITE);
        improveSaveButton.setOnClickListener(this);
        improveResetButton = (VView) findViewById(R.id.btnimprovetranslationreset);
        improveResetButton.setTypeface(getFont());
        improveResetButton.setTextColor(Color.WHITE);
        improveResetButton.setOnClickListener(this);
        improveSyncButton = (VView) findViewById(R.id.btnimprovetranslationsyncgoogledrive);
        improveSyncButton.setTypeface(getFont());
        improveSyncButton.setTextColor(Color.WHITE);
        improveSyncButton.setOnClickListener(this);

        neckView = (VView) findViewById(R.id.neck);
        neckView.setTextColor(Color.WHITE);

        dropdownLayout = (VRelativeLayout) findViewById(R.id.llbtnddl);


        improveButton.setOnClickListener(this);
        improveCancelButton.setOnClickListener(this);
        improveSaveButton.setOnClickListener(this);
        improveResetButton.setOnClickListener(this);
        improveSyncButton.setOnClickListener(this);


        progressLayout = (VRelativeLayout) findViewById(R.id.inprogress);
        headerLayout = (VRelativeLayout) findViewById(R.id.header);

        line0Layout = (VRelativeLayout) findViewById(R.id.line0);
        line1Layout = (VRelativeLayout) findViewById(R.id.line1);
        line2Layout = (VRelativeLayout) findViewById(R.id.line2);
        line3Layout = (VRelativeLayout) findViewById(R.id.line3);
        line4Layout = (VRelativeLayout) findViewById(R.id.line4);
        line5Layout = (VRelativeLayout) findViewById(R.id.line5);
        editLayout = (VRelativeLayout) findViewById(R.id.lineEdit);
        viewLayout = (VRelativeLayout) findViewById(R.id.lineView);
        scrollLayout = (VRelativeLayout) findViewById(R.id.lineScroll);
        // The four spacer layouts are created here in code and inserted at child index 0, below
        // the existing children. onSizeChanged sizes them, and startAlphaAnim and stopAlphaAnim
        // pulse them together with the dropdown spacer.
        spacerLayoutA = new VRelativeLayout(this);
        headerLayout.addView(spacerLayoutA, 0);
        spacerLayoutB = new VRelativeLayout(this);
        headerLayout.addView(spacerLayoutB, 0);
        dropdownSpacerLayout = new VRelativeLayout(this);
        dropdownLayout.addView(dropdownSpacerLayout, 0);
        spacerLayoutC = new VRelativeLayout(this);
        headerLayout.addView(spacerLayoutC, 0);
        spacerLayoutD = new VRelativeLayout(this);
        line3Layout.addView(spacerLayoutD, 0);


        VoidMoonApplication.disableTextSelection(editText);
        // Re-reads the size the view really applied, so later plus and minus steps start from it.
        currentScale = textView.getTextSize();
        initAlertBox();
        // Starts in view mode: the header and the view panel are visible, the edit and progress
        // panels are hidden, and the keyboard is closed.
        onStatusChanged(0);

        // Runs after alertBox exists, because the fetch receives it.
        NewsLoader.getInstance().fetchNews(this, prefs, alertBox, false);
    }

    private void initAlertBox() {
        // The box is built with null; showGift later receives the activity and prefs directly.
        alertBox = new AlertBox(null);
    }

    // Fills the localized category names shown in the spinner
    private void loadCategoryNames() {
        // The i-th key fills slot i in both arrays. The dropdown label comes from the same key
        // with ddl added to its end.
        for (int i = 0; i < AstroTables.categoryKeys.length; i++) {
            shownCategories[i] = VoidMoonApplication.getLocalized(this, AstroTables.categoryKeys[i]);
            shownCategoriesDdl[i] = VoidMoonApplication.getLocalized(this, AstroTables.categoryKeys[i] + "ddl");
        }
    }

    // Picks the content category and its start value from the launching intent
    private void readIntentExtras() {
        // The checks run in a fixed order, so an intent with several keys takes the first one.
        // With none of them, category stays MIZ and mizValue stays 0.
        if (intent.hasExtra("miz")) {
            category = AstroTables.Category.MIZ;
            mizValue = intent.getIntExtra("miz", 0);
        } else if (intent.hasExtra("tat")) {
            category = AstroTables.Category.TAT;
            tatValue = intent.getIntExtra("tat", 0);
        } else if (intent.hasExtra("plhs")) {
            category = AstroTables.Category.PLHS;
            plhsValue = intent.getIntExtra("plhs", 0);
        } else if (intent.hasExtra("md")) {
            category = AstroTables.Category.MD;
            mdValue = intent.getIntExtra("md", 0);
        } else if (intent.hasExtra("nak")) {
            category = AstroTables.Category.NAK;
            nakValue = intent.getIntExtra("nak", 0);
        } else if (intent.hasExtra("phases")) {
            category = AstroTables.Category.PHASES;
            phasesValue = intent.getDoubleExtra("phases", 0.0);
        } else if (intent.hasExtra("sundayintent")) {
            category = AstroTables.Category.SUNDAY;
            sundayValue = intent.getIntExtra("sundayintent", 0);
        }
        // Independent of the category chain above. apasFlag, which is true at this point, is the
        // fallback when the extra has no boolean value.
        if (intent.hasExtra("apasbefprit")) {
            apasBefPritFlag = AstroTables.Variant.APASBEFPRIT;
            apasBefPritValue = intent.getBooleanExtra("apasbefprit", apasFlag);
        }
    }

    /**
     * Moves the position of the current category and returns it
     * (plus 100 for the APASBEFPRIT variant when enabled).
     */
    private int stepPosition(boolean toIntentValue, boolean forward, boolean keepPosition) {

        // Stays 0 for PHASES when keepPosition is set, and for a category that none of the
        // branches matches.
        int posStatus = 0;

        if (category == AstroTables.Category.MIZ) {
            // keepPosition keeps the current position, toIntentValue resets it to the intent value, and
            // otherwise it moves by incrementStep clamped to min..max. For example, with mizMax
            // 13, stepping forward from 13 stays at 13, and stepping back from -1 stays at -1.
            mizPosition = keepPosition ? mizPosition : toIntentValue ? mizValue : forward ? mizMax < mizPosition + incrementStep ? mizMax : mizPosition + incrementStep : mizMin > mizPosition - incrementStep ? mizMin : mizPosition - incrementStep;
            modeIndex = 0;
            posStatus = mizPosition;
        } else if (category == AstroTables.Category.TAT) {
            // Same three-way choice as MIZ, with TAT limits. Forward from 5 stays at 5; backward
            // from 0 gives -1 and then stays there.
            tatPosition = keepPosition ? tatPosition : toIntentValue ? tatValue : forward ? tatMax < tatPosition + incrementStep ? tatMax : tatPosition + incrementStep : tatMin > tatPosition - incrementStep ? tatMin : tatPosition - incrementStep;
            modeIndex = 1;
            posStatus = tatPosition;
        } else if (category == AstroTables.Category.PLHS) {
            // PLHS runs 0..7. Backward from 0 stays at 0, and forward from 6 gives 7.
            plhsPosition = keepPosition ? plhsPosition : toIntentValue ? plhsValue : forward ? plhsMax < plhsPosition + incrementStep ? plhsMax : plhsPosition + incrementStep : plhsMin > plhsPosition - incrementStep ? plhsMin : plhsPosition - incrementStep;
            modeIndex = 2;
            posStatus = plhsPosition;
        } else if (category == AstroTables.Category.MD) {
            // MD runs 0..30. Forward from 29 gives 30, and the next forward step stays at 30.
            mdPosition = keepPosition ? mdPosition : toIntentValue ? mdValue : forward ? mdMax < mdPosition + incrementStep ? mdMax : mdPosition + incrementStep : mdMin > mdPosition - incrementStep ? mdMin : mdPosition - incrementStep;
            modeIndex = 3;
            posStatus = mdPosition;
        } else if (category == AstroTables.Category.NAK) {
            // NAK runs -1..27, with the same clamp as the other categories.
            nakPosition = keepPosition ? nakPosition : toIntentValue ? nakValue : forward ? nakMax < nakPosition + incrementStep ? nakMax : nakPosition + incrementStep : nakMin > nakPosition - incrementStep ? nakMin : nakPosition - incrementStep;
            modeIndex = 4;
            posStatus = nakPosition;
        } else if (category == AstroTables.Category.PHASES) {
            // With keepPosition set, neither phaseProgress nor posStatus is touched here, so PHASES
            // returns 0, or 100 with the variant flag.
            if (!keepPosition) {
                // Taking the intent value stores the raw progress and only maps it to an index.
                // The snapping below happens only on a real step.
                if (toIntentValue) {
                    phaseProgress = phasesValue;
                    // Index 0 covers both ends, so 3.0 and 97.0 both give 0, while 30.0 gives 2
                    // and 50.0 gives 3. The final 0 is reached only by values that no range
                    // catches, such as NaN.
                    posStatus = phaseProgress >= 95.0 || phaseProgress < 5.0 ? 0 : phaseProgress >= 5.0 && phaseProgress < 25.0 ? 1 : phaseProgress >= 25.0 && phaseProgress < 45.0 ? 2 : phaseProgress >= 45.0 && phaseProgress < 55.0 ? 3 : phaseProgress >= 55.0 && phaseProgress < 75.0 ? 4 : phaseProgress >= 75.0 && phaseProgress < 95.0 ? 5 : 0;
                } else {
                    // Sorts the stored progress with the same ranges before moving one step from
                    // that index.
                    posStatus = phaseProgress >= 95.0 || phaseProgress < 5.0 ? 0 : phaseProgress >= 5.0 && phaseProgress < 25.0 ? 1 : phaseProgress >= 25.0 && phaseProgress < 45.0 ? 2 : phaseProgress >= 45.0 && phaseProgress < 55.0 ? 3 : phaseProgress >= 55.0 && phaseProgress < 75.0 ? 4 : phaseProgress >= 75.0 && phaseProgress < 95.0 ? 5 : 0;
                    // the six phases wrap around in both directions
                    if (forward) {
                        posStatus = posStatus == 5 ? 0 : posStatus + 1;
                    } else {
                        posStatus = posStatus == 0 ? 5 : posStatus - 1;
                    }

                    // Snaps progress into the new bucket so the next sort returns the same index.
                    // For example, backward from 2.0 (index 0) wraps to 5 and stores 85.0, which
                    // falls inside 75..95.
                    switch (posStatus) {
                        case 0:
                            phaseProgress = 0.0;
                            break;
                        case 1:
                            phaseProgress = 12.0;
                            break;
                        case 2:
                            phaseProgress = 35.0;
                            break;
                        case 3:
                            phaseProgress = 50.0;
                            break;
                        case 4:
                            phaseProgress = 65.0;
                            break;
                        case 5:
                            phaseProgress = 85.0;
                            break;

                    }

                }
            }

            // PHASES sets its mode index but returns its bucket index rather than a stored
            // position.
            modeIndex = 5;


        } else if (category == AstroTables.Category.SUNDAY) {
            sundayPosition = keepPosition ? sundayPosition : toIntentValue ? sundayValue : forward ? sundayMax < sundayPosition + incrementStep ? sundayMax : sundayPosition + incrementStep : sundayMin > sundayPosition - incrementStep ? sundayMin : sundayPosition - incrementStep;
            modeIndex = 6;
            posStatus = sundayPosition;
        }

        // Applies to every category. For example, MIZ position 4 with the variant set and
        // apasBefPritValue true returns 104. apasFlag is replaced even when the new value is
        // false, and getEntry receives it either way.
        if (apasBefPritFlag == AstroTables.Variant.APASBEFPRIT) {
            apasFlag = apasBefPritValue;
            if (apasFlag) {
                posStatus = posStatus + 100;
            }
        }
        return posStatus;
    }

    @Override
    protected void onStatusChanged(int status) {

        // Any status other than 0, 1 or 2 changes nothing on screen.
        if (status == 0) {
            // In view mode the header strip and view panel show. The keyboard is closed through
            // editText's window token even though the edit panel is hidden.
            headerLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            viewLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            // hide keyboard
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } else if (status == 1) {
            // Entering edit mode first offers alertBox.showGift. The keyboard call below flips the
            // keyboard's state, so it opens the keyboard only when it was closed.
            alertBox.showGift(this, prefs);
            headerLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            viewLayout.setVisibility(View.GONE);
            // show keyboard
            inputMethodManager.toggleSoftInput(0, 0);
        } else if (status == 2) {
            // Progress mode hides the header and both panels, and leaves only the progress strip
            // visible.
            headerLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            viewLayout.setVisibility(View.GONE);
        }

    }

    protected void setLineVisible(int type) {
        // Type 0 shows line1 and type 1 hides it; other values leave it as it is. Both callers
        // pass 0 for the expanded state.
        if (type == 0) {
            line1Layout.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            line1Layout.setVisibility(View.GONE);
        }

    }

    public void showNewsDialog(final Context context, final String packageName) {
        // Does nothing while an earlier dialog is still showing, so repeated calls do not stack
        // dialogs.
        if (newsDialog == null || !newsDialog.isShowing()) {
            // Randomly swap the order of the two buttons
            int swap = rand.nextInt(2);
            DialogInterface.OnClickListener shopclik1 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    VoidMoonApplication.openStoreListing(context, packageName);
                }
            };
            DialogInterface.OnClickListener shopclik2 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            };
            String[] buttonstitle = {VoidMoonApplication.getLocalized(this, "TryAgainCurrentApp"), VoidMoonApplication.getLocalized(this, "openOnGooglePlay")};
            DialogInterface.OnClickListener[] buttonslistener = {shopclik2, shopclik1};
            // With swap 0 the positive button is the retry title, which only dismisses, and the
            // negative button opens the store listing. Swap 1 exchanges titles and listeners
            // together, so each label keeps its own action.
            String title = swap == 1 ? buttonstitle[1] : buttonstitle[0];
            String title2 = swap == 1 ? buttonstitle[0] : buttonstitle[1];
            DialogInterface.OnClickListener listener = swap == 1 ? buttonslistener[1] : buttonslistener[0];
            DialogInterface.OnClickListener listener2 = swap == 1 ? buttonslistener[0] : buttonslistener[1];
            // Not cancelable, so it closes only through its two buttons or the shop button inside
            // its view.
            newsDialog = (new AlertDialog.Builder(context)).create();
            newsDialog.setCancelable(false);
            View v = View.inflate(context, R.layout.onews, null);
            TextView t = (TextView) v.findViewById(R.id.newstitle);
            TextView c = (TextView) v.findViewById(R.id.newstext);
            Button opennews = (Button) v.findViewById(R.id.btnopennews);
            LinearLayout tbwrapper = (LinearLayout) v.findViewById(R.id.tbwrapper);
            Button shop = (Button) v.findViewById(R.id.btnshop);
            // The shared onews layout is cut down to the message text and the shop button. The
            // title, the open-news button and the toggle wrapper are hidden.
            shop.setVisibility(View.VISIBLE);
            opennews.setVisibility(View.GONE);
            t.setVisibility(View.GONE);
            tbwrapper.setVisibility(View.GONE);
            c.setText(VoidMoonApplication.getLocalized(this, "installorgetorretry"));
            shop.setText(VoidMoonApplication.getLocalized(this, "freeofcharge"));
            shop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View onclkarg0) {
                    // The in-dialog shop button closes the dialog and then starts AVideo through
                    // openVideo.
                    if (newsDialog != null && newsDialog.isShowing()) newsDialog.dismiss();
                    openVideo();
                }
            });
            newsDialog.setView(v);
            newsDialog.setButton(DialogInterface.BUTTON_POSITIVE, title, listener);
            newsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, title2, listener2);
            newsDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click except back and shop first calls startGoogleService before the switch acts
        // on the view.
        if (v.getId() != R.id.btnbck && v.getId() != R.id.btnshop)
            VoidMoonApplication.startGoogleService(this);

        switch (v.getId()) {
            case R.id.btnexpand:
                VViewTB tb = (VViewTB) v;
                // wasExpanded is the state from isChecked before the toggle is flipped. Everything
                // below acts on the new state !wasExpanded.
                boolean wasExpanded = tb.isChecked();
                tb.setChecked(!wasExpanded);
                tb.refreshText();
                setLineVisible(wasExpanded ? 1 : 0);
                // Moves only the side bars and the scroll area for the new state, without a full
                // onSizeChanged pass.
                updateLayoutForToggle(!wasExpanded);
                break;
            case R.id.TBLight:
                VViewTB lightTb = (VViewTB) v;
                boolean wasLit = lightTb.isChecked();
                lightTb.setChecked(!wasLit);
                lightTb.refreshText();
                // The keep-screen-on window flag follows the new checked state: it is added when
                // the toggle turns on and cleared when it turns off.
                if (!wasLit) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case R.id.TBsign:
                // Reads the state without flipping it. Unchecked starts sign-in and checked asks
                // to log out. The toggle changes only through setSignedIn.
                boolean signedIn = ((VViewTB) v).isChecked();
                if (!signedIn) {
                    signIn(false);
                } else {
                    showLogoutDialog();
                }
                break;
            case R.id.tblockorigcontent:

                toggleLock();
                break;
            case R.id.btnb:
                // decrease step
                deselectLock();

                // The lock has just been put back to state 0, so the rebuilt entry is tested
                // against flag 0. With toIntentValue and keepPosition both false, this is a real
                // backward step; the forward case below is the same.
                updateView(false, false, false);
                break;
            case R.id.btnf:
                // increase step
                deselectLock();
                updateView(false, true, false);
                break;
            case R.id.btnplus:
                // Reads the size in use, then clamps. At 74 px, plus gives 75 rather than 76. The
                // same way, minus at 10 px gives 9.
                currentScale = textView.getTextSize();
                currentScale = maxScale < currentScale + smallChange ? maxScale : currentScale + smallChange;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentScale);
                break;
            case R.id.btnminus:
                currentScale = textView.getTextSize();
                currentScale = minScale > currentScale - smallChange ? minScale : currentScale - smallChange;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentScale);
                break;
            case R.id.btnimprovetranslation:
                // A host with a third name goes straight to editing when connected, and shows the
                // login prompt otherwise. A host without a third name sends null to loadPage,
                // which shows the news dialog.
                if (VoidMoonApplication.syncHost != null && VoidMoonApplication.syncHost.getNames()[2] != null) {
                    if (VoidMoonApplication.syncHost.isConnected()) {
                        enableEditing();
                    } else {
                        showLoginDialog();
                    }
                } else if (VoidMoonApplication.syncHost != null) {
                    loadPage(VoidMoonApplication.syncHost.getNames()[2], VoidMoonApplication.syncHost.getSelected());
                }
                break;
            case R.id.btnimprovetranslationcancel:
                // cancel editing
                if (VoidMoonApplication.syncHost != null) {
                    VoidMoonApplication.syncHost.setMode(0);
                    VoidMoonApplication.syncHost.setStage(0);
                }
                onStatusChanged(0);
                break;
            case R.id.btnimprovetranslationsave:
                showSaveDialog();
                break;
            case R.id.btnimprovetranslationreset:
                showResetDialog();
                break;
            case R.id.btnimprovetranslationsyncgoogledrive:
                showSyncDialog();
                break;
            case R.id.btninterrupt:
                // Does the same as cancel, and also calls interrupt on the host before the view
                // panel returns.
                if (VoidMoonApplication.syncHost != null) {
                    VoidMoonApplication.syncHost.setMode(0);
                    VoidMoonApplication.syncHost.setStage(0);
                    VoidMoonApplication.syncHost.interrupt();
                }
                onStatusChanged(0);
                Log.d("AAboutDescr", "btninterrupt()");
                break;
            case R.id.btnsite:
                openScreen();
                break;
            case R.id.btnshop:
                // CLEAR_TOP with request code 1. onActivityResult reads shownpositioninlist from
                // the shop's result and rebuilds the content.
                Intent shopIntent = new Intent(this, AShop.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                shopIntent.putExtra("shownpositioninlist", shownPosition);
                startActivityForResult(shopIntent, 1);
                break;
            case R.id.btnrewarded:
                // Request code 1443 marks the video result in onActivityResult.
                openVideo();
                break;
            case R.id.btnbck:
                // close
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btnddl:
                // The custom dropdown button opens the spinner's own list.
                typeSpinner.performClick();
                break;
        }
    }

    private void showSyncDialog() {
        // Both non-negative choices switch to progress mode and set host mode 2 before any work
        // starts. The positive button runs syncAll, the neutral button runs requestSync, and the
        // negative button only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(VoidMoonApplication.getLocalized(this, "SyncExplain") + VoidMoonApplication.getLocalized(this, "SyncExplainFromFree"))
                .setPositiveButton(VoidMoonApplication.getLocalized(this, "sync"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();
                        onStatusChanged(2);
                        if (VoidMoonApplication.syncHost != null) VoidMoonApplication.syncHost.setMode(2);
                        syncAll();
                    }
                })
                .setNeutralButton(VoidMoonApplication.getLocalized(this, "fromfreeapp"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();
                        onStatusChanged(2);
                        if (VoidMoonApplication.syncHost != null) VoidMoonApplication.syncHost.setMode(2);
                        requestSync();
                    }
                })
                .setNegativeButton(VoidMoonApplication.getLocalized(this, "notnow"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    private void showResetDialog() {
        // Reset all passes true and reset current passes false to syncHost.reset. The entry is
        // then rebuilt at the current positions, because keepPosition takes precedence over
        // toIntentValue.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(VoidMoonApplication.getLocalized(this, "ResetExplain"))
                .setPositiveButton(VoidMoonApplication.getLocalized(this, "resetall"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();
                        setResetFlag(true);
                        updateView(true, true, true);
                    }
                })
                .setNeutralButton(VoidMoonApplication.getLocalized(this, "resetcurrent"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();
                        setResetFlag(false);
                        updateView(true, true, true);
                    }
                })
                .setNegativeButton(VoidMoonApplication.getLocalized(this, "notnow"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
        builder.show();
    }

    private void showSaveDialog() {
        String messageKey;
        // The warning text is used when getAction reports a nonzero value.
        if (VoidMoonApplication.syncHost != null && VoidMoonApplication.syncHost.getAction() != 0) messageKey = "SaveNewDataWarning";
        else messageKey = "SaveNewData";

        // Cancel only closes the dialog. The editor stays open with its text unchanged.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(VoidMoonApplication.getLocalized(this, messageKey))
                .setPositiveButton(VoidMoonApplication.getLocalized(this, "Save"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();
                        if (VoidMoonApplication.syncHost != null) {
                            // On a successful save the screen goes to progress (mode 2) and
                            // getClient is called. Otherwise it returns to view mode and
                            // storeEditedText stores the edited text.
                            boolean flag = saveEditedText();
                            // Panel status and host mode are set to the same value, so the screen
                            // and the host agree.
                            onStatusChanged(flag ? 2 : 0);
                            VoidMoonApplication.syncHost.setMode(flag ? 2 : 0);
                            if (flag) VoidMoonApplication.syncHost.getClient();
                            else storeEditedText();
                        }
                    }
                })

                .setNegativeButton(VoidMoonApplication.getLocalized(this, "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();

                    }
                });
        dialog.show();
    }

    private void openVideo() {
        Intent intent = new Intent(this, AVideo.class);
        startActivityForResult(intent, 1443);
    }

    private void showLoginDialog() {
        // Edit anyway opens the editor without signing in. Login starts signIn and leaves the
        // editor closed.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(VoidMoonApplication.getLocalized(this, "NologinWouldYouEdit"))
                .setPositiveButton(VoidMoonApplication.getLocalized(this, "EditAnyWay"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();

                        enableEditing();
                    }
                })
                .setNeutralButton(VoidMoonApplication.getLocalized(this, "Login"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();

                        signIn(false);
                    }
                })
                .setNegativeButton(VoidMoonApplication.getLocalized(this, "Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        dialog.show();
    }

    private void enableEditing() {
        // Does nothing unless syncHost exists and info[2] is set. Mode and stage are set to 1
        // before the editor is filled and shown.
        if (VoidMoonApplication.syncHost != null && VoidMoonApplication.syncHost.getNames()[2] != null) {
            VoidMoonApplication.syncHost.setMode(1);
            VoidMoonApplication.syncHost.setStage(1);
            // getSelected chooses which category label appears under the host's first name in the
            // neck header.
            showEditor(VoidMoonApplication.syncHost.getNames(), VoidMoonApplication.syncHost.getSelected());
            onStatusChanged(1);
        }
    }

    private void deselectLock() {
        // The label is not refreshed here. loadPage refreshes it after the rebuild when the
        // entry's flag for state 0 is set.
        lockContentToggle.setSelected(0);
        mLockState = lockContentToggle.getSelected();
    }

    private void resetLock() {
        lockContentToggle.setSelected(0);
        // Unlike deselectLock, this also runs refreshText on the toggle after resetting it to 0.
        lockContentToggle.refreshText();
        mLockState = lockContentToggle.getSelected();
    }

    private void toggleLock() {
        // Advances the toggle through selectNext, reads its new state, and rebuilds the
        // content for it.
        lockContentToggle.selectNext();
        mLockState = lockContentToggle.getSelected();
        // keepPosition is true, so only the new lock state changes what getEntry returns.
        updateView(true, true, true);
    }

    @Override
    protected void storeEditedText() {

        // With no host the editor text is not kept anywhere.
        if (VoidMoonApplication.syncHost != null)
            VoidMoonApplication.syncHost.setEditedText(editText.getText().toString());
    }

    private void reloadLock() {
        // Called from applyData when the entry's flag for the current lock state is false. Each
        // call moves the toggle one state on and rebuilds, which comes back through applyData.
        toggleLock();
    }

    private void syncAll() {
        if (VoidMoonApplication.syncHost != null) VoidMoonApplication.syncHost.syncAll();
    }

    protected void requestSync() {
        if (VoidMoonApplication.syncHost != null) VoidMoonApplication.syncHost.requestSync();

    }

    private void setResetFlag(boolean isAll) {

        if (VoidMoonApplication.syncHost != null) VoidMoonApplication.syncHost.reset(isAll);
    }

    private boolean saveEditedText() {
        // textView shows the edited text whatever the save result. The save key is positionKeys at
        // the current spinner position, and without a host the result is false.
        String str = editText.getText().toString();
        boolean flag = false;
        if (VoidMoonApplication.syncHost != null) flag = VoidMoonApplication.syncHost.save(AstroTables.positionKeys[shownPosition], str);
        textView.setText(str);
        return flag;

    }

    // TAB METHODS
    private void setModeAndRefresh(final int mode) {
        if (VoidMoonApplication.syncHost != null) {
            // Host mode and stage are set to the same value at once, on the caller's thread. Only
            // the panel change is deferred to the UI thread.
            VoidMoonApplication.syncHost.setMode(mode);
            VoidMoonApplication.syncHost.setStage(mode);
        }

        // Posted to the UI thread so resetMode and switchMode may be called from any thread.
        // Mode 0 also resets the lock.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onStatusChanged(mode);
                if (mode == 0) resetLock();
            }
        });
    }

    @Override
    protected void resetMode() {
        setModeAndRefresh(0);
    }

    @Override
    protected void switchMode(int id) {
        setModeAndRefresh(id);
    }

    @Override
    protected void showEditor(String[] info, int selPos) {
        // info needs at least seven entries: info[0] above the category label forms the neck
        // header, and info[6] becomes the editor text. selPos must be a valid index into
        // shownCategories.
        neckView.setTextOpt(true, info[0] + "\n" + shownCategories[selPos]);
        editText.setText(info[6]);
    }

    @Override
    protected void updateView(boolean toIntentValue, boolean forward, boolean keepPosition) {
        // Steps first, so modeIndex and every position are up to date when they go to getEntry.
        int position = stepPosition(toIntentValue, forward, keepPosition);
        int lang = 0;
        // The language index is the position of currentLangName in langNames, or 0 when it is not
        // found.
        for (int i = 0; i < VoidMoonApplication.langNames.length; i++) {
            if (VoidMoonApplication.langNames[i].equals(VoidMoonApplication.currentLangName)) {
                lang = i;
                break;
            }
        }
        int cid;
        // Selected item id 1 maps to cid 0, and every other id maps to 1.
        if (typeSpinner.getSelectedItemId() == 1) cid = 0;
        else cid = 1;
        // Without a host nothing is fetched or shown, but the flag and the scroll reset below
        // still run.
        if (VoidMoonApplication.syncHost != null)
            applyData(VoidMoonApplication.syncHost.getEntry(this, 1, modeIndex, position, lang, cid, 0, shownPosition, mizPosition, mdPosition, tatPosition, plhsPosition, nakPosition, sundayPosition, (float) phaseProgress, apasFlag, mLockState, pm));

        // From here on, spinner selections rebuild the content. The text scrolls back to the top
        // for each new entry.
        setToNewPos = true;
        scrollView.scrollTo(0, 0);

    }

    @Override
    protected void onEntryChanged(int lockState, ItemSelection state) {
        // Takes the lock state supplied with the entry before applying it, so applyData tests the
        // matching flag.
        this.mLockState = lockState;
        applyData(state);

    }

    /**
     * state.names needs at least 3 entries and state.checked at least mLockState + 1. The log line
     * also reads flags 0–2.
     */
    protected synchronized void applyData(ItemSelection state) {
        String[] s = state.names;
        boolean[] f = state.checked;
        headView.setTextOpt(true, s[0]);
        textView.setText(s[1]);

        // The reward label is rebuilt with the current counter on every applied entry.
        rewardedButton.setText(localize("Reward", 0x12e) + " " + VoidMoonApplication.rewardedVideoCounter);
        mCanLoadRewarded = s[2] != null;

        Log.d("AAboutDescr", mLockState + " [ " + f[0] + ", " + f[1] + ", " + f[2] + "]");

        // If the flag for the current state is set, loadPage brings the toggle in line with
        // mLockState. Otherwise reloadLock advances the toggle and rebuilds, which calls this
        // method again on the same thread.
        if (f[mLockState]) {
            loadPage(s[2], shownPosition);
        } else reloadLock();

    }


    @Override
    protected void showEntry(String[] result, int selected) {
        // Shows a supplied result instead of one from getEntry, so result needs at least three
        // entries. The spinner position is stored before the spinner is moved to it.
        headView.setTextOpt(true, result[0]);
        textView.setText(result[1]);
        loadPage(result[2], selected);
        this.shownPosition = selected;
        setToNewPos = false;
        typeSpinner.setSelection(this.shownPosition);

    }

    private void loadPage(String id, int type) {

        // A null id shows the news dialog: type 0 uses the fixed ru.ps.vm package name and other
        // types use newsKeys[type]. Then nextInt(100) < 8 holds for 8 of its 100 values, giving
        // the interstitial an 8 in 100 chance.
        if (id == null) {
            if (type == 0) showNewsDialog(this, "ru.ps.vm");
            else showNewsDialog(this, AstroTables.newsKeys[type]);
            if (rand.nextInt(100) < 8) showInterstitial(true);
        }

        // Whatever the id, the toggle's state and label are brought back in line with mLockState.
        lockContentToggle.setSelected(mLockState);
        lockContentToggle.refreshText();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onServiceDestroyed() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listener removal and hiding the keyboard follow super.onDestroy. Prefs are saved last,
        // so they hold the final size, position and lock state.
        keyboardLayout.removeKeyboardListener(this);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        savePrefs();
    }

    private void savePrefs() {
        // Reads the size in use, so the stored value matches the screen. commit writes
        // synchronously, so the values are stored before this returns.
        currentScale = textView.getTextSize();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("textsize", currentScale);
        editor.putInt("shownpositioninlist", shownPosition);
        editor.putInt("ISTBGOOGLEDRIVEBLOCKCONTENT_INT", mLockState);
        editor.commit();
    }

    private void saveShownPosition() {
        // Stores only the spinner position, at once on every selection rather than only in
        // onDestroy.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("shownpositioninlist", shownPosition);
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. Code 1 is the shop, which returns a spinner position
        // that is applied before the rebuild. Code 1443 is the video, which rebuilds only when the
        // last entry had no third name.
        if (resultCode == RESULT_OK) {
            if (requestCode != 1) {
                if (requestCode == 1443 && !mCanLoadRewarded) {
                    updateView(true, true, true);
                }
            } else {
                shownPosition = data.getIntExtra("shownpositioninlist", shownPosition);
                typeSpinner.setSelection(shownPosition);
                updateView(true, true, true);
            }
        }
    }

    @Override
    protected void setSignedIn(boolean signedIn) {
        signToggle.setChecked(signedIn);
        if (layoutComplete) {
            signToggle.refreshText();
        }
    }

    @Override
    protected void onSignedIn() {
        setSignedIn(true);
    }

    @Override
    protected void onSignedOut() {
        setSignedIn(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so the receiver is registered exactly while
        // the activity is resumed.
        IntentFilter filter = new IntentFilter("ru.ps.vm.resultant.broadcast");
        registerReceiver(resultReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, so this call depends on the
        // registration in onResume.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

        Log.d("AAboutDescr", "onItemSelected()");

        // Positions 5 to 16 warn unless the category is MIZ, and positions above 16 warn unless it
        // is MD. For example, position 20 with category TAT shows the MD message. The position is
        // taken either way.
        if (category != AstroTables.Category.MIZ && position >= 5 && position <= 16) {
            showModeWarning(AstroTables.Category.MIZ);
        } else if (category != AstroTables.Category.MD && position > 16) {
            showModeWarning(AstroTables.Category.MD);
        }


        this.shownPosition = position;
        saveShownPosition();
        // Positions are kept (keepPosition) while getEntry receives the new spinner position.
        if (setToNewPos) {
            updateView(true, true, true);
        }
        setToNewPos = true;
    }

    private void showModeWarning(AstroTables.Category category) {
        Log.d("AAboutDescr", "showWarningMessage()");
        String name;
        // MIZ uses the MooninZodiacMSG name and any other category uses LunardayMSG. The same name
        // appears twice in the message.
        if (category == AstroTables.Category.MIZ) {
            name = "MooninZodiacMSG";
        } else name = "LunardayMSG";
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(VoidMoonApplication.getLocalized(this, "msgisfor") + ": " + VoidMoonApplication.getLocalized(this, name) + ". " + VoidMoonApplication.getLocalized(this, "pleasereopen") + ": " + VoidMoonApplication.getLocalized(this, name))
                .setPositiveButton(VoidMoonApplication.getLocalized(this, "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.dismiss();

                    }
                });

        builder.show();
    }


    @Override
    protected void onSizeChanged(int w, int h) {

        Log.d("AAboutDescr", "onLoaded()");
        // True when width is less than height; computeSizes applies the same test to the same
        // values.
        boolean landscape = w < h;
        float availWidth = w;
        float availHeight = h;

        // dsizes holds the line height gp, the side width lp, the content height gs and the second
        // width rp, in that order.
        float[] dsizes = computeSizes(availWidth, availHeight);

        float gp = dsizes[0];
        float lp = dsizes[1];
        float gs = dsizes[2];
        float rp = dsizes[3];

        // Splits the side width into three slots, for the light toggle, the edit button and the
        // expand toggle.
        float ls = lp / 3f;

        // Full strip width for the header, bottom and edit lines: the side width alone when
        // landscape is true, and the side plus the second width otherwise.
        float mrp = landscape ? lp : lp + rp;

        // The neck width is mrp times goldenRatioInverse. Half of what remains becomes rnsiderp,
        // the width of the cancel and save slots on either side.
        float ffcalc = (float) (mrp * Math.pow(VoidMoonApplication.goldenRatioInverse, 1));


        // hs divides mrp into five header slots and ms divides lp into five control slots.
        // Controls are centred at 0.5, 1.5 and so on up to 4.5 of a slot.
        float hs = mrp / 5f;
        float ms = lp / 5f;
        float rnsiderp = (mrp - ffcalc) * 0.5f;

        // Read here so the side bars and the visibility of line1 match the expand toggle.
        boolean eb = expandToggle.isChecked();

        // The progress and header lines share the same top strip; onStatusChanged shows only one
        // of them at a time.
        progressLayout.setBounds(0, 0, mrp, gp);
        progressLayout.applyPosition();
        headerLayout.setBounds(0, 0, mrp, gp);
        headerLayout.applyPosition();
        line0Layout.setBounds(0, 0, lp, gp);
        line0Layout.applyPosition();


        layoutSideBars(landscape, eb, gp, lp, availHeight, rp);
        line4Layout.setBounds(0, 0, mrp, gp);
        line4Layout.applyPosition();
        // line5 fills the height between the top strip and the bottom line: availHeight minus two
        // line heights.
        line5Layout.setBounds(0, gp, mrp, availHeight - 2 * gp);
        line5Layout.applyPosition();
        viewLayout.setBounds(0, 0, mrp, gs);
        viewLayout.applyPosition();
        editLayout.setBounds(0, 0, mrp, gs);
        editLayout.applyPosition();

        // In the progress strip, interrupt takes slot 0 and the info text takes slot 1.
        interruptButton.setState(hs * 0.5f, gp * 0.5f, hs, gp, scaleFactor);
        infoView.setState(hs * 1.5f, gp * 0.5f, hs, gp, scaleFactor);
        interruptButton.setTextOpt(true, localize("Interrupt", VoidMoonApplication.codePointToString(0xB4)));
        infoView.setTextOpt(true, VoidMoonApplication.getLocalized(this, "inprogress") + "...");

        // Spacers cover header slots 1, 3 and 4. Being inserted at index 0, they sit beneath the
        // buttons centred in those slots.
        spacerLayoutA.setBounds(hs, 0, hs, gp);
        spacerLayoutA.applyPosition();
        spacerLayoutB.setBounds(hs * 3, 0, hs, gp);
        spacerLayoutB.applyPosition();
        spacerLayoutC.setBounds(hs * 4, 0, hs, gp);
        spacerLayoutC.applyPosition();


        // All labels are fitted together, and the single size returned (textSize) is applied to every
        // button, so they share one text size.
        VView.TextSegment[] sElements = new VView.TextSegment[9];
        sElements[0] = new VView.TextSegment(localize("Close", 180), hs, gp, true, getFont());
        sElements[1] = new VView.TextSegment(localize("SiteHelp", 179), hs, gp, true, getFont());
        sElements[2] = new VView.TextSegment(localize("Shop", 271), hs, gp, true, getFont());
        sElements[3] = new VView.TextSegment(localize("Edit", 249), ls, gp, true, getFont());
        sElements[4] = new VView.TextSegment(localize("Sync0", 266, true), ms, gp, true, getFont());
        sElements[5] = new VView.TextSegment(localize("Reset", 263), ms, gp, true, getFont());
        sElements[6] = new VView.TextSegment(localize("Cancel", 180), rnsiderp, gp, true, getFont());
        sElements[7] = new VView.TextSegment(localize("Save", 267), rnsiderp, gp, true, getFont());
        // The reward label is fitted with a three-digit number after it, so the shared size leaves
        // room for the counter.
        sElements[8] = new VView.TextSegment(localize("Reward", 4843) + " 999", hs, gp, true, getFont());
        float textSize = new VView(this).fitTextSegments(useBatch, scaleFactor, sElements);


        VView.TextSegment element = sElements[0];
        backButton.setState(hs * 0.5f, gp * 0.5f, element.w, element.h, scaleFactor);
        backButton.setTextWithSize(useBatch, textSize, true, element.t);

        element = sElements[1];
        siteButton.setState(hs * 4.5f, gp * 0.5f, element.w, element.h, scaleFactor);
        siteButton.setTextWithSize(useBatch, textSize, true, element.t);

        element = sElements[2];
        shopButton.setState(hs * 1.5f, gp * 0.5f, element.w, element.h, scaleFactor);
        shopButton.setTextWithSize(useBatch, textSize, true, element.t);

        element = sElements[8];
        rewardedButton.setState(hs * 3.5f, gp * 0.5f, element.w, element.h, scaleFactor);
        // The button shows the live counter rather than the number used for fitting.
        rewardedButton.setTextWithSize(useBatch, textSize, true, localize("Reward", 302) + " " + VoidMoonApplication.rewardedVideoCounter);

        // TBLight
        lightToggle.setState(ls * 0.5f, gp * 0.5f, ls, gp, scaleFactor);
        lightToggle.setTextWithChecked(true);
        // improve button
        element = sElements[3];
        improveButton.setState(ls * 1.5f, gp * 0.5f, element.w, element.h, scaleFactor);
        improveButton.setTextWithSize(useBatch, textSize, true, element.t);
        // expand button
        expandToggle.setState(ls * 2.5f, gp * 0.5f, ls, gp, scaleFactor);
        expandToggle.setTextWithChecked(true);
        minusButton.setState(ms * 0.5f, gp * 0.5f, ms, gp, scaleFactor);
        minusButton.setTextOpt(true, VoidMoonApplication.codePointToString(0xB7));
        plusButton.setState(ms * 1.5f, gp * 0.5f, ms, gp, scaleFactor);
        plusButton.setTextOpt(true, VoidMoonApplication.codePointToString(0xB8));


        element = sElements[4];
        // The lock toggle takes control slot 2. Minus and plus are in slots 0 and 1, and sync and
        // reset in slots 3 and 4.
        this.lockContentToggle.setState(ms * 2.5f, gp * 0.5f, ms, gp, scaleFactor);
        lockContentToggle.setTextOpt(true, "A");

        improveSyncButton.setState(ms * 3.5f, gp * 0.5f, element.w, element.h, scaleFactor);

        improveSyncButton.setTextWithSize(useBatch, textSize, true, element.t);


        element = sElements[5];
        improveResetButton.setState(ms * 4.5f, gp * 0.5f, ms, gp, scaleFactor);
        improveResetButton.setTextWithSize(useBatch, textSize, true, element.t);


        // Splits the side width by goldenRatioInverse: bislong holds the head text, and bisshort
        // halved into grp3 gives the back and forward buttons at either end.
        float bislong = (float) (lp * (Math.pow(VoidMoonApplication.goldenRatioInverse, 1)));
        float bisshort = lp - bislong;
        float grp3 = (bisshort * 0.5f);

        backwardButton.setState(grp3 * 0.5f, gp * 0.5f, grp3, gp, scaleFactor);
        backwardButton.setTextOpt(true, VoidMoonApplication.codePointToString(0xB5));
        headView.setState(grp3 + bislong * 0.5f, gp * 0.5f, bislong, gp, scaleFactor);
        headView.disableSingleLine();
        // Two lines of sample text at layout time. The real heading arrives through applyData or
        // showEntry.
        headView.setTextOpt(true, "A\nA");
        forwardButton.setState(lp - grp3 * 0.5f, gp * 0.5f, grp3, gp, scaleFactor);
        forwardButton.setTextOpt(true, VoidMoonApplication.codePointToString(0xB6));
        // Edit


        element = sElements[6];
        improveCancelButton.setState(rnsiderp * 0.5f, gp * 0.5f, element.w, element.h, scaleFactor);
        improveCancelButton.setTextWithSize(useBatch, textSize, true, element.t);
        neckView.setState(rnsiderp + ffcalc * 0.5f, gp * 0.5f, ffcalc, gp, scaleFactor);
        neckView.disableSingleLine();
        neckView.setTextOpt(true, "");
        element = sElements[7];
        improveSaveButton.setState(mrp - rnsiderp * 0.5f, gp * 0.5f, element.w, element.h, scaleFactor);
        improveSaveButton.setTextWithSize(useBatch, textSize, true, element.t);

        // The dropdown area starts at bisshort and covers the rest of the side width. Spacer D
        // covers the first bisshort on line3.
        dropdownLayout.setBounds(bisshort, 0, lp - bisshort, gp);
        dropdownLayout.applyPosition();


        dropdownSpacerLayout.setBounds(0, 0, lp - bisshort, gp);
        dropdownSpacerLayout.applyPosition();

        spacerLayoutD.setBounds(0, 0, bisshort, gp);
        spacerLayoutD.applyPosition();


        // Centred at grp3 with width bisshort, so it spans the first bisshort of its line.
        dropdownButton.setState(grp3, gp * 0.5f, bisshort, gp, scaleFactor);
        dropdownButton.setTextOpt(true, VoidMoonApplication.codePointToString(0xFC) + " " + VoidMoonApplication.codePointToString(0x103));
        signToggle.setState(hs * 2.5f, gp * 0.5f, hs, gp, scaleFactor);
        signToggle.setTextWithChecked(true);

        // Set before setLineVisible and super.onSizeChanged, so later setSignedIn calls also
        // refresh the sign label.
        layoutComplete = true;

        // line1 is shown only while expanded, the same rule as the expand click.
        setLineVisible(eb ? 0 : 1);
        super.onSizeChanged(w, h);
    }

    protected void handleIntent(Intent intent) {
    }

    private void updateLayoutForToggle(boolean expanded) {
        float availWidth = getScreenWidth();
        float availHeight = getScreenHeight();
        float[] dsizes = computeSizes(availWidth, availHeight);

        float gp = dsizes[0];
        float lp = dsizes[1];
        float rp = dsizes[3];

        boolean landscape = getScreenWidth() < getScreenHeight();
        layoutSideBars(landscape, expanded, gp, lp, getScreenHeight(), rp);
    }

    // Returns {line height, side width, content height, secondary side width}
    private float[] computeSizes(float availWidth, float availHeight) {
        boolean landscape = availWidth < availHeight;
        // When landscape is true, rp is the whole width and lp equals it. Otherwise rp is width
        // times goldenRatioInverse and lp is the rest. gp is height times goldenRatioInverse to
        // the fifth power when landscape and to the fourth power otherwise, and gs is the height
        // that remains.
        float rp = (float) (availWidth * (landscape ? 1 : Math.pow(VoidMoonApplication.goldenRatioInverse, 1)));
        float lp = landscape ? availWidth : availWidth - rp;
        float gp = (float) (availHeight * (Math.pow(VoidMoonApplication.goldenRatioInverse, 4 + (landscape ? 1 : 0))));
        float gs = availHeight - gp;
        return new float[]{gp, lp, gs, rp};
    }

    private void layoutSideBars(boolean landscape, boolean expanded, float gp, float lp, float h, float rp) {
        line1Layout.setBounds(0, gp * (expanded ? 1f : 0f), lp, gp);
        line1Layout.applyPosition();
        line2Layout.setBounds(0, gp * (expanded ? 2f : 1f), lp, gp);
        line2Layout.applyPosition();
        line3Layout.setBounds(0, gp * (expanded ? 3f : 2f), lp, gp);
        line3Layout.applyPosition();

        // When landscape is true, the scroll area sits below the bars; for example, expanded with
        // gp 100 and h 1000 it starts at 400 with height 500. Otherwise it fills the rp column
        // right of lp, with height h minus one row.
        scrollLayout.setBounds(
                landscape ? 0 : lp,
                landscape ? gp * (expanded ? 4f : 3f) : 0,
                landscape ? lp : rp,
                h - (landscape ? gp * (expanded ? 5f : 4f) : gp * 1f)
        );
        scrollLayout.applyPosition();
    }

    @Override
    protected void startAlphaAnim() {
        // Pulses the five spacer layouts created in onCreate; stopAlphaAnim stops the same five.
        spacerLayoutA.startPulse();
        spacerLayoutB.startPulse();
        spacerLayoutC.startPulse();
        dropdownSpacerLayout.startPulse();
        spacerLayoutD.startPulse();
    }

    @Override
    protected void stopAlphaAnim() {
        spacerLayoutA.stopPulse();
        spacerLayoutB.stopPulse();
        spacerLayoutC.stopPulse();
        dropdownSpacerLayout.stopPulse();
        spacerLayoutD.stopPulse();
    }


    /**
     * Fits the content line into the given height.
     * @param diff available height
     * @return the line height
     */
    private float fitContentLine(float diff)
    {
        float availWidth = getScreenWidth();
        float availHeight = getScreenHeight();
        float[] size = computeSizes(availWidth, availHeight);
        // line5 gets what is left of diff after the top strip and the bottom line, each one gp
        // tall. For example, diff 900 with gp 60 gives 780.
        line5Layout.setHeightM(diff - 2 * size[0]);
        line5Layout.applyPosition();

        return size[0];
    }

    @Override
    public void onKeyboardShown(int oldHeight, int visibleHeight) {


        Log.d("AAboutDescr", "onKeyboardShown(): [" + oldHeight + ", " + visibleHeight + "]");

        // The first callback only sets keyboardSeen below.
        if (keyboardSeen) {
            // diff is the change in visible height. While line5's height is still larger than that
            // change, line5 is fitted to the visible height. Otherwise the header, bottom line and
            // line5 each take a third of it; for example, 900 gives 300 each.
            float diff = visibleHeight - oldHeight;
            float prevDiff = line5Layout.getHeightM();
            if (prevDiff - diff > 0) {
                fitContentLine(visibleHeight);
            } else {
                headerLayout.setHeightM(visibleHeight / 3f);
                line4Layout.setHeightM(visibleHeight / 3f);
                line5Layout.setHeightM(visibleHeight / 3f);
                headerLayout.applyPosition();
                line4Layout.applyPosition();
                line5Layout.applyPosition();
            }
        }

        keyboardSeen = true;
    }

    @Override
    public void onKeyboardHidden(int oldHeight, int visibleHeight) {

        Log.d("AAboutDescr", "onKeyboardHidden(): [" + oldHeight + ", " + visibleHeight + "]");
        if (keyboardSeen) {
            // Fits line5 to the full visible height and sets the header and bottom line back to
            // one line height gp each.
            float gp = fitContentLine(visibleHeight);
            // just refresh to appropriate height
            headerLayout.setHeightM(gp);
            line4Layout.setHeightM(gp);
            headerLayout.applyPosition();
            line4Layout.applyPosition();
        }

        keyboardSeen = true;

    }


    @Override
    protected void stashEditText() {

        // The edit text is stashed only in edit mode (mode 1). restoreEditText writes it back
        // under the same condition.
        if (VoidMoonApplication.syncHost != null && VoidMoonApplication.syncHost.getMode() == 1) stashedEditText = editText.getText().toString();
    }

    @Override
    protected void restoreEditText() {
        if (VoidMoonApplication.syncHost != null && VoidMoonApplication.syncHost.getMode() == 1 && stashedEditText != null) {
            editText.setText(stashedEditText);
        }
        // The stash is cleared after each restore attempt, whether or not it was written back.
        stashedEditText = null;
    }

    @Override
    protected void showMessage(String msg) {
        // Messages go to the progress strip's info text and replace the in-progress label set in
        // onSizeChanged.
        infoView.setText(msg);
    }
}
