/*
 * Runs a step-by-step registration flow: one step fragment at a time fills register_container, and
 * above it a bar of seven positions shows progress. onCreate reads the stored profile's
 * completed_step to decide which step to open. Each goto method swaps a new step fragment into the
 * container and records the swap on the back stack. setFragmentInstance then reads which fragment
 * is showing and sets three view variants for each bar position; it runs from initui and again on
 * every onResume. Back and the back arrow close the whole activity, except when a 2_2 step sits
 * above a 2_1 step.
 */
package com.priroza.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priroza.R;
import com.priroza.data.UserProfileData;
import com.priroza.fragment.RegisterBankAccountFragment_7;
import com.priroza.fragment.RegisterCompleteFragment_8;
import com.priroza.fragment.RegisterDriverLicense_3;
import com.priroza.fragment.RegisterNameFragment_1;
import com.priroza.fragment.RegisterNumberFragment_2_1;
import com.priroza.fragment.RegisterNumberFragment_2_2;
import com.priroza.fragment.RegisterResidenceProofFragment_4;
import com.priroza.fragment.RegisterVehicleDocumentImagesFragment_6;
import com.priroza.fragment.RegisterVehicleFragment_5;

/**
 * store and getUserProfileDataFromPrefStore are not declared here, so they come from the base
 * class; this class only reads the profile and never writes it.
 */
public class RegisterActivity extends BaseActivity {
    /**
     * The back arrow in the header; its click handler is set in initui.
     */
    private ImageView backIV;
    /**
     * Bar position n has three alternative views, tbnormalRLn, tbbigRLn and tbtickRLn;
     * setFragmentInstance shows one of the three for each position. Normal is shown for positions
     * after the current step.
     */
    private RelativeLayout tbnormalRL1, tbnormalRL2, tbnormalRL3, tbnormalRL4, tbnormalRL5, tbnormalRL6, tbnormalRL7;
    /**
     * Big is shown only for the position of the step now in the container.
     */
    private RelativeLayout tbbigRL1, tbbigRL2, tbbigRL3, tbbigRL4, tbbigRL5, tbbigRL6, tbbigRL7;
    /**
     * Tick is shown for positions before the current step, and for all seven once the completion
     * step is showing.
     */
    private RelativeLayout tbtickRL1, tbtickRL2, tbtickRL3, tbtickRL4, tbtickRL5, tbtickRL6, tbtickRL7;
    /**
     * Intent extras passed on as arguments to the first step only; either is null if the launching
     * intent did not carry it.
     */
    private String stateName, cityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initui, because every findViewById there would
        // otherwise return null.
        setContentView(R.layout.activity_register);
        stateName = getIntent().getStringExtra("StateName");
        // Resets the "cvvWrong" entry to "no" on every creation, including recreation after a
        // configuration change.
        store.saveString("cvvWrong", "no");
        cityName = getIntent().getStringExtra("CityName");
        // On a fresh launch the container is still empty here, because the step is only chosen
        // below. The setFragmentInstance call inside initui therefore leaves the bar as the layout
        // defines it, and onResume sets it later.
        initui();
        // A recreated activity keeps the step the fragment manager restored. Else, with no stored
        // profile the flow starts at step 1, otherwise it resumes at the step after completed_step.
        if (savedInstanceState != null) {
            // the restored step stays in the container
        } else if (getUserProfileDataFromPrefStore() == null) {  // REGISTER FRAGMENT 1
            // A missing profile always restarts at the name step, whatever extras were passed.
            gotoRegisterFragment1();
        } else {
            // The profile is fetched a second time instead of reusing the null-checked result, so
            // both calls must return the same data.
            UserProfileData userProfileData = getUserProfileDataFromPrefStore();
            // After step 1 the flow resumes at 2_2 and skips 2_1. 2_2 is then the only back-stack
            // entry, which the check in onBackPressed depends on.
            if (userProfileData.completed_step == 1) {  // REGISTER FRAGMENT 2_2
                gotoRegisterFragment2_2();
            } else if (userProfileData.completed_step == 2) {// REGISTER FRAGMENT 3
                gotoRegisterFragment3();
            } else if (userProfileData.completed_step == 3) {  // REGISTER FRAGMENT 4
                gotoRegisterFragment4();
            } else if (userProfileData.completed_step == 4) {// REGISTER FRAGMENT 5
                gotoRegisterFragment5();
            } else if (userProfileData.completed_step == 5) { // REGISTER FRAGMENT 6
                gotoRegisterFragment6();
            } else if (userProfileData.completed_step == 6) { // REGISTER FRAGMENT 7
                gotoRegisterFragment7();
            } else if (userProfileData.completed_step == 7) {  // REGISTER FRAGMENT 8
                // The completion step has no goto method; it is pushed inline and gets no
                // arguments.
                getSupportFragmentManager().beginTransaction().replace(R.id.register_container, new RegisterCompleteFragment_8()).addToBackStack("register").commitAllowingStateLoss();
            } else {
                // Any completed_step outside 1 to 7, such as 0 or a negative value, starts over at
                // step 1.
                gotoRegisterFragment1();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the bar on every return to the foreground. This catches a step that was
        // committed in onCreate after initui had already checked the empty container.
        setFragmentInstance();
    }

    private void initui() {
        backIV = (ImageView) findViewById(R.id.backIV);
        // This only finishes the activity; it never pops the fragment back stack, so the arrow
        // leaves the flow from any step.
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The lookups are grouped by position, 1 to 7. A view ID missing from the layout leaves
        // its field null, and setFragmentInstance would then fail with a NullPointerException.
        tbtickRL1 = (RelativeLayout) findViewById(R.id.tbtickRL1);
        tbbigRL1 = (RelativeLayout) findViewById(R.id.tbbigRL1);
        tbnormalRL1 = (RelativeLayout) findViewById(R.id.tbnormalRL1);
        tbtickRL2 = (RelativeLayout) findViewById(R.id.tbtickRL2);
        tbbigRL2 = (RelativeLayout) findViewById(R.id.tbbigRL2);
        tbnormalRL2 = (RelativeLayout) findViewById(R.id.tbnormalRL2);
        tbtickRL3 = (RelativeLayout) findViewById(R.id.tbtickRL3);
        tbbigRL3 = (RelativeLayout) findViewById(R.id.tbbigRL3);
        tbnormalRL3 = (RelativeLayout) findViewById(R.id.tbnormalRL3);
        tbtickRL4 = (RelativeLayout) findViewById(R.id.tbtickRL4);
        tbbigRL4 = (RelativeLayout) findViewById(R.id.tbbigRL4);
        tbnormalRL4 = (RelativeLayout) findViewById(R.id.tbnormalRL4);
        tbtickRL5 = (RelativeLayout) findViewById(R.id.tbtickRL5);
        tbbigRL5 = (RelativeLayout) findViewById(R.id.tbbigRL5);
        tbnormalRL5 = (RelativeLayout) findViewById(R.id.tbnormalRL5);
        tbtickRL6 = (RelativeLayout) findViewById(R.id.tbtickRL6);
        tbbigRL6 = (RelativeLayout) findViewById(R.id.tbbigRL6);
        tbnormalRL6 = (RelativeLayout) findViewById(R.id.tbnormalRL6);
        tbtickRL7 = (RelativeLayout) findViewById(R.id.tbtickRL7);
        tbbigRL7 = (RelativeLayout) findViewById(R.id.tbbigRL7);
        tbnormalRL7 = (RelativeLayout) findViewById(R.id.tbnormalRL7);

        // Runs once the views are bound, because setFragmentInstance dereferences all 21 fields.
        setFragmentInstance();

    }

    /**
     * Sets all 21 bar views from the type of the fragment in the container. For step k, tick is
     * shown before k, big at k, and normal after k. For example, RegisterDriverLicense_3 gives
     * ticks at 1 and 2, big at 3, and normal at 4 to 7.
     */
    public void setFragmentInstance(){
        // This is null when the container is empty. No branch then matches and the bar keeps its
        // current visibility.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.register_container);
        if(frag instanceof RegisterNameFragment_1){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.VISIBLE);
            tbnormalRL3.setVisibility(View.VISIBLE);
            tbnormalRL4.setVisibility(View.VISIBLE);
            tbnormalRL5.setVisibility(View.VISIBLE);
            tbnormalRL6.setVisibility(View.VISIBLE);
            tbnormalRL7.setVisibility(View.VISIBLE);

            tbbigRL1.setVisibility(View.VISIBLE);
            tbbigRL2.setVisibility(View.GONE);
            tbbigRL3.setVisibility(View.GONE);
            tbbigRL4.setVisibility(View.GONE);
            tbbigRL5.setVisibility(View.GONE);
            tbbigRL6.setVisibility(View.GONE);
            tbbigRL7.setVisibility(View.GONE);

            tbtickRL1.setVisibility(View.GONE);
            tbtickRL2.setVisibility(View.GONE);
            tbtickRL3.setVisibility(View.GONE);
            tbtickRL4.setVisibility(View.GONE);
            tbtickRL5.setVisibility(View.GONE);
            tbtickRL6.setVisibility(View.GONE);
            tbtickRL7.setVisibility(View.GONE);
        }else if(frag instanceof RegisterNumberFragment_2_1){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.GONE);
            tbnormalRL3.setVisibility(View.VISIBLE);
            tbnormalRL4.setVisibility(View.VISIBLE);
            tbnormalRL5.setVisibility(View.VISIBLE);
            tbnormalRL6.setVisibility(View.VISIBLE);
            tbnormalRL7.setVisibility(View.VISIBLE);

            tbbigRL1.setVisibility(View.GONE);
            tbbigRL2.setVisibility(View.VISIBLE);
            tbbigRL3.setVisibility(View.GONE);
            tbbigRL4.setVisibility(View.GONE);
            tbbigRL5.setVisibility(View.GONE);
            tbbigRL6.setVisibility(View.GONE);
            tbbigRL7.setVisibility(View.GONE);

            tbtickRL1.setVisibility(View.VISIBLE);
            tbtickRL2.setVisibility(View.GONE);
            tbtickRL3.setVisibility(View.GONE);
            tbtickRL4.setVisibility(View.GONE);
            tbtickRL5.setVisibility(View.GONE);
            tbtickRL6.setVisibility(View.GONE);
            tbtickRL7.setVisibility(View.GONE);

        }else if(frag instanceof RegisterNumberFragment_2_2){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.GONE);
            tbnormalRL3.setVisibility(View.VISIBLE);
            tbnormalRL4.setVisibility(View.VISIBLE);
            tbnormalRL5.setVisibility(View.VISIBLE);
            tbnormalRL6.setVisibility(View.VISIBLE);
            tbnormalRL7.setVisibility(View.VISIBLE);

            tbbigRL1.setVisibility(View.GONE);
            tbbigRL2.setVisibility(View.VISIBLE);
            tbbigRL3.setVisibility(View.GONE);
            tbbigRL4.setVisibility(View.GONE);
            tbbigRL5.setVisibility(View.GONE);
            tbbigRL6.setVisibility(View.GONE);
            tbbigRL7.setVisibility(View.GONE);

            tbtickRL1.setVisibility(View.VISIBLE);
            tbtickRL2.setVisibility(View.GONE);
            tbtickRL3.setVisibility(View.GONE);
            tbtickRL4.setVisibility(View.GONE);
            tbtickRL5.setVisibility(View.GONE);
            tbtickRL6.setVisibility(View.GONE);
            tbtickRL7.setVisibility(View.GONE);

        }else if(frag instanceof RegisterDriverLicense_3){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.GONE);
            tbnormalRL3.setVisibility(View.GONE);
            tbnormalRL4.setVisibility(View.VISIBLE);
            tbnormalRL5.setVisibility(View.VISIBLE);
            tbnormalRL6.setVisibility(View.VISIBLE);
            tbnormalRL7.setVisibility(View.VISIBLE);

            tbbigRL1.setVisibility(View.GONE);
            tbbigRL2.setVisibility(View.GONE);
            tbbigRL3.setVisibility(View.VISIBLE);
            tbbigRL4.setVisibility(View.GONE);
            tbbigRL5.setVisibility(View.GONE);
            tbbigRL6.setVisibility(View.GONE);
            tbbigRL7.setVisibility(View.GONE);

            tbtickRL1.setVisibility(View.VISIBLE);
            tbtickRL2.setVisibility(View.VISIBLE);
            tbtickRL3.setVisibility(View.GONE);
            tbtickRL4.setVisibility(View.GONE);
            tbtickRL5.setVisibility(View.GONE);
            tbtickRL6.setVisibility(View.GONE);
            tbtickRL7.setVisibility(View.GONE);

        }else if(frag instanceof RegisterResidenceProofFragment_4){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.GONE);
            tbnormalRL3.setVisibility(View.GONE);
            tbnormalRL4.setVisibility(View.GONE);
            tbnormalRL5.setVisibility(View.VISIBLE);
            tbnormalRL6.setVisibility(View.VISIBLE);
            tbnormalRL7.setVisibility(View.VISIBLE);

            tbbigRL1.setVisibility(View.GONE);
            tbbigRL2.setVisibility(View.GONE);
            tbbigRL3.setVisibility(View.GONE);
            tbbigRL4.setVisibility(View.VISIBLE);
            tbbigRL5.setVisibility(View.GONE);
            tbbigRL6.setVisibility(View.GONE);
            tbbigRL7.setVisibility(View.GONE);

            tbtickRL1.setVisibility(View.VISIBLE);
            tbtickRL2.setVisibility(View.VISIBLE);
            tbtickRL3.setVisibility(View.VISIBLE);
            tbtickRL4.setVisibility(View.GONE);
            tbtickRL5.setVisibility(View.GONE);
            tbtickRL6.setVisibility(View.GONE);
            tbtickRL7.setVisibility(View.GONE);

        }else if(frag instanceof RegisterVehicleFragment_5){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.GONE);
            tbnormalRL3.setVisibility(View.GONE);
            tbnormalRL4.setVisibility(View.GONE);
            tbnormalRL5.setVisibility(View.GONE);
            tbnormalRL6.setVisibility(View.VISIBLE);
            tbnormalRL7.setVisibility(View.VISIBLE);

            tbbigRL1.setVisibility(View.GONE);
            tbbigRL2.setVisibility(View.GONE);
            tbbigRL3.setVisibility(View.GONE);
            tbbigRL4.setVisibility(View.GONE);
            tbbigRL5.setVisibility(View.VISIBLE);
            tbbigRL6.setVisibility(View.GONE);
            tbbigRL7.setVisibility(View.GONE);

            tbtickRL1.setVisibility(View.VISIBLE);
            tbtickRL2.setVisibility(View.VISIBLE);
            tbtickRL3.setVisibility(View.VISIBLE);
            tbtickRL4.setVisibility(View.VISIBLE);
            tbtickRL5.setVisibility(View.GONE);
            tbtickRL6.setVisibility(View.GONE);
            tbtickRL7.setVisibility(View.GONE);

        }else if(frag instanceof RegisterVehicleDocumentImagesFragment_6){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.GONE);
            tbnormalRL3.setVisibility(View.GONE);
            tbnormalRL4.setVisibility(View.GONE);
            tbnormalRL5.setVisibility(View.GONE);
            tbnormalRL6.setVisibility(View.GONE);
            tbnormalRL7.setVisibility(View.VISIBLE);

            tbbigRL1.setVisibility(View.GONE);
            tbbigRL2.setVisibility(View.GONE);
            tbbigRL3.setVisibility(View.GONE);
            tbbigRL4.setVisibility(View.GONE);
            tbbigRL5.setVisibility(View.GONE);
            tbbigRL6.setVisibility(View.VISIBLE);
            tbbigRL7.setVisibility(View.GONE);

            tbtickRL1.setVisibility(View.VISIBLE);
            tbtickRL2.setVisibility(View.VISIBLE);
            tbtickRL3.setVisibility(View.VISIBLE);
            tbtickRL4.setVisibility(View.VISIBLE);
            tbtickRL5.setVisibility(View.VISIBLE);
            tbtickRL6.setVisibility(View.GONE);
            tbtickRL7.setVisibility(View.GONE);

        }else if(frag instanceof RegisterBankAccountFragment_7){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.GONE);
            tbnormalRL3.setVisibility(View.GONE);
            tbnormalRL4.setVisibility(View.GONE);
            tbnormalRL5.setVisibility(View.GONE);
            tbnormalRL6.setVisibility(View.GONE);
            tbnormalRL7.setVisibility(View.GONE);

            tbbigRL1.setVisibility(View.GONE);
            tbbigRL2.setVisibility(View.GONE);
            tbbigRL3.setVisibility(View.GONE);
            tbbigRL4.setVisibility(View.GONE);
            tbbigRL5.setVisibility(View.GONE);
            tbbigRL6.setVisibility(View.GONE);
            tbbigRL7.setVisibility(View.VISIBLE);

            tbtickRL1.setVisibility(View.VISIBLE);
            tbtickRL2.setVisibility(View.VISIBLE);
            tbtickRL3.setVisibility(View.VISIBLE);
            tbtickRL4.setVisibility(View.VISIBLE);
            tbtickRL5.setVisibility(View.VISIBLE);
            tbtickRL6.setVisibility(View.VISIBLE);
            tbtickRL7.setVisibility(View.GONE);

        }else if(frag instanceof RegisterCompleteFragment_8){
            tbnormalRL1.setVisibility(View.GONE);
            tbnormalRL2.setVisibility(View.GONE);
            tbnormalRL3.setVisibility(View.GONE);
            tbnormalRL4.setVisibility(View.GONE);
            tbnormalRL5.setVisibility(View.GONE);
            tbnormalRL6.setVisibility(View.GONE);
            tbnormalRL7.setVisibility(View.GONE);

            tbbigRL1.setVisibility(View.GONE);
            tbbigRL2.setVisibility(View.GONE);
            tbbigRL3.setVisibility(View.GONE);
            tbbigRL4.setVisibility(View.GONE);
            tbbigRL5.setVisibility(View.GONE);
            tbbigRL6.setVisibility(View.GONE);
            tbbigRL7.setVisibility(View.GONE);

            tbtickRL1.setVisibility(View.VISIBLE);
            tbtickRL2.setVisibility(View.VISIBLE);
            tbtickRL3.setVisibility(View.VISIBLE);
            tbtickRL4.setVisibility(View.VISIBLE);
            tbtickRL5.setVisibility(View.VISIBLE);
            tbtickRL6.setVisibility(View.VISIBLE);
            tbtickRL7.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Only the first step receives arguments, passing the intent's state and city under lower-case
     * keys.
     */
    private void gotoRegisterFragment1() {
        Fragment fragment = new RegisterNameFragment_1();
        Bundle bundle = new Bundle();
        bundle.putString("stateName", stateName);
        bundle.putString("cityName", cityName);
        fragment.setArguments(bundle);
        // replace removes whatever step is showing. addToBackStack records the swap under
        // "register", so every step pushed here adds one back-stack entry. commitAllowingStateLoss
        // lets the commit go through after state is saved, but the swap can then be lost if the
        // activity is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
    }

    /**
     * Pushes the first phone-number step with no arguments, on top of whatever step is showing.
     */
    private void gotoRegisterFragment2_1() {
        Fragment fragment = new RegisterNumberFragment_2_1();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
    }

    /**
     * The second phone-number step; onCreate opens it directly when completed_step is 1.
     */
    private void gotoRegisterFragment2_2() {
        Fragment fragment = new RegisterNumberFragment_2_2();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
    }

    /**
     * The goto methods for steps 3 to 7 all follow this pattern: a new fragment with no arguments,
     * a replace, and a back-stack push under "register".
     */
    private void gotoRegisterFragment3() {
        Fragment fragment = new RegisterDriverLicense_3();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
    }

    private void gotoRegisterFragment4() {
        Fragment fragment = new RegisterResidenceProofFragment_4();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
    }

    private void gotoRegisterFragment5() {
        Fragment fragment = new RegisterVehicleFragment_5();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
    }

    private void gotoRegisterFragment6() {
        Fragment fragment = new RegisterVehicleDocumentImagesFragment_6();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
    }

    private void gotoRegisterFragment7() {
        Fragment fragment = new RegisterBankAccountFragment_7();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The current step is read from the container, not from completed_step, so this reflects
        // what the user sees.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.register_container);
        // A 2_2 reached from 2_1 goes back to it; one the flow resumed at is the only entry, so
        // Back closes the screen as on the other steps.
        if (frag instanceof RegisterNumberFragment_2_2 && getSupportFragmentManager().getBackStackEntryCount() > 1) {
            // The count must be above one so that a fragment lies under 2_2 to return to. When 2_2
            // was opened directly on resume, the count is one and the activity closes instead.
            getSupportFragmentManager().popBackStack();
        } else {
            // Every other step ends the activity here. The back-stack entries for earlier steps
            // are never popped by Back, so the user cannot step back through them.
            finish();
        }
    }
}
