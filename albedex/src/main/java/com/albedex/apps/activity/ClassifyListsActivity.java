/*
 * Shows one tab per product category of a given type, read from the local database, each tab
 * hosting a ClassifyListsFragment for that category's cid. The type extra filters the categories
 * and sets the toolbar title (1 for enterprise, otherwise person), and the cid extra picks which
 * tab opens first. The menu adds a search action that opens SearchActivity.
 */
package com.albedex.apps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.albedex.apps.R;
import com.albedex.apps.bean.Classify;
import com.albedex.apps.common.BaseActivity;
import com.albedex.apps.fragment.ClassifyListsFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 产品分类
 * Custom Classify---Section Fragments
 */

@ContentView(R.layout.activity_classify_lists)
public class ClassifyListsActivity extends BaseActivity{

    private ViewPager mViewPager;
    private SmartTabLayout mSmartTabLayout;
    /**快速索引**/
    private int mFirstPosition;

    /**分类数据**/
    private List<Classify> mClassifyDatas = new ArrayList<>();

    /**ViewPager对应Position的Cid**/
    private Map<Integer,Integer> mCursorDatas = new HashMap<>();

    /**librarys**/
    private DbUtils mDbUtils;

    /**Parameters**/
    private int mType;
    /**
     * The category to open first. When the extra is missing it is 0, which selects the first tab
     * unless some category has cid 0.
     */
    private int mCid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        init();
    }

    @Override
    public void init() {
        // The database helper must exist before initAdapter queries it.
        mDbUtils = DbUtils.create(this);

        initParameters();
        initActionBar();

        initAdapter();
    }

    private void initParameters() {
        Intent intent = getIntent();
        mType = intent.getIntExtra("type",0);
        mCid = intent.getIntExtra("cid",0);
    }

    /**
     * init the viewpager adpater
     */
    private void initAdapter() {
        try {
            ViewGroup mVg = (ViewGroup)findViewById(R.id.classify_tab);
            // Adds the tab strip layout to the classify_tab container before the pager and tab
            // views are looked up.
            mVg.addView(LayoutInflater.from(this).inflate(R.layout.tablayout_text_basic, mVg, false));

            mViewPager = (ViewPager)findViewById(R.id.classify_viewpager);
            mSmartTabLayout = (SmartTabLayout)findViewById(R.id.viewpagertab);

            // Loads the Classify rows whose type equals mType. A null or empty result leaves the
            // pager without an adapter and shows no tabs.
            mClassifyDatas = mDbUtils.findAll(Selector.from(Classify.class).where("type", "=", mType));

            if(mClassifyDatas !=null && mClassifyDatas.size() > 0){
                // A limit equal to the page count keeps every page's fragment alive once it is
                // created.
                mViewPager.setOffscreenPageLimit(mClassifyDatas.size());

                FragmentPagerItems.Creator creator = FragmentPagerItems.with(this);

                for(int i=0;i<mClassifyDatas.size();i++){
                    // The last matching index wins, and with no match the position stays 0. For
                    // example, with cids [3, 7, 9] and mCid 7, the first position is 1.
                    if(mCid == mClassifyDatas.get(i).getCid()){
                        mFirstPosition = i;
                    }

                    Bundle data = new Bundle();
                    // Each fragment receives its category's cid in its arguments bundle.
                    data.putInt("cid", mClassifyDatas.get(i).getCid());
                    creator.add(mClassifyDatas.get(i).getName(), ClassifyListsFragment.class, data);
                    // Records which cid sits at each pager position.
                    mCursorDatas.put(i,mClassifyDatas.get(i).getCid());
                }

                FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(),creator.create());
                mViewPager.setAdapter(adapter);
                mSmartTabLayout.setViewPager(mViewPager);
                // Selects the starting tab only after the adapter and the tab strip are bound.
                mViewPager.setCurrentItem(mFirstPosition);
                mSmartTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                    @Override
                    public void onPageSelected(int position) {}

                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });
            }
        } catch (DbException e) {
            // On a database error the stack trace is printed and the screen is left without tabs.
            e.printStackTrace();
        }
    }

    /**
     * init the actionbar
     */
    private void initActionBar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.person_product));

        // Type 1 shows the enterprise title, and every other type shows the person title.
        switch (mType){
            case 1:
                toolbar.setTitle(getString(R.string.enterprise_product));
                break;
            default:
                toolbar.setTitle(getString(R.string.person_product));
                break;
        }

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.to_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // The search item opens SearchActivity, then falls through to the superclass result.
        if (item.getItemId() == R.id.action_to_search) {
            Intent intent = new Intent(ClassifyListsActivity.this,SearchActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

}
