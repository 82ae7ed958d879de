package com.elvato.plugin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SelectUsbFolderFragment extends DialogFragment {
    Runnable onClose;
    SelectUsbFolderFragment(Runnable onClose)
    {
        this.onClose = onClose;
    }

    // Android restores a shown dialog through this one; its OK then asks for the folder as
    // callOpenDocumentTree does.
    public SelectUsbFolderFragment()
    {
        this.onClose = () -> requireActivity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), ElvaToPlugin.REQUEST_OPEN_DOC);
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
