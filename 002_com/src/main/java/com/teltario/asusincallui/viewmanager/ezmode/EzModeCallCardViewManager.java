/*
 * Drives a simplified in-call card: it inflates one layout, binds the primary caller's name,
 * number, photo and background, inflates a secondary caller area on first use, and lays out a
 * conference list of up to five rows. Three groups of animation share state on this object. A
 * looping ripple set is built by initRippleAnimationSet and started or stopped around it. A photo
 * swap is driven by startSwapAnimation, and its count, playing flag and deferred-stop flag are
 * read by the animation listeners and by stopSwapAnimation. Conference row entry animations are
 * run by layout listeners that compare row positions with a saved snapshot. The secondary setters
 * need showSecondary to have run, and onDestroyView cancels the animations and drops view
 * references.
 */
package com.teltario.asusincallui.viewmanager.ezmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.services.telephony.common.AsusTouchPalInfo;
import com.android.services.telephony.common.Call;
import com.android.services.telephony.common.CityId;
import com.teltario.asusincallui.AnimationUtils;
import com.teltario.asusincallui.CallCardFragment;
import com.teltario.asusincallui.CallUtils;
import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.GlowPadWrapper;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.asusincallui.viewmanager.CallCardViewManagerInterface;
import com.teltario.asusincallui.widget.CircleImageView;
import com.teltario.asusincallui.widget.sns.SnsInfoCache;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one inflated view tree for its whole life and changes only that tree. Methods are called
 * from the fragment and change view state directly, so they are expected to run on the UI thread.
 * Several methods here only log and have no other effect on this card.
 */
public class EzModeCallCardViewManager implements CallCardViewManagerInterface {

    // Views of one entry in the conference call list
    private class ConferenceListitem {
        /**
         * The row's outer group. Its visibility and translation are what the list entry animations
         * move.
         */
        ViewGroup conferenceListCaller;
        ViewGroup conferenceListPhotoContainer;
        ImageView conferenceListPhoto;
        TextView conferenceListName;
        /**
         * Shows an icon only when the entry's minBirthday is 0; showConferenceList clears it for
         * any other value.
         */
        ImageView conferenceListCake;
    }
    
    /**
     * One instance is registered on each visible row by showConferenceList when the list has
     * grown. Each records its row's X after layout into mConferenceListItemX[serialNum]. The
     * instance that finds every row of its batch moved away from the snapshot animates the list
     * and saves a new snapshot. The other instances of that batch then see the raised
     * mPreviousConferenceListCallerCount and unregister themselves. Example: the list grows from 3
     * to 4. Four listeners are added. Each writes its own slot, and the pass that finds all four
     * slots different from the 3-row snapshot runs the 4-caller animation.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private View mView; 
        /**
         * Index into both X arrays and into mConferenceListitems for the row this listener reports
         * on.
         */
        private int mSerialNum;
        /**
         * List size when the listener was added. Comparing it with
         * mPreviousConferenceListCallerCount tells whether this batch has already been handled.
         */
        private int mCallerCount;
        
        /**
         * Does not register itself. showConferenceList adds it to the row's ViewTreeObserver.
         */
        public GlobalLayoutListener(View view, int serialNum, int callerCount) {
            Log.d(TAG, "GlobalLayoutListener, GlobalLayoutListener()");
            mView = view;
            mSerialNum = serialNum;
            mCallerCount = callerCount;
        }
        
        /**
         * Can run on many layout passes. It stays registered while it waits for every row to move,
         * and removes itself only once its batch has been handled.
         */
        @Override
        public void onGlobalLayout() {
            Log.d(TAG, "GlobalLayoutListener, onGlobalLayout()");
            // Once another listener of the same batch has completed, the rest only unregister.
            if (mCallerCount <= mPreviousConferenceListCallerCount) {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                return;
            }
            // Read after layout, so the row's new position is known. Slots whose listener has not
            // yet written keep their previous value.
            mConferenceListItemX[mSerialNum] = CallUtils.getViewX(mView);
            // Right after a snapshot, each current slot equals its snapshot value. So this loop
            // keeps returning, and the listener stays registered, until every row of the batch has
            // written a new, different X on some later layout pass.
            for (int i=0; i<mCallerCount; i++) {
                if (mConferenceListItemX[i] == mOldConferenceListItemX[i]) {
                    return;
                }
            }

            // Only a list that has grown past two callers animates. Smaller growth updates the
            // snapshot without moving anything.
            if ((mCallerCount > 2) && (mCallerCount > mPreviousConferenceListCallerCount)) {
                startConferenceListAnimation(mCallerCount);
            }
            
            // Zero all five snapshot slots so that slots past the current count read 0 when the
            // next, larger batch compares against them.
            for (int i=0; i<5; i++) {
                mOldConferenceListItemX[i] = 0;
            }
            
            // The current positions become the baseline that the next growth of the list is
            // compared with.
            for (int i=0; i<mCallerCount; i++) {
                mOldConferenceListItemX[i] = mConferenceListItemX[i];
            }
            // Marks the batch as done. The other listeners of this batch take the early exit at
            // the top on their next callback.
            mPreviousConferenceListCallerCount = mCallerCount;
            
            // The listener is removed after a full pass, or by the check at the top once its batch
            // is done, so each listener drives at most one animation.
            ViewTreeObserver observer = mView.getViewTreeObserver(); 
            observer.removeOnGlobalLayoutListener(this);
        }
        
        /**
         * The newest caller is row 0, because showConferenceList fills the rows in reverse. Each
         * older row i+1 starts drawn at the screen X that row i had before the list grew, then
         * slides to its new place, while row 0 pops in by scaling. Timers stagger the pop-in by 33
         * ms behind the slides.
         */
        private void startConferenceListAnimation(int callerCount) {
            Log.d(TAG, "GlobalLayoutListener, startConferenceListAnimation()");
            
            // Calculate the offsets.
            final int[] conferenceListItemDeltaX = new int[4];
            // A TranslateAnimation offset is relative to the laid-out position. Example: the old
            // row 0 was at X 100 and the new row 1 is at 300, so the delta is 100 - 300 = -200.
            // Row 1 then starts drawn at 100, the slot it takes over from, and moves to 0 offset.
            for (int i=0; i<callerCount-1; i++) {
                conferenceListItemDeltaX[i] = mOldConferenceListItemX[i] - mConferenceListItemX[i+1];
            }
            // For three callers, row 1 slides for 217 ms. Row 2 is held at its old slot for 150 ms
            // (from and to offsets are equal) and then slides for 116 ms, so it moves after row 1
            // has mostly settled.
            if (callerCount==3) {
                // c1 and c2 animated
                mConferenceListitems.get(1).conferenceListCaller.setVisibility(View.VISIBLE);
                mConferenceListitems.get(2).conferenceListCaller.setVisibility(View.VISIBLE);
                startTransAnim(mConferenceListitems.get(1).conferenceListCaller, conferenceListItemDeltaX[0], 217);
                startTransAnim(mConferenceListitems.get(2).conferenceListCaller, conferenceListItemDeltaX[1], conferenceListItemDeltaX[1], 150);
                // Shows and scales in the new row 0 after 33 ms, so it appears once the slides
                // have begun.
                new CountDownTimer(33, 33) {
                    public void onTick(long millisUntilFinished) { }
                    public void onFinish() {
                        // Caller3 visible and enter.
                        mConferenceListitems.get(0).conferenceListCaller.setVisibility(View.VISIBLE);
                        startScale(mConferenceListitems.get(0).conferenceListCaller,0.0f, 1.1f, 151);
                    }
                }.start();
                // Starts row 2's real slide when its 150 ms hold ends.
                new CountDownTimer(150, 150) {
                    public void onTick(long millisUntilFinished) { }
                    public void onFinish() {
                        startTransAnim(mConferenceListitems.get(2).conferenceListCaller, conferenceListItemDeltaX[1], 116);
                    }
                }.start(); 
            } else 
            if (callerCount==4) {
                startTransAnim(mConferenceListitems.get(1).conferenceListCaller,conferenceListItemDeltaX[0], conferenceListItemDeltaX[0], 5);
                startTransAnim(mConferenceListitems.get(2).conferenceListCaller,conferenceListItemDeltaX[1], conferenceListItemDeltaX[1], 5);
                startTransAnim(mConferenceListitems.get(3).conferenceListCaller,conferenceListItemDeltaX[2], conferenceListItemDeltaX[2], 5);
                // Keeps the new row 0 shrunk to nothing until the 33 ms timer below scales it in.
                startScale(mConferenceListitems.get(0).conferenceListCaller,0.0f, 0.0f, 33);
                
                // Rows 1 to 3 each slide for 250 ms from the slot of the row before them.
                mConferenceListitems.get(1).conferenceListCaller.setVisibility(View.VISIBLE);
                startTransAnim(mConferenceListitems.get(1).conferenceListCaller, conferenceListItemDeltaX[0], 250);
                mConferenceListitems.get(2).conferenceListCaller.setVisibility(View.VISIBLE);
                startTransAnim(mConferenceListitems.get(2).conferenceListCaller, conferenceListItemDeltaX[1], 250);
                mConferenceListitems.get(3).conferenceListCaller.setVisibility(View.VISIBLE);
                startTransAnim(mConferenceListitems.get(3).conferenceListCaller, conferenceListItemDeltaX[2], 250);
                new CountDownTimer(33, 33) {
                    public void onTick(long millisUntilFinished) { }
                    public void onFinish() {
                        // Caller4 visible and enter.
                        mConferenceListitems.get(0).conferenceListCaller.setVisibility(View.VISIBLE);
                        startScale(mConferenceListitems.get(0).conferenceListCaller,0.0f, 1.1f, 151);
                    }
                }.start();
               
            }else
            if (callerCount==5) {
                // Same sequence as for four callers, with row 4 also sliding from row 3's old
                // slot.
                startTransAnim(mConferenceListitems.get(1).conferenceListCaller,conferenceListItemDeltaX[0], conferenceListItemDeltaX[0], 5);
                startTransAnim(mConferenceListitems.get(2).conferenceListCaller,conferenceListItemDeltaX[1], conferenceListItemDeltaX[1], 5);
                startTransAnim(mConferenceListitems.get(3).conferenceListCaller,conferenceListItemDeltaX[2], conferenceListItemDeltaX[2], 5);
                startTransAnim(mConferenceListitems.get(4).conferenceListCaller,conferenceListItemDeltaX[3], conferenceListItemDeltaX[3], 5);
                startScale(mConferenceListitems.get(0).conferenceListCaller,0.0f, 0.0f, 33);
                
                mConferenceListitems.get(1).conferenceListCaller.setVisibility(View.VISIBLE);
                startTransAnim(mConferenceListitems.get(1).conferenceListCaller, conferenceListItemDeltaX[0], 250);
                mConferenceListitems.get(2).conferenceListCaller.setVisibility(View.VISIBLE);
                startTransAnim(mConferenceListitems.get(2).conferenceListCaller, conferenceListItemDeltaX[1], 250);
                mConferenceListitems.get(3).conferenceListCaller.setVisibility(View.VISIBLE);
                startTransAnim(mConferenceListitems.get(3).conferenceListCaller, conferenceListItemDeltaX[2], 250);
                mConferenceListitems.get(4).conferenceListCaller.setVisibility(View.VISIBLE);
                startTransAnim(mConferenceListitems.get(4).conferenceListCaller, conferenceListItemDeltaX[3], 250);

                new CountDownTimer(33, 33) {
                    public void onTick(long millisUntilFinished) { }
                    public void onFinish() {
                        // Caller5 visible and enter.
                        mConferenceListitems.get(0).conferenceListCaller.setVisibility(View.VISIBLE);
                        
                        startScale(mConferenceListitems.get(0).conferenceListCaller,0.0f, 1.1f, 151);
                    }
                }.start();
               
            }
        }

        // Enter Animation use TranslateAnimation.
        private void startTransAnim(final View view, final int deltaX, final int toX, long duration) {
            Log.d(TAG, "GlobalLayoutListener, startTransAnim(View, int, int, long)");
            if (view == null) {
                return;
            }
            TranslateAnimation translate;
            // Both values are pixel offsets from the laid-out position. When deltaX equals toX,
            // the view stays displaced for the whole duration, which is how the callers above hold
            // a row in place.
            translate = new TranslateAnimation(deltaX, toX, 0, 0 );
            Interpolator interpolator = com.teltario.asusincallui.AnimationUtils.loadInterpolator(view.getContext(), android.R.anim.accelerate_decelerate_interpolator);
            translate.setInterpolator(interpolator);
            translate.setDuration(duration);
            view.startAnimation(translate);
        }
        /**
         * Moves the view from the given offset back to its laid-out position (offset 0) with an
         * accelerate-decelerate curve over duration ms.
         */
        private void startTransAnim(final View view, final int toX, long duration) {
            Log.d(TAG, "GlobalLayoutListener, startTransAnim(View, int, long)");
            if (view == null) {
                return;
            }
            TranslateAnimation translate;
            translate = new TranslateAnimation(toX, 0,0, 0);
            Interpolator interpolator = com.teltario.asusincallui.AnimationUtils.loadInterpolator(view.getContext(), android.R.anim.accelerate_decelerate_interpolator);
            translate.setInterpolator(interpolator);
            translate.setDuration(duration);
            view.startAnimation(translate);
        }
        
        /**
         * Scales about the view's centre from fromScale to toScale. When that ends, a 66 ms settle
         * from 1.1 back to 1.0 plays, which together with a toScale of 1.1 gives a small
         * overshoot.
         */
        private void startScale(final View view, final float fromScale, final float toScale, int duration) {
            Log.d(TAG, "GlobalLayoutListener, startScale()");
            if (view == null) {
                return;
            }
            final ScaleAnimation entryScaleAnimation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            final Context context = view.getContext();
            Interpolator interpolator= com.teltario.asusincallui.AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
            entryScaleAnimation.setInterpolator(interpolator);
            entryScaleAnimation.setDuration(duration);
            entryScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Animator scale down.
                    final AnimationSet exitAnimationSet = new AnimationSet(true);
                    final ScaleAnimation exitScaleAnimation = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    exitAnimationSet.addAnimation(exitScaleAnimation);
                    Interpolator interpolator = com.teltario.asusincallui.AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
                    exitAnimationSet.setInterpolator(interpolator);
                    exitAnimationSet.setDuration(66);
                    // The settle is started on row 0 directly rather than on the passed view.
                    // Every call in this file passes row 0.
                    mConferenceListitems.get(0).conferenceListCaller.startAnimation(exitAnimationSet);
                }
            });
            view.startAnimation(entryScaleAnimation);
        }
        
    }
    
    private final static String TAG = "EzModeCallCardViewManager";
    /**
     * Root of the inflated layout. Nearly every view lookup, resource read and context lookup goes
     * through it.
     */
    private final View mEzModeCallCardView;
    private final CallCardFragment mCallCardFragment;
    /**
     * Built by initRippleAnimationSet. The two photo sets and the ringer set are played together
     * by mRippleAnimationSet, which restarts itself on end.
     */
    private AnimatorSet mPhoto1AnimationSet;
    private AnimatorSet mPhoto2AnimationSet;
    private AnimatorSet mRingerAnimationSet;
    private AnimatorSet mRippleAnimationSet;
    // Primary caller info
    private TextView mPrimaryNumber;
    private TextView mPrimaryName;
    private ImageView mPrimaryPhoto;
    private ImageView mPrimaryPhotoBackground;
    private ImageView mPrimaryDim;
    private ViewGroup mPrimaryCallInfoBanner;
    private TextView mPrimaryElapsedTime;
    private ViewGroup mPrimaryPhotoContainer;
    private ImageView mAnimationPhoto1;
    private ImageView mAnimationPhoto2;
    /**
     * Set by initSwapAnimation. The primary factor is 1, the secondary factor is the secondary
     * photo height divided by the scaled primary height, and the processing factor is 95% of the
     * secondary factor.
     */
    private float mPrimarySwapAnimationScaleFactor;
    private float mSecondarySwapAnimationScaleFactor;
    private float mProcessingSwapAnimationScaleFactor;
    /**
     * Copies of the primary and secondary photo containers. They are shown and moved during a swap
     * while the real containers are hidden.
     */
    private ImageView mPrimaryPhotoBackgroundAnimation;
    private ImageView mPrimaryPhotoAnimation;
    private RelativeLayout mPrimaryPhotoContainerAnimation;
    private ImageView mPrimaryPhotoDimAnimation;
    // Secondary caller info
    private TextView mSecondaryName;
    private ImageView mSecondaryPhoto;
    private ImageView mSecondaryPhotoBackground;
    private ImageView mSecondaryPhotoBackgroundAnimation;
    private ImageView mSecondaryPhotoAnimation;
    private RelativeLayout mSecondaryPhotoContainerAnimation;
    private ImageView mSecondaryPhotoDimAnimation;
    /**
     * Touch area of the secondary card. A click is forwarded to the fragment's
     * secondaryPhotoClicked.
     */
    private ViewGroup mSecondaryClickedView;
    private ViewGroup mSecondaryCallInfoBanner;
    private ViewGroup mSecondaryCallTimeBanner;
    private TextView mSecondaryElapsedTime;
    private ViewGroup mSecondaryCallPhotoContainer;
    // Conference call info
    private ViewGroup mConferenceCallList;
    /**
     * Filled with five entries in the constructor, in the order of the numbered layout ids, but
     * only when the fragment has an activity at that time.
     */
    private List<ConferenceListitem> mConferenceListitems = new ArrayList<ConferenceListitem>();
    /**
     * Set INVISIBLE for exactly two conference callers and GONE otherwise, so it takes up space
     * only in the two-caller case.
     */
    private View mConferenceListHole;
    private ViewGroup mConferenceCallBanner;
    private TextView mConferenceCallMember;
    /**
     * Dim overlays for the five rows. They are shown for a held conference and hidden otherwise.
     */
    private ImageView mConferenceListDim1;
    private ImageView mConferenceListDim2;
    private ImageView mConferenceListDim3;
    private ImageView mConferenceListDim4;
    private ImageView mConferenceListDim5;
    
    /**
     * Built by initSwapAnimation before each swap. The caller-info animation fades the banners
     * back in, and circles 1 to 4 are the two phases of each photo copy's move.
     */
    private Animation mCallerInfoAnimation;
    private Animation mCircle1Animation;
    private Animation mCircle2Animation;
    private Animation mCircle3Animation;
    private Animation mCircle4Animation;
    /**
     * Null until showSecondary inflates the stub. Its child views stay null until then, which is
     * what the null checks in the secondary setters guard against.
     */
    private View mSecondaryCallInfo = null;
    /**
     * Last state passed to setPrimaryCallState. setPrimary reuses it because that method does not
     * take a state.
     */
    private int mCallstate = 0;
    /**
     * True from startSwapAnimation until the caller-info animation ends. While it is true, a
     * second swap is refused and stopSwapAnimation only records a request.
     */
    private boolean isSwapAnimationPlaying = false;
    /**
     * Shared by the circle1 and circle3 end listeners. The first of the pair to end sets it, the
     * second sees it set and chains the second phase, and circle2's end clears it again.
     */
    private boolean isBothAnimationFinished = false;
    /**
     * Set when stopSwapAnimation arrives mid-swap. The caller-info end listener clears it and runs
     * the stop.
     */
    private boolean requireStopSwapAnimation = false;
    /**
     * Number of swaps since the last stop. Its parity decides which copy plays which circle pair
     * and which one is brought to front, and zero means no swap is on screen.
     */
    private int mSwapAnimationCount = 0;
    /**
     * Row X positions saved after the last handled batch. The layout listeners compare new
     * positions with these and compute slide offsets from them.
     */
    private int[] mOldConferenceListItemX = new int[5];
    private int[] mConferenceListItemX = new int[5];
    private boolean isConferenceCall = false;
    /**
     * Caller count of the last animated or snapshotted batch. It decides whether
     * showConferenceList adds listeners, and hideConferenceList resets it to 0.
     */
    private int mPreviousConferenceListCallerCount = 0;
    /**
     * Set whenever showConferenceList shows a list. hideConferenceList does its full row and
     * banner reset only when it is set.
     */
    private boolean isFromConferenceCall = false;
    
    /**
     * Throws InvalidParameterException for a null fragment. Everything else is looked up once here
     * from the inflated layout, except the secondary views, which wait for showSecondary.
     */
    public EzModeCallCardViewManager(final CallCardFragment callCardFragment, final LayoutInflater inflater, 
            final ViewGroup container) {
        Log.d(TAG, "EzModeCallCardViewManager()");
        
        if (callCardFragment == null) {
            throw new InvalidParameterException("callCardFragment CANNOT be null");
        }
        
        mCallCardFragment = callCardFragment;
        // attachToRoot is false, so container only supplies layout parameters and the view is
        // returned unattached by getView.
        mEzModeCallCardView = inflater.inflate(R.layout.ez_mode_callcard, container, false);
        mPrimaryNumber = (TextView) mEzModeCallCardView.findViewById(R.id.primaryNumber);
        mPrimaryName  = (TextView) mEzModeCallCardView.findViewById(R.id.primaryName);
        // Selected state lets a long name scroll as a marquee.
        mPrimaryName.setSelected(true); // For long text marquee effect
        mPrimaryPhotoBackground = (ImageView) mEzModeCallCardView.findViewById(R.id.primaryPhotoBackground);
        mPrimaryPhoto = (ImageView) mEzModeCallCardView.findViewById(R.id.primaryPhoto);
        mPrimaryElapsedTime = (TextView) mEzModeCallCardView.findViewById(R.id.primaryElapsedTime);
        mPrimaryCallInfoBanner = (ViewGroup) mEzModeCallCardView.findViewById(R.id.primaryCallInfoBanner);
        mPrimaryPhotoContainer = (ViewGroup) mEzModeCallCardView.findViewById(R.id.primaryCallPhotoContainer);
        mPrimaryDim = (ImageView) mEzModeCallCardView.findViewById(R.id.primaryDim);
        mAnimationPhoto1 = (ImageView) mEzModeCallCardView.findViewById(R.id.animationPhoto1);
        mAnimationPhoto2 = (ImageView) mEzModeCallCardView.findViewById(R.id.animationPhoto2);
        mPrimaryPhotoBackgroundAnimation = (ImageView) mEzModeCallCardView.findViewById(R.id.primaryPhotoBackgroundAnimation);
        mPrimaryPhotoAnimation = (ImageView) mEzModeCallCardView.findViewById(R.id.primaryPhotoAnimation);
        mPrimaryPhotoContainerAnimation = (RelativeLayout) mEzModeCallCardView.findViewById(R.id.primaryPhotoContainerAnimation);
        mPrimaryPhotoDimAnimation = (ImageView) mEzModeCallCardView.findViewById(R.id.primaryPhotoDimAnimation);
        mSecondaryPhotoBackgroundAnimation = (ImageView) mEzModeCallCardView.findViewById(R.id.secondaryPhotoBackgroundAnimation);
        mSecondaryPhotoAnimation = (ImageView) mEzModeCallCardView.findViewById(R.id.secondaryPhotoAnimation);
        mSecondaryPhotoContainerAnimation = (RelativeLayout) mEzModeCallCardView.findViewById(R.id.secondaryPhotoContainerAnimation);
        mSecondaryPhotoDimAnimation = (ImageView) mEzModeCallCardView.findViewById(R.id.secondaryPhotoDimAnimation);
        mConferenceCallList = (ViewGroup) mEzModeCallCardView.findViewById(R.id.conferenceCallList);
        
        Resources rs = mEzModeCallCardView.getResources();
        Activity activity = mCallCardFragment.getActivity();
        // getIdentifier needs the package name, so the five rows are resolved only when an
        // activity is available.
        if (activity != null) {
            String pkgName = activity.getPackageName();
            for (int i=0; i<5; i++) {
                ConferenceListitem conferenceListitem = new ConferenceListitem();
                
                // Ids are found by name with a one-based suffix. For example, i = 0 looks up
                // conferenceListCaller1, and getIdentifier returns 0 when no such id exists.
                String callerName = "conferenceListCaller" + String.valueOf(i+1);
                int resId = rs.getIdentifier(callerName, "id", pkgName);
                conferenceListitem.conferenceListCaller = (ViewGroup) mEzModeCallCardView.findViewById(resId);
                
                String photoLayoutName = "conferenceListPhotoContainer" + String.valueOf(i+1);
                resId = rs.getIdentifier(photoLayoutName, "id", pkgName);
                conferenceListitem.conferenceListPhotoContainer = (ViewGroup) mEzModeCallCardView.findViewById(resId);
                
                String photoName = "conferenceListPhoto" + String.valueOf(i+1);
                resId = rs.getIdentifier(photoName, "id", pkgName);
                conferenceListitem.conferenceListPhoto = (ImageView) mEzModeCallCardView.findViewById(resId);
                
                String nameName = "conferenceListName" + String.valueOf(i+1);
                resId = rs.getIdentifier(nameName, "id", pkgName);
                conferenceListitem.conferenceListName = (TextView) mEzModeCallCardView.findViewById(resId);
                
                String cakeName = "conferenceListCake" + String.valueOf(i+1);
                resId = rs.getIdentifier(cakeName, "id", pkgName);
                conferenceListitem.conferenceListCake = (ImageView) mEzModeCallCardView.findViewById(resId);
                
                mConferenceListitems.add(conferenceListitem);
                // Both position arrays start at 0 for every slot, so the first batch always
                // differs from the snapshot once its rows are laid out away from X 0.
                mOldConferenceListItemX[i] = 0;
                mConferenceListItemX[i] = 0;
            }
        }
        
        mConferenceListHole = mEzModeCallCardView.findViewById(R.id.conferenceListHole);
        mConferenceCallBanner = (ViewGroup) mEzModeCallCardView.findViewById(R.id.conferenceCallBanner);
        mConferenceCallMember = (TextView) mEzModeCallCardView.findViewById(R.id.conferenceCallMember);
        mConferenceListDim1 = (ImageView) mEzModeCallCardView.findViewById(R.id.conferenceListDim1);
        mConferenceListDim2 = (ImageView) mEzModeCallCardView.findViewById(R.id.conferenceListDim2);
        mConferenceListDim3 = (ImageView) mEzModeCallCardView.findViewById(R.id.conferenceListDim3);
        mConferenceListDim4 = (ImageView) mEzModeCallCardView.findViewById(R.id.conferenceListDim4);
        mConferenceListDim5 = (ImageView) mEzModeCallCardView.findViewById(R.id.conferenceListDim5);
    }

    @Override
    public View getView() {
        Log.d(TAG, "getView()");
        return mEzModeCallCardView;
    }
    
    @Override
    public int getDefaultPhotoResId() {
        Log.d(TAG, "getDefaultPhotoResId()");
        // Also the fallback that setPhoto uses whenever it is given a null drawable.
        return R.drawable.ez_mode_default_call_photo;
    }

    /**
     * Three sets run together: photo1 grows to 1.3x while fading, photo2 grows to 1.5x from half
     * opacity, and the ringer set comes from the glow pad. Both photo sets last 703 ms. The
     * combined set exists only when the glow pad wrapper is present, and it loops by restarting
     * from its own end listener until stopRippleAnimationSet or onDestroyView removes that
     * listener.
     */
    @Override
    public void initRippleAnimationSet() {
        Log.d(TAG, "initRippleAnimationSet()");
        
        // Animator 1
        mPhoto1AnimationSet = new AnimatorSet();

        AnimatorSet photo1Animation = new AnimatorSet();
        
        // With a single target value the animator runs from the view's current scale to 1.3.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mAnimationPhoto1, "scaleX", 1.3f);
        scaleX.setDuration(703);
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mAnimationPhoto1, "scaleY", 1.3f);
        scaleY.setDuration(703);
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
        
        // Holds full opacity for 150 ms before the 553 ms fade, so the fade ends with the 703 ms
        // scale (150 + 553 = 703).
        ObjectAnimator alphaW1 = ObjectAnimator.ofFloat(mAnimationPhoto1, "alpha", 1.0f, 1.0f);
        alphaW1.setDuration(150);
   
        ObjectAnimator alphaW2 = ObjectAnimator.ofFloat(mAnimationPhoto1, "alpha", 1.0f, 0.0f);
        alphaW2.setDuration(553);
        alphaW2.setInterpolator(new AccelerateDecelerateInterpolator());
        photo1Animation.play(alphaW2).after(alphaW1);
            
        mPhoto1AnimationSet.playTogether(photo1Animation, scaleX, scaleY);
        // On end, sets a 417 ms start delay on the finished set, which applies when the ripple set
        // plays it again.
        mPhoto1AnimationSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                animator.setStartDelay(417);
            }
        });
        
        // Animator 2
        mPhoto2AnimationSet = new AnimatorSet();

        AnimatorSet photo2Animation = new AnimatorSet();
        
        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(mAnimationPhoto2, "scaleX", 1.5f);
        scaleX2.setDuration(570);
        scaleX2.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(mAnimationPhoto2, "scaleY", 1.5f);
        scaleY2.setDuration(570);
        scaleY2.setInterpolator(new AccelerateDecelerateInterpolator());
        
        // Holds half opacity for 150 ms, then fades over 420 ms, matching the 570 ms scale (150 +
        // 420 = 570).
        ObjectAnimator alphaW3 = ObjectAnimator.ofFloat(mAnimationPhoto2, "alpha", 0.5f, 0.5f);
        alphaW3.setDuration(150);
   
        ObjectAnimator alphaW4 = ObjectAnimator.ofFloat(mAnimationPhoto2, "alpha", 0.5f, 0.0f);
        alphaW4.setDuration(420);
        alphaW4.setInterpolator(new AccelerateDecelerateInterpolator());
        
        // Keeps photo2 invisible for 133 ms after its 570 ms scale, padding the set to 703 ms like
        // photo1.
        ObjectAnimator alphaW5 = ObjectAnimator.ofFloat(mAnimationPhoto2, "alpha", 0.0f, 0.0f);
        alphaW5.setDuration(133);

        photo2Animation.play(alphaW3).before(alphaW4);
            
        mPhoto2AnimationSet.playTogether(scaleX2, scaleY2, photo2Animation);
        mPhoto2AnimationSet.play(alphaW5).after(scaleX2);        
        mPhoto2AnimationSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                animator.setStartDelay(417);
            }
        });        
        
        // Animator 3
        GlowPadWrapper glowPadWrapper = mCallCardFragment.getGlowPadWrapper();
        if (glowPadWrapper != null) {            
            mRingerAnimationSet = new AnimatorSet();
            mRingerAnimationSet.playTogether(glowPadWrapper.set, glowPadWrapper.set1);
        }
        
        // Add three animator sets.
        if (mPhoto1AnimationSet != null && 
                mPhoto2AnimationSet != null && mRingerAnimationSet != null) {
            mRippleAnimationSet = new AnimatorSet();
            mRippleAnimationSet.playTogether(mPhoto1AnimationSet, mPhoto2AnimationSet, mRingerAnimationSet);
            mRippleAnimationSet.addListener(new AnimatorListenerAdapter() {
                // Restarting from the end callback loops the ripple with no gap.
                // stopRippleAnimationSet has to take this listener off before calling end.
                public void onAnimationEnd(Animator animator) {
                    animator.setStartDelay(0);
                    animator.start(); // Repeat forever
                }
            });            
        }        
    }
    
    @Override
    public void startRippleAnimationSet() {
        Log.d(TAG, "startRippleAnimationSet()");
        
        // No ripple animation when auto answer is configured.
        int waitForAnswerInMs = SystemProperties.getInt("persist.sys.tel.autoanswer.ms", -1);
        if (waitForAnswerInMs != -1) {
            return;
        }
        
        // isStarted keeps a second call from restarting a set that is already looping.
        if (mRippleAnimationSet != null && !mRippleAnimationSet.isStarted()) {
            if (mAnimationPhoto1 != null) { 
                mAnimationPhoto1.setVisibility(View.VISIBLE);
            }
            
            if (mAnimationPhoto2 != null) { 
                mAnimationPhoto2.setVisibility(View.VISIBLE);
            }
            
            mRippleAnimationSet.start();
        }
    }
    
    @Override
    public void stopRippleAnimationSet() {
        Log.d(TAG, "stopRippleAnimationSet()");
        
        // No ripple animation when auto answer is configured.
        int waitForAnswerInMs = SystemProperties.getInt("persist.sys.tel.autoanswer.ms", -1);
        if (waitForAnswerInMs != -1) {
            return;
        }
        
        if (mRippleAnimationSet != null) {
            // The looping listeners are held aside during end() and added back afterwards.
            ArrayList<Animator.AnimatorListener> listeners = mRippleAnimationSet.getListeners() != null
                    ? new ArrayList<Animator.AnimatorListener>(mRippleAnimationSet.getListeners()) : null;
            // end() reports onAnimationEnd, so a listener left in place would start the set again
            // straight away.
            mRippleAnimationSet.removeAllListeners();
            mRippleAnimationSet.end();
            if (listeners != null) {
                for (Animator.AnimatorListener listener : listeners) {
                    mRippleAnimationSet.addListener(listener);
                }
            }
            
            // The ripple photos are hidden only when a ripple set exists.
            if (mAnimationPhoto1 != null) { 
                mAnimationPhoto1.setVisibility(View.GONE);
            }
            
            if (mAnimationPhoto2 != null) { 
                mAnimationPhoto2.setVisibility(View.GONE);
            }
        }               
        
        // Clears any view animation left on the ripple photos, whether or not the set existed.
        if (mAnimationPhoto1 != null) {
            mAnimationPhoto1.clearAnimation();
        }
        
        if (mAnimationPhoto2 != null) {
            mAnimationPhoto2.clearAnimation();
        }
    }

    /**
     * Applies a whole primary update in order. A conference replaces the name and photo with fixed
     * resources. The label may be swapped for a speed-up label. Timeline, dim, cake and city are
     * refreshed, then the conference list is shown or hidden, then the photo and background are
     * chosen from the tag feature, video flag and conference flag. isHolding controls the dim
     * overlay, and photo is ignored for video calls.
     */
    @Override
    public void setPrimary(final String number, String name, boolean nameIsNumber, 
            final String label, Drawable photo, final 
            boolean isConference, final boolean isGeneric, 
            final boolean isSipCall, boolean isVideo, 
            final boolean isHolding, final 
            int minBirhtday, final CityId cityId, 
            final boolean hasBackgroundCall, boolean isDialpadVisible) {
        Log.d(TAG, "setPrimary()");

        // Kept so that setPrimaryCallState can re-run the timeline with the conference flag.
        isConferenceCall = isConference;
        final Resources resources = mEzModeCallCardView.getResources();
        
        if (isConference) {
            // isGeneric picks the conference title and multi-call photo, otherwise the title and
            // photo for a conference with a held call are used.
            if (isGeneric) {
                name = resources.getString(R.string.card_title_conf_call);
                photo = resources.getDrawable(R.drawable.asus_contact_mutil_call_default);
            } else {
                name = resources.getString(R.string.card_title_conf_call_with_holding);
                photo = resources.getDrawable(R.drawable.asus_contact_three_call_default);
            }
            
            // The conference title is never a number.
            nameIsNumber = false;
        }
        
        setPrimaryPhoneNumber(number);
        setPrimaryName(name, nameIsNumber);

        String speedUpLabel = label;
        // The speed-up label replaces the given label only when the fragment reports both a
        // speed-up call and an available label.
        if (mCallCardFragment.isSpeedUpMoCall() && mCallCardFragment.isSpeedUpMoCallLabelAvailable()) {
            speedUpLabel = mCallCardFragment.getSpeedUpCallLabel();
        }
        setPrimaryNumberLabel(speedUpLabel);
        
        // Uses the state stored by the last setPrimaryCallState. It is 0 if none has arrived yet.
        showPrimaryTimeLine(mCallstate, isConference);              
        showPrimaryDimAndInfo(isHolding);
        setPrimaryBirthdayCake(minBirhtday);
        setPrimaryCityId(cityId);

        if (isConference) {
            showConferenceList();
        } else {
            hideConferenceList();
        }
        
        // Show the TouchPal related primary photo and thumbnail image.
        final Context context = mEzModeCallCardView.getContext();
        // Photo choice, in order. With the tag feature on and not a conference, tag info found by
        // name takes over the photo and colours, and without tag info the normal photo is used
        // with the default background. With the feature on for a conference, or with it off, the
        // normal photo is used with the default or dark gray background.
        boolean isTouchPalOn = CallUtils.isTouchPalOn(context);
        if (isTouchPalOn) {
            if (!isConference) {
                // The lookup key is the name after any conference override. For a non-conference
                // call this is the name passed in.
                AsusTouchPalInfo asusTouchPalInfo = mCallCardFragment.getAsusTouchPalInfo(name);
                if (asusTouchPalInfo != null) {
                    InCallPresenter.InCallState state = mCallCardFragment.getTouchpalstate(); 
                    // In the INCALL state the tag styling is applied and then reset with the tag
                    // number. The reset puts that number in the name line, hides the number line
                    // and uses the holding colours.
                    if(state==InCallPresenter.InCallState.INCALL){                
                      setPrimaryTouchPal(asusTouchPalInfo, asusTouchPalInfo.getTouchPalNumber());
                      resetPrimaryTouchPal(asusTouchPalInfo.getTouchPalNumber());
                    }else
                    setPrimaryTouchPal(asusTouchPalInfo, asusTouchPalInfo.getTouchPalNumber());
                } else {
                    // A video call keeps the photo already shown, but its background is still
                    // reset.
                    if (!isVideo) {
                        setPhoto(mPrimaryPhoto, photo);
                    }
                    // Passing null sets the ripple photos and background back to the default look.
                    setPrimaryTouchPal(null,null);
                    setPhoto(mPrimaryPhotoBackground, R.drawable.ez_mode_default_call_photo_bg);
                }
            } else {
                if (!isVideo) {
                    setPhoto(mPrimaryPhoto, photo);
                }
                setPhoto(mPrimaryPhotoBackground, R.drawable.asus_contact_dark_gray);
            }
        } else {
            if (!isVideo) {
                setPhoto(mPrimaryPhoto, photo);
            }
            
            if (!isConference) {
                setPhoto(mPrimaryPhotoBackground, R.drawable.ez_mode_default_call_photo_bg);
            } else {
                setPhoto(mPrimaryPhotoBackground, R.drawable.asus_contact_dark_gray);
            }
        }
    }
    
    /**
     * Holding shows the dim overlay in the holding colour and hides the elapsed time. Not holding
     * reverses both. mPrimaryDim must be a CircleImageView in the layout for the casts to succeed.
     */
    private void showPrimaryDimAndInfo(final boolean isHolding) {
        Log.d(TAG, "showPrimaryDimAndInfo()");
        if (isHolding) {
            if (mPrimaryDim != null) {
                ((CircleImageView)mPrimaryDim).setDimEffect(true);
                
                final int color = mPrimaryDim.getResources().getColor(R.color.primary_holding_dim_effect);
                ((CircleImageView)mPrimaryDim).setCircleColor(color);
                mPrimaryDim.setVisibility(View.VISIBLE);
            }
            
            if (mPrimaryElapsedTime != null) {
                mPrimaryElapsedTime.setVisibility(View.GONE);
            }
        } else {
            if (mPrimaryDim != null) {
                mPrimaryDim.setVisibility(View.GONE);
            }
            
            if (mPrimaryElapsedTime != null) {
                mPrimaryElapsedTime.setVisibility(View.VISIBLE);
            }
        }       
    }

    /**
     * Only the state is kept. The cause, bluetooth, gateway and call type values are not used by
     * this card.
     */
    @Override
    public void setPrimaryCallState(final int state, final Call.DisconnectCause disconnectCause, 
            final boolean isBluetoothOn, final String gatewayLabel,
            final String gatewayNumber, final int callType) {
        Log.d(TAG, "setPrimaryCallState()");
      
        mCallstate = state;
        showPrimaryTimeLine(mCallstate, isConferenceCall);
    }

    @Override
    public void setPrimaryPhoto(Drawable photoDrawable) {
        Log.d(TAG, "setPrimaryPhoto()");
        // A null photo is ignored rather than passed on, because setPhoto would replace null with
        // the default photo.
        if (photoDrawable != null) {
            setPhoto(mPrimaryPhoto, photoDrawable);
        }
    }

    @Override
    public void setPrimaryHoldingTime(String elaspedTime) {
        Log.d(TAG, "setPrimaryHoldingTime()");
    }

    @Override
    public void showPrimaryRecordingTime() {
        Log.d(TAG, "showPrimaryRecordingTime()");
    }

    @Override
    public void hidePrimaryRecordingTime() {
        Log.d(TAG, "hidePrimaryRecordingTime()");
    }

    @Override
    public void updatePrimaryRecoridngTime(String time) {
        Log.d(TAG, "updatePrimaryRecoridngTime()");
        // The time text is ignored. Only the timeline refresh runs, with the stored state and
        // conference flag.
        showPrimaryTimeLine(mCallstate, isConferenceCall);
    }

    /**
     * When show is true, the text is set and the fragment's DTMF timer gets the same string even
     * if the elapsed view is missing. When false, the view fades out to GONE.
     */
    @Override
    public void setPrimaryElapsedTime(final boolean show, final String callTime) {
        Log.d(TAG, "setPrimaryElapsedTime()");
        
        if (show) {
            if (mPrimaryElapsedTime != null) {
                final int visible = mPrimaryElapsedTime.getVisibility();
                // Fades in only when the view is not yet visible, so regular time updates do not
                // restart the fade.
                if (visible != View.VISIBLE){
                    // Show the elapsed time.
                    com.teltario.asusincallui.AnimationUtils.Fade.show(mPrimaryElapsedTime);
                }
                
                // Set the elapsed time
                mPrimaryElapsedTime.setText(callTime);
            }
            
            // Set DTMF time
            mCallCardFragment.showDtmfTimer(callTime);
        } else {
            if (mPrimaryElapsedTime != null) {
                com.teltario.asusincallui.AnimationUtils.Fade.hide(mPrimaryElapsedTime, View.GONE);
            }
        }
    }

    @Override
    public void setPrimaryPhoneNumber(String number) {
        Log.d(TAG, "setPrimaryPhoneNumber()");
        // A null or empty number clears the text and removes the line from layout.
        if (TextUtils.isEmpty(number)) {
            mPrimaryNumber.setText("");
            mPrimaryNumber.setVisibility(View.GONE);
        } else {
            mPrimaryNumber.setText(number);
            mPrimaryNumber.setVisibility(View.VISIBLE);
            // Make sure phone number is always displayed LTR.
            mPrimaryNumber.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    @Override
    public void setPrimaryName(String name, boolean nameIsNumber) {
        Log.d(TAG, "setPrimaryName()");
        // For an empty name only the text is cleared and the previous text direction is kept.
        if (TextUtils.isEmpty(name)) {
            mPrimaryName.setText("");
        } else {
            mPrimaryName.setText(name);
            int nameDirection = View.TEXT_DIRECTION_INHERIT;
            if (nameIsNumber) {
                nameDirection = View.TEXT_DIRECTION_LTR;
            }
            // A name that is a number is forced left-to-right, and other names inherit the layout
            // direction.
            mPrimaryName.setTextDirection(nameDirection);
        }
    }

    @Override
    public void setPrimaryNumberLabel(String label) {
        Log.d(TAG, "setPrimaryNumberLabel()");
    }

    @Override
    public void showPrimaryTimeLine(final int callState, final boolean isConferenceCall) {
        Log.d(TAG, "showPrimaryTimeLine()");
    }
    
    @Override
    public void hidePrimaryTimeLine() {
        Log.d(TAG, "hidePrimaryTimeLine()");
    }

    @Override
    public void setPrimaryBirthdayCake(final int minBirthday) {
        Log.d(TAG, "setPrimaryBirthdayCake()");
    }

    @Override
    public void setPrimaryCityId(final CityId cityId) {
        Log.d(TAG, "setPrimaryCityId()");
    }

    /**
     * With null info, the ripple photos and background go back to the default and nothing else
     * changes. Otherwise the name line takes the tag name, then the plain name, then the unknown
     * string. The tag status picks the colours: 0 green, 1 red, 4 orange with an async business
     * photo query, and any other value orange with another icon.
     */
    @Override
    public void setPrimaryTouchPal(AsusTouchPalInfo asusTouchPalInfo, String phoneNumber) {
        Log.d(TAG, "setPrimaryTouchPal()");

        if (asusTouchPalInfo == null) {
              mAnimationPhoto2.setBackgroundResource(R.drawable.ez_mode_default_call_photo_bg);
              mAnimationPhoto1.setBackgroundResource(R.drawable.ez_mode_default_call_photo_bg);
              mPrimaryPhotoBackground.setImageResource(R.drawable.ez_mode_default_call_photo_bg);
              return;
        }
        
        asusTouchPalInfo.getTouchPalNumber();
        final String name = asusTouchPalInfo.getTouchPalName();
        asusTouchPalInfo.getTouchPalTagtype();
        final String tagName = asusTouchPalInfo.getTouchPalTagName();
        final int tagStatus = asusTouchPalInfo.getTouchPaltagStatus();
        asusTouchPalInfo.isVerified();
        asusTouchPalInfo.isVIP();
        asusTouchPalInfo.getTouchPalPhotoURL();
        asusTouchPalInfo.getTouchPalattribute();
        
        // The name and number text are changed only when the banner exists.
        if (mPrimaryCallInfoBanner != null) {
            if (tagName != null) {
                mPrimaryName.setText(tagName);
            } else if (name != null) {
                mPrimaryName.setText(name);
            } else {
                mPrimaryName.setText(R.string.unknown);
            }
          
            // The number line is shown with the primary number colour even if phoneNumber is null.
            mPrimaryNumber.setText(phoneNumber);
            final int textColor= mPrimaryNumber.getResources().getColor(R.color.primary_number);
            mPrimaryNumber.setTextColor(textColor);
            mPrimaryNumber.setVisibility(View.VISIBLE);
        }

        if (tagStatus == 0) {                
            mAnimationPhoto2.setBackgroundResource(R.drawable.asus_contact_green);
            mAnimationPhoto1.setBackgroundResource(R.drawable.asus_contact_green);
            mPrimaryPhotoBackground.setImageResource(R.drawable.asus_contact_green);
            mPrimaryPhoto.setImageResource(R.drawable.asus_touchpal_card_photo_icon);

            final int color = mPrimaryName.getResources().getColor(R.color.bubble_touchpal_green);
            mPrimaryName.setTextColor(color);
        } else if (tagStatus == 1) {                
            mAnimationPhoto2.setBackgroundResource(R.drawable.asus_contact_red);
            mAnimationPhoto1.setBackgroundResource(R.drawable.asus_contact_red);
            mPrimaryPhotoBackground.setImageResource(R.drawable.asus_contact_red);
            mPrimaryPhoto.setImageResource(R.drawable.asus_touchpal_card_virus_icon);
            final int color = mPrimaryName.getResources().getColor(R.color.bubble_touchpal_red);
            mPrimaryName.setTextColor(color);
        } else if (tagStatus == 4) {
            mAnimationPhoto2.setBackgroundResource(R.drawable.asus_contact_orange);
            mAnimationPhoto1.setBackgroundResource(R.drawable.asus_contact_orange);
            mPrimaryPhotoBackground.setImageResource(R.drawable.asus_contact_orange);
            mPrimaryPhoto.setImageResource(R.drawable.business_on_empty);
            final int color = mPrimaryName.getResources().getColor(R.color.bubble_touchpal_business);
            mPrimaryName.setTextColor(color);

            // The query's result is expected back through setPrimaryBussinessPhoto, which replaces
            // the empty business image set just above.
            mCallCardFragment.queryPrimaryBussinessPhotoAyncTask(asusTouchPalInfo);
        } else {
            mAnimationPhoto2.setBackgroundResource(R.drawable.asus_contact_orange);
            mAnimationPhoto1.setBackgroundResource(R.drawable.asus_contact_orange);
            mPrimaryPhotoBackground.setImageResource(R.drawable.asus_contact_orange);
            mPrimaryPhoto.setImageResource(R.drawable.asus_touchpal_congress_icon);
            final int color = mPrimaryName.getResources().getColor(R.color.bubble_touchpal_business);
            mPrimaryName.setTextColor(color);
                
        }
    }
    
    /**
     * A null number also resets the ripple photos, the background and the primary photo to the
     * defaults. In every case the name line then shows the number, the number line is hidden and
     * both lines take the holding colours. Example: with number "555", the name reads 555 and the
     * number line is GONE.
     */
    @Override
    public void resetPrimaryTouchPal(String number) {
        Log.d(TAG, "setPrimaryBussinessPhoto()");
        
        if (number== null) {
            mAnimationPhoto2.setBackgroundResource(R.drawable.ez_mode_default_call_photo_bg);
            mAnimationPhoto1.setBackgroundResource(R.drawable.ez_mode_default_call_photo_bg);
            mPrimaryPhotoBackground.setImageResource(R.drawable.ez_mode_default_call_photo_bg);
            final int defaultResId = getDefaultPhotoResId();
            mPrimaryPhoto.setImageResource(defaultResId);
        }
        
          final int color = mPrimaryName.getResources().getColor(R.color.primary_number_holding);
          mPrimaryName.setTextColor(color);
          mPrimaryName.setText(number);
          mPrimaryNumber.setVisibility(View.GONE);
          final int textColor= mPrimaryNumber.getResources().getColor(R.color.primary_name_holding);
          mPrimaryNumber.setTextColor(textColor);
        
    }

    /**
     * A null drawable shows the empty business image instead, so the placeholder stays when no
     * photo is found.
     */
    @Override
    public void setPrimaryBussinessPhoto(BitmapDrawable photoBitmapDrawable) {
        Log.d(TAG, "setPrimaryBussinessPhoto()");
        
        if (mPrimaryPhoto != null) {
           if (photoBitmapDrawable != null) {
               // For business call.
               mCallCardFragment.showImage(mPrimaryPhoto, photoBitmapDrawable);
            } else {
               final int busiessCallResId = R.drawable.business_on_empty;
               mCallCardFragment.showImage(mPrimaryPhoto, busiessCallResId);
            }
        }
    }

    @Override
    public void setPrimaryCallPosition() {
        Log.d(TAG, "setPrimaryCallPosition()");
    }

    /**
     * Picks view positions from dimension resources by dialpad visibility, the conference flag and
     * the fragment's call count. With exactly two calls, the photo and banner use the
     * single-call-holding (dialpad) or single-call-conference (no dialpad) values, conference or
     * not. With the dialpad and some other count, a conference halves three widths while a plain
     * call uses the double-call photo position. Without the dialpad, a conference restores full
     * widths and moves the banner to its multiple-hide position, and a plain call uses the
     * single-call values.
     */
    @Override
    public void setPrimaryCallDynamicPosition(final boolean isConference, final boolean isDialpadVisible, 
            final boolean needStopSwapAnimation, final boolean hasSocialNetwork) {
        Log.d(TAG, "setPrimaryCallDynamicPosition()");
        final Context context = mEzModeCallCardView.getContext();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        
        // The swap is stopped, or its stop deferred if it is still playing, before anything is
        // repositioned.
        if (needStopSwapAnimation) {
            stopSwapAnimation(isConference);
        }
        
        // Set the dynamic position according to the number of current call.
        final int totalCallCount = mCallCardFragment.getCallCount();
        if (isDialpadVisible) {
            if (isConference) {
                if (totalCallCount == 2) {
                    final Resources resources = mPrimaryPhotoContainer.getResources();
                    
                    if (totalCallCount == 2) {
                        // Set the primary photo connect's position
                        float x = resources.getDimension(R.dimen.primary_call_dtmf_photo_container_x_single_call_holding);
                        float y = resources.getDimension(R.dimen.primary_call_dtmf_photo_container_y_single_call_holding);
                        mPrimaryPhotoContainer.setX(x);
                        mPrimaryPhotoContainer.setY(y);                        
                    } 
                
                    // Set primary call info banner position
                    final Resources bannerResources = mPrimaryCallInfoBanner.getResources();
                    final float x = bannerResources.getDimension(R.dimen.primary_call_dtmf_info_banner_x_single_call_holding);
                    final float y = bannerResources.getDimension(R.dimen.primary_call_dtmf_info_banner_y_single_call_holding);
                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setX(x);
                        mPrimaryCallInfoBanner.setY(y);
                    }
                } else {
                    // Set the conference call banner width, triple call textview width, conferenceCallList width.
                    // Get the ViewGroup of inCallActivityExtraRowButton              
                    final ViewGroup inCallActivityExtraRow = mCallCardFragment.getInCallActivityExtraRowButtonView();
                    ViewGroup.LayoutParams ltp = inCallActivityExtraRow.getLayoutParams();
                    // Half the display width. On a 1080-pixel-wide display the extra button row
                    // becomes 540 pixels wide.
                    ltp.width = (display.getWidth() / 2);
                    inCallActivityExtraRow.setLayoutParams(ltp);
                    
                    // Set the width of conferenceCallList
                    ViewGroup.LayoutParams ltp2 = mConferenceCallList.getLayoutParams();
                    ltp2.width = (display.getWidth() / 2);
                    mConferenceCallList.setLayoutParams(ltp2);
                    
                    // Set the width of conferenceCallBanner
                    ViewGroup.LayoutParams ltp3 = mConferenceCallBanner.getLayoutParams();
                    ltp3.width = (display.getWidth() / 2);
                    mConferenceCallBanner.setLayoutParams(ltp3);
                    
                    final Resources resources = mPrimaryCallInfoBanner.getResources();
                    
                    // Set primary call info banner position
                    final float x = resources.getDimension(R.dimen.primary_call_dtmf_info_banner_x_double_call_conference);
                    final float y = resources.getDimension(R.dimen.primary_call_dtmf_info_banner_y_double_call_conference);
                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setX(x);
                        mPrimaryCallInfoBanner.setY(y);
                    }
                }
            } else {
                if (totalCallCount == 2) {              
                    final Resources resources = mPrimaryPhotoContainer.getResources();
                    
                    if (totalCallCount == 2) {
                        // Set the primary photo connect's position
                        float x = resources.getDimension(R.dimen.primary_call_dtmf_photo_container_x_single_call_holding);
                        float y = resources.getDimension(R.dimen.primary_call_dtmf_photo_container_y_single_call_holding);
                        mPrimaryPhotoContainer.setX(x);
                        mPrimaryPhotoContainer.setY(y);                        
                    } 
                
                    // Set primary call info banner position
                    final Resources bannerResources = mPrimaryCallInfoBanner.getResources();
                    final float x = bannerResources.getDimension(R.dimen.primary_call_dtmf_info_banner_x_single_call_holding);
                    final float y = bannerResources.getDimension(R.dimen.primary_call_dtmf_info_banner_y_single_call_holding);
                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setX(x);
                        mPrimaryCallInfoBanner.setY(y);
                    }  
                } else {
                    // Set the primary photo connect's position
                    final Resources resources = mPrimaryPhotoContainer.getResources();
                    float x = resources.getDimension(R.dimen.primary_call_dtmf_photo_container_x_double_call);
                    float y = resources.getDimension(R.dimen.primary_call_dtmf_photo_container_y_double_call);
                    mPrimaryPhotoContainer.setX(x);
                    mPrimaryPhotoContainer.setY(y);
                    
                    // Set primary call info banner position
                    final Resources bannerResources = mPrimaryCallInfoBanner.getResources();
                    final float x2 = bannerResources.getDimension(R.dimen.primary_call_dtmf_info_banner_x_single_call_holding);
                    final float y2 = bannerResources.getDimension(R.dimen.primary_call_dtmf_info_banner_y_single_call_holding);
                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setX(x2);
                        mPrimaryCallInfoBanner.setY(y2);
                    } 
                }
            }
        } else {
            if (isConference) {
                if (totalCallCount == 2) {
                    final Resources resources = mPrimaryPhotoContainer.getResources();
                    
                    if (totalCallCount == 2) {
                        // Set the primary photo connect's position
                        final float x = resources.getDimension(R.dimen.primary_call_photo_container_x_single_call_conference);
                        final float y = resources.getDimension(R.dimen.primary_call_photo_container_y_single_call_conference);
                        if (mPrimaryPhotoContainer != null) {
                            mPrimaryPhotoContainer.setX(x);
                            mPrimaryPhotoContainer.setY(y);
                        }
                    }
                    
                    // Set primary call info banner position
                    final Resources bannerResources = mPrimaryCallInfoBanner.getResources();
                    final float x = bannerResources.getDimension(R.dimen.primary_call_info_banner_x_single_call_conference);
                    final float y = bannerResources.getDimension(R.dimen.primary_call_info_banner_y_single_call_conference);
                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setX(x);
                        mPrimaryCallInfoBanner.setY(y);
                    }  
                } else {
                    // Set the width of conferenceCallList
                    ViewGroup.LayoutParams ltp = mConferenceCallList.getLayoutParams();
                    // Full width undoes the half width set on these three views while the dialpad
                    // was up.
                    ltp.width = ViewGroup.LayoutParams.FILL_PARENT;
                    mConferenceCallList.setLayoutParams(ltp);
                    
                    ViewGroup inCallActivityExtraRow = mCallCardFragment.getInCallActivityExtraRowButtonView();
                    ViewGroup.LayoutParams ltp2 = inCallActivityExtraRow.getLayoutParams();
                    ltp2.width = ViewGroup.LayoutParams.FILL_PARENT;
                    inCallActivityExtraRow.setLayoutParams(ltp2);
                    
                    // Set the width of conferenceCallBanner
                    ViewGroup.LayoutParams ltp3 = mConferenceCallBanner.getLayoutParams();
                    ltp3.width = ViewGroup.LayoutParams.FILL_PARENT;
                    mConferenceCallBanner.setLayoutParams(ltp3);
                    
                    // Set ViewGroup of primary call banner.
                    final Resources resources2 = mPrimaryCallInfoBanner.getResources();
                    final float x = resources2.getDimension(R.dimen.primary_call_info_banner_x_multiple_hide);
                    final float y = resources2.getDimension(R.dimen.primary_call_info_banner_y_multiple_hide);
                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setX(x);
                        mPrimaryCallInfoBanner.setY(y);
                    } 
                }
            } else {
                if (totalCallCount == 2) {
                    final Resources resources = mPrimaryPhotoContainer.getResources();
                    
                    if (totalCallCount == 2) {
                        // Set the primary photo connect's position
                        final float x = resources.getDimension(R.dimen.primary_call_photo_container_x_single_call_conference);
                        final float y = resources.getDimension(R.dimen.primary_call_photo_container_y_single_call_conference);
                        if (mPrimaryPhotoContainer != null) {
                            mPrimaryPhotoContainer.setX(x);
                            mPrimaryPhotoContainer.setY(y);
                        }
                    }
                    
                    // Set primary call info banner position
                    final Resources bannerResources = mPrimaryCallInfoBanner.getResources();
                    final float x = bannerResources.getDimension(R.dimen.primary_call_info_banner_x_single_call_conference);
                    final float y = bannerResources.getDimension(R.dimen.primary_call_info_banner_y_single_call_conference);
                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setX(x);
                        mPrimaryCallInfoBanner.setY(y);
                    }     
                } else {
                    final Resources resources = mPrimaryPhotoContainer.getResources();
                    
                    // Set the primary photo connect's position
                    final float x = resources.getDimension(R.dimen.primary_call_photo_container_x_single_call);
                    final float y = resources.getDimension(R.dimen.primary_call_photo_container_y_single_call);
                    if (mPrimaryPhotoContainer != null) {
                        mPrimaryPhotoContainer.setX(x);
                        mPrimaryPhotoContainer.setY(y);
                    }
                    
                    // Set primary call info banner position
                    final Resources bannerResources = mPrimaryCallInfoBanner.getResources();
                    final float x2 = bannerResources.getDimension(R.dimen.primary_call_info_banner_x_single_call);
                    final float y2 = bannerResources.getDimension(R.dimen.primary_call_info_banner_y_single_call);
                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setX(x2);
                        mPrimaryCallInfoBanner.setY(y2);
                    }
                }
            }
        }
    }
    
    /**
     * View.setY works through translationY, so zeroing it also drops any vertical position set by
     * setPrimaryCallDynamicPosition and the upward shift from showConferenceList. X is left as it
     * is.
     */
    @Override
    public void restorePrimaryCallPosition() {
        Log.d(TAG, "setPrimaryBussinessPhoto()");
        
        if (mPrimaryCallInfoBanner != null) {
            mPrimaryCallInfoBanner.setTranslationY(0);
        }
        
        if (mPrimaryPhotoContainer != null) {
            mPrimaryPhotoContainer.setTranslationY(0);
        }
    }
    
    @Override
    public void setPrimarySocialNetwork(final InCallPresenter.InCallState inCallState, final SnsInfoCache.SnsCacheEntry snsEntry){
        Log.d(TAG, "setPrimarySocialNetwork()");
    }
    
    @Override
    public void showPrimarySocialNetwork() {
        Log.d(TAG, "showPrimarySocialNetwork()");
        // Social network information is not shown in EZ mode.
    }
    
    @Override
    public void hidePrimarySocialNetwork() {
        Log.d(TAG, "hidePrimarySocialNetwork()");
    }
    
    @Override
    public void setPrimarySocialNetworkPosition(boolean isVideoCall, InCallPresenter.InCallState inCallStat, 
            int business_photo_height, int business_photo_height_right,
            int business_photo_height_double_photo, int business_photo_height_double_photo_right) {
        Log.d(TAG, "setPrimarySocialNetworkPosition()");
    }
    
    @Override
    public void restorePrimarySocialNetworkPosition(int business_photo_height,
            int business_photo_height_right,
            int business_photo_height_double_photo,
            int business_photo_height_double_photo_right) {
        Log.d(TAG, "restorePrimarySocialNetworkPosition()");
    }
    
    /**
     * A conference secondary gets the dark gray background, any other call gets the default one.
     */
    private void setSecondaryPhotoAndPhotoBackground(Drawable photo, final boolean isConference) {
      Log.d(TAG, "setSecondaryPhotoAndPhotoBackground()");
      setPhoto(mSecondaryPhoto, photo);
            
      if (isConference) {
          setPhoto(mSecondaryPhotoBackground, R.drawable.asus_contact_dark_gray);
      } else {
          setPhoto(mSecondaryPhotoBackground, R.drawable.ez_mode_default_call_photo_bg);
      }        
  }
    
    /**
     * Resolves the resource and hands it to the drawable overload, which falls back to the default
     * photo if the drawable is null.
     */
    private void setPhoto(ImageView photoView, int resId) {
      Log.d(TAG, "setPhoto(ImageView, int)");
      
      if (photoView != null) {   
          Drawable photo = null;
          
          if (photoView != null) {
              final Resources resources = photoView.getResources();
              if (resources != null) {
                  photo = resources.getDrawable(resId);
              }
          }
          
          setPhoto(photoView, photo);
      }
  }
    
    /**
     * Null becomes the default photo. An empty view gets the drawable directly with a fade in, and
     * a view that already shows something cross-fades from its current drawable and is made
     * visible.
     */
    private void setPhoto(ImageView photoView, Drawable photo) {
      Log.d(TAG, "setPhoto(ImageView, Drawable)");
      
      if (photoView != null) {
          if (photo == null) {
              Log.d(TAG, "setPhoto(ImageView, Drawable), (photo == null), use default photo");
              final int defaultResId = getDefaultPhotoResId();
              photo = photoView.getResources().getDrawable(defaultResId);
          }
          
          final Drawable current = photoView.getDrawable();
          if (current == null) {
              photoView.setImageDrawable(photo);
              AnimationUtils.Fade.show(photoView);
          } else {
              // Do a cross fade between the change in photo.
              AnimationUtils.startCrossFade(photoView, current, photo);
              photoView.setVisibility(View.VISIBLE);
          }
      }
  }
    
    /**
     * number is shown in the name line. isPhotoDimed shows the background (VISIBLE) or hides it
     * (INVISIBLE). With the tag feature on, tag info is looked up only when nameIsNumber is true,
     * and found info replaces the normal photo. label and isSipCall are not used here.
     */
    @Override
    public void showSecondary(final String number, final boolean nameIsNumber, String label,
            Drawable photo, final boolean isConference, final boolean isSipCall,
            final boolean isPhotoDimed, final CityId cityId, final boolean isAutoAnswer) {
        Log.d(TAG, "showSecondary()");
        
        // The secondary call views are inflated only once.
        if (mSecondaryCallInfo == null) {
            // A ViewStub is replaced by its layout on inflate, so it cannot be found a second
            // time. The null check makes this run once, and later calls reuse the cached views.
            mSecondaryCallInfo = ((ViewStub) mEzModeCallCardView.findViewById(R.id.secondaryCallInfoStub)).inflate();
            mSecondaryCallInfoBanner = (ViewGroup) mSecondaryCallInfo.findViewById(R.id.secondaryInfo);
            mSecondaryName = (TextView) mSecondaryCallInfo.findViewById(R.id.secondaryCallName);
            mSecondaryName.setSelected(true); // For long text marquee effect
            mSecondaryPhotoBackground = (ImageView) mSecondaryCallInfo.findViewById(R.id.secondaryPhotoBackground);
            mSecondaryPhoto = (ImageView) mSecondaryCallInfo.findViewById(R.id.secondaryPhoto);
            mSecondaryCallPhotoContainer = (ViewGroup) mSecondaryCallInfo.findViewById(R.id.secondaryCallPhotoContainer);
            mSecondaryElapsedTime = (TextView) mSecondaryCallInfo.findViewById(R.id.secondaryElapsedTime);
            mSecondaryClickedView = (ViewGroup) mSecondaryCallInfo.findViewById(R.id.secondaryTouchArea);
            mSecondaryClickedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallCardFragment.secondaryPhotoClicked();
                }
            });
            mSecondaryCallTimeBanner = (ViewGroup) mSecondaryCallInfo.findViewById(R.id.secondaryCallTimeBanner);
        }
        // Visibility is set again on each call because hideSecondary only sets it to GONE.
        mSecondaryCallInfo.setVisibility(View.VISIBLE);
        
        // Set the secondary caller name
        int nameDirection = View.TEXT_DIRECTION_INHERIT;
        if (nameIsNumber) {
            nameDirection = View.TEXT_DIRECTION_LTR;
        }
        mSecondaryName.setTextDirection(nameDirection);
        mSecondaryName.setText(number);
        
        // Set the city id
        setSecondaryCityId(cityId);
        
        // Set the secondary photo
        if (isPhotoDimed) {
            mSecondaryPhotoBackground.setVisibility(View.VISIBLE);
        } else {
            mSecondaryPhotoBackground.setVisibility(View.INVISIBLE);
        }
        
        final Context context = mEzModeCallCardView.getContext();
        final boolean isTouchPalOn = CallUtils.isTouchPalOn(context);
        if (isTouchPalOn) {
            Log.d(TAG, "showSecondary(), isTouchPalOn == true");
            // Show the TouchPal related secondary photo and thumbnail image.
            AsusTouchPalInfo asusTouchPalInfo = nameIsNumber ? mCallCardFragment.getAsusTouchPalInfo(number) : null;
            if (asusTouchPalInfo != null) {
                setSecondaryTouchPal(asusTouchPalInfo);
            } else {
                // With no tag info the secondary tag views are left as they are, and the normal
                // photo and background are applied.
                setSecondaryTouchPal(null);
                setSecondaryPhotoAndPhotoBackground(photo, isConference);
            }
        } else {
            Log.d(TAG, "showSecondary(), isTouchPalOn == false");
            setSecondaryPhotoAndPhotoBackground(photo, isConference);
        }
    }
    
    @Override
    public void hideSecondary() {
        Log.d(TAG, "hideSecondary()");
        if (mSecondaryCallInfo != null) {
            mSecondaryCallInfo.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void setSecondaryPhoto(final Drawable photo) {
        Log.d(TAG, "setSecondaryPhoto()");
        if (photo != null) {
            setPhoto(mSecondaryPhoto, photo);
        }
    }
    
    /**
     * Relies on showSecondary having inflated the secondary views. When show is false the old text
     * stays.
     */
    @Override
    public void setSecondaryElapsedTime(final boolean show, final String callTime) {
        Log.d(TAG, "setSecondaryPhoto()");
        if (show) {
            mSecondaryElapsedTime.setText(callTime);
        }
    }
    
    @Override
    public void setSecondaryCityId(final CityId cityId) {
        Log.d(TAG, "setSecondaryCityId()");
    }

    /**
     * Returns early until showSecondary has inflated the photo views. The colour and icon mapping
     * is the same as for the primary caller, but the name colour is not changed.
     */
    @Override
    public void setSecondaryTouchPal(AsusTouchPalInfo asusTouchPalInfo) {
        Log.d(TAG, "setSecondaryTouchPal()");
        
        if (asusTouchPalInfo == null || mSecondaryPhotoBackground == null
                || mSecondaryPhoto == null) {
            return;
        } else {
            Log.d(TAG, "setSecondaryTouchPal(), (asusTouchPalInfo != null) && (mSecondaryPhotoBackground != null) && (mSecondaryPhoto != null)");
        }

        final int tagStatus = asusTouchPalInfo.tagStatus;
        asusTouchPalInfo.getTouchPalPhotoURL();
        
        if (tagStatus == 0) {
            mSecondaryPhotoBackground.setImageResource(R.drawable.asus_contact_green);

            mSecondaryPhoto.setImageResource(R.drawable.asus_touchpal_card_photo_icon);
        } else if (tagStatus == 1) {
            mSecondaryPhotoBackground.setImageResource(R.drawable.asus_contact_red);
            mSecondaryPhoto.setImageResource(R.drawable.asus_touchpal_card_virus_icon);
        } else if (tagStatus == 4) {
            mSecondaryPhotoBackground.setImageResource(R.drawable.asus_contact_orange);
            mSecondaryPhoto.setImageResource(R.drawable.business_on_empty);           

            // The result is expected back through setSecondaryBussinessPhoto.
            mCallCardFragment.querySecondaryBussinessPhotoAyncTask(asusTouchPalInfo);
        } else {
            mSecondaryPhotoBackground.setImageResource(R.drawable.asus_contact_orange);
            mSecondaryPhoto.setImageResource(R.drawable.asus_touchpal_congress_icon);
        }
    }

    @Override
    public void setSecondaryBussinessPhoto(BitmapDrawable photoBitmapDrawable) {
        Log.d(TAG, "setSecondaryBussinessPhoto()");
        
        // Does nothing before showSecondary. A null drawable shows the empty business image.
        if (mSecondaryPhoto != null) {
           if (photoBitmapDrawable != null) {
               // For business call.
               mCallCardFragment.showImage(mSecondaryPhoto, photoBitmapDrawable);
           } else {
               final int busiessCallResId = R.drawable.business_on_empty;
               mCallCardFragment.showImage(mSecondaryPhoto, busiessCallResId);
           }
        }
    }
    
    /**
     * With the dialpad shown, the touch area and banner are each moved if present. With it hidden,
     * both are moved only when both exist.
     */
    @Override
    public void setSecondaryCallDynamicPosition(boolean isDialpadVisible) {
        Log.d(TAG, "setSecondaryCallDynamicPosition()");
        
        final Resources resources = mEzModeCallCardView.getResources();
        
        // Set the secondary dynamic position when incall dtmf pad is visible
        if (isDialpadVisible) {
            Log.d(TAG, "setSecondaryCallDynamicPosition(), isDialpadVisible == true");
            float x = resources.getDimension(R.dimen.secondary_call_dtmf_info_click_x);
            float y = resources.getDimension(R.dimen.secondary_call_dtmf_info_click_y);
            if (mSecondaryClickedView != null) {
                mSecondaryClickedView.setX(x);
                mSecondaryClickedView.setY(y);
            }
        
            // Set secondary call info banner position
            final float x2 = resources.getDimension(R.dimen.secondary_call_dtmf_info_banner_x);
            final float y2 = resources.getDimension(R.dimen.secondary_call_dtmf_info_banner_y);
            if (mSecondaryCallInfoBanner != null) {
                mSecondaryCallInfoBanner.setX(x2);
                mSecondaryCallInfoBanner.setY(y2);
            }
        } else {
            Log.d(TAG, "setSecondaryCallDynamicPosition(), isDialpadVisible == false");
            if (mSecondaryClickedView != null && mSecondaryCallInfoBanner != null) {
                float x = resources.getDimension(R.dimen.secondary_call_info_click_x);
                float y = resources.getDimension(R.dimen.secondary_call_info_click_y);
                mSecondaryClickedView.setX(x);
                mSecondaryClickedView.setY(y);
            
                final float x2 = resources.getDimension(R.dimen.secondary_call_info_banner_x);
                final float y2 = resources.getDimension(R.dimen.secondary_call_info_banner_y);
                mSecondaryCallInfoBanner.setX(x2);
                mSecondaryCallInfoBanner.setY(y2);
            }
        }
    }
    
    /**
     * Returns false without doing anything while a swap is playing. Otherwise it hides the
     * dialpad, counts the swap, shows the photo copies in place of the real containers, moves them
     * along two-phase paths and swaps the caller texts. After 400 ms it fades the banners back in.
     * That fade's end clears the playing flag and runs any stop that was requested meanwhile.
     */
    @Override
    public boolean startSwapAnimation() { 
        Log.d(TAG, "startSwapAnimation()");
        
        boolean bStarted = false;
        
        if (isSwapAnimationPlaying) {
            Log.d(TAG, "startSwapAnimation(), isSwapAnimationStarted == true");
            return bStarted;
        } else {
            isSwapAnimationPlaying = true;
        }
        
        // Get dialpad state
        boolean hasDtmfVisible = mCallCardFragment.isDialpadVisible();
        if (hasDtmfVisible) {
            mCallCardFragment.hideDialpadForDisconnect();
        }
       
        mSwapAnimationCount++;
        
        // Only the first swap copies the real photos. Later swaps reuse the copies, which
        // fill-after leaves at the swapped places.
        if (mSwapAnimationCount == 1) {
            if (mPrimaryPhotoBackground != null) {
                mCallCardFragment.showImage(mPrimaryPhotoBackgroundAnimation, mPrimaryPhotoBackground.getDrawable());
            }
            if (mPrimaryPhoto != null) {
                mCallCardFragment.showImage(mPrimaryPhotoAnimation, mPrimaryPhoto.getDrawable());
            }
            if (mSecondaryPhotoBackground != null) {
                mCallCardFragment.showImage(mSecondaryPhotoBackgroundAnimation, mSecondaryPhotoBackground.getDrawable());
            }
            if (mSecondaryPhoto != null) {
                mCallCardFragment.showImage(mSecondaryPhotoAnimation, mSecondaryPhoto.getDrawable());
            }
        }
        
        if (mPrimaryPhotoContainer != null) {
            mPrimaryPhotoContainer.setVisibility(View.INVISIBLE);    
        }
        
        if (mPrimaryPhotoContainerAnimation != null) {
            mPrimaryPhotoContainerAnimation.setVisibility(View.VISIBLE);
        }

        if (mSecondaryCallPhotoContainer != null) {
            mSecondaryCallPhotoContainer.setVisibility(View.INVISIBLE);        
        }
        
        if (mSecondaryPhotoContainerAnimation != null) {
            mSecondaryPhotoContainerAnimation.setVisibility(View.VISIBLE);
        }

        // Parity picks the direction. On swap 1, the primary copy plays circle1 toward the
        // secondary spot and the secondary copy plays circle3. On swap 2, the roles reverse and
        // the secondary copy is drawn in front.
        if (mSwapAnimationCount%2 == 1) {
            initSwapAnimation();
            if (mPrimaryPhotoContainerAnimation != null) {
                mPrimaryPhotoContainerAnimation.startAnimation(mCircle1Animation);
            }
            
            if (mSecondaryPhotoContainerAnimation != null) {
                mSecondaryPhotoContainerAnimation.startAnimation(mCircle3Animation);
            }
        } else {
            initSwapAnimation();
            if (mSecondaryPhotoContainerAnimation != null) {
                mSecondaryPhotoContainerAnimation.bringToFront();
            }
            if (mPrimaryPhotoContainerAnimation != null) {
                mPrimaryPhotoContainerAnimation.startAnimation(mCircle3Animation);
            }
            if (mSecondaryPhotoContainerAnimation != null) {
                mSecondaryPhotoContainerAnimation.startAnimation(mCircle1Animation);
            }
        }
       
        // Banners stay hidden while the photos move, so the text swap below cannot be seen
        // mid-move.
        if (mPrimaryCallInfoBanner != null) {
            mPrimaryCallInfoBanner.setVisibility(View.INVISIBLE);
        }
        if (mSecondaryCallInfoBanner != null) {
            mSecondaryCallInfoBanner.setVisibility(View.INVISIBLE);
        }
        if (mSecondaryCallTimeBanner != null) {
            mSecondaryCallTimeBanner.setVisibility(View.INVISIBLE);
        }
       
        switchCallerInfoForAnimation();
        
        // After 400 ms the banners are shown again and play the caller-info animation. The
        // secondary banner and time banner are shown only when both exist.
        new CountDownTimer(400, 400) {
            public void onTick(long millisUntilFinished) {           
            }
            public void onFinish() {
                if (mPrimaryCallInfoBanner != null) {
                    mPrimaryCallInfoBanner.setVisibility(View.VISIBLE);                  
                }
                if (mSecondaryCallInfoBanner != null && mSecondaryCallTimeBanner != null) {                  
                    mSecondaryCallInfoBanner.setVisibility(View.VISIBLE);
                    mSecondaryCallTimeBanner.setVisibility(View.VISIBLE);
                }
                
                if (mPrimaryCallInfoBanner != null) {
                    mPrimaryCallInfoBanner.startAnimation(mCallerInfoAnimation);
                }
                if (mSecondaryCallInfoBanner != null && mSecondaryCallTimeBanner != null) {
                    mSecondaryCallInfoBanner.startAnimation(mCallerInfoAnimation);                
                    mSecondaryCallTimeBanner.startAnimation(mCallerInfoAnimation);   
                }
            }
        }.start();      
        
        // Modify the return value.
        bStarted = true;
        
        return bStarted;
    }
    
    /**
     * First 50 ms phase for the copy that starts at the primary place. It shrinks from the primary
     * factor to the processing factor and moves a short way. Example: primary at (100, 200),
     * secondary at (500, 600), correction 0. X ends at 100 + 400*9/90 = 140 and Y at 200 +
     * 400*50/-36, about -355.6.
     */
    private AnimationSet createCircle1Animation() {
        Log.d(TAG, "createCircle1Animation()");
        final AnimationSet circle1AnimationSet = new AnimationSet(true);
        ScaleAnimation circle1ScaleAnimation  =  new ScaleAnimation(
                mPrimarySwapAnimationScaleFactor, mProcessingSwapAnimationScaleFactor,
                mPrimarySwapAnimationScaleFactor, mProcessingSwapAnimationScaleFactor);
        circle1AnimationSet.addAnimation(circle1ScaleAnimation);
        
        final float primaryX = CallUtils.getViewX(mPrimaryPhotoBackground);
        final float primaryY = CallUtils.getViewY(mPrimaryPhotoBackground);
        final float secondaryX = CallUtils.getViewX(mSecondaryPhotoBackground);
        final float secondaryY = CallUtils.getViewY(mSecondaryPhotoBackground);
        // The same vertical correction is subtracted in all four circle paths.
        final float deltaY = mEzModeCallCardView.getResources().getDimension(R.dimen.primary_photo_animotion_container_position_correct);
        TranslateAnimation circle1TranslateAnimation =  new TranslateAnimation(
                primaryX,
                primaryX + (secondaryX-primaryX)*9/90,
                primaryY - deltaY,            
                primaryY + (secondaryY-primaryY)*50/-36 - deltaY);
        circle1AnimationSet.addAnimation(circle1TranslateAnimation);
        circle1AnimationSet.setDuration(50);
        circle1AnimationSet.setFillAfter(true);
        Interpolator interpolator = com.teltario.asusincallui.AnimationUtils.loadInterpolator(mEzModeCallCardView.getContext(), 
                android.R.anim.accelerate_decelerate_interpolator);
        circle1AnimationSet.setInterpolator(interpolator);
        return circle1AnimationSet;      
    }
    
    /**
     * Second, 363 ms phase. It starts where circle1 ended and finishes at the secondary place and
     * size. With the numbers above it goes from (140, about -355.6) to (500, 600).
     */
    private AnimationSet createCircle2Animation() {
        Log.d(TAG, "createCircle2Animation()");
        final AnimationSet circle2AnimationSet = new AnimationSet(true);
        ScaleAnimation circle2ScaleAnimation  =  new ScaleAnimation(
                mProcessingSwapAnimationScaleFactor, mSecondarySwapAnimationScaleFactor,
                mProcessingSwapAnimationScaleFactor, mSecondarySwapAnimationScaleFactor);
        circle2AnimationSet.addAnimation(circle2ScaleAnimation);
        
        final float primaryX = CallUtils.getViewX(mPrimaryPhotoBackground);
        final float primaryY = CallUtils.getViewY(mPrimaryPhotoBackground);
        final float secondaryX = CallUtils.getViewX(mSecondaryPhotoBackground);
        final float secondaryY = CallUtils.getViewY(mSecondaryPhotoBackground);
        final float deltaX = secondaryX - primaryX;
        final float deltaY = secondaryY - primaryY;
        final float deltaYCorrect = mEzModeCallCardView.getResources().getDimension(R.dimen.primary_photo_animotion_container_position_correct);
        TranslateAnimation circle2TranslateAnimation  =  new TranslateAnimation(
                primaryX + deltaX*9/90,
                primaryX + deltaX,
                primaryY + deltaY*50/-36 - deltaYCorrect,
                primaryY + deltaY - deltaYCorrect);
        circle2AnimationSet.addAnimation(circle2TranslateAnimation);       
        circle2AnimationSet.setDuration(363);
        circle2AnimationSet.setFillAfter(true);
        Interpolator interpolator = com.teltario.asusincallui.AnimationUtils.loadInterpolator(mEzModeCallCardView.getContext(), 
                android.R.anim.accelerate_decelerate_interpolator);
        circle2AnimationSet.setInterpolator(interpolator);
        return circle2AnimationSet;
    }
    
    /**
     * First 50 ms phase for the copy that starts at the secondary place. It shrinks from the
     * secondary factor to the processing factor. Example: secondary at (500, 600), primary at
     * (100, 200), correction 0. X ends at 500 + (-400)*16/-90, about 571.1, and Y at 600 +
     * (-400)*-18/36 = 800.
     */
    private AnimationSet createCircle3Animation() {
        Log.d(TAG, "createCircle3Animation()");
        final AnimationSet circle3AnimationSet = new AnimationSet(true);
        ScaleAnimation circle3ScaleAnimation  =  new ScaleAnimation(mSecondarySwapAnimationScaleFactor, mProcessingSwapAnimationScaleFactor,
                mSecondarySwapAnimationScaleFactor, mProcessingSwapAnimationScaleFactor);
        circle3AnimationSet.addAnimation(circle3ScaleAnimation);
        
        final float secondaryX = CallUtils.getViewX(mSecondaryPhotoBackground);
        final float secondaryY = CallUtils.getViewY(mSecondaryPhotoBackground);
        final float primaryX = CallUtils.getViewX(mPrimaryPhotoBackground);
        final float primaryY = CallUtils.getViewY(mPrimaryPhotoBackground);
        final float deltaYCorrect = mEzModeCallCardView.getResources().getDimension(R.dimen.primary_photo_animotion_container_position_correct);
        TranslateAnimation circle3TranslateAnimation  =  new TranslateAnimation(
                secondaryX,
                secondaryX + (primaryX-secondaryX)*16/-90,
                0 + secondaryY - deltaYCorrect,
                secondaryY + (primaryY-secondaryY)*-18/36 - deltaYCorrect);
        circle3AnimationSet.addAnimation(circle3TranslateAnimation);
        circle3AnimationSet.setDuration(50);
        circle3AnimationSet.setFillAfter(true);
        Interpolator interpolator =  com.teltario.asusincallui.AnimationUtils.loadInterpolator(mEzModeCallCardView.getContext(), 
                android.R.anim.accelerate_decelerate_interpolator);
        circle3AnimationSet.setInterpolator(interpolator);
        return circle3AnimationSet;
    }
    
    /**
     * Second, 363 ms phase from where circle3 ended to the primary place. The copy grows from the
     * processing factor to the primary factor of 1.
     */
    private AnimationSet createCircle4Animation() {
        Log.d(TAG, "createCircle4Animation()");
        final AnimationSet circle4AnimationSet = new AnimationSet(true);
        ScaleAnimation circle4ScaleAnimation  =  new ScaleAnimation(mProcessingSwapAnimationScaleFactor, mPrimarySwapAnimationScaleFactor,
                mProcessingSwapAnimationScaleFactor, mPrimarySwapAnimationScaleFactor);
        circle4AnimationSet.addAnimation(circle4ScaleAnimation);
        
        final float secondaryX = CallUtils.getViewX(mSecondaryPhotoBackground);
        final float secondaryY = CallUtils.getViewY(mSecondaryPhotoBackground);
        final float primaryX = CallUtils.getViewX(mPrimaryPhotoBackground);
        final float primaryY = CallUtils.getViewY(mPrimaryPhotoBackground);
        final float deltaX = primaryX - secondaryX;
        final float deltaY = primaryY - secondaryY;
        final float deltaYCorrect = mEzModeCallCardView.getResources().getDimension(R.dimen.primary_photo_animotion_container_position_correct);
        TranslateAnimation circle4TranslateAnimation  =  new TranslateAnimation(
                secondaryX + deltaX*16/-90,
                secondaryX + deltaX,
                secondaryY + deltaY*-18/36 - deltaYCorrect,
                secondaryY + deltaY - deltaYCorrect);     
        circle4AnimationSet.addAnimation(circle4TranslateAnimation);
        circle4AnimationSet.setDuration(363);
        circle4AnimationSet.setFillAfter(true);
        Interpolator interpolator = com.teltario.asusincallui.AnimationUtils.loadInterpolator(mEzModeCallCardView.getContext(), 
                android.R.anim.accelerate_decelerate_interpolator);
        circle4AnimationSet.setInterpolator(interpolator);
        return circle4AnimationSet;    
    }
    
    // Init the swap animation between the primary and the secondary call.
    private void initSwapAnimation() {
        // Runs before every swap, so the factors and paths use the current measured sizes and
        // positions. Example: primary height 300 with a scale dimension of 1 and secondary height
        // 220 give a secondary factor of about 0.733 and a processing factor of about 0.697. A
        // non-positive primary size uses the fixed 0.734 instead. If mPrimaryPhoto is null, the
        // primary size is the scale dimension alone.
        Log.d(TAG, "initSwapAnimation()");
        float primaryPhotoSize = 1.0f;

        if (mPrimaryPhoto != null) {
            primaryPhotoSize = mPrimaryPhoto.getMeasuredHeight();
        }
        
        final Resources resources = mEzModeCallCardView.getResources();
        if (resources != null) {
            final float scale = resources.getDimension(R.dimen.primary_photo_animotion_container_scale);
            primaryPhotoSize = primaryPhotoSize * scale;           
        }
        
        float secondaryPhotoSize = 1.0f;
        if (mSecondaryPhoto != null) {
            secondaryPhotoSize = mSecondaryPhoto.getMeasuredHeight();
        }
        
        mPrimarySwapAnimationScaleFactor = 1.0f;
        if (primaryPhotoSize > 0) {
            mSecondarySwapAnimationScaleFactor = secondaryPhotoSize/primaryPhotoSize;
            mProcessingSwapAnimationScaleFactor = mSecondarySwapAnimationScaleFactor *0.95f;                     
        } else {
            // Set default value.
            mSecondarySwapAnimationScaleFactor = (float)0.734;
            mProcessingSwapAnimationScaleFactor = mSecondarySwapAnimationScaleFactor * 0.95f;
        }
        
        mCallerInfoAnimation = AnimationUtils.loadAnimation(mEzModeCallCardView.getContext(),
                R.anim.ez_mode_swap_call_anim_caller_info);
        // Fill-after keeps the banners in the animation's end state until the end listener clears
        // their animations.
        mCallerInfoAnimation.setFillAfter(true);
        mCallerInfoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "initSwapAnimation(), mCallerInfoAnimation, onAnimationStart()");
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG, "initSwapAnimation(), mCallerInfoAnimation, onAnimationRepeat()");
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "initSwapAnimation(), mCallerInfoAnimation, onAnimationEnd()");
                
                if (mPrimaryCallInfoBanner != null) {
                    mPrimaryCallInfoBanner.clearAnimation();
                }
                if (mSecondaryCallInfoBanner != null) {
                    mSecondaryCallInfoBanner.clearAnimation();
                }
                if (mSecondaryCallTimeBanner != null) {
                    mSecondaryCallTimeBanner.clearAnimation();
                }
                // Run a stop request that arrived while the swap was playing.
                isSwapAnimationPlaying = false;
                // A stop requested during the swap runs here with isConference false, so the real
                // primary container is shown rather than the conference list.
                if (requireStopSwapAnimation) {
                    requireStopSwapAnimation = false;
                    Log.d(TAG, "initSwapAnimation(), mCallerInfoAnimation, onAnimationEnd(), requireStopSwapAnimation == true");
                    stopSwapAnimation(false);
                }
            }
        });
        
        // All four are rebuilt from current positions, and the listeners below tie them together.
        mCircle1Animation = createCircle1Animation();
        mCircle1Animation.setFillAfter(true);
        mCircle2Animation = createCircle2Animation();
        mCircle2Animation.setFillAfter(true);
        mCircle3Animation = createCircle3Animation();
        mCircle3Animation.setFillAfter(true);
        mCircle4Animation = createCircle4Animation();
        mCircle4Animation.setFillAfter(true);
        // When the first phase starts, the dim and background copies start fade animations from
        // resources. The parity of the swap count picks which copy fades in and which fades out.
        mCircle1Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Context context; 
                if (mSwapAnimationCount%2 == 1){
                    if (mPrimaryPhotoDimAnimation != null) {
                        context = mPrimaryPhotoDimAnimation.getContext();
                        mPrimaryPhotoDimAnimation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.swap_photo_end_alpha_9_30_to_0));
                    }
                    if (mSecondaryPhotoBackgroundAnimation != null) {
                        context = mSecondaryPhotoBackgroundAnimation.getContext();
                        mSecondaryPhotoBackgroundAnimation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.asus_swap_photo_dim_start_alpha_0_to_30));
                    }
                    if (mSecondaryPhotoDimAnimation != null) {
                        context = mSecondaryPhotoDimAnimation.getContext();
                        mSecondaryPhotoDimAnimation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.swap_photo_start_alpha_0_to_30)); 
                    }
                } else {
                    if (mPrimaryPhotoBackgroundAnimation != null) {                    
                        context = mPrimaryPhotoBackgroundAnimation.getContext();                  
                        mPrimaryPhotoBackgroundAnimation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.asus_swap_photo_dim_start_alpha_0_to_30));
                    }
                    if (mPrimaryPhotoDimAnimation != null) {
                        context = mPrimaryPhotoDimAnimation.getContext();
                        mPrimaryPhotoDimAnimation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.swap_photo_start_alpha_0_to_30));
                    }
                    if (mSecondaryPhotoDimAnimation != null) {
                        context = mSecondaryPhotoDimAnimation.getContext();
                        mSecondaryPhotoDimAnimation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.swap_photo_end_alpha_9_30_to_0));  
                    }
                }
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            // circle1 and circle3 start together with the same 50 ms length. Whichever ends second
            // finds the flag set and attaches the second phase: circle4 on the copy brought to
            // front and circle2 on the other. setAnimation attaches without forcing an immediate
            // start.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (isBothAnimationFinished) {                  
                    if (mSwapAnimationCount%2 == 1) {                
                        if (mSecondaryPhotoContainerAnimation != null) {
                            mSecondaryPhotoContainerAnimation.bringToFront();
                            mSecondaryPhotoContainerAnimation.setAnimation(mCircle4Animation);
                        }
                        
                        if (mPrimaryPhotoContainerAnimation != null) {
                            mPrimaryPhotoContainerAnimation.setAnimation(mCircle2Animation);
                        }
                    } else {
                        if (mPrimaryPhotoContainerAnimation != null) {
                            mPrimaryPhotoContainerAnimation.bringToFront();
                            mPrimaryPhotoContainerAnimation.setAnimation(mCircle4Animation);
                        }
                        
                        if (mSecondaryPhotoContainerAnimation != null) {
                            mSecondaryPhotoContainerAnimation.setAnimation(mCircle2Animation);
                        }              
                    }                   
                } else {
                    isBothAnimationFinished = true;
                }
            }
        });

        mCircle2Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleared here so the next swap's first phase again needs both ends before
                // chaining.
                isBothAnimationFinished = false;
            }
        });
        
        mCircle3Animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Same pairing logic as circle1's end listener, since either of the two may end
                // last.
                if (isBothAnimationFinished) {
                    if (mSwapAnimationCount%2 == 1) {
                        if (mSecondaryPhotoContainerAnimation != null) {
                            mSecondaryPhotoContainerAnimation.bringToFront();
                            mSecondaryPhotoContainerAnimation.setAnimation(mCircle4Animation);
                        }

                        if (mPrimaryPhotoContainerAnimation != null) {
                            mPrimaryPhotoContainerAnimation.setAnimation(mCircle2Animation);
                        }
                    } else {
                        if (mPrimaryPhotoContainerAnimation != null) {
                            mPrimaryPhotoContainerAnimation.bringToFront();
                            mPrimaryPhotoContainerAnimation.setAnimation(mCircle4Animation);
                        }
                      
                        if (mSecondaryPhotoContainerAnimation != null) {
                            mSecondaryPhotoContainerAnimation.setAnimation(mCircle2Animation);
                        }
                    }
                } else {
                   isBothAnimationFinished = true;
                }
            }
        });  
    }
    
    /**
     * Swaps the name and elapsed time texts, then puts the primary number in the secondary name
     * and the original secondary name in the primary number. Example: primary "Ann"/"555" and
     * secondary "777" become primary name "777", primary number "777" and secondary "555".
     */
    private void switchCallerInfoForAnimation() {
        CharSequence temp;
        // Captured before the first swap changes mSecondaryName, because the last block needs its
        // original text.
        final CharSequence secondaryName = (mSecondaryName != null) ? mSecondaryName.getText() : null;
        if (mPrimaryName != null && mSecondaryName != null) {
            temp =  mSecondaryName.getText();
            mSecondaryName.setText(mPrimaryName.getText());
            mPrimaryName.setText(temp);
        }
        if (mPrimaryElapsedTime != null && mSecondaryElapsedTime != null) {
            temp = mSecondaryElapsedTime.getText();
            mSecondaryElapsedTime.setText(mPrimaryElapsedTime.getText());
            mPrimaryElapsedTime.setText(temp);
        }
        if (mPrimaryNumber != null && mSecondaryName != null) {
            temp =  secondaryName;
            mSecondaryName.setText(mPrimaryNumber.getText());
            mPrimaryNumber.setText(temp);
        }
    }
    
    /**
     * During a swap it only records the request, which the caller-info end listener carries out.
     * Otherwise it resets the count, empties and hides the photo copies, shows the real
     * containers, or the conference list when isConference is true, and clears and cancels every
     * swap animation.
     */
    @Override
    public void stopSwapAnimation(boolean isConference) {
        Log.d(TAG, "stopSwapAnimation()");
        
        if (isSwapAnimationPlaying) {
            requireStopSwapAnimation = true;
            Log.d(TAG, "stopSwapAnimation(), isSwapAnimationPlaying == true");
            return;
        }
        
        // Reset the swap animation count        
        mSwapAnimationCount = 0; 

        // Set all the picture and call container state
        if (mPrimaryPhotoAnimation != null) {
            mPrimaryPhotoAnimation.setImageDrawable(null);
        }
        
        if (mPrimaryPhotoContainerAnimation != null) {           
            mPrimaryPhotoContainerAnimation.clearAnimation();
            mPrimaryPhotoContainerAnimation.setVisibility(View.GONE);
        }
        
        if (mSecondaryPhotoAnimation != null) {
            mSecondaryPhotoAnimation.setImageDrawable(null);
        }
        
        if (mSecondaryPhotoContainerAnimation != null) {            
            mSecondaryPhotoContainerAnimation.clearAnimation();
            mSecondaryPhotoContainerAnimation.setVisibility(View.GONE);
        }

        if (isConference) {
            showConferenceList();
        } else {
            if (mPrimaryPhotoContainer != null) {
                mPrimaryPhotoContainer.setVisibility(View.VISIBLE);
            }
        }    

        if (mSecondaryCallPhotoContainer != null) {
            mSecondaryCallPhotoContainer.setVisibility(View.VISIBLE);
        }
       
        if (mPrimaryPhotoContainerAnimation != null) {
            mPrimaryPhotoContainerAnimation.clearAnimation();
        }
        
        if (mSecondaryPhotoContainerAnimation != null) {
            mSecondaryPhotoContainerAnimation.clearAnimation();
        }
        
        // Clear the caller info animations.
        if (mPrimaryCallInfoBanner != null) {
            mPrimaryCallInfoBanner.clearAnimation();
        }
        if (mSecondaryCallInfoBanner != null) {
            mSecondaryCallInfoBanner.clearAnimation();
        }
        if (mSecondaryCallTimeBanner != null) {
            mSecondaryCallTimeBanner.clearAnimation();
        }

        if (mCallerInfoAnimation != null) {
            mCallerInfoAnimation.cancel();
        }
        if (mCircle1Animation != null) {
            mCircle1Animation.cancel();
        }
        if (mCircle2Animation != null) {
            mCircle2Animation.cancel();
        }
        if (mCircle3Animation != null) {
            mCircle3Animation.cancel();
        }
        if (mCircle4Animation != null) {
            mCircle4Animation.cancel();
        }
    }
    
    @Override
    public boolean isSwapAnimationStarted() {
        Log.d(TAG, "isSwapAnimationStarted()");
        // True from the first swap until stopSwapAnimation runs, even after the motion itself has
        // finished.
        return mSwapAnimationCount > 0;
    }
    
    /**
     * Three layouts. With background and active calls, it only acts when the primary photo copy is
     * not visible, and then shows the primary photo with no list. With a background call and no
     * active call, it shows the list area with dims. With no background call, it fills and shows
     * the full list and adds entry animations when the list grew. The held and full list cases
     * mark isFromConferenceCall.
     */
    @Override
    public void showConferenceList() {
        Log.d(TAG, "showConferenceList()");
        
        boolean hasBackgroundCall = mCallCardFragment.hasBackgroundCall();
        if (hasBackgroundCall) {          
            Log.d(TAG, "showConferenceList(), hasBackgroundCall == true");
            boolean hasActiveCall = mCallCardFragment.hasActiveCall();
            if (hasActiveCall) {  
                Log.d(TAG, "showConferenceList(), hasBackgroundCall == true, hasActiveCall == true");
                // A visible primary copy means a swap is on screen. In that case this branch
                // changes nothing.
                if ((mPrimaryPhotoContainerAnimation != null) && (mPrimaryPhotoContainerAnimation.getVisibility() != View.VISIBLE)) {
                    if (mConferenceCallList != null) {
                        mConferenceCallList.setVisibility(View.GONE);
                    }
                    
                    if (mPrimaryPhotoBackground != null) {
                        mPrimaryPhotoBackground.setVisibility(View.INVISIBLE);
                    }

                    if (mPrimaryCallInfoBanner != null) {
                        mPrimaryCallInfoBanner.setVisibility(View.VISIBLE);
                    }
                    
                    if (mPrimaryPhotoContainer != null) {
                        mPrimaryPhotoContainer.setVisibility(View.VISIBLE);
                    }
                    
                    if (mConferenceCallBanner != null) {
                        mConferenceCallBanner.setVisibility(View.GONE);
                    }
                    
                    showConferenceCallMember();
                    hideConferenceCallPhotoDim();
                }
            } else {
                Log.d(TAG, "showConferenceList(), hasBackgroundCall == true, hasActiveCall == false");
                // A held conference call shows the conference call list.
                if (mConferenceCallList != null) {
                    mConferenceCallList.setVisibility(View.VISIBLE);
                }
                    
                if (mPrimaryPhotoBackground != null) {
                    mPrimaryPhotoBackground.setVisibility(View.GONE);
                }

                if (mPrimaryCallInfoBanner != null) {
                    mPrimaryCallInfoBanner.setVisibility(View.VISIBLE);
                }
                
                if (mPrimaryPhotoContainer != null) {
                    mPrimaryPhotoContainer.setVisibility(View.GONE);
                }
                    
                if (mConferenceCallBanner != null) {
                    mConferenceCallBanner.setVisibility(View.VISIBLE);
                }
                
                showConferenceCallMember();
                
                showConferenceCallPhotoDim();
                
                isFromConferenceCall = true;
            }
        } else {
            Log.d(TAG, "showConferenceList(), hasBackgroundCall == false");
            
            if (mConferenceCallList != null) {
                mConferenceCallList.setVisibility(View.VISIBLE);
            }
            
            if (mPrimaryPhotoBackground != null) {
                mPrimaryPhotoBackground.setVisibility(View.GONE);
            }
            
            // Move the primary call info banner upwards and hide its name and number.
            if (mPrimaryCallInfoBanner != null) {
                float y = mPrimaryCallInfoBanner.getResources().getDimension(R.dimen.primary_call_banner_translation_y_conference);
                // The banner moves up by the dimension, and the name and number lines are hidden
                // because the list and conference banner take their place.
                mPrimaryCallInfoBanner.setTranslationY(-y);
                if (mPrimaryName != null) {
                    mPrimaryName.setVisibility(View.GONE);
                }
                if (mPrimaryNumber != null) {
                    mPrimaryNumber.setVisibility(View.GONE);
                }
            }
            
            if (mPrimaryPhotoContainer != null) {
                mPrimaryPhotoContainer.setVisibility(View.GONE);
            }
            
            if (mConferenceCallBanner != null) {
                mConferenceCallBanner.setVisibility(View.VISIBLE);
            }

            // Every row is hidden first, so rows left over from a larger list do not stay visible.
            for (int i=0; i<5; i++) {
                ConferenceListitem item = mConferenceListitems.get(i);
                if (item != null) {
                    ViewGroup caller = item.conferenceListCaller;
                    if (caller != null) {
                        caller.setVisibility(View.GONE);
                    }
                }
            }
            
            // Set conference call banner and caller list visibility
            int conferenceCallCount = mCallCardFragment.getConferenceCallerCount();     
            // For exactly two callers the hole keeps its space (INVISIBLE). Otherwise it is
            // removed (GONE).
            if (conferenceCallCount == 2) {
                if (mConferenceListHole != null) {
                    mConferenceListHole.setVisibility(View.INVISIBLE);
                }
            } else {
                if (mConferenceListHole != null) {
                    mConferenceListHole.setVisibility(View.GONE);
                }
            }
            
            ArrayList<ContactInfoCache.ContactCacheEntry> contactCacheEntryList = mCallCardFragment.getConferenceContactCacheEntryList();
            // Rows are filled in reverse, so the last contact lands in row 0. Example: with three
            // callers, contact 0 goes to row 2 and contact 2 to row 0. Contacts past the end of
            // the cache list are skipped.
            for (int i=0; i<conferenceCallCount; i++) {
                
                if (i >= contactCacheEntryList.size()) {
                    continue;
                }
                
                ConferenceListitem item = mConferenceListitems.get(conferenceCallCount-(i+1));
                if (item == null) {
                    continue;
                }
                
                // Set conference call caller name
                ContactInfoCache.ContactCacheEntry entry = contactCacheEntryList.get(i);
             
                final TextView name = item.conferenceListName;
                if ((name != null) && (entry != null)) {

                    if ((entry != null) && entry.name != null) {
                        name.setText(entry.name);
                    } else if (entry != null) {
                        name.setText(entry.number);
                    }
                }

                final ImageView photo = item.conferenceListPhoto;
                if (photo != null) {
                    // The contact photo is used only for a known contact (contactId above -1) that
                    // has a photo, otherwise the default image.
                    if ((entry != null) && entry.contactId > -1 && entry.photo != null) {
                        photo.setImageDrawable(entry.photo);
                    } else {
                        photo.setImageResource(R.drawable.asus_contact_default);
                    }
                }
                
                // Birthday cake icon
                final ImageView birthdayCake = item.conferenceListCake;
                if (birthdayCake != null) {
                    final int minBirthday = entry.minBirthday;
                    
                    switch(minBirthday) {
                        case 0: // Today birthday!
                            birthdayCake.setImageResource(R.drawable.asus_calendar_birthday);
                            break;
                        default:
                            birthdayCake.setImageDrawable(null);
                            break;
                    }
                }
             }
            
            // Listeners are added only when the count grew. They are added before the rows become
            // visible below, so the layout pass that places the grown list reaches them.
            if (conferenceCallCount > mPreviousConferenceListCallerCount) {
                for (int i=0; i<conferenceCallCount; i++) {
                    ConferenceListitem item  = mConferenceListitems.get(i);
                    if (item != null) {
                        ViewGroup caller = item.conferenceListCaller;
                        if (caller != null) {
                            ViewTreeObserver observer = caller.getViewTreeObserver();
                            observer.addOnGlobalLayoutListener(new GlobalLayoutListener(caller, i, conferenceCallCount));
                        }
                    }
                }
                
            }
                
            for (int i=0; i<conferenceCallCount; i++) {
                ConferenceListitem item  = mConferenceListitems.get(i);
                if (item != null) {
                    ViewGroup caller = item.conferenceListCaller;
                    if (caller != null) {
                        caller.setVisibility(View.VISIBLE);
                    }
                }
            }
            
            // The member count and cleared dims are the same as in the active-call branch.
            showConferenceCallMember();
            hideConferenceCallPhotoDim();
            
            isFromConferenceCall = true;
        }
    }
    
    /**
     * Shows the count followed by a space and the member string. Example: 3 gives "3 " plus that
     * string. A count of 0 leaves the view unchanged.
     */
    private void showConferenceCallMember() {
        Log.d(TAG, "showConferenceCallMember()");
        
        int conferenceCallCount = mCallCardFragment.getConferenceCallerCount();
        if ((conferenceCallCount != 0) && (mConferenceCallMember != null)) {
            final Resources resources = mConferenceCallMember.getResources();
            final String people = resources.getString(R.string.card_title_list_member);
            
            final String member = conferenceCallCount + " " + people;
            mConferenceCallMember.setText(member);
            mConferenceCallMember.setVisibility(View.VISIBLE);
        }
    }
    
    private void hideConferenceCallMember() {
        Log.d(TAG, "hideConferenceCallMember()");
        
        if (mConferenceCallMember != null) {
            mConferenceCallMember.setVisibility(View.GONE);
            mConferenceCallMember.setText(null);
        }
    }

    /**
     * Always hides the list and dims and shows the photo background again. The full reset runs
     * only after a list was shown: it clears all five rows, sets the previous count to 0 so the
     * next list grows from nothing, and shows the name, number and photo container again. The
     * banner's upward shift is undone separately by restorePrimaryCallPosition.
     */
    @Override
    public void hideConferenceList() {
        Log.d(TAG, "hideConferenceList()");
        mConferenceCallList.setVisibility(View.GONE);
        hideConferenceCallPhotoDim();
        
        mPrimaryPhotoBackground.setVisibility(View.VISIBLE);
        // This call only logs in this card.
        setConferenceCallElapsedTime(false, null);
        
        
        if (isFromConferenceCall) {
            isFromConferenceCall = false;
            
            mPrimaryCallInfoBanner.setVisibility(View.VISIBLE);
            
            mConferenceCallBanner.setVisibility(View.GONE);

            for (int i=0; i<5; i++) {
                mConferenceListitems.get(i).conferenceListCaller.setVisibility(View.GONE);
                mConferenceListitems.get(i).conferenceListPhoto.setImageDrawable(null);
                mConferenceListitems.get(i).conferenceListName.setText("");
                mConferenceListitems.get(i).conferenceListCake.setImageDrawable(null);
            }
            
            mPreviousConferenceListCallerCount = 0;
            
            mPrimaryName.setVisibility(View.VISIBLE);
            
            mPrimaryNumber.setVisibility(View.VISIBLE);
            
            mPrimaryPhotoContainer.setVisibility(View.VISIBLE);
            
            hideConferenceCallMember();
        }
    }
    
    /**
     * Shows all five dims regardless of how many rows are visible.
     */
    private void showConferenceCallPhotoDim() {
        Log.d(TAG, "showConferenceCallPhotoDim()");
        if (mConferenceListDim1 != null) {
            mConferenceListDim1.setVisibility(View.VISIBLE);
        }
        if (mConferenceListDim2 != null) {
            mConferenceListDim2.setVisibility(View.VISIBLE);
        }
        if (mConferenceListDim3 != null) {
            mConferenceListDim3.setVisibility(View.VISIBLE);
        }
        if (mConferenceListDim4 != null) {
            mConferenceListDim4.setVisibility(View.VISIBLE);
        }
        if (mConferenceListDim5 != null) {
            mConferenceListDim5.setVisibility(View.VISIBLE);
        }
    }
    
    private void hideConferenceCallPhotoDim() {
        Log.d(TAG, "hideConferenceCallPhotoDim()");
        if (mConferenceListDim1 != null) {
            mConferenceListDim1.setVisibility(View.GONE);
        }
        if (mConferenceListDim2 != null) {
            mConferenceListDim2.setVisibility(View.GONE);
        }
        if (mConferenceListDim3 != null) {
            mConferenceListDim3.setVisibility(View.GONE);
        }
        if (mConferenceListDim4 != null) {
            mConferenceListDim4.setVisibility(View.GONE);
        }
        if (mConferenceListDim5 != null) {
            mConferenceListDim5.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void setConferenceCallElapsedTime(final boolean show, final String callTime) {
        Log.d(TAG, "setConferenceCallElapsedTime()");
    }
    
    /**
     * Window state changes announce only the primary name and number. Other events also include
     * the secondary name, which may still be null before showSecondary.
     */
    @Override
    public void dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, "dispatchPopulateAccessibilityEvent(AccessibilityEvent)");
        
        // Use this function to populate accessibility information for the views
        // that show facts about the call. 
        
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            dispatchPopulateAccessibilityEvent(event, mPrimaryName);
            dispatchPopulateAccessibilityEvent(event, mPrimaryNumber);
        } else {
            dispatchPopulateAccessibilityEvent(event, mPrimaryName);
            dispatchPopulateAccessibilityEvent(event, mPrimaryNumber);
            dispatchPopulateAccessibilityEvent(event, mSecondaryName);
        }
    }
    
   /**
    * Dispatch the accessibility event on the view
    * 
    * @param event
    * @param view The view that would announce the event
    */
    private void dispatchPopulateAccessibilityEvent(AccessibilityEvent event, final View view) {
        Log.d(TAG, "dispatchPopulateAccessibilityEvent(AccessibilityEvent, View)");

        if (view != null) {
            final List<CharSequence> eventText = event.getText();
            // The size is taken before dispatch so that a view that adds no text can be detected.
            final int size = eventText.size();
            view.dispatchPopulateAccessibilityEvent(event);
            if (size == eventText.size()) {
                // no text has been added to the accessibility event,
                // let android.view.View populate the text list with the view's content description
                eventText.add(null);
            }
        }
    }
    
    /**
     * Cancels the ripple and swap animations and nulls view and animation references. Later calls
     * with null checks then do nothing, and startRippleAnimationSet finds no set.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        
        // Set view element to null.
        mSecondaryPhotoAnimation = null;
        mSecondaryPhotoDimAnimation = null;
        mPrimaryPhotoAnimation = null;
        mPrimaryPhotoDimAnimation = null;
        mPrimaryPhoto = null;
        mPrimaryPhotoBackground = null;
        mPrimaryDim = null;
        mSecondaryPhoto = null;
        mSecondaryPhotoBackground = null;
        mAnimationPhoto1 = null;
        mAnimationPhoto2 = null;
        mPrimaryPhotoBackgroundAnimation = null;
        mSecondaryPhotoBackgroundAnimation = null;

        // Quit the photo animation.
        if (mPhoto1AnimationSet != null) {
            // Cancelling reports onAnimationEnd, which for these sets only sets a start delay, so
            // their listeners can be removed afterwards.
            mPhoto1AnimationSet.cancel();
            mPhoto1AnimationSet.removeAllListeners();
        }
        
        if (mPhoto2AnimationSet != null) {
            mPhoto2AnimationSet.cancel();
            mPhoto2AnimationSet.removeAllListeners();
        }
        
        if (mRingerAnimationSet != null) {
            mRingerAnimationSet.cancel();
            mRingerAnimationSet.removeAllListeners();
        }
        
        if (mRippleAnimationSet != null) {
            // Listeners are removed before cancel here because cancel reports onAnimationEnd, and
            // the looping listener would otherwise restart the set.
            mRippleAnimationSet.removeAllListeners();
            mRippleAnimationSet.cancel();
        }
        
        // Stop swap animation.
        if (mPrimaryPhotoContainerAnimation != null) {           
            mPrimaryPhotoContainerAnimation.clearAnimation();
        }
        
        if (mSecondaryPhotoContainerAnimation != null) {            
            mSecondaryPhotoContainerAnimation.clearAnimation();
        }
        
        if (mPrimaryCallInfoBanner != null) {
            mPrimaryCallInfoBanner.clearAnimation();
        }
        if (mSecondaryCallInfoBanner != null) {
            mSecondaryCallInfoBanner.clearAnimation();
        }

        // Cancelling the caller-info animation here comes after its banners' animations were
        // cleared above.
        if (mCallerInfoAnimation != null) {
            mCallerInfoAnimation.cancel();
        }
        if (mCircle1Animation != null) {
            mCircle1Animation.cancel();
        }
        if (mCircle2Animation != null) {
            mCircle2Animation.cancel();
        }
        if (mCircle3Animation != null) {
            mCircle3Animation.cancel();
        }
        if (mCircle4Animation != null) {
            mCircle4Animation.cancel();
        }
        
        // Release all the animation resource.
        mPhoto1AnimationSet = null;
        mPhoto2AnimationSet = null;
        mRingerAnimationSet = null;
        mRippleAnimationSet = null;
        // The banner and container fields are nulled last, after the animations that use them have
        // been cleared and cancelled.
        mPrimaryPhotoContainerAnimation = null;
        mSecondaryPhotoContainerAnimation = null;
        mPrimaryCallInfoBanner = null;
        mSecondaryCallInfoBanner = null;
        mSecondaryCallTimeBanner = null;
        mCallerInfoAnimation = null;
        mCircle1Animation = null;
        mCircle2Animation = null;
        mCircle3Animation = null;
        mCircle4Animation = null;
    }  
}
