/*
 * Runs a three-page introduction slider. SliderAdapter builds the pages from header and
 * description string resources, and the screen adds a row of dot indicators and forward and back
 * buttons. onCreate wires the adapter, the dots and the page-change listener. The listener records
 * mCurrentPage, redraws the dots and restyles the buttons, and the click handlers and
 * onBackPressed use mCurrentPage to move the pager. Pressing forward on the last page stores false
 * under "firstrunForIntroduction" in private preferences and starts MainActivity in a new task
 * that clears this one.
 */
package com.velvitra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FirstStartActivity extends AppCompatActivity {
    SharedPreferences prefs = null;
    private ViewPager mSlideViewPager;
    private LinearLayout mDotLayout;
    private TextView[] mDots;
    private SliderAdapter sliderAdapter;
    /**
     * Starts at 0 and is changed only in onPageSelected, so it follows the pager's index after
     * each page change.
     */
    private int mCurrentPage;
    private Button goOnBtn;
    private Button goBackBtn;
    /**
     * Set once the last page has been selected. From then on, moving to page 0 or 1 repaints the
     * forward button with the highlight color.
     */
    private boolean visitedPage3 =false;

    private String[] headers;
    private String[] descriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start);

        mSlideViewPager = (ViewPager) findViewById(R.id.mSlideViewPager);
        mDotLayout = (LinearLayout) findViewById(R.id.dotsLayout);

        descriptions = new String[3];
        descriptions[0]=getApplication().getString(R.string.Beschreibung1);
        descriptions[1]=getApplication().getString(R.string.Beschreibung2);
        descriptions[2]=getApplication().getString(R.string.Beschreibung3);

        headers = new String[3];
        headers[0] = getApplication().getString(R.string.Heador1);
        headers[1] = getApplication().getString(R.string.Heador2);
        headers[2] = getApplication().getString(R.string.Heador3);

         sliderAdapter = new SliderAdapter(this,headers,descriptions);
        mSlideViewPager.setAdapter(sliderAdapter);
        // onPageSelected does not fire for the initial page, so the first dots are drawn here with
        // dot 0 highlighted.
        addDotsIndicator(0);

        mSlideViewPager.addOnPageChangeListener(viewListener);


        goOnBtn = (Button) findViewById(R.id.goOnButton);
        goBackBtn = (Button) findViewById(R.id.goBackButton);

        goOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDots has 3 entries, so pages 0 and 1 advance and page 2 finishes the
                // introduction.
                if(mCurrentPage<mDots.length-1) {
                    mSlideViewPager.setCurrentItem(mCurrentPage + 1);
                }
                else{
                    prefs = getSharedPreferences("firstrunForIntroduction",MODE_PRIVATE);
                    // commit() writes the preference synchronously before MainActivity is started.
                    prefs.edit().putBoolean("firstrunForIntroduction", false).commit();
                    Intent intent = new Intent(FirstStartActivity.this,MainActivity.class);
                    // These flags start MainActivity in a fresh task and clear the current one, so
                    // back from MainActivity does not return to the introduction.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
        // The listener sets this text only on later page changes, so page 0 gets its label here.
        goOnBtn.setText(getApplication().getString(R.string.btnWeiter));

       goBackBtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               mSlideViewPager.setCurrentItem(mCurrentPage-1);
           }
       });

    }

    /**
     * Rebuilds all three dot views on each call and colors the one at position. position must be 0
     * to 2, or indexing mDots throws. The fixed count of 3 must match the adapter's pages and the
     * forward button's last-page check.
     */
    public void addDotsIndicator(int position){
        mDots = new TextView[3];
        mDotLayout.removeAllViews();

        for(int i = 0;i<mDots.length;i++){
            mDots[i] = new TextView(this);
            mDots[i].setTextSize(30);
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextColor(getResources().getColor(R.color.material_blue_grey_950));
            mDotLayout.addView(mDots[i]);
        }
        if(mDots.length>0){
            mDots[position].setTextColor(Color.parseColor("#ffbe00"));
        }
    }

    /**
     * Only onPageSelected does work. For example, selecting page 2 shows the finish text and color
     * and sets visitedPage3. Swiping back to page 1 then shows the continue text on the highlight
     * background.
     */
    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            addDotsIndicator(i);
            mCurrentPage=i;

            if(i == 0){
                goOnBtn.setEnabled(true);
                goBackBtn.setEnabled(false);
                // INVISIBLE rather than GONE keeps the back button's layout space on page 0.
                goBackBtn.setVisibility(View.INVISIBLE);
                if(visitedPage3) {
                    goOnBtn.setBackgroundColor(Color.parseColor("#ffbe00"));
                }
                goOnBtn.setText(getApplication().getString(R.string.btnWeiter));
                goBackBtn.setText("");
            }

            else if (i == mDots.length-1){
                    goOnBtn.setEnabled(true);
                    goBackBtn.setEnabled(true);
                    goBackBtn.setVisibility(View.VISIBLE);

                goOnBtn.setText(getApplication().getString(R.string.btnFinish));
                goOnBtn.setBackgroundColor(Color.parseColor("#75bf00"));
                goBackBtn.setText(getApplication().getString(R.string.btnZurück));
                visitedPage3=true;


            }else{
                goOnBtn.setEnabled(true);
                goBackBtn.setEnabled(true);
                goBackBtn.setVisibility(View.VISIBLE);
                if(visitedPage3) {
                    goOnBtn.setBackgroundColor(Color.parseColor("#ffbe00"));
                }
                goOnBtn.setText(getApplication().getString(R.string.btnWeiter));
                goBackBtn.setText(getApplication().getString(R.string.btnZurück));
            }

        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

    };

    /**
     * Steps back one page and does nothing on page 0, because super.onBackPressed() is never
     * called, so the back key cannot leave this activity.
     */
    @Override
    // To be able to return with the back key
    public void onBackPressed() {
        if(mCurrentPage != 0){
          mSlideViewPager.setCurrentItem(mCurrentPage-1);
        }
    }


    public void initDescriptionArrays(){


    }




}
