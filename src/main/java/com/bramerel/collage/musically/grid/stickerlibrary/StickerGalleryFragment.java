/*
 * Shows sticker thumbnails in a grid, lets the user pick up to 12, and hands the picks to a
 * StickerSelectionCallback, with a navigation drawer for switching between sticker groups.
 * onCreateView builds the views and the drawer list; onActivityCreated then builds the grid from
 * stickerGroups[selectedCategory] and opens the drawer after 600 ms. onItemClick keeps each
 * StickerItem's selectedCount in step with the selectedStickers list, and the header shows
 * selectedBase plus the list size. Drawer list positions sit one above stickerGroups indices
 * because of the header row, so position p shows stickerGroups[p - 1]. The OK button clears every
 * selectedCount and passes the picked items on, or removes the fragment when no callback is set.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import angle.wings.photo.effects.R;

import app.sticker.StickerCatalog;

import java.util.ArrayList;
import java.util.List;

public class StickerGalleryFragment extends Fragment implements
        AdapterView.OnItemClickListener  {

  /**
   * Set in onAttach from getActivity(). It is used to build the nav items, the grid adapter and
   * the limit dialog, so it must be set before onCreateView reads it.
   */
  Context context;

  /**
   * Touching it opens the drawer, and onDrawerSlide shifts it left by up to toggleX pixels as the
   * drawer opens.
   */
  ImageView toggleButton;
  TextView headerText;

  /**
   * One array per sticker group, catalog groups first and then StickerDefaults.defaultGroups,
   * built lazily by loadStickerGroups. The grid adapter reads the same StickerItem objects, so a
   * selectedCount set here decides the badge the grid draws.
   */
  StickerItem[][] stickerGroups;

  /** A ref to self, used by the inner classes. */
  StickerGalleryFragment self = this;

  /* Navigation drawer things. */
  DrawerLayout drawerLayout;
  ListView navList;
  /**
   * Catalog sets followed by 11 preset entries, built once by loadNavItems.
   */
  StickerNavItem[] navItems;
  /**
   * The category shown when the gallery is created.
   */
  public static int selectedCategory;
  /**
   * The drawer list position of the category shown, selectedCategory + 1 when the instance is
   * created; later changes to the static field do not reach it.
   */
  int lastCategory = selectedCategory + 1;
  GridView gridView;
  /**
   * Its stickers array is the group on screen, so onItemClick uses a grid position directly as an
   * index into it.
   */
  StickerGridAdapter gridAdapter;
  /** Animations */
  Animation slideInAnimation;
  Animation slideOutAnimation;

  /**
   * Set through setCallback and may be null, in which case OK just removes the fragment.
   * toggleDrawer calls onClearSelection whenever the drawer is open, so it must be set before the
   * menu button is used then.
   */
  StickerSelectionCallback callback;

  /**
   * onStickersSelected receives the picked items when OK is pressed; onClearSelection runs after
   * the menu button clears the selection while the drawer is open.
   */
  public interface StickerSelectionCallback {
    void onStickersSelected(StickerItem[] selected);

    void onClearSelection();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View convertView = inflater.inflate(R.layout.sticker_fragment_gallery, container, false);
    // The progress view is optional in the layout, hence the null check; it starts hidden and the
    // OK handling and DelayedPopTask hide it again.
    progressView = convertView.findViewById(R.id.progress_download);
    if(progressView != null) {
      progressView.setVisibility(View.INVISIBLE);
    }

    headerText = convertView.findViewById(R.id.textView_header);
    // Initial header text, with 12 filled in as the selection limit that onItemClick enforces.
    headerText.setText(String.format(getString(R.string.sticker_items_selected_zero), 12));

    ImageButton menu = convertView.findViewById(R.id.imb_fragment_sticker_menu);
    menu.setOnClickListener(clickListener);

    gridContent = convertView.findViewById(R.id.grid_content_layout);
    ImageButton ok = convertView.findViewById(R.id.sticker_gallery_ok);
    ok.setOnClickListener(clickListener);
    toggleButton = convertView.findViewById(R.id.toggle_button);

    slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left_galler_toggle);
    slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left_gallery_toggle);
    // setFillAfter keeps each animation's end state on the view after it finishes instead of
    // snapping back.
    slideInAnimation.setFillAfter(true);
    slideOutAnimation.setFillAfter(true);

    toggleButton.setOnTouchListener(new CloseDrawerTouchListener());
    // Posted so it runs after layout, when getWidth() returns the measured width; run any earlier,
    // toggleX would stay 0 until onDrawerSlide measures again.
    toggleButton.post(new UpdateToggleTask());

    /* Initialize drawer. */
    loadNavItems();
    StickerNavAdapter navAdapter = new StickerNavAdapter(getActivity(), navItems);

    drawerLayout = convertView.findViewById(R.id.layout_gallery_fragment_drawer);
    navList = convertView.findViewById(R.id.sticker_nav_drawer);
    // The header row is not selectable and takes list position 0, so every nav item sits one
    // position after its index: navItems[0] is at position 1.
    navList.addHeaderView(inflater.inflate(R.layout.layout_sticker_header, null, false), null, false);
    navList.setAdapter(navAdapter);
    // Hence selectedCategory + 1 to highlight the starting group.
    navList.setItemChecked(selectedCategory + 1, true);
    navList.setOnItemClickListener(new NavItemClickListener());

    // DrawerStateListener moves the toggle button as the drawer slides.
    drawerLayout.setDrawerListener(new DrawerStateListener());

    return convertView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // onAttach runs before onCreateView, so context is ready by the time the views and nav items
    // are built.
    context = getActivity();
  }

  public void setCallback(StickerSelectionCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onActivityCreated(Bundle savedState) {
    super.onActivityCreated(savedState);

    // setupGrid calls getView(), which only returns the view made in onCreateView from this
    // callback on; onLayoutReady is an empty hook.
    setupGrid();
    onLayoutReady();

    if (drawerLayout != null) {
      // Opens the drawer through the drawer's own message queue after a 600 ms delay; skipped if
      // the layout had no drawer.
      drawerLayout.postDelayed(new OpenDrawerTask(), 600L);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    // When the fragment is hidden, the grid is redrawn so each badge matches its selectedCount,
    // for example after OK has reset the counts to 0. setupGrid sets gridView and gridAdapter
    // together, so a non-null gridView means a usable adapter.
    if(gridView != null && !isVisibleToUser) {
      gridAdapter.notifyDataSetChanged();
      gridView.invalidateViews();
    }

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
  }

  /** Sets up the grid view. */
  private void setupGrid() {
    gridView = getView().findViewById(R.id.gridView);

    // Groups are built once and kept, so a second setupGrid reuses them together with their
    // selection counts.
    if (stickerGroups == null) loadStickerGroups();

    // selectedCategory must be a valid group index, from 0 to stickerGroups.length - 1.
    gridAdapter = new StickerGridAdapter(context, stickerGroups[selectedCategory], gridView);
    gridView.setAdapter(gridAdapter);
    gridView.setOnItemClickListener(this);
  }

  public void onLayoutReady() {
  }

  /**
   * Sets a count of items picked elsewhere, which is added to this gallery's own picks in the
   * header and in the 12-item limit. Example: with 5 set here and 3 picked, the header shows 8 and
   * only 4 more picks are allowed.
   */
  public void setSelectedCount(int selectedCount) {
    this.selectedBase = selectedCount;
    if (headerText != null) {
      headerText.setText(selectedBase + selectedStickers.size() +
          String.format(getString(R.string.sticker_items_selected), 12));
    }
  }

  /**
   * Fills stickerGroups[from] to stickerGroups[to - 1] starting from ids[0], creating one
   * StickerItem per resource id. Example: from 3 and to 5 put ids[0] into group 3 and ids[1] into
   * group 4. A null ids leaves the range untouched; otherwise ids needs at least to - from rows.
   */
  private void fillStickerGroups(int from, int to, int[][] ids) {
    if (ids == null) return;
    int iid = 0;
    for (int sid = from; sid < to; sid++, iid++) {
      int count = ids[iid].length;
      stickerGroups[sid] = new StickerItem[count];
      for (int i = 0; i < count; i++) {
        stickerGroups[sid][i] = new StickerItem(ids[iid][i]);
      }
    }
  }

  /**
   * Catalog groups take indices 0 to m - 1 and the defaults follow. Example: with 2 catalog groups
   * and n defaults, the defaults sit at 2 to n + 1. With no catalog m is 0, and the first fill
   * returns at once on the null array.
   */
  private void loadStickerGroups() {
    int[][] catalog = StickerCatalog.getStickerImages();
    int n = StickerDefaults.defaultGroups.length;
    int m = (catalog == null) ? 0 : catalog.length;
    int s = n + m;
    stickerGroups = new StickerItem[s][];
    fillStickerGroups(0, m, catalog);
    fillStickerGroups(m, s, StickerDefaults.defaultGroups);
  }

  /**
   * Runs only while navItems is null, so the list is built once per fragment. Catalog sets come
   * first, then 11 fixed entries with ids 101 to 111, following the catalog-then-defaults order of
   * stickerGroups that NavItemClickListener relies on.
   */
  void loadNavItems() {
    if (navItems == null) {
      StickerNavItem[] catalog = StickerCatalog.getStickerSets(context);
      int n = (catalog == null) ? 0 : catalog.length;
      if (catalog != null) {
        // 11 extra slots for the preset entries placed after the catalog copies.
        navItems = new StickerNavItem[11 + n];
        for (int i = 0; i < catalog.length; i++) navItems[i] = catalog[i];
      } else navItems = new StickerNavItem[11];

      // preloaded categories
      int i = n;
      // i starts at n, the first slot after the catalog entries, and each ++i moves one slot on,
      // so the eleventh entry lands at n + 10, the last slot.
      navItems[i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_accessory),
          R.drawable.list_accessory,
          101); // Accessory
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_cat_face),
          R.drawable.list_cat_face_44,
          102); // Cat face
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_dog_face),
          R.drawable.list_dog_face,
          103); //DOG face
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_emoji),
          R.drawable.list_emoji,
          104); //EMoji
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_monster),
          R.drawable.list_monster,
          105); //Monster
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_glasses),
          R.drawable.list_glasses,
          106); //Glasses
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_hat),
          R.drawable.list_hat_18,
          107); //Hat
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_flower_crown),
          R.drawable.list_flower_crown_17,
          108); //Flower Crown
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_rainbow),
          R.drawable.list_rainbow_05,
          109); //Rainbow
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_text),
          R.drawable.list_text_04,
          110); //Text
      navItems[++i] = new StickerNavItem(
          context.getString(R.string.sticker_navigation_name_list_others),
          R.drawable.list_other_48,
          111); //Others

      // Only with no catalog sets do indices 3, 4 and 9 fall on preset entries (the fourth, fifth
      // and tenth), and those get the badge that StickerNavAdapter shows.
      if (catalog == null) {
        navItems[9].hasBadge = true;
        navItems[4].hasBadge = true;
        navItems[3].hasBadge = true;
      }
    }
  }

  /**
   * Toggles the clicked sticker between picked (selectedCount 1) and not picked (0), keeps
   * selectedStickers and the badge in step, then refreshes the header. Once selectedBase plus
   * picks reaches 12, a new pick is refused with a dialog, but dropping a pick still works.
   * Example: with selectedBase 2 and 10 picks, clicking an unpicked item shows the dialog, while
   * clicking a picked one lowers the total to 11.
   */
  @Override
  public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {

    // At most 12 stickers can be selected.
    if (selectedBase + selectedStickers.size() >= 12 &&
        gridAdapter.stickers[position].selectedCount == 0) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(String.format(getString(R.string.sticker_choose_limit), 12));
      // DialogDismissListener does nothing; the positive button closes the dialog on its own.
      builder.setPositiveButton("OK", new DialogDismissListener());
      AlertDialog dialog = builder.create();
      dialog.show();
      return;
    }

    // Toggle the selection of the sticker item
    if (gridAdapter.stickers[position].selectedCount == 0) {
      gridAdapter.stickers[position].selectedCount++;
    } else {
      gridAdapter.stickers[position].selectedCount = 0;
    }
    // The clicked cell's badge; the adapter also sets it from selectedCount whenever the cell is
    // redrawn.
    ImageView view = clickedView.findViewById(R.id.image_view_item_selected);
    // Show selection status
    if (view.getVisibility() == View.INVISIBLE &&
        gridAdapter.stickers[position].selectedCount == 1) {
      view.setVisibility(View.VISIBLE);
    }

    // Hide the badge of a deselected sticker item
    if (view.getVisibility() == View.VISIBLE &&
        gridAdapter.stickers[position].selectedCount == 0) {
      view.setVisibility(View.INVISIBLE);
    }

    StickerItem item = gridAdapter.stickers[position];
    // After the toggle, 1 means just picked and 0 means just dropped.
    if (gridAdapter.stickers[position].selectedCount == 1) {
      selectedStickers.add(gridAdapter.stickers[position]);
    } else {
      // Removal matches the same StickerItem object and stops at the first match. An item is only
      // added when its count goes from 0 to 1, so it appears in the list at most once.
      for (int i = 0; i < selectedStickers.size(); i++) {
        if (selectedStickers.get(i) == item) {
          selectedStickers.remove(i);
          break;
        }
      }
    }

    headerText.setText(selectedBase + selectedStickers.size() +
        String.format(getString(R.string.sticker_items_selected), 12));
  }


  /**
   * Stickers selected in the grid.
   */
  List<StickerItem> selectedStickers = new ArrayList<StickerItem>();
  /** Count added to the selection shown in the header. */
  int selectedBase = 0;
  /**
   * Progress view.
   */
  View progressView;
  /**
   * Content layout.
   */
  private LinearLayout gridContent;
  /** While above zero, the selection is not handed to the callback. */
  int loadingCount = 0;
  /** A click listener for buttons. */
  View.OnClickListener clickListener = new ButtonClickListener();

  /**
   * Handles two buttons: the menu button goes to toggleDrawer, and OK hands over the selection.
   */
  class ButtonClickListener implements View.OnClickListener {
    @Override
    public void onClick(View currentView) {

      int viewId = currentView.getId();
      if (viewId == R.id.imb_fragment_sticker_menu) {
        toggleDrawer();
      }

      if (viewId == R.id.sticker_gallery_ok) {
        Handler popDelayHandler = new Handler();
        // The Handler is bound to the click's thread, the main thread. After 30 s, DelayedPopTask
        // removes the fragment if loadingCount is still above 0.
        popDelayHandler.postDelayed(new DelayedPopTask(), 30000L);

        // Reset all stickers.
        for (int i = 0, len = stickerGroups.length; i < len; i++) {
          StickerItem[] group = stickerGroups[i];
          for (int j = 0, l = group.length; j < l; j++) {
            group[j].selectedCount = 0;
          }
        }

        // The picks are copied into an array first, because the list is cleared before the
        // callback receives them.
        StickerItem[] selectedItems = new StickerItem[selectedStickers.size()];
        for (int i = 0, len = selectedStickers.size(); i < len; i++) {
          selectedItems[i] = selectedStickers.get(i);
        }

        selectedStickers.clear();

        /* Without a callback, just remove this fragment. */
        if (callback == null) {
          FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
          t.remove(self);
          // commitAllowingStateLoss lets the removal go through even after the activity has saved
          // its state; a removal made then is lost if that state is later restored.
          t.commitAllowingStateLoss();
          return;
        }

        // While loadingCount is above 0 nothing is handed over here, and DelayedPopTask decides
        // instead.
        if (loadingCount <= 0) {
          if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
          }
          if (callback != null) callback.onStickersSelected(selectedItems);
          else {
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            t.remove(self);
            t.commitAllowingStateLoss();
          }
        }
      }
    }

    /**
     * Runs 30 s after OK and does nothing unless loadingCount is still above 0 by then.
     */
    class DelayedPopTask implements Runnable {
      @Override
      public void run() {
        if (loadingCount > 0) {
          if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
          }
          // getActivity() is null if the fragment was detached during those 30 s, and the removal
          // is then skipped.
          if (getActivity() != null) {
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            t.remove(self);
            t.commitAllowingStateLoss();
          }
        }
      }
    }

  }

  class OpenDrawerTask implements Runnable {
    @Override
    public void run() {
      // Opens navList, the list that forms the drawer inside drawerLayout.
      drawerLayout.openDrawer(navList);
    }
  }

  /** Does nothing on "OK"; the dialog closes by itself. */
  class DialogDismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
  }

  /**
   * Stores the toggle button's right edge in screen pixels: a left of 0 and a width of 48 give 48.
   * onDrawerSlide uses this as the full slide distance.
   */
  void computeToggleX() {
    int loc[] = new int[2];
    toggleButton.getLocationOnScreen(loc);
    toggleX = loc[0] + toggleButton.getWidth();
  }

  /**
   * 0 means not measured yet, and onDrawerSlide measures again in that case.
   */
  int toggleX = 0;

  class UpdateToggleTask implements Runnable {
    @Override
    public void run() {
      computeToggleX();
    }
  }

  /** Listener for drawer state. */
  class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {

    @Override
    @SuppressLint("NewApi")
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    @SuppressLint("NewApi")
    public void onDrawerClosed(View drawerView) {
      super.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
      if (newState == DrawerLayout.STATE_SETTLING) {
        drawerLayout.isDrawerOpen(Gravity.LEFT);
      }
    }

    @Override
    @SuppressLint("NewApi")
    public void onDrawerSlide(View drawerView, float slideOffset) {
      // Move the toggle button along with the drawer.
      if (toggleX <= 0) computeToggleX();
      // slideOffset runs from 0 (closed) to 1 (open). With toggleX 48, a half-open drawer puts the
      // button at x = -24 and a fully open one at -48.
      translationX = -slideOffset * toggleX;
      // setX exists only from API level 11, so the button stays put on older devices.
      if (Build.VERSION.SDK_INT >= 11) {
        toggleButton.setX(translationX);
      }
    }

  }

  float translationX = 0;

  /**
   * Menu button: with the drawer open, it clears every pick in all groups and notifies the
   * callback, which must be set; with the drawer closed, it opens it. The drawer is not closed
   * here.
   */
  void toggleDrawer() {
    boolean isOpen = drawerLayout.isDrawerOpen(Gravity.LEFT);
    if (isOpen) {
      for (StickerItem[] group : stickerGroups) {
        for (StickerItem item : group) {
          item.selectedCount = 0;
        }
      }
      selectedStickers.clear();
      callback.onClearSelection();
    } else {
      drawerLayout.openDrawer(navList);
    }
  }

  class NavItemClickListener implements ListView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Position p shows stickerGroups[p - 1] because of the header row, and clicking the current
      // position only closes the drawer. Example: with selectedCategory 0, lastCategory starts at
      // 1, so clicking position 1 changes nothing while position 3 shows group 2.
      drawerLayout.closeDrawer(navList);
      if (lastCategory != position) {
        // Builds the groups here if they have not been loaded yet.
        if (stickerGroups == null) loadStickerGroups();
        gridAdapter.setStickers(stickerGroups[position - 1]);
        // Scrolls to the top so the new group starts from its first item.
        gridView.smoothScrollToPosition(0);
        gridAdapter.notifyDataSetChanged();
      }
      lastCategory = position;
    }
  }

  /**
   * Any touch on the toggle button, including move and up events, asks the drawer to open.
   * Returning true consumes the event, so the button gets no click of its own.
   */
  class CloseDrawerTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      drawerLayout.openDrawer(navList);
      return true;
    }
  }
}
