/*
 * Stand-in for the support library's Fragment. It hands the work to a platform
 * android.app.Fragment (Host) and calls its hooks from the platform's callbacks.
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
            owner().onAttach(context);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            owner().onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            owner().onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner().onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner().onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner().onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            owner().onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner().onPause();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            owner().onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            owner().onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            owner().onSaveInstanceState(outState);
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

    // Hooks, called from the platform's callbacks.
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onAttach(Activity activity) {
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
    }

    public final FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public Context getContext() {
        return host.getContext();
    }

    public final Resources getResources() {
        return host.getResources();
    }

    public View getView() {
        return host.getView();
    }

    public final String getString(int resId) {
        return host.getString(resId);
    }

    public final Bundle getArguments() {
        return host.getArguments();
    }

    public void setArguments(Bundle args) {
        host.setArguments(args);
    }

    public final boolean isVisible() {
        return host.isVisible();
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        host.setHasOptionsMenu(hasMenu);
    }

    public void setMenuVisibility(boolean menuVisible) {
        host.setMenuVisibility(menuVisible);
    }

    public void setRetainInstance(boolean retain) {
        host.setRetainInstance(retain);
    }
}
