/*
 * Hosts the app's navigation graph with a drawer, a bottom bar and a toolbar, and prepares local
 * data on creation. Creation refreshes the cached line list when it is stale. It then wires
 * navigation and either wipes the local favourites or, on first run, restores them by re-adding
 * each server favourite and storing the server's reply in Realm. Two item listeners move the
 * NavController, and a destination listener syncs the bottom bar, title and logo back. The shared
 * humanInteraction flag stops that sync from navigating again. Back from any tab other than home
 * returns home.
 */
package com.tormemex.app.android.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.UserLinesAdapter;
import com.tormemex.app.android.apirequests.AddUserLineRequestTask;
import com.tormemex.app.android.apirequests.AddUserStopRequestTask;
import com.tormemex.app.android.apirequests.GetLinesRequestTask;
import com.tormemex.app.android.apirequests.GetUserLinesRequestTask;
import com.tormemex.app.android.apirequests.GetUserStopsRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.Line;
import com.tormemex.app.android.models.UserLine;
import com.tormemex.app.android.models.UserStop;
import com.tormemex.app.android.ui.fares.FaresActivity;
import com.tormemex.app.android.ui.home.HomeFragment;
import com.tormemex.app.android.ui.pointsofsale.PointsOfSaleActivity;
import com.tormemex.app.android.utils.AppData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the home fragment's callback through navigateTo, so the fragment can request
 * destinations without knowing the NavController.
 */
public class MainActivity extends BaseActivity implements HomeFragment.OnActionPerformedListener {

  private DrawerLayout drawerLayout;
  private NavigationView navigationView;
  private BottomNavigationView bottomNavigationView;
  private ActionBarDrawerToggle drawerToggle;

  private SharedPreferences sharedPreferences;
  /**
   * False only while the destination listener selects the home tab itself; the bottom listener's
   * home case reads it to skip navigating.
   */
  private boolean humanInteraction;
  private Toolbar mToolbar;
  private ImageView mLogo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    init();

    drawerLayout = findViewById(R.id.drawer_layout);
    navigationView = findViewById(R.id.nav_view);
    bottomNavigationView = findViewById(R.id.bottom_navigation);
    mToolbar = findViewById(R.id.action_bar);
    mLogo = findViewById(R.id.logo);

    setSupportActionBar(mToolbar);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);

    humanInteraction = true;

    loadLines();

    initNav();

    // resetUserData wins over initialized; it is not cleared here, so while it stays true both
    // favourite tables are emptied on every creation.
    sharedPreferences = getSharedPreferences(getString(R.string.app_data_key), Context.MODE_PRIVATE);
    boolean initialized = sharedPreferences.getBoolean("initialized", false);
    boolean resetUserData = sharedPreferences.getBoolean("resetUserData", false);
    if (resetUserData) {
      realm.beginTransaction();
      realm.delete(UserLine.class);
      realm.delete(UserStop.class);
      realm.commitTransaction();
    } else {
      if (!initialized) {
        // Restore runs only while the initialized flag is absent or false.
        recoverUserFav();
      }
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33; request code 1 is also used by
    // checkPermissions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
      }
    }
  }

  private void recoverUserFav() {
    getUserLinesFav();
    getUserStopFav();
    // Set as soon as both requests are started, before either answers, so a failed fetch is not
    // retried on a later launch.
    sharedPreferences.edit().putBoolean("initialized", true).apply();
  }

  private void getUserLinesFav() {
    GetUserLinesRequestTask task = new GetUserLinesRequestTask(getAccessToken(), getCurrentUser().getUuid());
    task.setListener(new OnApiRequestTaskCompleted() {

      @Override
      public void onApiRequestTaskSucceed(Object data) {
        ArrayList<UserLine> values = (ArrayList<UserLine>) data;
        UserLinesAdapter userLinesAdapter = new UserLinesAdapter(MainActivity.this, getRealm().where(UserLine.class).findAll());
        // Only when the local table holds fewer lines than the server are all server lines
        // re-added; e.g. 2 local and 5 remote re-posts all 5, while 5 and 5 does nothing.
        if (userLinesAdapter.getData() != null && userLinesAdapter.getData().size() < values.size()) {
          values.forEach(userLine -> resetUserLineFav(userLine));
        }
      }

      @Override
      public void onApiRequestTaskFailed(RequestResponse response) {
        Log.e("LineActivity", "Line Favourites ERROR");
      }
    });
    task.execute();
  }

  private void getUserStopFav() {
    GetUserStopsRequestTask task = new GetUserStopsRequestTask(getAccessToken(), getCurrentUser().getUuid());
    task.setListener(new OnApiRequestTaskCompleted() {

      @Override
      public void onApiRequestTaskSucceed(Object data) {
        ArrayList<UserStop> values = (ArrayList<UserStop>) data;
        // Stops have no count comparison: every returned stop is re-added whenever the list is
        // non-empty.
        if (!values.isEmpty()) {
          for (UserStop userStop : values) {
            resetUserStopFav(userStop);
          }
        }
      }

      @Override
      public void onApiRequestTaskFailed(RequestResponse response) {
        Log.e("StopActivity", "Stop Favourites ERROR");
      }
    });
    task.execute();
  }

  private void resetUserLineFav(UserLine userLine) {
    // Posts the favourite again and stores the object the server returns rather than the one
    // passed in.
    AddUserLineRequestTask task = new AddUserLineRequestTask(accessToken, user.getUuid(), userLine.getId());
    task.setListener(new OnApiRequestTaskCompleted() {

      @Override
      public void onApiRequestTaskSucceed(Object data) {
        UserLine userLine = (UserLine) data;
        getRealm().beginTransaction();
        // copyToRealmOrUpdate replaces an existing object with the same primary key, so re-adding
        // a favourite already stored does not duplicate it.
        getRealm().copyToRealmOrUpdate(userLine);
        getRealm().commitTransaction();
      }

      @Override
      public void onApiRequestTaskFailed(RequestResponse response) {
        Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
      }
    });
    task.execute();
  }

  private void resetUserStopFav(UserStop userStop) {
    AddUserStopRequestTask task = new AddUserStopRequestTask(accessToken, getCurrentUser().getUuid(), userStop.getId());
    task.setListener(new OnApiRequestTaskCompleted() {

      @Override
      public void onApiRequestTaskSucceed(Object data) {
        UserStop userStop = (UserStop) data;
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(userStop);
        realm.commitTransaction();
      }

      @Override
      public void onApiRequestTaskFailed(RequestResponse response) {
        Log.e("StopActivity", response.getMessage());
      }
    });
    task.execute();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, including the first one right after onCreate.
    checkTokenValidity();
  }

  private final BottomNavigationView.OnNavigationItemSelectedListener onBottomNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
      int id = item.getItemId();
      switch (id) {
        case R.id.nav_home:
          // A user tap navigates home and pops everything up to and including the main graph,
          // leaving home alone on the back stack.
          if (humanInteraction) {
            NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.main, true).build();
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.homeFragment, null, navOptions);
          }
          break;
        case R.id.nav_favorites:
          // Skipping the current destination keeps a tab re-tap from stacking a second copy of the
          // same fragment.
          if (isValidDestination(R.id.favoritesFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.favoritesFragment);
          }
          break;
        case R.id.nav_lines:
          if (isValidDestination(R.id.linesFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.linesFragment);
          }
          break;
        case R.id.nav_next_bus:
          if (isValidDestination(R.id.nextBusFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.nextBusFragment);
          }
          break;
        case R.id.nav_notifications:
          if (isValidDestination(R.id.notificationsFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.notificationsFragment);
          }
          break;
      }
      // The item is checked and the event consumed even when navigation was skipped.
      item.setChecked(true);
      return true;
    }
  };

  private final NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
      int id = item.getItemId();
      switch (id) {
        case R.id.nav_home:
          NavOptions navOptions = new NavOptions.Builder().setPopUpTo(R.id.main, true).build();
          Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.homeFragment, null, navOptions);
          // setSelectedItemId calls the bottom listener too; for home it navigates a second time
          // because humanInteraction is true here.
          bottomNavigationView.setSelectedItemId(R.id.nav_home);
          break;
        case R.id.nav_favorites:
          if (isValidDestination(R.id.favoritesFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.favoritesFragment);
            // The bottom listener then finds favourites already current and does nothing.
            bottomNavigationView.setSelectedItemId(R.id.nav_favorites);
          }
          break;
        // This destination has no bottom tab; the destination listener checks the favourites tab
        // for it.
        case R.id.nav_favorites_notifications:
          if (isValidDestination(R.id.favoritesNotificationsFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.favoritesNotificationsFragment);
          }
          break;
        case R.id.nav_lines:
          if (isValidDestination(R.id.linesFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.linesFragment);
            bottomNavigationView.setSelectedItemId(R.id.nav_lines);
          }
          break;
        case R.id.nav_next_bus:
          if (isValidDestination(R.id.nextBusFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.nextBusFragment);
            bottomNavigationView.setSelectedItemId(R.id.nav_next_bus);
          }
          break;
        case R.id.nav_notifications:
          if (isValidDestination(R.id.notificationsFragment)) {
            Navigation.findNavController(MainActivity.this, R.id.nav_host_fragment).navigate(R.id.notificationsFragment);
            bottomNavigationView.setSelectedItemId(R.id.nav_notifications);
          }
          break;
        case R.id.nav_points_of_sale:
          // Opens a separate activity outside the navigation graph, so the bottom bar selection is
          // left unchanged.
          startActivity(new Intent(MainActivity.this, PointsOfSaleActivity.class));
          break;
        case R.id.nav_fares:
          startActivity(new Intent(MainActivity.this, FaresActivity.class));
          break;
        case R.id.nav_how_to_get:
          // Restricted to the Maps package, startActivity throws ActivityNotFoundException when
          // that app is missing, which the catch turns into a toast.
          Uri gmmIntentUri = Uri.parse("geo:0.0,0.0");
          Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
          mapIntent.setPackage("com.google.android.apps.maps");
          try {
            startActivity(mapIntent);
          } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.error_google_maps, Toast.LENGTH_SHORT).show();
          }
          break;
        case R.id.nav_ticket:
          // Open the ticketing app if installed, otherwise its store page
          Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.metrotenerife.viamovil");
          if (launchIntent != null) {
            startActivity(launchIntent);
          } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.metrotenerife.viamovil")));
          }
          break;
        case R.id.nav_support:
          // ACTION_DIAL only fills in the dialer and places no call, so no call permission is
          // needed.
          startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+34900000000", null)));
          break;
      }
      item.setChecked(true);
      // The drawer closes after every item, including those that start another activity.
      drawerLayout.closeDrawer(Gravity.START);
      return true;
    }
  };

  private void initNav() {
    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

    // Also fires on back and up navigation, so the bottom bar, title and logo follow destinations
    // the listeners did not start.
    navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
      switch (destination.getId()) {
        case R.id.homeFragment:
          // Suppress the bottom bar's own home navigation while syncing its selection
          humanInteraction = false;
          // This setSelectedItemId reaches the bottom listener, whose home case is skipped while
          // the flag is false; otherwise it would navigate home again and clear the back stack.
          bottomNavigationView.setSelectedItemId(R.id.nav_home);
          humanInteraction = true;
          mToolbar.setTitle("");
          mLogo.setVisibility(View.VISIBLE);
          break;
        case R.id.favoritesFragment:
        case R.id.favoritesNotificationsFragment:
          // Only checked: the bottom listener would move the alerts destination on to favourites.
          bottomNavigationView.getMenu().findItem(R.id.nav_favorites).setChecked(true);
          mToolbar.setTitle(R.string.favorites);
          mLogo.setVisibility(View.GONE);
          break;
        case R.id.linesFragment:
          // The bottom listener sees this destination is already current and skips navigating, so
          // only the selection changes.
          bottomNavigationView.setSelectedItemId(R.id.nav_lines);
          mToolbar.setTitle(R.string.lines);
          mLogo.setVisibility(View.GONE);
          break;
        case R.id.nextBusFragment:
          bottomNavigationView.setSelectedItemId(R.id.nav_next_bus);
          mToolbar.setTitle(R.string.next_bus);
          mLogo.setVisibility(View.GONE);
          break;
        case R.id.notificationsFragment:
          bottomNavigationView.setSelectedItemId(R.id.nav_notifications);
          mToolbar.setTitle(R.string.notifications);
          mLogo.setVisibility(View.GONE);
          break;
      }
    });

    // Sets the toolbar's up or drawer icon, treating the graph's start destination as top level.
    NavigationUI.setupActionBarWithNavController(this, navController, drawerLayout);
    NavigationUI.setupWithNavController(bottomNavigationView, navController);
    NavigationUI.setupWithNavController(navigationView, navController);

    // Must follow the NavigationUI setup calls, which install their own item listeners; these
    // assignments replace them with the custom ones.
    bottomNavigationView.setOnNavigationItemSelectedListener(onBottomNavigationItemSelectedListener);
    navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener);
  }

  private void loadLines() {
    // Refreshes when no date is stored, the last update is over 24 hours old or the table is
    // empty; e.g. updated yesterday 08:00, now 10:00, the cutoff is yesterday 10:00, so it
    // refetches.
    Date lastUpdate = getAppData().getDate(AppData.LINES_LAST_UPDATE);
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.HOUR, -24);
    long linesCount = getRealm().where(Line.class).count();
    if (lastUpdate == null || lastUpdate.before(calendar.getTime()) || linesCount == 0L) {
      GetLinesRequestTask task = new GetLinesRequestTask(getApplicationContext());
      task.setListener(new OnApiRequestTaskCompleted() {
        @Override
        public void onApiRequestTaskSucceed(Object data) {
          ArrayList<Line> result = (ArrayList<Line>) data;
          // A null or empty result keeps the old lines and timestamp, so the next creation tries
          // again.
          if (result != null && result.size() > 0) {
            getRealm().beginTransaction();
            // Deleting then copying inside one transaction replaces the whole table at once; plain
            // copyToRealm cannot hit an existing key because the table was just emptied.
            getRealm().delete(Line.class);
            for (Line line : result) {
              getRealm().copyToRealm(line);
            }
            getRealm().commitTransaction();
            getAppData().putDate(AppData.LINES_LAST_UPDATE, Calendar.getInstance().getTime());
          }
        }

        @Override
        public void onApiRequestTaskFailed(RequestResponse response) {
          Log.d("Failed", response.getMessage() + ".");
        }
      });
      task.execute();
    }
  }

  /**
   * Returns false right after asking; the user's answer arrives later through the activity's
   * permission result callback, so callers must check again afterwards.
   */
  public boolean checkPermissions() {
    String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    if (!hasPermissions(this, permissions)) {
      ActivityCompat.requestPermissions(this, permissions, 1);
      return false;
    }

    return true;
  }

  private boolean hasPermissions(Context context, String[] permissions) {
    // Returns true when the context or permission array is null, and only when every listed
    // permission is granted.
    if (context != null && permissions != null) {
      for (String permission : permissions) {
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean isValidDestination(int destination) {
    // Compares by ID against whatever destination is current now.
    return destination != Navigation.findNavController(this, R.id.nav_host_fragment).getCurrentDestination().getId();
  }

  @Override
  public boolean onSupportNavigateUp() {
    // With the drawer layout passed in, up at a top-level destination opens the drawer instead of
    // popping.
    return NavigationUI.navigateUp(Navigation.findNavController(this, R.id.nav_host_fragment), drawerLayout);
  }

  @Override
  public void navigateTo(int destinationId) {
    // Requests for the destination already shown are ignored.
    if (isValidDestination(destinationId)) {
      Navigation.findNavController(this, R.id.nav_host_fragment).navigate(destinationId);
    }
  }

  @Override
  public void onBackPressed() {
    // Decides by the selected bottom tab, not the destination; any tab but home goes home instead
    // of leaving the activity.
    if (bottomNavigationView.getSelectedItemId() != R.id.nav_home) {
      loadHomeFragment();
    } else {
      super.onBackPressed();
    }
  }

  private void loadHomeFragment() {
    // Reaches the bottom listener with humanInteraction true, so it navigates home and clears the
    // back stack.
    bottomNavigationView.setSelectedItemId(R.id.nav_home);
  }

}
