/*
 * Builds a navigation drawer screen. It is a DrawerLayout whose full-size content frame and
 * optional start-edge drawer frame each hold a child fragment, created or re-linked through
 * NativeHelpers with this fragment's mNativePtr. onCreateView reuses fragments that the child
 * fragment manager already holds under their tags, or creates new ones in a single transaction,
 * and then inserts the drawer layout as child 0 of the root view. After that, replaceLeftFragment
 * and replaceDrawerContentFragment swap those fragments, but only while mViewCreated is set. The
 * three-value mDrawerState drives the drawer lock mode, the home button and the hamburger-to-arrow
 * progress of the toggle drawable. The toggle listener reports open, closed and idle changes by
 * invalidating the options menu and notifying native code.
 */
package com.evdavia.mwl.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.CustomDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.Native;
import com.evdavia.mwl.R;

public class DrawerFragment extends com.evdavia.mwl.ui.Fragment {

    /**
     * The content frame is created by DrawerRootContentView with this id, and content fragments
     * are placed into it by id; the tag below lets a recreated view find the existing content
     * fragment again.
     */
    private static final int CONTENT_VIEW_ID = 0x3F000000;
    private static final String CONTENT_VIEW_TAG = "CONTENT_VIEW_ID";
    /**
     * Id of the start-edge drawer frame built in ensureLeftViewCreated; left fragments are
     * replaced into it by id and looked up by LEFT_VIEW_TAG.
     */
    private static final int LEFT_VIEW_ID = 0x3F000001;
    private static final String LEFT_VIEW_TAG = "LEFT_VIEW_ID";
    /**
     * Values for mDrawerState. Unlocked lets the drawer open by gesture or home button. Locked
     * keeps it closed and hides the home indicator. LockedWithBackButton keeps it closed, shows
     * the arrow and makes home act as back.
     */
    private static final int STATE_Unlocked = 0;
    private static final int STATE_Locked = 1;
    private static final int STATE_LockedWithBackButton = 2;
    /**
     * Created in onCreateView and null before that, which is why the public drawer methods check
     * it.
     */
    public DrawerLayout mDrawerLayout = null;
    /**
     * Created only when a left fragment exists, so it stays null for screens without a drawer;
     * every use checks for null.
     */
    public CustomDrawerToggle mDrawerToggle = null;
    private FrameLayout mLeftView = null;
    private Fragment mLeftFragment = null;
    private Fragment mContentFragment = null;
    /**
     * Set at the end of onCreateView and cleared in onDestroyView; both replace methods return
     * early while it is false.
     */
    private boolean mViewCreated = false;
    /**
     * Mirrors whether the DrawerLayout is in STATE_IDLE. The menu is invalidated only when this
     * flips, and menu items are disabled while it is false.
     */
    private boolean mIsDrawerIdle = true;
    private int mDrawerState = STATE_Unlocked;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The superclass may return no view, in which case nothing is built; the cast requires the
        // package's own ViewGroup because its mStub is adjusted below.
        ViewGroup root = (com.evdavia.mwl.ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) return null;

        ActionBarActivity activity = (ActionBarActivity)getActivity();

        // create view, init
        DrawerLayout layout = new DrawerLayout(activity);
        mDrawerLayout = layout;

        // add content view
        View contentView = new DrawerRootContentView(activity, activity.mRootViewStyle, CONTENT_VIEW_ID);
        // Clickable so that touches on the content area are consumed by this view.
        contentView.setClickable(true);
        layout.addView(contentView, new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));

        // restore left fragment (if available) create (if missing) and attach
        FragmentManager fm = getChildFragmentManager();
        // One transaction is shared by the left and content steps so both fragments are added in a
        // single commit; it stays null when both fragments were found already.
        FragmentTransaction transaction = null;

        // A fragment already registered under the tag (for example after recreation) is reused and
        // only re-linked to native code, not added again.
        Fragment leftFragment = (Fragment)fm.findFragmentByTag(LEFT_VIEW_TAG);
        if (leftFragment == null) {
            // create and attach
            mLeftFragment = NativeHelpers.createLeftPlatformFragment(this.mNativePtr, activity);
            if (mLeftFragment != null) {
                // The frame with LEFT_VIEW_ID must be in the hierarchy before the commit runs, or
                // the replace has no container to place the fragment in.
                ensureLeftViewCreated(activity);
                transaction = fm.beginTransaction();
                transaction.replace(LEFT_VIEW_ID, mLeftFragment, LEFT_VIEW_TAG);
                transaction.attach(mLeftFragment);
            }
        } else {
            // add view, attach
            ensureLeftViewCreated(activity);
            mLeftFragment = leftFragment;
            NativeHelpers.attachLeftFragmentToViewController(this.mNativePtr, activity, leftFragment);
        }

        // create and attach main content fragment
        Fragment contentFragment = (Fragment)fm.findFragmentByTag(CONTENT_VIEW_TAG);
        if (contentFragment == null) {
            // create and attach
            mContentFragment = NativeHelpers.createContentPlatformFragment(this.mNativePtr, activity);
            if (transaction == null) {
                transaction = fm.beginTransaction();
            }
            transaction.replace(CONTENT_VIEW_ID, mContentFragment, CONTENT_VIEW_TAG);
            transaction.attach(mContentFragment);
        } else {
            mContentFragment = contentFragment;
            NativeHelpers.attachContentFragmentToViewController(this.mNativePtr, activity, contentFragment);
        }

        // commit
        if (transaction != null) {
            // commit runs later on the main thread, by which time both frames are part of the
            // layout.
            transaction.commit();
        }

        // add drawer layout as the first child
        ((com.evdavia.mwl.ViewGroup)root).mStub.mSubviewIndexOffset = 1;
        root.addView(layout, 0);
        // Set last, so ensureLeftViewCreated skips syncState during creation and onPostCreate
        // performs the first sync instead.
        mViewCreated = true;

        return root;
    }

    /**
     * Builds the left frame, the toggle and its listener once per view, since the mLeftView check
     * makes repeated calls no-ops; onDestroyView clears mLeftView so the next view builds them
     * again. mDrawerLayout must already be set.
     */
    private void ensureLeftViewCreated(final ActionBarActivity activity)
    {
        if (mLeftView != null) return;

        // add fragment's view
        FrameLayout leftView = new FrameLayout(activity);
        leftView.setId(LEFT_VIEW_ID);
        mLeftView = leftView;
        // Design width scaled by Application.mScale; for example 240 at scale 2.0 gives a 480 px
        // drawer, or 300 × 2.0 = 600 px in the fullscreen toolbar style.
        float leftViewWidth = (activity.mRootViewStyle == ActivityRootView.STYLE_TOOLBAR_FULLSCREEN) ? 300.f : 240.0f;       // design width
        mDrawerLayout.addView(leftView, new DrawerLayout.LayoutParams((int)(leftViewWidth * Application.mScale), DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));

        // setup drawer layout
        DrawerArrowDrawable drawerDrawable = activity.createCustomDrawerToggleDrawable();
        // Explicit reference to the fragment for use inside the anonymous toggle subclass.
        final DrawerFragment self = this;
        mDrawerToggle = new CustomDrawerToggle(activity, mDrawerLayout, drawerDrawable,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                // After the toggle's own handling, the menu is rebuilt so items disabled while
                // open come back, and native code learns the drawer settled closed (false).
                super.onDrawerClosed(view);
                ((ActionBarActivity)self.getActivity()).supportInvalidateOptionsMenu();
                NativeHelpers.onDrawerFragmentLeftDrawerSettled(self.mNativePtr, false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Same as onDrawerClosed, but native code is told the drawer settled open (true)
                // and the rebuilt menu disables items again.
                super.onDrawerOpened(drawerView);
                ((ActionBarActivity)self.getActivity()).supportInvalidateOptionsMenu();
                NativeHelpers.onDrawerFragmentLeftDrawerSettled(self.mNativePtr, true);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // STATE_IDLE means no drag or settle animation is in progress.
                boolean idle = (newState == DrawerLayout.STATE_IDLE);
                if (self.mIsDrawerIdle != idle) {
                    self.mIsDrawerIdle = idle;
                    ((ActionBarActivity)self.getActivity()).supportInvalidateOptionsMenu();
                }
                // isDrawerClosed reads the arrow progress, so this re-animates the arrow to 1
                // whenever it sits below 1 once the drawer is idle in the back-button state.
                if (idle && self.mDrawerState == STATE_LockedWithBackButton) {
                    if (self.isDrawerClosed()) {
                        self.setDrawerProgress(1.0f, true);
                    }
                }
            }
        };
        // The toggle receives every drawer event, so its overrides above are the only listener.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // setup action bar
        mDrawerToggle.setDrawerIndicatorEnabled(mDrawerState == STATE_Unlocked || mDrawerState == STATE_LockedWithBackButton);
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(mDrawerState == STATE_Unlocked || mDrawerState == STATE_LockedWithBackButton);
        supportActionBar.setHomeButtonEnabled(mDrawerState == STATE_Unlocked || mDrawerState == STATE_LockedWithBackButton);
        // syncState is skipped in the back-button state, where the arrow is held at progress 1
        // instead.
        if (mViewCreated && mDrawerState != STATE_LockedWithBackButton) {
            mDrawerToggle.syncState();
        }

        // make sure the drawer progress is set properly on next UI iteration
        postUpdateDrawerProgress();
    }

    @Override
    public void onDestroyView()
    {
        // Cleared first so replace calls made during teardown are ignored. The left container goes
        // with the view, so a recreated view builds a new one.
        mViewCreated = false;
        mLeftView = null;
        super.onDestroyView();
    }

    /**
     * Asks native code for a new left fragment and swaps it in. A null result only removes the
     * previous fragment, leaving an empty frame, and hasLeftDrawer then reports false.
     */
    public void replaceLeftFragment()
    {
        if (!mViewCreated) return;
        ActionBarActivity activity = (ActionBarActivity)getActivity();

        // create new fragment
        Fragment previousFragment = mLeftFragment;
        {
            mLeftFragment = NativeHelpers.createLeftPlatformFragment(this.mNativePtr, activity);
            if (mLeftFragment != null) {
                ensureLeftViewCreated(activity);
            }
        }

        // replace and then remove previous fragment if any
        FragmentTransaction transaction = null;
        // Replace and remove go into one transaction so the swap is applied in a single step.
        if (mLeftFragment != null) {
            transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(LEFT_VIEW_ID, mLeftFragment);
        }
        if (previousFragment != null) {
            // remove previous fragment (if any)
            if (transaction == null) {
                transaction = getChildFragmentManager().beginTransaction();
            }
            transaction.remove(previousFragment);
        }
        if (transaction != null) {
            // A plain commit throws if the fragment's state was already saved, unlike the content
            // path below.
            transaction.commit();
        }
    }

    /**
     * Swaps the content fragment for a new one from native code and runs the transaction before
     * returning.
     */
    public void replaceDrawerContentFragment()
    {
        if (!mViewCreated) return;
        ActionBarActivity activity = (ActionBarActivity)getActivity();

        //remove tabs if any
        final ActionBar actionBar = activity.getSupportActionBar();
        // Tabs and any non-standard navigation mode are cleared so the new content fragment starts
        // from a standard action bar.
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            actionBar.removeAllTabs();
        }
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        // create new fragment
        Fragment previousFragment = mContentFragment;
        {
            mContentFragment = NativeHelpers.createContentPlatformFragment(this.mNativePtr, activity);
        }

        // replace and then remove previous fragment if any
        FragmentTransaction transaction = null;
        if (mContentFragment != null) {
            transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(CONTENT_VIEW_ID, mContentFragment);
        }
        if (previousFragment != null) {
            // remove previous fragment (if any)
            if (transaction == null) {
                transaction = getChildFragmentManager().beginTransaction();
            }
            transaction.remove(previousFragment);
        }
        if (transaction != null) {
            // commitAllowingStateLoss lets the swap go ahead even after state was saved, and
            // executePendingTransactions applies it at once so the new fragment is in place when
            // this returns.
            transaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
        }
    }

    public final boolean hasLeftDrawer()
    {
        // True whenever native code supplied a left fragment for the current view or the last
        // replacement.
        return (mLeftFragment != null);
    }

    public final void openLeftDrawer()
    {
        // Ignored in both locked states; gestures are blocked separately by updateDrawerLock.
        if (mDrawerState != STATE_Unlocked) return;

        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    public final void closeDrawers()
    {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Applies the lock mode and home-button flags, then moves the arrow. Entering the back-button
     * state animates progress to 1, leaving it animates to 0, and moving between Unlocked and
     * Locked just re-syncs. Example: Unlocked to LockedWithBackButton skips syncState and animates
     * to 1.
     */
    public void setDrawerState(int drawerState)
    {
        int previousDrawerState = mDrawerState;
        if (drawerState == previousDrawerState) return; // no change
        mDrawerState = drawerState;

        updateDrawerLock();
        // syncState would reset the drawable, so it is skipped when either state is the
        // back-button one; the animation below handles those cases.
        if (mDrawerToggle != null && mDrawerState != STATE_LockedWithBackButton && previousDrawerState != STATE_LockedWithBackButton) {
            mDrawerToggle.syncState();
        }

        if (drawerState == STATE_LockedWithBackButton && previousDrawerState != STATE_LockedWithBackButton) {
            setDrawerProgress(1.0f, true);

        }else if (drawerState != STATE_LockedWithBackButton && previousDrawerState == STATE_LockedWithBackButton) {
            // Leaving the back-button state animates to 0, and the animation's end listener then
            // syncs the toggle.
            setDrawerProgress(0.0f, true);
        }
    }

    /**
     * Posted to the main handler so it runs after the current work. The state is checked when the
     * task runs, and the arrow jumps to 1 without animation.
     */
    public void postUpdateDrawerProgress()
    {
        Native.thread_mainHandler.post(new Runnable() {
            @Override public void run()
            {
                if (mDrawerState == STATE_LockedWithBackButton) {
                    setDrawerProgress(1.0f, false);
                }
            }
        });
    }

    /**
     * Judges by the toggle drawable rather than the DrawerLayout: progress below 1 counts as
     * closed, and a missing toggle gives false.
     */
    public boolean isDrawerClosed()
    {
        if (mDrawerToggle == null) return false;
        androidx.appcompat.graphics.drawable.DrawerArrowDrawable arrowDrawable = mDrawerToggle.getDrawerArrowDrawable();
        return (arrowDrawable.getProgress() < 1.0f);
    }

    /**
     * Does nothing without a toggle. The animated path runs an ObjectAnimator on the drawable's
     * progress property from its current value; otherwise the value is set directly.
     */
    public void setDrawerProgress(float progress, boolean animated)
    {
        if (mDrawerToggle == null) return;

        androidx.appcompat.graphics.drawable.DrawerArrowDrawable arrowDrawable = mDrawerToggle.getDrawerArrowDrawable();
        if (animated) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(arrowDrawable, "progress", progress);
            anim.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once the animation ends outside the back-button state, syncState lets the
                    // toggle match the drawable to the drawer position again.
                    if (mDrawerState != STATE_LockedWithBackButton) {
                        if (mDrawerToggle != null) {
                            mDrawerToggle.syncState();
                        }
                    }
                }

                @Override public void onAnimationCancel(Animator animator) {
                    // A cancelled animation is handled like a finished one, so the drawable is not
                    // left midway.
                    if (mDrawerState != STATE_LockedWithBackButton) {
                        if (mDrawerToggle != null) {
                            mDrawerToggle.syncState();
                        }
                    }
                }

                @Override public void onAnimationRepeat(Animator animator) {}
            });
            anim.start();
        } else {
            arrowDrawable.setProgress(progress);
        }
    }

    /**
     * Any state other than Unlocked locks the drawer closed; the indicator and up button are shown
     * in Unlocked and LockedWithBackButton.
     */
    private void updateDrawerLock()
    {
        int drawerState = mDrawerState;

        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode((drawerState == STATE_Unlocked) ?
                    DrawerLayout.LOCK_MODE_UNLOCKED :
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(drawerState == STATE_Unlocked || drawerState == STATE_LockedWithBackButton);
        }

        // instanceof is false for a null activity, so a detached fragment skips this, as does a
        // destroyed activity.
        if (getActivity() instanceof ActionBarActivity) {
            ActionBarActivity activity = (ActionBarActivity)getActivity();
            if (!activity.mIsDestroyed) {
                final ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(drawerState == STATE_Unlocked || drawerState == STATE_LockedWithBackButton);
                }
            }
        }
    }

    @Override
    public void handleOnCreateOptionsMenu(Menu menu)
    {
        // The content fragment fills the menu. Every item is then disabled while the drawer is
        // moving or open; with no content fragment the menu is left untouched.
        if (mContentFragment != null) {
            mContentFragment.handleOnCreateOptionsMenu(menu);

            if (!mIsDrawerIdle || mDrawerLayout.isDrawerOpen(Gravity.START)) {
                // disable all menu items while the drawer is moving or open
                for (int i = 0, size = menu.size(); i < size; i++) {
                    menu.getItem(i).setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // First toggle sync after creation; it is skipped in the back-button state so the arrow
        // keeps progress 1.
        if (mDrawerToggle != null && mDrawerState != STATE_LockedWithBackButton) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // The toggle is updated first, then the arrow is re-applied on the next main-thread
            // pass.
            mDrawerToggle.onConfigurationChanged(newConfig);
            postUpdateDrawerProgress();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // In the back-button state home acts as back and is handled before the toggle could react
        // to it.
        if (mDrawerState == STATE_LockedWithBackButton) {
            // in locked state, treat back button as common back button
            if (item.getItemId() == android.R.id.home) {
                getActivity().onBackPressed();
                return true;
            }
        }

        // The toggle handles home by opening or closing the drawer; any other item falls through
        // to the superclass.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleBackButtonPressed()
    {
        // close drawer if back button pressed and it is opened
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return true;
        } else {
            return super.handleBackButtonPressed();
        }
    }
}
