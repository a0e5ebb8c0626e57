/*
 * Lifecycle base fragment that requires its host to implement FragmentListener and keeps that host
 * as listener from onAttach until onDetach. Attaching to any other context throws a
 * RuntimeException, so the error shows at attach time. The other callbacks call the superclass and
 * log their step under one tag. onCreateView returns null, so the fragment has no view of its own
 * unless a subclass supplies one.
 */
package com.quatetor.mobile.frament;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    private FragmentListener listener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            listener = (FragmentListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning null means no UI, so a subclass that needs a layout must override this.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("BaseFragment","onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("BaseFragment","onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the host after it detaches. It is
        // set again on the next onAttach.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("BaseFragment","onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("BaseFragment","onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e("BaseFragment","onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("BaseFragment","onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("BaseFragment","onStop");
    }

    /**
     * Has no methods, and onAttach only tests that the host implements it.
     */
    public static interface FragmentListener {

    }
}
