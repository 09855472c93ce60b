/*
 * Feedback screen with two tabs, each backed by a fragment shown in feedback_content, an underline
 * image that slides under the chosen tab, and a red dot driven by a stored new-message flag.
 * onCreate binds the views, queues a one-time layout listener that measures a tab button and
 * centers the underline, takes back any fragments the fragment manager restored and opens tab 0. A
 * tab click reaches onViewClicked, which animates the underline with moveIndicator and then swaps
 * fragments with showTab. The red dot lives in a static field, so updateRedDot can refresh it
 * while an instance is alive.
 */
package com.weltario.extremspeedup.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.OnClick;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.ui.fragment.MyFeedbackFragment2;
import com.weltario.extremspeedup.ui.fragment.RecordFeedbackFragment3;
import com.weltario.extremspeedup.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ============================================================================
 *
 * 意见反馈
 *
 * ============================================================================
 */
public class FeedbackSecondActivity2 extends BaseActivity {

    /**
     * This is static so updateRedDot can be called without an instance. It holds the view of the
     * last instance that ran initViews, until that instance is destroyed.
     */
    private static ImageView redDot;
    private TextView titleView;
    private TextView subtitleView;
    private Button recordButton;
    private Button myFeedbackButton;
    private ImageView myFeedbackIcon;

    /** 参数 **/
    private FeedbackSecondActivity2 activity;
    /**
     * Left inset that centers the underline image under a tab button, set by the layout listener.
     */
    private int lineOffset = 0;
    /**
     * Tab index the underline sits under; moveIndicator animates from here and then updates it.
     */
    private int currentPosition = 0;
    /**
     * Width of one tab button, which is also the distance the underline moves per tab.
     */
    private int containerWidth;
    private int lineWidth;
    /**
     * Keeps its last value when the back view is clicked, so onViewClicked moves to and shows that
     * same tab again.
     */
    private int selectedTab;
    private FragmentManager fragmentManager;
    private MyFeedbackFragment2 myFeedbackFragment;
    private RecordFeedbackFragment3 recordFeedbackFragment;
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * ==========================
     * 隐藏所有Fragment
     * ==========================
     */
    private void hideFragments(FragmentTransaction transaction) {
        // The null checks let this run before either fragment exists, as on the first showTab
        // call.
        if (myFeedbackFragment != null) {
            transaction.hide(myFeedbackFragment);
        }
        if (recordFeedbackFragment != null) {
            transaction.hide(recordFeedbackFragment);
        }
    }

    /**
     * ==========================
     * 更新小红点
     * ==========================
     */
    public static void updateRedDot() {
        SPUtils userPrefs = new SPUtils("user");
        // The flag defaults to false, so the dot is hidden when nothing has been stored.
        boolean hasMessage = userPrefs.getBoolean("new_message",false);
        // With no live instance the static view is null and the call does nothing.
        if (redDot != null) {
            redDot.setVisibility(hasMessage? View.VISIBLE:View.GONE);
        }
    }

    /**
     * ==========================
     * init all views and other things
     * ==========================
     */
    private void initViews() {
        activity = this;
        redDot = (ImageView) findViewById(R.id.iv_feedback_red_dot);
        myFeedbackButton = (Button) findViewById(R.id.btn_feedback_myfeedback);
        recordButton = (Button) findViewById(R.id.btn_feedback_record);
        myFeedbackIcon = (ImageView) findViewById(R.id.iv_feedback_myfeedback);
        titleView = (TextView) findViewById(R.id.tv_include_title);
        subtitleView = (TextView) findViewById(R.id.tv_include_subtitle);

        titleView.setText(App.getContext().getString(R.string.tv_feedback_back));
        subtitleView.setVisibility(View.GONE);

        // Runs once redDot is bound, so the dot reflects the stored flag from the start.
        updateRedDot();
    }

    /**
     *==========================
     * 延迟，等视图加载完毕后，进行下划线布局操作
     * 延迟布局，需要两个步骤：
     * 1、设置监听
     * 2、操作布局
     * ==========================
     */
    private void setupLayoutListener() {
        myFeedbackButton.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the measuring and matrix setup happen once, not on
                        // every later layout pass.
                        myFeedbackButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        //按钮的宽度，而不是ImageView的宽度
                        containerWidth = myFeedbackButton.getWidth();

                        //BitmapFactory 获得默认图片的宽度
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.feedback_choice_line);
                        // The underline bitmap is decoded only to read its width.
                        lineWidth = bmp.getWidth();
                        // Centers the line under the button: a 300px button and a 100px line give
                        // (300 - 100) / 2 = 100px; integer division drops the half pixel of an odd
                        // difference.
                        lineOffset = (containerWidth - lineWidth) / 2;
                        Matrix matrix = new Matrix();
                        matrix.postTranslate(lineOffset, 0);
                        // The offset is applied through the image matrix, so the underline starts
                        // centered under the first tab.
                        myFeedbackIcon.setImageMatrix(matrix);
                    }
                });
    }

    /**
     * ==========================
     * 点击事件，实现tab
     * ==========================
     */
    public void showTab(int position) {

        // Each call hides both fragments and then shows or adds only the chosen one, so one tab's
        // content is visible at a time.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 隐藏所有Fragment
        hideFragments(transaction);
        switch (position) {
            case 0:
                recordButton.setTextColor(Color.parseColor("#8f8fc7"));
                myFeedbackButton.setTextColor(Color.parseColor("#ffffff"));
                recordButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                myFeedbackButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                // A fragment is created and added with its position as tag on first use and only
                // shown afterwards; onCreate looks up the tags "0" and "1" to reuse restored
                // fragments instead of adding duplicates.
                if (myFeedbackFragment == null) {
                    myFeedbackFragment = new MyFeedbackFragment2();
                    transaction.add(R.id.feedback_content, myFeedbackFragment, "0");
                }else {
                    transaction.show(myFeedbackFragment);
                }
                break;
            case 1:
                myFeedbackButton.setTextColor(Color.parseColor("#8f8fc7"));
                recordButton.setTextColor(Color.parseColor("#ffffff"));
                myFeedbackButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                recordButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                if (recordFeedbackFragment == null) {
                    recordFeedbackFragment = new RecordFeedbackFragment3();
                    transaction.add(R.id.feedback_content, recordFeedbackFragment, "1");
                }else {
                    transaction.show(recordFeedbackFragment);
                }
                break;
            // Any other position leaves both fragments hidden and the button styles unchanged.
            default:
                break;
        }
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, with the risk that this change is lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedbacksecond3;
    }

    /**
     * ==========================
     * move line
     * ==========================
     */
    public void moveIndicator(int movePosition) {
        // This dimension is added to the end position only when moving to a tab other than 0.
        float line_width = this.getResources().getDimension(R.dimen.deimen_5x);
        // Start and end are button widths times the tab index; with 300px buttons, moving from tab
        // 0 to tab 1 animates from 0 to 300 plus the dimension, and moving back animates from 300
        // to 0.
        float originX = containerWidth * currentPosition, toX;
        if (movePosition == 0) {
            toX = containerWidth * movePosition;
        } else {
            toX = line_width + containerWidth * movePosition;
        }
        Animation translate = new TranslateAnimation(originX, toX, 0, 0);
        // setFillAfter keeps the underline at the end position after the 500 ms animation instead
        // of snapping back.
        translate.setFillAfter(true);
        translate.setDuration(500);
        myFeedbackIcon.startAnimation(translate);
        // Stored after the animation starts, so the next move begins from this tab.
        currentPosition = movePosition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Queued before showTab, so the underline is centered on the first layout pass.
        setupLayoutListener();

        // The fragment manager must be set before showTab(0) opens the first tab. Fragments it
        // restores after a recreation are taken up again, not added a second time.
        fragmentManager = getSupportFragmentManager();
        myFeedbackFragment = (MyFeedbackFragment2) fragmentManager.findFragmentByTag("0");
        recordFeedbackFragment = (RecordFeedbackFragment3) fragmentManager.findFragmentByTag("1");
        showTab(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only when it still points to this instance's dot, so a newer
        // instance that already ran initViews keeps its own.
        if (redDot == findViewById(R.id.iv_feedback_red_dot)) {
            redDot = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick({R.id.iv_include_back, R.id.btn_feedback_myfeedback , R.id.btn_feedback_record})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_include_back:
                finish();
                break;
            case R.id.btn_feedback_myfeedback:
                selectedTab = 0;
                break;
            case R.id.btn_feedback_record:
                selectedTab = 1;
                break;
            default:
                break;
        }
        // Runs for every handled click, including back, using the tab from the last tab click.
        moveIndicator(selectedTab);
        showTab(selectedTab);
    }
}
