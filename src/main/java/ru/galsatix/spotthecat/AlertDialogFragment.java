/*
 * Builds a confirmation dialog whose title is a string resource id kept in the fragment arguments.
 * Because it lives there, the title comes back when the framework recreates the fragment. OK and
 * Cancel cast the host activity to StartScreen and call its doPositiveClick or doNegativeClick, so
 * the dialog may only be shown from a StartScreen.
 */
package ru.galsatix.spotthecat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks to confirm; OK and Cancel call back StartScreen.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * The title id goes into the arguments bundle rather than a field, because a recreated
     * fragment is built through the no-argument constructor and only the arguments survive.
     */
    public static AlertDialogFragment newInstance(int title) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("title"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((StartScreen) getActivity()).doPositiveClick();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((StartScreen) getActivity()).doNegativeClick();
                    }
                })
                .create();
    }
}
