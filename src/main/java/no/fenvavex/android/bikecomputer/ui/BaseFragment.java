package no.fenvavex.android.bikecomputer.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import no.fenvavex.android.bikecomputer.MainActivity;

/**
 * Base of every screen. MainActivity is the only host, and it is handed to the subclasses here.
 */
public class BaseFragment extends Fragment {
    protected MainActivity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }
}
