/*
 * Hosts a stack of fragments in one container and ties the toolbar to whichever fragment is on
 * top. showFragment either reuses an added fragment of the same class or adds a new one to the
 * back stack, hides the rest, and copies an ActionFragment's toolbar settings. Back presses pop
 * the topmost visible fragment, show the one beneath it, and fall through to the base back
 * handling once nothing is left. Toolbar clicks and focused-text input go to the newest resumed
 * ActionFragment. The first fragment, and any later one, is built from the className extra of the
 * incoming intent.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import app.report.ActionFragment;
import app.report.OrderListFragment4;
import app.util.BillUtils;

import com.fensatra.lite.R;

import java.util.List;

public class BaseFragmentActivity extends BaseActivity {
    /**
     * Only called from showFragment after an instanceof OrderListFragment4 check, so the cast
     * holds there; it hands the new arguments to the reused fragment and makes it reload.
     */
    private static void loadFragment(Fragment fragment,Bundle data){
        OrderListFragment4 fragment4= (OrderListFragment4) fragment;
        fragment4.readArguments(data);
        fragment4.reload();
    }
    @Override
    public void onBackPressed() {
        // exit starts true when the manager holds no fragments; the loop is then skipped and the
        // base back handling runs.
        List<Fragment> fragments= getSupportFragmentManager().getFragments();
        int position=0;
        boolean exit= BillUtils.isEmptyValue(fragments);
        if(!exit){
            FragmentTransaction transaction= getSupportFragmentManager().beginTransaction();
            int count= fragments.size();
            // Walks from the newest fragment down. Only fragments with a view count toward
            // position: 0 is the topmost one not hidden and 1 is the one beneath it.
            for (int i = count - 1; i >= 0; i--) {
                Fragment fragment=fragments.get(i);
                if(null!=fragment&&null!=fragment.getView()&&(position>0||!fragment.isHidden())){
                    // The topmost fragment is popped by its tag. showFragment uses the simple
                    // class name as both tag and back stack name, so the inclusive pop removes
                    // that entry and everything above it. If the top one has no user-visible hint,
                    // it falls to the else branch and is only hidden.
                    if(fragment.getUserVisibleHint()&&position==0){
                        getSupportFragmentManager().popBackStack(fragment.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        exit=true;
                    }else {
                        // The fragment below the top is shown and, if it is an ActionFragment, takes
                        // over the toolbar settings. Any deeper ones are hidden.
                        if(position==1){
                            transaction.show(fragment);
                            if(fragment instanceof ActionFragment){
                                applyFragmentActions((ActionFragment) fragment);
                            }
                            // Example with A beneath B: B is popped (exit true, position 1), then
                            // A is shown and exit goes back to false, so the activity stays. With
                            // only B, exit stays true and the base back handling runs.
                            exit=false;
                        }else {
                            transaction.hide(fragment);
                        }
                    }
                    position++;
                }
            }
            // No fragment with a view was found, so nothing could be popped or shown.
            if(position==0){
                exit=true;
            }
            transaction.commit();
        }
        if(exit){
            super.onBackPressed();
        }else {
            // The pop is asynchronous, so whether any fragment is still added is checked 200 ms
            // later rather than now.
            toolbar.postDelayed(this::checkFragmentsAndBack,200);
        }
    }

    /**
     * Counts fragments still added after the pending pop and transaction. If none remain, it calls
     * the base class back handling directly, so this override is not re-entered.
     */
    private void checkFragmentsAndBack(){
        List<Fragment> fragments= getSupportFragmentManager().getFragments();
        int position=0;
        for (Fragment fragment : fragments) {
            if(null!=fragment&&fragment.isAdded()){
                position++;
            }
        }
        if(position==0){
            super.onBackPressed();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Also run from onCreate on the launch intent. The className extra names the fragment
        // class built through the FragmentFactory, and the whole extras bundle becomes its
        // arguments.
        Bundle bundle= intent.getExtras();
        if(!BillUtils.isEmptyValue(bundle)){
            Fragment fragment= getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), bundle.getString("className", ""));
            fragment.setArguments(bundle);
            showFragment(fragment);
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_fragmnet_container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
    }

    @Override
    protected void onFilterClicked() {
        // Like the title and action handlers below, this forwards to the newest ActionFragment
        // that is at least RESUMED and stops at the first match; no call is made if none
        // qualifies.
        List<Fragment> fragments= getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment=fragments.get(i);
            if(fragment instanceof ActionFragment&& fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
               ((ActionFragment)fragment).onSecondaryAction();
               break;
            }
        }
    }

    @Override
    protected void setFocusedEditText(String text) {
        List<Fragment> fragments= getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment=fragments.get(i);
            if(fragment instanceof ActionFragment&& fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                ((ActionFragment)fragment).setFocusedText(text);
                break;
            }
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onTitleClicked() {
        super.onTitleClicked();
        List<Fragment> fragments= getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment=fragments.get(i);
            if(fragment instanceof ActionFragment&& fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                ((ActionFragment)fragment).onDetailsAction();
                break;
            }
        }
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        List<Fragment> fragments= getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment=fragments.get(i);
            if(fragment instanceof ActionFragment&& fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                ((ActionFragment)fragment).onPrimaryAction();
                break;
            }
        }
    }

    public void showFragment(Fragment fragment) {
        List<Fragment> fragments= getSupportFragmentManager().getFragments();
        boolean exit= BillUtils.isEmptyValue(fragments);
        FragmentTransaction transaction= getSupportFragmentManager().beginTransaction();
        if(!exit){
            // add the fragment unless an existing one can be reused
            exit=true;
            // A fragment is reused if it is the same instance, or an added, non-detached fragment
            // whose class has the same canonical name. Every other fragment is hidden.
            for (Fragment itor : fragments) {
                if(null!=itor){
                    if(fragment==itor){
                        transaction.show(itor);
                        exit=false;
                    }else {
                        if(fragment.getClass().getCanonicalName().equals(itor.getClass().getCanonicalName())
                        &&itor.isAdded()&&!itor.isDetached()){
                            transaction.show(itor);
                            exit=false;
                            // The caller's fragment is dropped in favour of the existing one. Its
                            // arguments are delivered only when the existing one is an
                            // OrderListFragment4 and the bundle is non-null.
                            Bundle bundle=fragment.getArguments();
                            if(itor instanceof OrderListFragment4){
                                if(null!=bundle){
                                    runOnUiThread(()->loadFragment(itor,bundle));
                                }
                            }
                            // From here on, fragment is the reused instance, so the toolbar
                            // settings applied below come from it.
                            fragment=itor;
                        }else {
                            transaction.hide(itor);
                        }
                    }
                }
            }
        }
        if(exit){
            // The simple class name serves as both tag and back stack name, which is what
            // onBackPressed pops by.
            transaction.add(R.id.fragment_container,fragment,fragment.getClass().getSimpleName());
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        if(fragment instanceof ActionFragment){
            applyFragmentActions((ActionFragment) fragment);
        }
        transaction.commit();
    }
    private void applyFragmentActions(ActionFragment actionFragment){
        // Copies the fragment's title, title clickability, action and filter visibility, and their
        // icons onto the toolbar.
        setTitleText(actionFragment.getFragmentTitle());
        setActionVisible(actionFragment.getShowActionView());
        setTitleClickable(actionFragment.getShowVane());
        setFilterVisible(actionFragment.getShowSecAction());
        setActionIcon(actionFragment.getActionResId());
        setFilterIcon(actionFragment.getSecActionResId());
    }
}
