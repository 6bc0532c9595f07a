package com.ixvoza.glympseextension.fullscreenglympse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.EnhancedTabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.controls.map.glympsemap.BrirotoMapFragment;
import com.briroto.android.map.GMapLayerConversation;
import com.briroto.android.map.GMapLayerConversationListener;
import com.briroto.android.map.GMapManager;
import com.briroto.android.map.MapFactory;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.base.MapActivity;
import com.ixvoza.glympseextension.callbacks.ProgressCallback;
import com.ixvoza.glympseextension.callbacks.ResultCallback2;
import com.ixvoza.glympseextension.core.TicketController;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;
import com.ixvoza.glympseextension.editglympse.EditActivity;
import com.ixvoza.glympseextension.editglympse.StopSharingDialog;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.settings.MapOptionsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Follows the shares of one chat on a full-screen map: one tab and info page per user, their
 * markers, trails and destinations on a conversation layer, and the own share's countdown. It is
 * opened from a share notification with the chat's object id, sender and receiver.
 */
public class FullScreenBrirotoActivity extends MapActivity
        implements UserInfoCallbacks, GMapLayerConversationListener, StopSharingDialog.StopSharingListener,
        ViewPager.OnPageChangeListener {

    private static final String TAG = FullScreenBrirotoActivity.class.getSimpleName();
    private static final int MENU_MAP_OPTIONS = 1;

    private TicketController brirotoApi;
    private BrirotoMapFragment mapFragment;
    private GMapLayerConversation conversationLayer;
    private UserTabPagerAdapter adapter;
    private ViewPager pager;
    private TimerController timerController;
    private final MapBoundsHelper boundsHelper = new MapBoundsHelper();
    private UserNameProvider nameProvider;
    private int mapType = 1;
    private boolean trafficVisible;

    @Override
    public int getLayoutId() {
        return R.layout.location_fullscreen_activity;
    }

    @Override
    public int getMapFragmentId() {
        return R.id.location_fullscreen_map;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nameProvider = new UserNameProvider(this);
        adapter = new UserTabPagerAdapter(this, getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.location_fullscreen_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        ((EnhancedTabLayout) findViewById(R.id.location_fullscreen_tabs)).setupWithViewPager(pager);
        timerController = new TimerController((TextView) findViewById(R.id.location_fullscreen_timer));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (brirotoApi != null && conversationLayer != null) {
            showShares();
        }
    }

    @Override
    public void onBrirotoApiConnected(TicketController brirotoApi) {
        this.brirotoApi = brirotoApi;
        super.onBrirotoApiConnected(brirotoApi);
    }

    @Override
    public void onBrirotoServiceLost() {
        brirotoApi = null;
    }

    @Override
    public void onMapFragmentReady(BrirotoMapFragment fragment) {
        mapFragment = fragment;
        conversationLayer = MapFactory.createMapLayerConversation();
        conversationLayer.setMapLayerConversationListener(this);
        conversationLayer.setUserNameProvider(nameProvider);
        fragment.getMapManager().addMapLayer(conversationLayer);
    }

    /** Runs once both the map and the share service are ready. */
    @Override
    public void startSharing() {
        showShares();
    }

    @Override
    public void onSyncComplete() {
    }

    /** The chat's running shares: the one named by object id, or all between sender and receiver. */
    private List<TicketEntry> loadEntries() {
        ShareIntentData data = new ShareIntentData(getIntent());
        List<TicketEntry> entries = new ArrayList<>();
        if (data.getSender() != null && data.getReceiver() != null) {
            entries.addAll(BrirotoDao.getActiveEntries(getContentResolver(), data.getSender(), data.getReceiver()));
        }
        if (entries.isEmpty() && data.getObjectId() != null) {
            TicketEntry entry = BrirotoDao.getEntryByObjectId(getContentResolver(), data.getObjectId());
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    private void showShares() {
        // Restarting the layer drops the users and tickets shown before, as clearing drops the pages
        mapManager().removeMapLayer(conversationLayer);
        mapManager().addMapLayer(conversationLayer);
        adapter.clear();
        timerController.stop();
        for (TicketEntry entry : loadEntries()) {
            GTicket ticket = brirotoApi.createTicket(entry);
            if (ticket == null) {
                continue;
            }
            GUser user = ticket.getUser();
            UserAvatar avatar = new UserAvatar(entry, ticket, nameProvider.getDisplayName(user, entry), user);
            if (adapter.indexOfUser(user) < 0) {
                adapter.add(avatar);
                conversationLayer.addUser(user);
                avatar.applyToConversation(this, conversationLayer);
            }
            conversationLayer.addTicket(ticket);
            if (avatar.isSelf2()) {
                timerController.start(getCurrentTime(), ticket, getMaxDuration());
            }
        }
        adapter.notifyDataSetChanged();
        List<UserAvatar> users = adapter.getUsers();
        boolean anyLocation = false;
        for (UserAvatar avatar : users) {
            anyLocation |= avatar.getUser() != null && avatar.getUser().getLocation() != null;
        }
        if (anyLocation) {
            boundsHelper.zoomToUsers(mapManager(), users, true);
        }
        if (users.isEmpty()) {
            Toast.makeText(this, R.string.g_expired, Toast.LENGTH_SHORT).show();
        }
    }

    private GMapManager mapManager() {
        return mapFragment.getMapManager();
    }

    // Map options (MapOptionsDialog)

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        if (mapFragment != null && mapManager() != null) {
            mapManager().setMapType(type);
        }
    }

    public boolean isLayerVisible() {
        return trafficVisible;
    }

    public void setLayerEnabled(int layer, boolean enabled) {
        trafficVisible = enabled;
        if (mapFragment != null && mapManager() != null) {
            mapManager().setLayerTypeEnabled(layer, enabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_MAP_OPTIONS, Menu.NONE, R.string.g_map_views_title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == MENU_MAP_OPTIONS) {
            new MapOptionsDialog().show(getSupportFragmentManager(), MapOptionsDialog.class.getSimpleName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Users on the map and in the pager

    @Override
    public void userWasSelected(GMapLayerConversation layer, GUser user) {
        int index = adapter.indexOfUser(user);
        if (index >= 0) {
            pager.setCurrentItem(index);
        }
    }

    @Override
    public void userDestinationWasSelected(GMapLayerConversation layer, GUser user) {
        userWasSelected(layer, user);
    }

    @Override
    public void onPageSelected(int position) {
        UserAvatar avatar = adapter.getUserAt(position);
        if (avatar != null && conversationLayer != null) {
            conversationLayer.setActiveUser(avatar.getUser());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // UserInfoCallbacks

    @Override
    public UserAvatar getUserAvatar(int position) {
        return adapter.getUserAt(position);
    }

    @Override
    public long getCurrentTime() {
        return brirotoApi != null ? brirotoApi.getExpiryTime() : System.currentTimeMillis();
    }

    /** The longest share the service accepts (four hours when the service is not connected). */
    @Override
    public long getMaxDuration() {
        return brirotoApi != null ? brirotoApi.getStartTime() : TimeUnit.HOURS.toMillis(4);
    }

    @Override
    public boolean isMetric() {
        return getSharedPreferences("settings_pref", Context.MODE_PRIVATE).getBoolean("use_metric_units", false);
    }

    @Override
    public void onAddFifteenMinutes() {
        if (brirotoApi == null) {
            return;
        }
        ShareIntentData data = new ShareIntentData(getIntent());
        brirotoApi.shareWithOptions(new ResultCallback2() {
            @Override
            public void onSuccess() {
                Toast.makeText(getApplicationContext(), R.string.g_briroto_extended_successfully, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int errorCode) {
                Toast.makeText(getApplicationContext(), R.string.g_briroto_extended_failure, Toast.LENGTH_SHORT).show();
            }
        }, data, (int) TimeUnit.MINUTES.toMillis(15), null, true, false);
    }

    @Override
    public void onEditClicked() {
        Intent edit = new Intent(this, EditActivity.class);
        if (getIntent().getExtras() != null) {
            edit.putExtras(getIntent().getExtras());
        }
        startActivity(edit);
    }

    @Override
    public void onExpireClicked() {
        new StopSharingDialog().show(getSupportFragmentManager(), StopSharingDialog.TAG);
    }

    @Override
    public void onPositive(DialogFragment dialogFragment) {
        if (brirotoApi == null) {
            return;
        }
        brirotoApi.applyContactSettings(new ProgressCallback() {
            @Override
            public void onProgressChanged(int errorCode) {
                Toast.makeText(getApplicationContext(), R.string.g_error_expiring_briroto, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                timerController.stop();
            }
        }, new ShareIntentData(getIntent()));
    }

    @Override
    public void onNegative(DialogFragment dialogFragment) {
    }

    /** Hands the destination to a navigation app. */
    @Override
    public void onRouteToDestination(GPlace destination) {
        if (destination == null) {
            return;
        }
        Intent route = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + destination.getLatitude() + ","
                + destination.getLongitude() + "?q=" + destination.getLatitude() + "," + destination.getLongitude()
                + "(" + Uri.encode(destination.getName() == null ? "" : destination.getName()) + ")"));
        if (route.resolveActivity(getPackageManager()) != null) {
            startActivity(route);
        }
    }

    @Override
    public void onDestinationClicked(GPlace destination) {
        if (destination != null && mapFragment != null) {
            boundsHelper.zoomToPlace(mapManager(), destination);
        }
    }

    @Override
    public void onUserInfoHeaderClicked() {
        UserAvatar avatar = adapter.getUserAt(pager.getCurrentItem());
        if (avatar != null && avatar.getUser() != null && avatar.getUser().getLocation() != null && mapFragment != null) {
            boundsHelper.zoomToUser(mapManager(), avatar, true);
        }
    }
}
