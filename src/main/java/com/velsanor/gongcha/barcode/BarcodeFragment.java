/*
 * An empty AndroidX dialog fragment subclass that adds no members of its own.
 */
package com.velsanor.gongcha.barcode;

import androidx.fragment.app.DialogFragment;

public class BarcodeFragment extends DialogFragment {
}
