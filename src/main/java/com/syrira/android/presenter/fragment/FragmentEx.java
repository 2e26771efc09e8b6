/*
 * Base fragment that uses reflection to null the support Fragment's private mChildFragmentManager
 * on every detach. It also forwards resume and destroy to a per-fragment FragmentQueue that holds
 * work submitted through queue. The remaining methods are shortcuts that cast the host activity to
 * MainActivity and read its holders and state stack, so they need the fragment to be attached to a
 * MainActivity.
 */
package com.syrira.android.presenter.fragment;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.syrira.android.presenter.FragmentQueue;
import com.syrira.android.presenter.activity.MainActivity;
import com.syrira.android.presenter.mainact.ScreenHolder;
import com.syrira.android.presenter.mainact.StateStack;
import com.syrira.android.presenter.mainact.ViewHolder;

import java.lang.reflect.Field;

/**
 * Our custom Fragment object
 */
public abstract class FragmentEx extends Fragment {

    /**
     * Reflective handle on Fragment's mChildFragmentManager, cleared on detach.
     */
    private static final Field FIELD_M_CHILD_FRAGMENT_MANAGER;
    static {
        // The lookup runs once per class load; if the field is absent, the constant stays null and
        // onDetach skips the reset instead of failing.
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("ScreenFragment", "Error retrieving mChildFragmentManager field", e);
        }
        FIELD_M_CHILD_FRAGMENT_MANAGER = f;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // reset the child fragment manager
        if (FIELD_M_CHILD_FRAGMENT_MANAGER != null) {
            try {
                // Nulling the field drops the manager that was tied to the detached host; any
                // reflection exception is logged and detach still completes.
                FIELD_M_CHILD_FRAGMENT_MANAGER.set(this, null);
            } catch (Exception e) {
                Log.e("ScreenFragment", "Error unsetting the mChildFragmentManager field", e);
            }
        }
    }

    /**
     * Created with this fragment as its owner; onResume and onDestroy below forward to it, so
     * queued work depends on those lifecycle calls.
     */
    protected final FragmentQueue fragmentQueue = new FragmentQueue(this);


    /**
     * Returns whatever FragmentQueue.put reports for the runnable.
     */
    public boolean queue(Runnable r) {
        return this.fragmentQueue.put(r);
    }


    @Override
    public void onResume() {
        super.onResume();
        this.fragmentQueue.onResume();
    }

    @Override
    public void onDestroy() {
        // The queue is shut down before super.onDestroy runs.
        this.fragmentQueue.onDestroy();
        super.onDestroy();
    }

    /**
     * Retrieve the mainActivity
     * @return the MainActivity
     */
    public MainActivity getMainActivity() {
        // getActivity is null once the fragment is detached, and every shortcut getter below goes
        // through this cast, so they need an attached MainActivity host.
        return (MainActivity)getActivity();
    }

    /**
     * Just a shortcut method.
     * @return the ViewHolder
     */
    public ViewHolder getViewHolder() {
        return getMainActivity().getViewHolder();
    }

    /**
     * Just a shortcut method.
     * @return the ScreenHolder
     */
    public ScreenHolder getScreenHolder() {
        return getMainActivity().getScreenHolder();
    }

    /**
     * Just a shortcut method.
     * @return the StateStack
     */
    public StateStack getStateStack() {
        return getMainActivity().getStateStack();
    }

    /**
     * short cut methods
     * @param res the view id
     * @return the view, or null if the fragment has no view
     */
    public View findViewById(int res) {
        return getView() == null ? null : getView().findViewById(res);
    }

    public void setText(int id, CharSequence text) {
        // Expects the id to name a TextView inside this fragment's own view.
        TextView tv = (TextView) findViewById(id);
        tv.setText(text);
    }
}
