/*
 * Shows a frameless, dimmed panel of actions for one photo and reports the chosen action to its
 * target fragment. It does this through onActivityResult, using the request code it was given and
 * one of the int result codes below. The caller sets photo, position and thirdOption before
 * showing it, and all three survive recreation through the saved state. thirdOption decides which
 * extra row is made visible. A button sends its code and dismisses the dialog, while a dismissal
 * without a button press sends CANCEL from onDismiss.
 */
package io.kam.app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import io.kam.app.model.Photo;

public class OptionsDialogFragment extends DialogFragment {

    public Photo photo;
    public int position;
    /**
     * These are passed as the resultCode argument of the target's onActivityResult; CANCEL is the
     * only code that does not dismiss the dialog itself.
     */
    public static final int CANCEL = 0;
    public static final int FLAG = 1;
    public static final int DELETE = 2;
    public static final int MAKE_PRIVATE = 3;
    public static final int LIKE = 4;
    public static final int SHARE = 5;
    public static enum PHOTO_OPTIONS {Flag, Delete, MakePrivate, Like, Share};
    public PHOTO_OPTIONS thirdOption = PHOTO_OPTIONS.Flag;

    /**
     * Set once an action has been sent, so the following onDismiss does not also send CANCEL.
     * Example: tapping Like sends LIKE, sets this flag and dismisses; onDismiss then sees true and
     * sends nothing more.
     */
    private boolean cancelSuccesful = false;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            photo = (Photo) savedInstanceState.getSerializable("photo");
            position = savedInstanceState.getInt("position");
            thirdOption = (PHOTO_OPTIONS) savedInstanceState.getSerializable("third_option");
        }

        // No frame, so only the inflated layout is drawn, on the panel theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Panel);

    }

    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putSerializable("photo", photo);
        outState.putInt("position", position);
        outState.putSerializable("third_option", thirdOption);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamio_options_dialog_layout, container, false);

        // A touch outside closes the dialog, which reaches onDismiss and reports CANCEL.
        getDialog().setCanceledOnTouchOutside(true);

        ImageButton likeButton = (ImageButton) v.findViewById(R.id.like_button);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(LIKE);
            }
        });

        ImageButton shareButton = (ImageButton) v.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(SHARE);
            }
        });

        ImageButton flagButton = (ImageButton) v.findViewById(R.id.flag_button);
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(FLAG);
            }
        });

        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(DELETE);
            }
        });

        ImageButton makePrivateButton = (ImageButton) v.findViewById(R.id.make_private_button);
        makePrivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult(MAKE_PRIVATE);
            }
        });

        View likeView = v.findViewById(R.id.like_view);
        View flagView = v.findViewById(R.id.flag_view);
        View deleteView = v.findViewById(R.id.delete_view);
        View makePrivate = v.findViewById(R.id.make_private_view);

        // Like and Share match no case, so with them the rows keep the visibility set in the
        // layout; Delete also hides the like row.
        switch (thirdOption) {
            case Flag:
                flagView.setVisibility(View.VISIBLE);
                break;
            case Delete:
                deleteView.setVisibility(View.VISIBLE);
                likeView.setVisibility(View.GONE);
                break;
            case MakePrivate:
                makePrivate.setVisibility(View.VISIBLE);
                break;

        };
        return v;
    }


    private void sendResult(int resultCode) {
        Intent i = new Intent();
        i.putExtra("photo", photo);
        i.putExtra("position", position);
        // Requires a target fragment set before the dialog is shown; photo and position are sent
        // back so the target can tell which item the action applies to.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        // CANCEL only comes from onDismiss, where the dialog is already closing, so it skips both
        // the flag and dismiss().
        if (resultCode != CANCEL) {
            cancelSuccesful = true;
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Dims what lies behind the dialog to 60%; dimAmount only takes effect together with
        // FLAG_DIM_BEHIND.
        windowParams.dimAmount = 0.6f;
        windowParams.flags |=  WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!cancelSuccesful) {
            sendResult(CANCEL);
        }
        super.onDismiss(dialog);
    }
}
