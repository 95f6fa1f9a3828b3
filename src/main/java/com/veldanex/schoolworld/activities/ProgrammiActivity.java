/*
 * Lists the programmes of one class, one page each, in a swipeable pager with left and right
 * arrows. The class comes as a JSON string in the "classe" extra. It is posted with the user id to
 * the programme list service, and the reply's "content" array becomes the programmi field. The
 * adapter, the arrow handlers and the empty-state logic all read that field. So programmi must be
 * set before initPager runs or an arrow is pressed, which is why the pager is set up only inside
 * the reply callback.
 */
package com.veldanex.schoolworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldanex.schoolworld.R;
import com.veldanex.schoolworld.fragments.ProgrammaPagerItem;
import com.veldanex.schoolworld.net.RESTClient;
import com.veldanex.schoolworld.net.WebServices;
import com.veldanex.schoolworld.utils.CustomTextView;
import com.veldanex.schoolworld.utils.DialogUtils;
import com.veldanex.schoolworld.utils.UserManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgrammiActivity extends BaseActivity {

    /**
     * classe is parsed from the intent extra. Its "id", "classe" and "sezione" fields drive the
     * request and the title.
     */
    private JSONObject classe, loggedUser;
    private ImageButton arrowLeft, arrowRight;
    private ViewPager mPager;
    private ContentLoadingProgressBar loader;
    private CustomTextView noContent;
    /**
     * Set only by the list reply. The adapter's count and pages come straight from it.
     */
    private JSONArray programmi;
    /**
     * Created on the first non-empty reply and reused afterwards.
     */
    private ProgrammiSliderAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programmi);

        loggedUser = UserManager.getUserData(this);
        CustomTextView titleView = (CustomTextView) findViewById(R.id.navigator_title);
        noContent = (CustomTextView) findViewById(R.id.no_content);
        mPager = (ViewPager) findViewById(R.id.programmi_pager);
        loader = (ContentLoadingProgressBar) findViewById(R.id.loader);
        arrowLeft = (ImageButton) findViewById(R.id.arrow_left);
        arrowRight = (ImageButton) findViewById(R.id.arrow_right);

        // Without a readable class extra there is nothing to show, and the screen closes.
        try {
            classe = new JSONObject(getIntent().getStringExtra("classe"));
            // For example, classe "3" and sezione "B" give the title "Classe 3 B".
            titleView.setText("Classe "+classe.optString("classe")+" "+classe.optString("sezione"));
        }catch(Exception e){
            finish();
            return;
        }
        // Runs only after classe was parsed, because the request reads its id.
        loadProgrammi();

    }


    /* Server calls */
    private void loadProgrammi() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user", loggedUser.optString("id"));
        params.put("id_classe", classe.optString("id"));
        RESTClient.doPostRequest(this, WebServices.WS_METHOD_PROGRAMMI_LISTA, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is hidden first on every reply, so it never stays over an
                        // error dialog or the empty view.
                        loader.setVisibility(View.GONE);
                        // A response without a "content" array is an error.
                        programmi = response.optJSONArray("content");
                        if (programmi == null) {
                            DialogUtils.getInstance().showGenericErrorDialog(ProgrammiActivity.this);
                            return;
                        }
                        // An empty array shows the no-content text instead of the pager.
                        if (programmi.length() == 0) {
                            noContent.setVisibility(View.VISIBLE);
                            mPager.setVisibility(View.GONE);
                        } else {
                            noContent.setVisibility(View.GONE);
                            mPager.setVisibility(View.VISIBLE);
                            initPager();
                        }

                        // The arrows appear only when there is more than one page. With zero or
                        // one page there is nowhere to move.
                        if(programmi.length()>1){
                            arrowLeft.setVisibility(View.VISIBLE);
                            arrowRight.setVisibility(View.VISIBLE);
                        }else{
                            arrowLeft.setVisibility(View.GONE);
                            arrowRight.setVisibility(View.GONE);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loader.setVisibility(View.GONE);
                        DialogUtils.getInstance().showGenericErrorDialog(ProgrammiActivity.this);
                    }
                }
        );
    }

    private void initPager() {
        // A second load reuses the adapter and asks it to refresh. Combined with getItemPosition,
        // this rebuilds every page from the new array.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        } else {
            mPagerAdapter = new ProgrammiSliderAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
        }
    }


    /* OnClick */
    public void goBack(View v) {
        onBackPressed();
    }

    public void goHome(View v) {
        Intent goHome = new Intent(getApplicationContext(), HomeActivity.class);
        goHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goHome);
    }

    public void goLeft(View v){
        int current = mPager.getCurrentItem();
        // At the first page (index 0) nothing happens.
        if(current>0){
            current--;
            mPager.setCurrentItem(current);
        }
    }

    public void goRight(View v){
        int current = mPager.getCurrentItem();
        // The last valid index is length minus one. With 3 programmes, index 2 stops further
        // moves.
        if(current<programmi.length()-1){
            current++;
            mPager.setCurrentItem(current);
        }
    }


    private class ProgrammiSliderAdapter extends FragmentStatePagerAdapter {

        public ProgrammiSliderAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // Each page gets its own programme entry, passed as a JSON string under "programma"
            // for the fragment to parse.
            JSONObject programma = programmi.optJSONObject(position);
            Fragment fragment = new ProgrammaPagerItem();
            Bundle args = new Bundle();
            args.putString("programma", programma.toString());
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public int getCount() {
            return programmi.length();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as gone on notifyDataSetChanged. The pager
            // then recreates them from the current programmi instead of keeping pages from an
            // older reply.
            return POSITION_NONE;
        }
    }


}
