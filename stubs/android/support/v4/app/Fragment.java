/*
 * Stand-in for the support library's Fragment, whose shrunk name is f. It hands the work to a
 * platform android.app.Fragment (Host) and calls its hooks from the platform's callbacks.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    static final String CLASS_KEY = "android.support.v4.app.Fragment.class";

    Host host;

    public Fragment() {
        host = new Host();
        host.owner = this;
    }

    /**
     * The platform fragment that carries this one. After recreation the platform makes it again
     * by name and it makes its owner again from the class kept in its arguments.
     */
    public static class Host extends android.app.Fragment {
        Fragment owner;

        Fragment owner() {
            if (owner == null) {
                try {
                    owner = (Fragment) Class.forName(getArguments().getString(CLASS_KEY)).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                owner.host = this;
            }
            return owner;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            owner().a(context);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            owner().a(activity);
            owner().onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            owner().c(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = owner().a(inflater, container, savedInstanceState);
            return view != null ? view : owner().onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner().b(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner().P();
        }

        @Override
        public void onResume() {
            super.onResume();
            owner().Q();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner().M();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            owner().K();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            owner().N();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            owner().e(outState);
        }
    }

    /** Keeps the class name where the platform's restore finds it. */
    android.app.Fragment platform() {
        if (host.getArguments() == null) {
            host.setArguments(new Bundle());
        }
        host.getArguments().putString(CLASS_KEY, getClass().getName());
        return host;
    }

    // Hooks: onCreateView, onAttach, onCreate, onActivityCreated, onStart, onResume, onPause,
    // onDestroyView, onDestroy, onSaveInstanceState, setUserVisibleHint.
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onCreateView under its long name, asked when a(LayoutInflater, ...) gives no view. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void a(Activity activity) {
    }

    public void onAttach(Activity activity) {
    }

    public void a(Context context) {
    }

    public void c(Bundle savedInstanceState) {
    }

    public void b(Bundle savedInstanceState) {
    }

    public void P() {
    }

    public void Q() {
    }

    public void M() {
    }

    public void K() {
    }

    public void N() {
    }

    public void e(Bundle outState) {
    }

    public void c(boolean isVisibleToUser) {
    }

    public final g d() {
        return (g) host.getActivity();
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public Context k() {
        return host.getContext();
    }

    public final Resources u() {
        return host.getResources();
    }

    public View z() {
        return host.getView();
    }

    public View getView() {
        return host.getView();
    }

    public final String c(int resId) {
        return host.getString(resId);
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    public final Bundle i() {
        return host.getArguments();
    }

    public void m(Bundle args) {
        host.setArguments(args);
    }

    public final boolean I() {
        return host.isVisible();
    }

    public void i(boolean hasMenu) {
        host.setHasOptionsMenu(hasMenu);
    }

    public void j(boolean menuVisible) {
        host.setMenuVisibility(menuVisible);
    }

    public void k(boolean retain) {
        host.setRetainInstance(retain);
    }
}
