/*
 * Hosts a native view controller, referenced by a long pointer, as a dialog fragment. The standard
 * style uses the platform dialog and returns its content from onCreateView, while the two overlay
 * styles build a custom Dialog in onCreateDialog. Both paths wrap the native content view in a
 * DialogView, which stacks the content above an optional OK/cancel button bar. Button clicks,
 * cancel and dismiss are reported back to the controller, and mDismissReasonProcessed keeps a
 * click followed by its own dismiss from being reported twice. Lifecycle callbacks are forwarded
 * to the controller, and the pointer is zeroed in onDestroy, or in finalize if onDestroy never
 * ran.
 */
package com.evdavia.mwl.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.Native;
import com.evdavia.mwl.R;
import com.evdavia.mwl.SizeF;
import com.evdavia.mwl.ViewProxy;

public class DialogFragment extends androidx.fragment.app.DialogFragment {

    public static final int STANDARD_DIALOG_STYLE = 0;
    
    public static final int OVERLAY_DIALOG_STYLE = 1;
    
    public static final int OVERLAY_FULLSCREEN_DIALOG_STYLE = 2;

    public static final int DIALOG_BUTTON_TITLE_STYLE_DEFAULT = 0;

    public static final int DIALOG_BUTTON_TITLE_STYLE_EXACT = 1;

    // Dialog button types passed to the native controller
    private static final int DialogType_no = 0;

    private static final int DialogType_yes = 1;

    /**
     * Zero means there is no live controller; onDestroy and finalize reset it, and onBackPressed
     * and updateDialogButton check for it before calling native code.
     */
    private long mViewControllerPtr = 0L;

    private int mStyle;

    private int mButtonsTitleStyle;

    private int mResourceId;

    private boolean mCancelable;

    /**
     * Set when either path builds its DialogView and cleared in onDestroyView; updateDialogButton
     * does nothing while it is null.
     */
    private DialogView mDialogView = null;

    /**
     * Becomes true once a dismiss reason has been sent to the controller, so that later
     * onCancel/onDismiss callbacks send nothing more.
     */
    private boolean mDismissReasonProcessed = false;

    public DialogFragment(long viewControllerPtr, int style, int buttonsTitleStyle, int resourceId, boolean cancelable) {
        mViewControllerPtr = viewControllerPtr;
        mStyle = style;
        mButtonsTitleStyle = buttonsTitleStyle;
        mResourceId = resourceId;
        mCancelable = cancelable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the standard style gets a theme here; overlay dialogs pass their own theme to the
        // Dialog built in createOverlayDialog.
        if (mStyle == STANDARD_DIALOG_STYLE) {
            setStyle(STYLE_NO_TITLE, mResourceId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overlay styles put their content into the Dialog in onCreateDialog, so this method
        // builds nothing for them.
        if (mStyle != STANDARD_DIALOG_STYLE) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        FragmentActivity activity = getActivity();

        ViewProxy<?> proxy = NativeHelpers.createFragmentView(mViewControllerPtr, activity);
        if (proxy == null) {
            // No content view was created by the native controller
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Fragment views can have only one parent
        ViewParent parent = proxy.mView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(proxy.mView);
        }

        String buttonTitle;
        int buttonColor;
        boolean buttonEnabled;

        // A null title means the controller wants no such button, so its color and enabled state
        // are not queried and fall back to 0 and false. A color of 0 tells DialogView to keep the
        // layout's default color.
        buttonTitle = NativeHelpers.getDialogButtonTitle(mViewControllerPtr, DialogType_yes);
        buttonColor = buttonTitle != null ? NativeHelpers.getDialogButtonColor(mViewControllerPtr, DialogType_yes) : 0;
        buttonEnabled = buttonTitle != null ? NativeHelpers.isDialogButtonEnabled(mViewControllerPtr, DialogType_yes) : false;
        String okButtonTitle = buttonTitle;
        int okButtonTitleColor = buttonColor;
        boolean okButtonEnabled = buttonEnabled;

        buttonTitle = NativeHelpers.getDialogButtonTitle(mViewControllerPtr, DialogType_no);
        buttonColor = buttonTitle != null ? NativeHelpers.getDialogButtonColor(mViewControllerPtr, DialogType_no) : 0;
        buttonEnabled = buttonTitle != null ? NativeHelpers.isDialogButtonEnabled(mViewControllerPtr, DialogType_no) : false;
        String cancelButtonTitle = buttonTitle;
        int cancelButtonTitleColor = buttonColor;
        boolean cancelButtonEnabled = buttonEnabled;

        DialogView dialogView = new DialogView(activity, inflater, mStyle, mButtonsTitleStyle, proxy, okButtonTitle, okButtonTitleColor, okButtonEnabled, cancelButtonTitle, cancelButtonTitleColor, cancelButtonEnabled);
        mDialogView = dialogView;
        // Listeners exist only for titled buttons. The flag is set before dismiss() so that the
        // resulting onDismiss does not also report DialogType_no.
        if (okButtonTitle != null) {
            dialogView.mPositiveButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDismissReasonProcessed = true;
                    NativeHelpers.onDialogButtonClicked(mViewControllerPtr, DialogType_yes);
                    dismiss();
                }
            };
        }
        if (cancelButtonTitle != null) {
            dialogView.mNegativeButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDismissReasonProcessed = true;
                    NativeHelpers.onDialogButtonClicked(mViewControllerPtr, DialogType_no);
                    dismiss();
                }
            };
        }

        // Only a false value is pushed to the superclass, because a fragment dialog is cancelable
        // by default.
        if (!mCancelable) {
            setCancelable(mCancelable);
        }

        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The platform dialog will later receive the view returned by onCreateView.
        if (mStyle == STANDARD_DIALOG_STYLE) {
            // Standard dialogs use the platform implementation
            return super.onCreateDialog(savedInstanceState);
        }

        FragmentActivity activity = getActivity();

        // Overlay dialogs host the native content view directly
        ViewProxy<?> proxy = NativeHelpers.createFragmentView(mViewControllerPtr, activity);
        if (proxy == null) {
            // No content view was created by the native controller
            return super.onCreateDialog(savedInstanceState);
        }

        // Fragment views can have only one parent
        ViewParent parent = proxy.mView.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(proxy.mView);
        }

        // Each overlay dialog starts with no reported reason, so its first cancel or dismiss
        // reaches the controller.
        mDismissReasonProcessed = false;

        setCancelable(mCancelable);

        return createOverlayDialog(proxy);
    }

    private Dialog createOverlayDialog(final ViewProxy<?> contentProxy) {
        FragmentActivity activity = getActivity();
        // The native controller may consume Back; once the pointer has been cleared, Back falls
        // through to the platform behaviour.
        Dialog dialog = new Dialog(activity, R.style.TransparentProgressDialog) {
            @Override
            public void onBackPressed() {
                if (mViewControllerPtr != 0L && NativeHelpers.handleBackButtonPressed(mViewControllerPtr)) {
                    return;
                }
                super.onBackPressed();
            }
        };

        // Window features must be requested before content is added, which is why this happens
        // before addContentView below.
        boolean fullScreenDialog = mStyle == OVERLAY_FULLSCREEN_DIALOG_STYLE;
        if (fullScreenDialog) {
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            View contentView = contentProxy.mView;
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // Overlay dialogs have no button bar: both titles are null, so DialogView never uses the
        // null inflater.
        DialogView overlay = new DialogView(activity, null, mStyle, mButtonsTitleStyle, contentProxy, null, 0, false, null, 0, false);
        mDialogView = overlay;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(overlay, params);

        // The window is centered horizontally only; its vertical placement is left to the theme.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setTitle(null);
        dialog.setOnCancelListener(null);

        return dialog;
    }

    /**
     * Keeps mCancelable in step with the superclass, so onCreateDialog reapplies the last value
     * set.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        super.setCancelable(cancelable);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is reported to the controller as the "no" button unless a button click already
        // supplied the reason.
        if (!mDismissReasonProcessed) {
            mDismissReasonProcessed = true;
            NativeHelpers.onDialogButtonClicked(mViewControllerPtr, DialogType_no);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissing can follow a cancel or a button click; the flag lets only the first of these
        // reach the controller.
        if (!mDismissReasonProcessed) {
            mDismissReasonProcessed = true;
            NativeHelpers.onDialogButtonClicked(mViewControllerPtr, DialogType_no);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The full-screen layout is applied in onStart, after the dialog window exists, so the
        // window fills the screen instead of wrapping the content.
        if (mStyle == OVERLAY_FULLSCREEN_DIALOG_STYLE) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        NativeHelpers.handleOnActivityStart(mViewControllerPtr);
    }

    @Override
    public void onResume() {
        super.onResume();

        NativeHelpers.handleOnActivityResume(mViewControllerPtr);
    }

    @Override
    public void onPause() {
        super.onPause();

        NativeHelpers.handleOnActivityPause(mViewControllerPtr);
    }

    @Override
    public void onStop() {
        super.onStop();

        NativeHelpers.handleOnActivityStop(mViewControllerPtr);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass tears the view down, so updateDialogButton stops touching
        // the discarded buttons.
        mDialogView = null;
        super.onDestroyView();

        NativeHelpers.onFragmentViewDestroyed(mViewControllerPtr, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The pointer is zeroed before the native call, so finalize, onBackPressed and
        // updateDialogButton all treat the controller as gone afterwards.
        long ptr = mViewControllerPtr;
        mViewControllerPtr = 0L;

        NativeHelpers.onFragmentDestroyed(ptr, false);
    }

    @Override
    protected void finalize() throws Throwable {
        // A nonzero pointer here means onDestroy never ran. Finalizers do not run on the main
        // thread, so the notification is posted to the main handler, and the pointer is zeroed
        // first so this happens only once.
        if (mViewControllerPtr != 0L) {
            Log.w("MWL", "Native ViewController's instance still exists in finalize stage, ensure you used it somewhere in the hierarchy. Or it was just created and not used anywhere?");

            // Notify native on the main thread
            final long ptr = mViewControllerPtr;
            mViewControllerPtr = 0L;

            Native.thread_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeHelpers.onFragmentDestroyed(ptr, true);
                }
            });
        }

        super.finalize();
    }

    // Refreshes a dialog button from the native controller's current values
    public final void updateDialogButton(int type) {
        // Does nothing until a view with a button bar exists and while the controller is alive;
        // overlay dialogs never have a bar, so for them this always returns early.
        if (mViewControllerPtr == 0L || mDialogView == null) {
            return;
        }
        View buttonBar = mDialogView.mButtons;
        if (buttonBar == null) {
            return;
        }

        String buttonTitle = NativeHelpers.getDialogButtonTitle(mViewControllerPtr, type);
        boolean buttonEnabled = NativeHelpers.isDialogButtonEnabled(mViewControllerPtr, type);
        int buttonTitleColor = NativeHelpers.getDialogButtonColor(mViewControllerPtr, type);
        Button button = null;
        if (type == DialogType_yes) {
            button = buttonBar.findViewById(R.id.button_ok);
            // A color of 0 from the controller restores the color the layout had before any custom
            // color was applied.
            if (buttonTitleColor == 0) {
                buttonTitleColor = mDialogView.mDefaultOkButtonTitleColor;
            }
        } else if (type == DialogType_no) {
            button = buttonBar.findViewById(R.id.button_cancel);
            if (buttonTitleColor == 0) {
                buttonTitleColor = mDialogView.mDefaultCancelButtonTitleColor;
            }
        }
        // Any type other than yes or no leaves button null and changes nothing.
        if (button == null) {
            return;
        }
        button.setText(buttonTitle);
        button.setTextColor(buttonTitleColor);
        button.setEnabled(buttonEnabled);
    }

    /**
     * Lays out the native content view with the inflated button bar pinned under it, and sizes
     * itself by asking the native side to measure the content.
     */
    public static class DialogView extends ViewGroup {

        private final ViewProxy<?> mContentViewProxy;

        private final int mStyle;

        private View mButtons = null;

        private int mDefaultOkButtonTitleColor = 0;

        private int mDefaultCancelButtonTitleColor = 0;

        View.OnClickListener mPositiveButtonListener = null;

        View.OnClickListener mNegativeButtonListener = null;

        public DialogView(Context context, LayoutInflater inflater, int style, int buttonsTitleStyle, ViewProxy<?> contentViewProxy
                , String okButtonTitle, int okButtonTitleColor, boolean okButtonEnabled, String cancelButtonTitle, int cancelButtonTitleColor, boolean cancelButtonEnabled) {
            super(context);
            mStyle = style;
            mContentViewProxy = contentViewProxy;

            if (contentViewProxy != null) {
                // Content view will be measured manually, and pass the constraints directly to the content view
                contentViewProxy.mManualSizeMeasurement = false;

                addView(contentViewProxy.mView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            // A button bar is only added when at least one button has a title
            if (okButtonTitle != null || cancelButtonTitle != null) {
                // Inflated without a parent; its layout params are supplied by addView at the end
                // of the constructor.
                mButtons = inflater.inflate(R.layout.dialog_button_bar, null);

                Button okButton = mButtons.findViewById(R.id.button_ok);
                // The layout's own colors are recorded before any custom color is applied, so
                // updateDialogButton can return to them when the controller sends 0.
                mDefaultOkButtonTitleColor = okButton.getCurrentTextColor();
                Button cancelButton = mButtons.findViewById(R.id.button_cancel);
                mDefaultCancelButtonTitleColor = cancelButton.getCurrentTextColor();
                // The exact style turns off the theme's all-caps transform, so titles appear
                // exactly as given.
                if (buttonsTitleStyle == DIALOG_BUTTON_TITLE_STYLE_EXACT) {
                    okButton.setAllCaps(false);
                    cancelButton.setAllCaps(false);
                }
                if (cancelButtonTitle != null) {
                    cancelButton.setText(cancelButtonTitle);
                    if (cancelButtonTitleColor != 0) {
                        cancelButton.setTextColor(cancelButtonTitleColor);
                    }
                    cancelButton.setEnabled(cancelButtonEnabled);
                    // The field is read at click time, so a listener that onCreateView assigns
                    // after construction still takes effect.
                    cancelButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mNegativeButtonListener != null) {
                                mNegativeButtonListener.onClick(view);
                            }
                        }
                    });
                } else {
                    // An untitled button is GONE, not just invisible, so the bar leaves no space
                    // for it.
                    cancelButton.setVisibility(View.GONE);
                }

                if (okButtonTitle != null) {
                    okButton.setText(okButtonTitle);
                    if (okButtonTitleColor != 0) {
                        okButton.setTextColor(okButtonTitleColor);
                    }
                    okButton.setEnabled(okButtonEnabled);
                    okButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mPositiveButtonListener != null) {
                                mPositiveButtonListener.onClick(view);
                            }
                        }
                    });
                } else {
                    okButton.setVisibility(View.GONE);
                }

                addView(mButtons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mContentViewProxy == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            View contentView = mContentViewProxy.mView;
            if (contentView == null) {
                setMeasuredDimension(width, height);
                return;
            }

            // The full-screen overlay fills the space offered and forces the content to exactly
            // that size.
            if (mStyle == OVERLAY_FULLSCREEN_DIALOG_STYLE) {
                contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                setMeasuredDimension(width, height);
                return;
            }

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // Non-exact widths are capped at 320 scaled by Application.mScale. For example, with a
            // scale of 2.0 an AT_MOST 1080 spec becomes 640, and an UNSPECIFIED spec also becomes
            // 640.
            if (widthMode == MeasureSpec.AT_MOST) {
                int maxWidth = (int) (Application.mScale * 320);
                if (width > maxWidth) {
                    width = maxWidth;
                }
            } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                width = (int) (Application.mScale * 320);
            }
            SizeF size = SizeF.getValue();
            // Native code measures the content against the chosen width and returns floating-point
            // sizes, which are rounded up so the content is not clipped; for example, 200.3
            // becomes 201.
            com.evdavia.mwl.ViewGroup.native_measureSize(mContentViewProxy._nativePtr, width, 0F, size);
            int w = (int) Math.ceil(size.width);
            int h = (int) Math.ceil(size.height);

            View buttons = mButtons;
            if (buttons != null) {
                // A first measure of the bar at the content's width gives its height, which is
                // added below the content.
                buttons.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int buttonsHeight = buttons.getMeasuredHeight();
                h += buttonsHeight;
            }

            // The totals are then fitted to the parent's spec. For example, content measured at
            // 500×350 plus a 60-pixel bar gives 410; under AT_MOST 640×400 the result is 500×400,
            // while an EXACTLY width of 700 would widen it to 700.
            if (widthMode == MeasureSpec.AT_MOST) {
                if (w > width) {
                    w = width;
                }
            } else if (widthMode == MeasureSpec.EXACTLY) {
                w = width;
            }
            if (heightMode == MeasureSpec.AT_MOST) {
                if (h > height) {
                    h = height;
                }
            } else if (heightMode == MeasureSpec.EXACTLY) {
                h = height;
            }

            // The bar takes the final width, which the parent's limits may have changed.
            if (buttons != null) {
                buttons.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            }
            // The content gets the final height minus the bar's height; in the example above that
            // is 400 − 60 = 340.
            contentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - (buttons != null ? buttons.getMeasuredHeight() : 0), MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The children are placed in this view's own coordinates.
            r -= l;
            // Converts the parent-relative bounds to this view's local coordinates, starting at
            // the origin.
            b -= t;
            l = t = 0;
            View buttons = mButtons;
            if (buttons != null) {
                int buttonsHeight = buttons.getMeasuredHeight();
                // The bar sits at the bottom, and the content fills whatever height remains above
                // it.
                b -= buttonsHeight;
                buttons.layout(l, b, r, b + buttonsHeight);
            }

            if (mContentViewProxy == null || mContentViewProxy.mView == null) {
                return;
            }
            mContentViewProxy.mView.layout(l, t, r, b);
        }
    }
}
