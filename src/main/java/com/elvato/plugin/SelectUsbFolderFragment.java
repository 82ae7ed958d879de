package com.elvato.plugin;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SelectUsbFolderFragment extends DialogFragment {
    Runnable onClose;
    SelectUsbFolderFragment(Runnable onClose)
    {
        this.onClose = onClose;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("select_fi_folder")
                .setPositiveButton("ok",(dialog, which) -> {
                    dialog.dismiss();
                    onClose.run();
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
