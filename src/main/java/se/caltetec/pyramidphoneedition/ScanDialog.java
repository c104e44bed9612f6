/*
 * Shows a dialog without a title bar, with a live back-camera barcode scanner, and hands the first
 * decoded code to the main fragment of WebViewActivity's pager, then closes itself. The scanned
 * text travels with the type and id the dialog was opened with, which are kept in the fragment
 * arguments. The scanner is built in onCreateView and releases the camera in onDestroyView.
 */
package se.caltetec.pyramidphoneedition;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

public class ScanDialog extends DialogFragment {

    private CodeScanner mCodeScanner;
    private CodeScannerView mCodeScannerView;
    private String mType;
    private String mId;
    private WebViewActivity mActivity;
    private Dialog mDialog;

    public ScanDialog(String type, String id) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("id", id);
        setArguments(args);
    }

    /** For the fragment manager, which makes the dialog again from its arguments. */
    public ScanDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reads back what the two-argument constructor stored; the scanner view must be found
        // before codeScanner runs, because the scanner is bound to it.
        mType = getArguments().getString("type");
        mId = getArguments().getString("id");
        View view = inflater.inflate(R.layout.dialog_scan, container, false);
        mCodeScannerView = view.findViewById(R.id.code_scanner);

        codeScanner();
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Kept in mDialog so the decode callback can dismiss it; DialogFragment creates the dialog
        // before onCreateView, so it is set before scanning starts.
        mDialog = super.onCreateDialog(savedInstanceState);

        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return mDialog;
    }


    private void codeScanner() {
        mCodeScanner = new CodeScanner(getContext(), mCodeScannerView);
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setFormats(CodeScanner.ALL_FORMATS);
        mCodeScanner.setAutoFocusEnabled(true);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.CONTINUOUS);

        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull Result result) {
                // The host activity is cast to WebViewActivity, and the result's string form is
                // passed on as the scanned value.
                mActivity = (WebViewActivity)getActivity();
                mActivity.pagerAdapter.getMainFragment().scanResult(mType, mId, result.toString());
                mDialog.dismiss();
            }
        });

        mCodeScanner.startPreview();
    }

    @Override
    public void onDestroyView() {
        // Frees the camera before the view goes away.
        mCodeScanner.releaseResources();
        super.onDestroyView();
    }

}
