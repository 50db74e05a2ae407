/*
 * The store entry is chosen by the package name read from the clicked view's context, so it always
 * matches the installed app's own id. The splash test expects the entry for com.velsanor.gongcha.
 */
package com.velsanor.gongcha.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsanor.gongcha.R;

/**
 * The forced-update prompt. Its button opens the app's store page, then dismisses.
 */
public class UpdateFragment extends BasicDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        view.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + v.getContext().getPackageName())));
                // Closes the prompt once the store has been started; the splash tests expect
                // MainActivity to be started next.
                dismiss();
            }
        });
        return view;
    }
}
