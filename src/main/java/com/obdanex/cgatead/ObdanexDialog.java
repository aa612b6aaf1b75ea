/*
 * Shows an ad view in a dialog fragment. onCreateDialog makes the window transparent, untitled and
 * centered, cancelable by back but not by touches outside it. onActivityCreated sizes the window
 * 20 dp wider and 60 dp taller than a 300x346 dp ad. onCreateView builds a transparent
 * RelativeLayout holding the ad view from setAdView and a close button. setAdView must be called
 * before the view is created, and an arguments bundle must be set because onCreateView reads
 * closeBtn from it.
 */
package com.obdanex.cgatead;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

/**
 * Shows a ObdanexAdView as a centered popup with an 80x80 dp close button aligned to the right edge.
 */
public class ObdanexDialog extends DialogFragment {
    static final String TAG = "ObdanexDialog";
    private RelativeLayout view;
    private ObdanexAdView adView;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        // requestWindowFeature must run before the dialog's content is set, which happens later,
        // so it belongs here.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // DialogFragment applies its own cancelable flag to the dialog, so it is set to true here
        // as well.
        setCancelable(true);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // Example: 300 + 20 = 320 dp wide and 346 + 60 = 406 dp tall, each converted to pixels.
        params.width = (int)ObdanexUtil.dpToPx(ObdanexConstants.Size.BANNER_300X346.getWidth() + 20);
        params.height = (int)ObdanexUtil.dpToPx(ObdanexConstants.Size.BANNER_300X346.getHeight() + 60);

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Removing the children detaches the ad view, so a later onCreateView can add it again;
        // the layout itself stays in the field and is reused.
        super.onCancel(dialog);
        if (view != null) {
            view.removeAllViews();
        }
    }

    public void setAdView(ObdanexAdView adView) {
        this.adView = adView;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built once and kept across view recreations.
        if (view == null) {
            view = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            view.setLayoutParams(params);
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        if (adView != null) {
            // Added only when it has no parent, because addView throws for a child that already
            // has one.
            if (adView.getParent() == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                adView.setLayoutParams(params);
                view.addView(adView);
            }
        }

        // The button is added after the ad view, so it draws on top of it; with only
        // ALIGN_PARENT_RIGHT it sits in the top-right corner.
        ImageButton closeBtnView = new ImageButton(getActivity());
        if (closeBtnView.getParent() == null) {
            closeBtnView.setBackgroundColor(Color.TRANSPARENT);
            closeBtnView.setScaleType(ImageView.ScaleType.FIT_XY);
            closeBtnView.setAdjustViewBounds(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeBtnView.setCropToPadding(true);
            }
            // Close clears the layout before dismissing, the same cleanup onCancel does, since
            // dismiss does not go through onCancel.
            closeBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObdanexLog.d("close");
                    if (view != null) {
                        view.removeAllViews();
                    }
                    Dialog dialog = getDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int)ObdanexUtil.dpToPx(80),
                    (int)ObdanexUtil.dpToPx(80)
            );
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, 0, 0, 0);
            closeBtnView.setLayoutParams(params);

            Bundle bundle = getArguments();
            // With no closeBtn string the button stays transparent and has no image; otherwise
            // Picasso loads the image into it asynchronously.
            String closeButtonUrl = bundle.getString("closeBtn");
            if (closeButtonUrl != null) {
                Picasso.with(getActivity())
                        .load(closeButtonUrl)
                        .into(closeBtnView);
            }

            view.addView(closeBtnView);
        }

        return view;
    }
}
